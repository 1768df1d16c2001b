package cs.arizona.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Resolves slash-separated paths such as "/a/b" against a schema document. It uses tables of the
 * schema root's direct children, keyed by their name attribute.
 */
public class SchemaPathEvaluator {
	Document schemaDoc;

	/**
	 * Prefix used by every getElementsByTagName lookup. Declarations written with another prefix
	 * are not found by those lookups.
	 */
	String xmlSchemaName = "xsd:";

	Hashtable elementTable;

	Hashtable groupTable;

	Hashtable complexTypeTable;

	Hashtable attributeGroupTable;

	/**
	 * The tables are built once here, so later changes to schemaDoc are not seen.
	 */
	public SchemaPathEvaluator(Document schemaDoc) {
		this.schemaDoc = schemaDoc;
		fillHashTables();
	}

	/**
	 * Returns the xsd:element declaration the path leads to, or null.
	 */
	public Element validateSchemaPath(String path) {
		Element targetElement = null;

		Element topLevelElement = getTopLevelElement();
		targetElement = validatePath(topLevelElement, path);

		return targetElement;
	}

	/**
	 * Recursive function that goes through the path
	 */
	private Element validatePath(Element currentElement, String path) {
		// References to groups and elements are followed through the tables. Otherwise children
		// are searched in document order and the first match wins. An element declaration consumes
		// one step when the path starts with "/" + name; "/a/b" at element a continues with "/b"
		// inside a's type or children.
		String elementName = currentElement.getLocalName();
		Element targetElement = null;
		NodeList nl;
		if (elementName != "element") {
			if (elementName == "group") {
				if (currentElement.getAttribute("ref") != "") {
					Element groupElement = (Element) groupTable.get(currentElement
							.getAttribute("ref"));
					targetElement = validatePath(groupElement, path);
				} else {
					nl = currentElement.getChildNodes();
					for (int i = 0; i < nl.getLength(); i++) {
						if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
							Element element = (Element) nl.item(i);
							targetElement = validatePath(element, path);
							if (targetElement != null) {
								break;
							}
						}
					}
				}// end non-ref group handling
			}// end group handling branch
			else {
				nl = currentElement.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) nl.item(i);
						targetElement = validatePath(element, path);
						if (targetElement != null) {
							break;
						}
					}
				}
			}
		} else {
			if (currentElement.getAttribute("ref") != "") {
				targetElement = validatePath((Element) elementTable.get(currentElement
						.getAttribute("ref")), path);
			} else {
				String name = currentElement.getAttribute("name");
				if (path.startsWith("/" + name)) {
					if (path.equals("/" + name)) {
						targetElement = currentElement;
					} else {
						String remainingPath = getRemainingPath(path);
						if (currentElement.getAttribute("type") != "") {
							targetElement = validatePath((Element) complexTypeTable
									.get(currentElement.getAttribute("type")), remainingPath);
						} else {
							nl = currentElement.getChildNodes();
							for (int i = 0; i < nl.getLength(); i++) {
								if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
									Element element = (Element) nl.item(i);
									targetElement = validatePath(element, remainingPath);
									if (targetElement != null) {
										break;
									}
								}
							}
						}
					}
				} else {
					targetElement = null;
				}
			}
		}
		return targetElement;
	}

	public boolean validateField(Element element, String field) {
		if ("/text".equals(field)) { 
			return true;
		} else if (field.startsWith("/@")) {
			NodeList nl = element.getElementsByTagName(xmlSchemaName + "attribute");
			for (int i = 0; i < nl.getLength(); i++) {
				if (field.substring(2).equals(((Element) nl.item(i)).getAttribute("name"))) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * The top-level element is a global declaration that no ref points to. If several remain, the
	 * last one enumerated is returned, and Hashtable order is unspecified. Returns null when none
	 * remain.
	 */
	public Element getTopLevelElement() {
		Hashtable tempElementTable = new Hashtable();

		Enumeration elementKeys = elementTable.keys();

		while (elementKeys.hasMoreElements()) {
			String key = (String) elementKeys.nextElement();
			tempElementTable.put(key, elementTable.get(key));
		}
		Element schemaElement = (Element) schemaDoc.getDocumentElement();
		Element topLevelElement = null;

		// Elements referenced anywhere in the schema are not top level
		NodeList nl = schemaElement.getElementsByTagName(xmlSchemaName + "element");
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element currentElement = (Element) nl.item(i);
				if (currentElement.getAttribute("ref") != "") {
					tempElementTable.remove(currentElement.getAttribute("ref"));
				}
			}
		}
		Enumeration e = tempElementTable.elements();
		while (e.hasMoreElements()) {
			topLevelElement = (Element) e.nextElement();

		}
		return topLevelElement;
	}

	/**
	 * Attributes from referenced groups are added first and direct declarations second. A direct
	 * declaration therefore replaces a group attribute of the same name. Nested descendants are
	 * included.
	 */
	public Hashtable getChildAttributes(String path) {
		Hashtable attributeTable = new Hashtable();

		Element e = validateSchemaPath(path);
		NodeList nl = e.getElementsByTagName(xmlSchemaName + "attributeGroup");
		for (int i = 0; i < nl.getLength(); i++) {
			Element attrGroupElement = (Element) nl.item(i);
			attrGroupElement = (Element) attributeGroupTable.get(attrGroupElement
					.getAttribute("ref"));
			NodeList nl1 = attrGroupElement

					.getElementsByTagName(xmlSchemaName + "attribute");
			for (int j = 0; j < nl1.getLength(); j++) {
				Element attrElement = (Element) nl1.item(j);
				attributeTable.put(attrElement.getAttribute("name"), attrElement);
			}
		}
		nl = e.getElementsByTagName(xmlSchemaName + "attribute");
		for (int i = 0; i < nl.getLength(); i++) {
			Element attrElement = (Element) nl.item(i);
			attributeTable.put(attrElement.getAttribute("name"), attrElement);
		}
		return attributeTable;
	}

	/**
	 * A named type is followed first. Elements from groups come before the descendant element
	 * declarations, and the list may hold repeats.
	 */
	public ArrayList getChildElements(String path) {
		ArrayList childElementList = new ArrayList();
		Element e = validateSchemaPath(path);
		if (!"".equals(e.getAttribute("type"))) {
			e = (Element) complexTypeTable.get(e.getAttribute("type"));
		}
		addGroupElements(childElementList, e);
		NodeList nl = e.getElementsByTagName(xmlSchemaName + "element");
		for (int i = 0; i < nl.getLength(); i++) {
			Element childElement = (Element) nl.item(i);
			childElementList.add(childElement);
		}

		return childElementList;
	}

	private void addGroupElements(ArrayList childElementList, Element e) {

		NodeList nl = e.getElementsByTagName(xmlSchemaName + "group");

		for (int i = 0; i < nl.getLength(); i++) {
			Element groupElement = (Element) nl.item(i);
			groupElement = (Element) groupTable.get(groupElement.getAttribute("ref"));
			addGroupElements(childElementList, groupElement);
			NodeList nl1 = groupElement.getElementsByTagName(xmlSchemaName + "element");

			for (int j = 0; j < nl1.getLength(); j++) {
				Element childElement = (Element) nl1.item(j);
				childElementList.add(childElement);
			}
		}
	}

	private void getXMLSchemaName() {
		NamedNodeMap attributes = schemaDoc.getDocumentElement().getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			String attrName = attr.getName();
			String attrValue = attr.getValue();
			if (attrName.indexOf("xmlns") != -1
					&& attrValue.equals("http://www.w3.org/2001/XMLSchema")) {
				// For example, xmlns:xs with the XML Schema namespace gives "xs:".
				xmlSchemaName = attrName.substring(attrName.indexOf(":") + 1) + ":";
			}
		}
	}

	/**
	 * Only direct children of the schema root are registered. If a name repeats, the last one
	 * wins.
	 */
	private void fillHashTables() {
		elementTable = new Hashtable();
		groupTable = new Hashtable();
		complexTypeTable = new Hashtable();
		attributeGroupTable = new Hashtable();
		Element schemaElement = (Element) schemaDoc.getDocumentElement();
		NodeList nl = schemaElement.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nl.item(i);
				if ("element".equals(element.getLocalName())) {
					elementTable.put(element.getAttribute("name"), element);

				} else if ("group".equals(element.getLocalName())) {
					groupTable.put(element.getAttribute("name"), element);
				} else if ("complexType".equals(element.getLocalName())) {
					complexTypeTable.put(element.getAttribute("name"), element);
				} else if ("attributeGroup".equals(element.getLocalName())) {
					attributeGroupTable.put(element.getAttribute("name"), element);
				}
			}
		}// end child iteration
	}

	private String getRemainingPath(String path) {
		// Drops the first step: "/a/b/c" gives "/b/c".
		return path.substring(path.indexOf("/", 1));
	}

}
