package cs.arizona.tau.xml;

import cs.arizona.util.SchemaPathEvaluator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.xpath.domapi.XPathEvaluatorImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathResult;

/**
 * Holds one object's item fragments indexed by storage scp position; positions with no fragment
 * hold null.
 */
public class SchemaItem {

	private ArrayList itemList = new ArrayList();   // ArrayList of versions of an object.

	public SchemaItem() {
	}

	public boolean canBeBridged(
		Item dataItem,
		ArrayList itemIdCorrList,
		int numScp) {

		// The correspondence map is read at numScp but the fragment at numScp - 1, so numScp must
		// be at least 1. Correspondences are keyed by identifier name.
		Hashtable itemIdCorrMap = (Hashtable) itemIdCorrList.get(numScp);
		Item itemFragment = (Item) itemList.get(numScp - 1);
		ItemIdentifierCorr itemIdCorr;

		if ((itemIdCorr =
			(ItemIdentifierCorr) itemIdCorrMap.get(dataItem.getItemIdentifier().getName()))
			!= null)
			if (itemFragment.getItemIdentifier().getName().equals(itemIdCorr.getOldRef()))
				return canBeBridged(itemFragment, dataItem, itemIdCorr.getMappingType());
			else
				return false;

		// If does not change
		else if (itemFragment.getItemIdentifier().equals(dataItem.getItemIdentifier()))
			return true;
		else
			return false;
	}

	private boolean canBeBridged(
		Item oldDataItem,
		Item newDataItem,
		String mappingType) {

		// useOld checks the old identifier against the new item's first version, and useNew checks
		// the new identifier against the old item's last version. useBoth compares field values
		// directly, and any other mapping type gives false.
		if ("useOld".equals(mappingType)) {
			Element newVersion = newDataItem.getVersion(0);
			return canBeBridged(oldDataItem.getItemIdentifier(), newVersion);

		} else if ("useNew".equals(mappingType)) {
			Element oldVersion = oldDataItem.getVersion(oldDataItem.getVersionCount() - 1);
			return canBeBridged(newDataItem.getItemIdentifier(), oldVersion);

		} else if ("useBoth".equals(mappingType))
			return oldDataItem.getItemIdentifier().getFieldValue().equals(
				newDataItem.getItemIdentifier().getFieldValue());

		return false;
	}

	private boolean canBeBridged(ItemIdentifier ii, Element version) {
		XPathEvaluator evaluator = new XPathEvaluatorImpl(version.getOwnerDocument());
		XPathNSResolver resolver = evaluator.createNSResolver(version.getOwnerDocument());

		Hashtable fieldTable = ii.getFieldTable();

		for (Enumeration fieldPaths = fieldTable.keys(); fieldPaths.hasMoreElements();) {
			String fieldPath = (String) fieldPaths.nextElement();

			// A key ending in "text" becomes a text() query, so "name/text" becomes "name/text()".
			// There a missing node compares as "". Only the first matching node is compared.
			if (fieldPath.endsWith("text")) {
				String textPath = fieldPath + "()";

				Node n;
				String tempFieldValue = "";
				XPathResult result = (XPathResult) evaluator.evaluate(textPath, version, resolver, XPathResult.ORDERED_NODE_ITERATOR_TYPE, null);

				if ((n = result.iterateNext()) != null)
					tempFieldValue += n.getNodeValue();

				if (!tempFieldValue.equals(fieldTable.get(fieldPath)))
					return false;

			} else {
				Node n;

				XPathResult result = (XPathResult) evaluator.evaluate(fieldPath, version, resolver, XPathResult.ORDERED_NODE_ITERATOR_TYPE, null);

				// For non-text paths a missing node does not make the bridge fail.
				if ((n = result.iterateNext()) != null)
					if (!n.getNodeValue().equals(fieldTable.get(fieldPath)))
						return false;
			}
		}

		return true;
	}

	/**
	 * Adds a version to this object.
	 * Adding versions in the order of their occurance in the storage scheme
	 */
	public void addItem(Item dataItem, int scpIndex) {
		// Pads with null up to scpIndex so the add below does not throw. Size 1 with scpIndex 3
		// puts nulls at 1 and 2 and the item at 3. A smaller scpIndex inserts and shifts later
		// fragments.
		if (itemList.size() < scpIndex)
			for (int i = itemList.size(); i < scpIndex; i++)
				itemList.add(i, null);

		itemList.add(scpIndex, dataItem);
	}

	/**
	 * Walks each non-null fragment together with the next non-null one. Only pairs where both have
	 * constant content are compared.
	 */
	public boolean validate(ArrayList speList, ArrayList tavList, Hashtable itemFragmentItemMap) {
		boolean valid = true;
		Item dataItem1 = null, dataItem2 = null;
		int i = 0, j = 0; // Used for looping over speList and tavList
		Iterator itr = itemList.iterator();

		// Moving past the versions of the Object which are null
		while (itr.hasNext() && (dataItem2 = (Item) itr.next()) == null) {
			j++;
		}

		while (itr.hasNext()) {
			dataItem1 = dataItem2;
			i = j;
			dataItem2 = null;
			j++;

			// Moving past the null versions
			while (itr.hasNext() && (dataItem2 = (Item) itr.next()) == null) {
				j++;
			}

			// Only nulls were left after dataItem1, so there is no pair to check.
			if (dataItem2 == null) {
				break;
			}

			if ((BaseItem.CONTENT_CONSTANT == dataItem1.getContent())
				&& (BaseItem.CONTENT_CONSTANT == dataItem2.getContent())) {
				// If there are two consecutive two versions in the storage scp. 
				SchemaPathEvaluator spe1 = (SchemaPathEvaluator) speList.get(i);
				SchemaPathEvaluator spe2 = (SchemaPathEvaluator) speList.get(j);
				TemporalAnnotationValidator tav1 = (TemporalAnnotationValidator) tavList.get(i);
				TemporalAnnotationValidator tav2 = (TemporalAnnotationValidator) tavList.get(j);

				if(haveConstantSchemas(dataItem1.getTarget(), dataItem2.getTarget(), spe1, spe2, tav1, tav2)) {
						// Only the latest version of each fragment is compared, and a pair that
						// fails leaves the whole object invalid.
						valid = valid && areContentConstant(
								dataItem1.getVersion(dataItem1.getVersionCount() - 1),
								dataItem2.getVersion(dataItem2.getVersionCount() - 1),
								dataItem1.getItemIdentifier().getTarget(), 
								dataItem2.getItemIdentifier().getTarget(),
								tav1,
								tav2,
								itemFragmentItemMap);
				} else {
					// Schemas that differ leave this pair uncompared.
					continue;
				}
			}
		}

		return valid;
	}

	/**
	 * Check if a version exists for this object.
	 */
	public boolean existsVersion(int index) {
		// Padded slots give false. An index at or past the size throws IndexOutOfBoundsException.
		if (itemList.get(index) != null)
			return true;
		else
			return false;

	}

	/**
	 *  Gets the item fragment for a particular version of the object.
	 * @param numScp - The index of the version
	 * @return - Item fragment for the required version of the object.
	 */
	public Item getItemFragment(int numScp) {
		return (Item) itemList.get(numScp);
	}


	
	/**
	 * Checks whether the schemas of the two paths have the same attributes
	 * and child elements.
	 */
	private boolean haveConstantSchemas(
			String path1, 
			String path2,
			SchemaPathEvaluator spe1,
			SchemaPathEvaluator spe2,
			TemporalAnnotationValidator tav1,
			TemporalAnnotationValidator tav2) {
		// Attributes are looked up by the names from path1's schema, after their numbers agree, so
		// an attribute present under one path only makes the schemas differ.
		Hashtable ht1 = spe1.getChildAttributes(path1);
		Hashtable ht2 = spe2.getChildAttributes(path2);
		boolean areConstant = ht1.size() == ht2.size();
		Element attrElement1, attrElement2;
		
		
		// Checking for attributes
		for (Enumeration attrNames = ht1.keys(); attrNames.hasMoreElements() && areConstant; ) {
			String attrName = (String)attrNames.nextElement();
			
			attrElement1 = (Element)ht1.get(attrName);
			attrElement2 = (Element)ht2.get(attrName);
			
			areConstant = (attrElement2 != null) && areSameElements(attrElement1, attrElement2);
			
		}
		
		// Checking for other elements
		if (areConstant) {
			Element e1, e2;
			ArrayList elementList1 = spe1.getChildElements(path1);
			ArrayList elementList2 = spe2.getChildElements(path2);
			
			// Children are matched by position and the counts must agree. A child that is a target
			// in both annotations is not descended into; one that is a target in only one makes
			// the schemas differ.
			if (elementList1.size() == elementList2.size()) {
				for (int i = 0; i < elementList1.size() && areConstant; i++) {
					e1 = (Element)elementList1.get(i);
					e2 = (Element)elementList2.get(i);
					
					if (areSameElements(e1, e2)) {
						String newPath1 = path1 + "/" + e1.getAttribute("name");
						String newPath2 = path2 + "/" +e2.getAttribute("name"); 
						
						if(tav1.containsTarget(newPath1) == tav2.containsTarget(newPath2)) {
							if (!tav1.containsTarget(newPath1)) {
								// Recursive call for the children elements
								areConstant = haveConstantSchemas(
										newPath1, newPath2, spe1, spe2, tav1, tav2);

							}
						}
						else {
							areConstant = false;
						}
					}
					else {
						areConstant = false;
					}
				}
			}
			else {
				areConstant = false;
			}
		}
		
		return areConstant;
	}


	
	/**
	 * This method will return if the two versions of the Item are content Constant.
	 */
	private boolean areContentConstant(
			Element e1,
			Element e2,
			String path1,
			String path2,
			TemporalAnnotationValidator tav1, 
			TemporalAnnotationValidator tav2,
			Hashtable itemFragmentItemMap) {
		String newPath1 = "";
		String newPath2 = "";

		// isItem and originalElement are written by RepItem.toXML. originalElement gives the
		// source element name, so the paths do not include the "_RepItem" suffix.
		if ("y".equals(e1.getAttribute("isItem")))	 { // e1 is a item so e2 is an item
			newPath1 = path1 + "/" + e1.getAttribute("originalElement");
			newPath2 = path2 + "/" + e2.getAttribute("originalElement");	
		}
		else{ 
			// e1 is not an item and is not in tavalidator so e2 is also not an item.
			newPath1 = path1 + "/" + e1.getLocalName();
			newPath2 = path2 + "/" + e2.getLocalName();	
		}
		
		// Both are items, so each is rebuilt from its versions. They count as constant only when
		// both map to the very same object (reference equality).
		if (("y".equals(e1.getAttribute("isItem")))	 
				&& ("y".equals(e2.getAttribute("isItem")))){
					
			
			// Building the item from the versions of the element.
			Item item1 = tav1.getItemPrototype(newPath1);
			RepItem repItem1 = new RepItem(e1, newPath1);
			item1.addVersionAll(repItem1.getVersions(),repItem1.getTemporalElement());
			item1.getItemIdentifier().updateFieldValues(item1.getVersion(0));
		
			// Building the item from the versions of the element.
			Item item2 = tav2.getItemPrototype(newPath2);
			RepItem repItem2 = new RepItem(e2, newPath2);
			item2.addVersionAll(repItem2.getVersions(), repItem2.getTemporalElement());
			item2.getItemIdentifier().updateFieldValues(item2.getVersion(0));
			
			if (itemFragmentItemMap.get(item1) == itemFragmentItemMap.get(item2))
				return true;
			else
				return false;
		}
		
		// Both e1 and e2 are complex But not items. 
		NodeList children = e1.getChildNodes();
		ArrayList nonAttrNodes1 = new ArrayList();
		ArrayList nonAttrNodes2 = new ArrayList();
		
		// Need to make seperate arrays for attributes and elements. 
	
		for (int i =0; i < children.getLength(); i++) {
			
			// Only element and text children take part; comments are ignored. Whitespace text
			// counts, so different indentation makes the contents differ.
			if ((children.item(i).getNodeType() == Node.ELEMENT_NODE)
				|| (children.item(i).getNodeType() == Node.TEXT_NODE))
				nonAttrNodes1.add(children.item(i));
			
		}
		
		NamedNodeMap attributes = e1.getAttributes();
		Attr attr = null;
		for (int i =0; i < attributes.getLength(); i++) {
			attr = (Attr)(attributes.item(i));
			// Each attribute of e1 must have the same value on e2, and getAttribute gives "" for a
			// missing one. The attributes of e2 are checked the same way below.
			if (e2.getAttribute(attr.getName()).equals(attr.getValue()) == false)
				return false;
		}
		
	
		children = e2.getChildNodes();
		for (int i =0; i < children.getLength(); i++) {
			
			if ((children.item(i).getNodeType() == Node.ELEMENT_NODE)
				|| (children.item(i).getNodeType() == Node.TEXT_NODE))
				nonAttrNodes2.add(children.item(i));
			
		}
		
		attributes = e2.getAttributes();
		attr = null;
		for (int i =0; i < attributes.getLength(); i++) {
			attr = (Attr)(attributes.item(i));
			
			if (e1.getAttribute(attr.getName()).equals(attr.getValue()) == false)
				return false;
		}
		
		
		Node n, m;
		// Children are compared in order: text by value, and elements by name and then
		// recursively.
		if(nonAttrNodes1.size() == nonAttrNodes2.size()) {
			for (int i = 0; i < nonAttrNodes1.size(); i++) {
				n = (Node)nonAttrNodes1.get(i);
				m = (Node)nonAttrNodes2.get(i);
				
				if (n.getNodeType() == Node.TEXT_NODE) {
					if (m.getNodeType() != Node.TEXT_NODE)
						return false;
					else if (!m.getNodeValue().equals(n.getNodeValue()))
						return false;
					
				}
				// The name of a nested item carries its version's prefix, "rep0:" or "rep1:".
				else if (!m.getNodeName().substring(m.getNodeName().indexOf(':') + 1)
						.equals(n.getNodeName().substring(n.getNodeName().indexOf(':') + 1)))
					return false;
				else if (!areContentConstant((Element)n, (Element)m, 
						newPath1, newPath2, tav1, tav2,itemFragmentItemMap))
					return false;
			}
		}
		else
			return false;
		
		return true;
	}

	/**
	 * Same comparison as areContentConstant, but element children are compared by name only, with
	 * no recursion.
	 */
	private boolean areSameElements(Element e1, Element e2) {
		NodeList children = e1.getChildNodes();
		ArrayList nonAttrNodes1 = new ArrayList();
		ArrayList nonAttrNodes2 = new ArrayList();
		
		// Need to make seperate arrays for attributes and elements. 
	
		for (int i =0; i < children.getLength(); i++) {
			
			if ((children.item(i).getNodeType() == Node.ELEMENT_NODE)
				||(children.item(i).getNodeType() == Node.TEXT_NODE))
				nonAttrNodes1.add(children.item(i));
			
		}
		
		NamedNodeMap attributes = e1.getAttributes();
		Attr attr = null;
		for (int i =0; i < attributes.getLength(); i++) {
			attr = (Attr)(attributes.item(i));
			if (e2.getAttribute(attr.getName()).equals(attr.getValue()) == false)
				return false;
		}
		
	
		children = e2.getChildNodes();
		for (int i =0; i < children.getLength(); i++) {
			
			if ((children.item(i).getNodeType() == Node.ELEMENT_NODE)
				|| (children.item(i).getNodeType() == Node.TEXT_NODE))
				nonAttrNodes2.add(children.item(i));
			
		}
		
		attributes = e2.getAttributes();
		attr = null;
		for (int i =0; i < attributes.getLength(); i++) {
			attr = (Attr)(attributes.item(i));
			
			if (e1.getAttribute(attr.getName()).equals(attr.getValue()) == false)
				return false;
		}
		
		
		Node n, m;
		if(nonAttrNodes1.size() == nonAttrNodes2.size()) {
			for (int i = 0; i < nonAttrNodes1.size(); i++) {
				n = (Node)nonAttrNodes1.get(i);
				m = (Node)nonAttrNodes2.get(i);
				
				if (n.getNodeType() == Node.TEXT_NODE) {
					if (m.getNodeType() != Node.TEXT_NODE)
						return false;
					else if (!m.getNodeValue().equals(n.getNodeValue()))
						return false;
					
				}
				else if(!m.getNodeName().equals(n.getNodeName()))
					return false;
			}
		}
		else
			return false;
		
		return true;
	}
}
