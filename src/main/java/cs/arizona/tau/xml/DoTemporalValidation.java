package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITimePeriod;
import cs.arizona.tau.time.TimePeriod;
import cs.arizona.util.ConventionalParser;
import cs.arizona.util.SchemaPathEvaluator;
import cs.arizona.util.ValidatorProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSException;

public class DoTemporalValidation implements IDoTemporalValidation {

	//conventional parser
	private ConventionalParser cp;

	//validator properties 
	private ValidatorProperties vp;

	//document for the temporal bundle (Document object)
	private Document bundleDoc;

	//document for the temporal bundle (String)
	private String temporalBundle;

	//hash table that holds the assembled items for the document
	private Hashtable itemTable = new Hashtable();

	//list of the items
	private ArrayList itemList = new ArrayList();

	// temporal document - temporal view of the document under validation
	Document temporalDoc;

	/*****************************************************************************
	 * Evaluates paths for schema elements and check if they are defined. 
	 * If yes, returns related definition objects
	 *****************************************************************************/
	SchemaPathEvaluator spe;

	//temporal annotation validator object 
	TemporalAnnotationValidator tav;

	//physical annotation validator object
	PhysicalAnnotationValidator pav;

	//схемы РП необходима, в том числе, для создания репрезентационного узла
	// для имен представительных тегов
	String repSchemaNameAlias;

	//Constructor
	public DoTemporalValidation(Document bundleDoc, int schemaVersion) {
		this.bundleDoc = bundleDoc;
		// The bundle is read again from where it was parsed, which its file names are relative to.
		this.temporalBundle = bundleDoc.getDocumentURI();
		// init must run first, because vp is read to build the alias.
		init();

		// A negative version gives an empty alias, so tags are unprefixed. Otherwise the alias is
		// the property value, then the version, then ":". Version 3 gives P + "3:".
		if (schemaVersion >= 0) {
			repSchemaNameAlias =
				vp.getProperty("RepSchemaNameAlias") + schemaVersion + ":";
		} else {
			repSchemaNameAlias = "";
		}

		parseBundle();
	}

	//Another constructor
	public DoTemporalValidation(String temporalBundle, int schemaVersion) {
		this.temporalBundle = temporalBundle;
		init();

		if (schemaVersion >= 0) {
			repSchemaNameAlias =
				vp.getProperty("RepSchemaNameAlias") + schemaVersion + ":";
		} else {
			repSchemaNameAlias = "";
		}

		// The bundle is parsed only after the alias is set, and it fills spe, tav and pav.
		parseBundle();
	}

	//Another constructor
	public DoTemporalValidation(
		String snapshotSchema,
		String temporalAnnotation,
		String physicalAnnotation,
		int schemaVersion) {
		init();

		if (schemaVersion >= 0) {
			repSchemaNameAlias =  vp.getProperty("RepSchemaNameAlias") + schemaVersion + ":";
		} else {
			repSchemaNameAlias = "";
		}

		//Parse the schema document
		Document snapshotSchemaDoc = cp.parseDocument(snapshotSchema,null,vp.getProperty("XMLSchema"));
		spe = new SchemaPathEvaluator(snapshotSchemaDoc);

		//Parse the temporal annotation document
		Document temporalAnnotationDoc = cp.parseDocument(temporalAnnotation,null, vp.getProperty("TXSchema"));

		//Parse the physical annotation document
		Document physicalAnnotationDoc = cp.parseDocument(physicalAnnotation,null, vp.getProperty("PXSchema"));

		//make a temporal annotation validator object
		tav = new TemporalAnnotationValidator(temporalAnnotationDoc,snapshotSchemaDoc,spe,true);
		// Annotations are validated at construction, before any document is validated.
		tav.validateTemporalAnnotation();

		//make a physical annotation validator object
		pav = new PhysicalAnnotationValidator(physicalAnnotationDoc,snapshotSchemaDoc,spe,true);
		pav.validatePhysicalAnnotation();
	}

	//One more constructor
	public DoTemporalValidation(
		SchemaPathEvaluator spe,
		TemporalAnnotationValidator tav,
		PhysicalAnnotationValidator pav,
		int schemaVersion) {

		this.spe = spe;
		this.tav = tav;
		this.pav = pav;

		init();

		if (schemaVersion >= 0) {
			repSchemaNameAlias = vp.getProperty("RepSchemaNameAlias") + schemaVersion + ":";
		} else {
			repSchemaNameAlias = "";
		}
	}

	private void init() {
		cp = ConventionalParser.getInstance();
		vp = ValidatorProperties.getInstance();
	}

	//Function to parse the temporal bundle
	private boolean parseBundle() {
		String temporalBundleDir = null;
		try {
			// With no "/" in the path, lastIndexOf gives -1 and substring throws, which leads to
			// the current directory fallback. For example, "data/bundle.xml" gives "data/".
			temporalBundleDir = temporalBundle.substring(0,temporalBundle.lastIndexOf("/")) + "/";
		} catch (StringIndexOutOfBoundsException e) {
			System.out.println(
				"  DoTemporalValidation:parseBundle string parsing error: cannot parse string " + "\"" + temporalBundle + "\"");
			try {
				File dir1 = new File(".");
				temporalBundleDir = dir1.getCanonicalPath() + "/";
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			System.out.println("  Assuming current directory to be current directory: " + "\"" +temporalBundleDir + "\"");

		}

		try {
			// Parse the temporal bundle
			Document bundleDoc = cp.parseDocument(temporalBundle,null, vp.getProperty("TBSchema"));
			//Get the schemaAnnotation node
			NodeList schemaAnnotationNodes = bundleDoc.getElementsByTagName("schemaAnnotation");
			// Only the first schemaAnnotation is used. If it is missing or has no attributes, spe,
			// tav and pav are left unset.
			if (schemaAnnotationNodes.getLength() > 0) {
				//Get the attribute list of the schemaAnnotation node
				NamedNodeMap attributeList = schemaAnnotationNodes.item(0).getAttributes();
				if (attributeList.getLength() > 0) {
					// Extract schema name
					String snapshotSchema =
						temporalBundleDir + attributeList.getNamedItem("snapshotSchema").getNodeValue();
					//Parse the schema document
					Document snapshotSchemaDoc = cp.parseDocument(snapshotSchema,null, vp.getProperty("XMLSchema"));
					spe = new SchemaPathEvaluator(snapshotSchemaDoc);

					// Extract temporal annotation from bundle
					String temporalAnnotation =
						temporalBundleDir
							+ attributeList.getNamedItem("temporalAnnotation").getNodeValue();

					//Parse the temporal annotation document
					Document temporalAnnotationDoc = cp.parseDocument(temporalAnnotation,null, vp.getProperty("TXSchema"));

					// Extract physical annotation from bundle
					String physicalAnnotation =
						temporalBundleDir
							+ attributeList.getNamedItem("physicalAnnotation").getNodeValue();

					// Parse the physical annotation
					Document physicalAnnotationDoc = cp.parseDocument(physicalAnnotation,null, vp.getProperty("PXSchema"));

					//make a temporal annotation validator object
					tav = new TemporalAnnotationValidator(temporalAnnotationDoc,snapshotSchemaDoc,spe,true);
					tav.validateTemporalAnnotation();

					//make a physical annotation validator object
					pav = new PhysicalAnnotationValidator(physicalAnnotationDoc,snapshotSchemaDoc,spe,true);
					pav.validatePhysicalAnnotation();
				}

			}

		} catch (DOMException e) {
			System.out.println(
				"Error occurred while parsing Temporal Bundle Document.");
			return false;
		} catch (LSException le) {
			System.out.println("Unable to load Temporal Bundle Document.");
			le.printStackTrace();
			return false;
		} catch (Exception e) {
			System.out.println("Some other error occurred.");
			e.printStackTrace();
			return false;
		}
		// Errors are printed rather than thrown, and make this return false.
		return true;
	}

	private void collectItems(Element e, String path) {

		String newPath = "";
		RepItem repItem = null;

		if ("y".equals(e.getAttribute("isItem"))) {

			// Item paths use the originalElement attribute instead of the representational tag
			// name, so they match the snapshot schema paths that getItemPrototype expects.
			newPath = path + "/" + e.getAttribute("originalElement");
			repItem = new RepItem(e,newPath);

			Item item = tav.getItemPrototype(newPath);

			// Identifier field values come from version 0 alone and are read against temporalDoc,
			// so temporalDoc must be assigned before collectItems runs.
			item.getItemIdentifier().updateFieldValues(repItem.getVersion(0), temporalDoc);
			item.addVersionAll(repItem.getVersions(), repItem.getTemporalElement());

			Item oldItem = null;
			Enumeration items = itemTable.elements();
			boolean found = false;

			while (items.hasMoreElements()) {
				oldItem = (Item) items.nextElement();
				// Items with an equal identifier are merged. The new item's versions are appended
				// to the first stored item whose identifier equals it, and only unmatched items
				// are put into the table, keyed by identifier.
				if (oldItem.getItemIdentifier().equals(item.getItemIdentifier())) {
					found = true;
					break;
				}
			}

			if (found) {
				oldItem.addVersionAll(item.getVersions(), item.getTemporalElement());
			} else {
				itemTable.put(item.getItemIdentifier(), item);
			}


			Element currVersion = null;
			// Children of every version are walked under the same item path, so nested items are
			// collected once per version and merged above.
			for (Iterator versionIterator = repItem.getVersionIterator();versionIterator.hasNext();) {
				currVersion = (Element) versionIterator.next();
				NodeList nl = currVersion.getChildNodes();
				for (int i=0;i<nl.getLength();i++) {
					if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
						collectItems((Element) nl.item(i),newPath);
					}
				}
			}

			return;
		}

		// Non-item elements add their local name without a prefix, keeping paths in snapshot
		// schema form.
		newPath = path + "/" + e.getLocalName();
		NodeList nl = e.getChildNodes();
		for (int i=0;i<nl.getLength();i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				collectItems((Element) nl.item(i),newPath);
			}
		}

		return;
	} // end collectItems()


	/* here we take a version 0 as a representantive version */
	/*не принимает в расчет случаи, когда надо проверить
	 * представительное значение какой-то версии не из нулевой
	 **/
	public boolean validate(String strTemporalDoc) {

		String strRepSchemaDoc = "";
		String strScratchBase = "";

		try {

			//создание представительной схемы
		 	DoSchemaMapping doSchemaMapping = new DoSchemaMapping();
			Document repSchemaDoc = doSchemaMapping.createRepresentationalSchema(temporalBundle, -1);
			strScratchBase = ".";
			// The representational schema is written to the working directory, and the temporal
			// document is parsed against that file.
			strRepSchemaDoc = strScratchBase + "/" + "RepresentationalSchema.xsd";
			cp.writeDocument(repSchemaDoc, strRepSchemaDoc);

		} catch(Exception e) {
			// Without its representational schema the document cannot be checked.
			e.printStackTrace();
			return false;
		}

		// Создание документа в представительной схеме
		temporalDoc = cp.parseDocument(strTemporalDoc,null, strRepSchemaDoc);
		// Создание представления для проверяемого документа
		Primitives primitives = new Primitives(spe, tav, pav, repSchemaNameAlias);
		// физическиое представление на входе
		primitives.physicalToTemporalConversion(temporalDoc);

		// The time period during which the document exists
		Element tvRoot = temporalDoc.getDocumentElement();
		ITimePeriod documentExistencePeriod =
			new TimePeriod(
				tvRoot.getAttribute("begin"),
				tvRoot.getAttribute("end"));

		// Предполагается, что после конвертации в ТП будет один, но зато теперь уже точно уникальный дочерний узел,
		// который и становится родительским узлом
		Element originalRoot = null;
		// Only the first element child is taken as the original root. If there is none, null is
		// passed to collectItems.
		NodeList nl = tvRoot.getChildNodes();
		for (int i=0;i<nl.getLength(); i++) {
			if (nl.item(i).getNodeType()==Node.ELEMENT_NODE) {
				originalRoot = (Element) nl.item(i);
				break;
			}
		}
		itemTable = new Hashtable();
		collectItems(originalRoot,"");

		boolean valid = true;
		Item item = null;
		// itemTable holds the items of this document alone: collectItems filled it anew.
		Enumeration items = itemTable.elements();
		while (items.hasMoreElements()) {
			item = (Item) items.nextElement();
			// itemList is filled only by this overload.
			itemList.add(item);
			if (!item.validate(documentExistencePeriod, tav, temporalDoc)) {
				valid = false;
			}
		}

		return valid;

	}

	/*
	 * Проверяет добротность (принадлежность схеме)
	 *  транзакций, описанных в представении ТП
	 *	документа, в предположении, что все "транспортные"
	 * средства такие, как представительные теги tXXX (где XXX -
	 * числовой идентификатор) расположены в документе таким образом, что
	 * каждый представительных тег -
	 * единственный дочерний элемент своего родительского тега - единственный
	 * для данного узла (просто, вы помните, localName - НЕ УНИКАЛЬНЫЙ идентификатор
	 * для полного имени   узла)
	 */
	public boolean validate(Element tvRoot) {

		Element originalRoot = null;
		//изготавливается документ для представления - пока что временный
		temporalDoc = cp.createDocument(vp.getProperty("RepSchemaURL"),repSchemaNameAlias + "tv_root", null);
		Element newTvRoot = temporalDoc.getDocumentElement();
		Element importedTvRoot = (Element) temporalDoc.importNode(tvRoot, true);
		NodeList nl = importedTvRoot.getChildNodes();
		// appendChild moves the node out of the live list, so always take the first one
		while (nl.getLength() > 0) {
			newTvRoot.appendChild(nl.item(0));
		}

		//теперь устанавливаются нужные значения "физических" тегов
		newTvRoot.setAttribute("begin", tvRoot.getAttribute("begin"));
		newTvRoot.setAttribute("end", tvRoot.getAttribute("end"));
		newTvRoot.setAttribute("xmlns:tv", vp.getProperty("TVSchemaURL"));


		// The period is read from the attributes just copied, before physicalToTemporalConversion
		// runs.
		ITimePeriod documentExistencePeriod =
			new TimePeriod(
				newTvRoot.getAttribute("begin"),
				newTvRoot.getAttribute("end"));
		Primitives primitives = new Primitives(spe, tav, pav, repSchemaNameAlias);
		primitives.physicalToTemporalConversion(temporalDoc);

		// Предпологается, что после конвертации в ТП будет один, но зато теперь уже точно уникальный дочерний узел,
		// который и становится родительским узлом
		nl = newTvRoot.getChildNodes();
		for (int i=0;i<nl.getLength(); i++) {
			if (nl.item(i).getNodeType()==Node.ELEMENT_NODE) {
				originalRoot = (Element) nl.item(i);
				break;
			}
		}

		itemTable = new Hashtable();
		collectItems(originalRoot,"");

		boolean valid = true;
		Item item = null;
		Enumeration items = itemTable.elements();
		while (items.hasMoreElements()) {
			item = (Item) items.nextElement();
			if (!item.validate(documentExistencePeriod, tav, temporalDoc)) {
				valid = false;
			}
		}

		return valid;

	}

	//Getter of the item table
	public Hashtable getItemTable() {
			
		// The live table is returned, so callers see later additions.
		return itemTable;
	}

}
