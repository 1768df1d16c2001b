package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITimePeriod;
import cs.arizona.util.ConventionalParser;
import cs.arizona.util.SchemaPathEvaluator;
import cs.arizona.util.ValidatorProperties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the representational schema: the schema of the stored temporal document, in which each
 * element that the physical annotation stamps stands as X_RepItem holding X_Version elements, each
 * the timestamps followed by X, all under a tv_root that carries the document's period.
 */
public class DoSchemaMapping {
	private ConventionalParser cp;
	private ValidatorProperties vp;
	private String xmlSchemaName;
	private String tvSchemaName;

	public DoSchemaMapping() {
		cp = ConventionalParser.getInstance();
		vp = ValidatorProperties.getInstance();
		xmlSchemaName = vp.getProperty("XMLSchemaNameAlias");
		tvSchemaName = vp.getProperty("TVSchemaNameAlias");
	}

	/**
	 * The representational schema of the bundle's first schemaAnnotation. The file names in the
	 * bundle are relative to its folder.
	 */
	public Document createRepresentationalSchema(String temporalBundle, int schemaVersion) {
		String temporalBundleDir = temporalBundle.substring(0, temporalBundle.lastIndexOf("/") + 1);
		Document bundleDoc = cp.parseDocument(temporalBundle, null, vp.getProperty("TBSchema"));
		Element schemaAnnotation = (Element) bundleDoc.getElementsByTagName("schemaAnnotation").item(0);
		return createRepresentationalSchema(
				temporalBundleDir + schemaAnnotation.getAttribute("snapshotSchema"),
				temporalBundleDir + schemaAnnotation.getAttribute("temporalAnnotation"),
				temporalBundleDir + schemaAnnotation.getAttribute("physicalAnnotation"),
				schemaVersion);
	}

	/**
	 * Both annotations are validated first, and their problems printed. A version of 0 or more
	 * puts the schema in the namespace RepSchemaURL + version; a negative one leaves it in none.
	 * The snapshot schema document is rewritten in place and returned.
	 */
	public Document createRepresentationalSchema(String snapshotSchema,
			String temporalAnnotation, String physicalAnnotation, int schemaVersion) {
		Document schemaDoc = cp.parseDocument(snapshotSchema, null, vp.getProperty("XMLSchema"));
		SchemaPathEvaluator spe = new SchemaPathEvaluator(schemaDoc);
		Document temporalAnnotationDoc = cp.parseDocument(temporalAnnotation, null, vp.getProperty("TXSchema"));
		Document physicalAnnotationDoc = cp.parseDocument(physicalAnnotation, null, vp.getProperty("PXSchema"));
		new TemporalAnnotationValidator(temporalAnnotationDoc, schemaDoc, spe, true)
				.validateTemporalAnnotation();
		new PhysicalAnnotationValidator(physicalAnnotationDoc, schemaDoc, spe, true)
				.validatePhysicalAnnotation();

		// All declarations are found before any is rewritten, since a rewritten one no longer
		// matches its path.
		Element rootElement = spe.getTopLevelElement();
		NodeList stamps = physicalAnnotationDoc.getElementsByTagName("stamp");
		Element[] declarations = new Element[stamps.getLength()];
		for (int i = 0; i < stamps.getLength(); i++) {
			declarations[i] = spe.validateSchemaPath(((Element) stamps.item(i)).getAttribute("target"));
		}
		for (int i = 0; i < stamps.getLength(); i++) {
			if (declarations[i] != null) {
				Element repItemElement = createRepItemDeclaration(declarations[i],
						new RepItem((Element) stamps.item(i)).getTimeDimension());
				if (declarations[i] == rootElement)
					rootElement = repItemElement;
			}
		}

		Element schemaElement = schemaDoc.getDocumentElement();
		if (schemaVersion >= 0) {
			// The default namespace is declared as a namespace attribute, or the serializer drops it.
			schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns",
					vp.getProperty("RepSchemaURL") + schemaVersion);
			schemaElement.setAttribute("targetNamespace", vp.getProperty("RepSchemaURL") + schemaVersion);
		}
		schemaElement.setAttribute("xmlns:tv", vp.getProperty("TVSchemaURL"));
		schemaElement.setAttribute("elementFormDefault", "unqualified");
		Element importElement = createSchemaElement(schemaDoc, "import");
		importElement.setAttribute("namespace", vp.getProperty("TVSchemaURL"));
		importElement.setAttribute("schemaLocation", vp.getProperty("TVSchema"));
		schemaElement.insertBefore(importElement, schemaElement.getFirstChild());

		// The root is declared inside tv_root, so the document's content stays unqualified.
		Element tvRootElement = appendSchemaElement(schemaElement, "element");
		tvRootElement.setAttribute("name", "tv_root");
		Element tvRootType = appendSchemaElement(tvRootElement, "complexType");
		appendSchemaElement(tvRootType, "sequence").appendChild(rootElement);
		appendAttribute(tvRootType, "begin", "date");
		appendAttribute(tvRootType, "end", "date");
		return schemaDoc;
	}

	public void writeDocument(Document document, String documentPath) {
		cp.writeDocument(document, documentPath);
	}

	/**
	 * Puts X_RepItem in the place of the declaration of X, with X's occurrence bounds. X_RepItem
	 * holds one or more X_Version, each the timestamps of the time dimension followed by X.
	 */
	private Element createRepItemDeclaration(Element declaration, int timeDimension) {
		String name = declaration.getAttribute("name");
		Element repItemElement = createSchemaElement(declaration.getOwnerDocument(), "element");
		repItemElement.setAttribute("name", name + "_RepItem");
		String[] bounds = {"minOccurs", "maxOccurs"};
		for (int i = 0; i < bounds.length; i++) {
			if (declaration.hasAttribute(bounds[i])) {
				repItemElement.setAttribute(bounds[i], declaration.getAttribute(bounds[i]));
				declaration.removeAttribute(bounds[i]);
			}
		}
		declaration.getParentNode().replaceChild(repItemElement, declaration);

		Element repItemType = appendSchemaElement(repItemElement, "complexType");
		Element versionElement = appendSchemaElement(appendSchemaElement(repItemType, "sequence"), "element");
		versionElement.setAttribute("name", name + "_Version");
		versionElement.setAttribute("maxOccurs", "unbounded");
		Element versionSequence = appendSchemaElement(appendSchemaElement(versionElement, "complexType"), "sequence");
		// Bitemporal stamps give the transaction time first, then the valid time.
		if (timeDimension != ITimePeriod.VALID_TIME)
			appendTimestamp(versionSequence, "Trans");
		if (timeDimension != ITimePeriod.TRANSACTION_TIME)
			appendTimestamp(versionSequence, "Valid");
		versionSequence.appendChild(declaration);
		appendAttribute(repItemType, "isItem", "string");
		appendAttribute(repItemType, "originalElement", "string");
		return repItemElement;
	}

	/**
	 * A choice of the extent and the step timestamp of one dimension ("Valid" or "Trans").
	 */
	private void appendTimestamp(Element sequence, String dimension) {
		Element choice = appendSchemaElement(sequence, "choice");
		appendSchemaElement(choice, "element").setAttribute("ref", tvSchemaName + "timestamp_" + dimension + "Extent");
		appendSchemaElement(choice, "element").setAttribute("ref", tvSchemaName + "timestamp_" + dimension + "Step");
	}

	private void appendAttribute(Element complexType, String name, String type) {
		Element attribute = appendSchemaElement(complexType, "attribute");
		attribute.setAttribute("name", name);
		attribute.setAttribute("type", xmlSchemaName + type);
	}

	private Element appendSchemaElement(Element parent, String localName) {
		return (Element) parent.appendChild(createSchemaElement(parent.getOwnerDocument(), localName));
	}

	private Element createSchemaElement(Document doc, String localName) {
		return doc.createElementNS(vp.getProperty("XMLSchemaURL"), xmlSchemaName + localName);
	}
}
