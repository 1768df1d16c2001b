/*
 * Indexes a schema's top-level element, group, complexType and attributeGroup declarations by
 * their name attribute and answers queries by name. The constructor first reads the prefix bound
 * to the XML Schema namespace, then fills the four tables. The prefix is needed only by later
 * getElementsByTagName searches. getTarget resolves a name to a single declaration across all
 * tables. getChildAttributes and getChildElements start from that declaration, follow
 * attributeGroup and group references through the tables, and collect the nested attribute and
 * element declarations they find.
 */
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
 * <p>Title: TargetIdentifier</p>
 * <p>Description: This java class identifies targets in an XML Schema</p>
 */
public class TargetIdentifier {
    Document schemaDoc;
    /**
     * Used as a prefix because getElementsByTagName matches qualified tag names; it stays "xsd:"
     * unless the root declares the XML Schema namespace.
     */
    String xmlSchemaName = "xsd:";

    /**
     * Each table is keyed by the declaration's name attribute; a second declaration with the same
     * name in one table replaces the first.
     */
    Hashtable<String, Element> elementTable;
    Hashtable<String, Element> groupTable;
    Hashtable<String, Element> complexTypeTable;
    Hashtable<String, Element> attributeGroupTable;

    /**
     * @param schemaDoc Document
     */
    public TargetIdentifier(Document schemaDoc) {
        this.schemaDoc = schemaDoc;
        // fillHashTables matches by local name and does not need the prefix, but every later
        // tag-name search does.
        readXMLSchemaName();

        // Store top level elements to use for validating a path quickly
        fillHashTables();
    }

    /**
     * @param elementName String
     * @return Element
     */
    public Element getTarget(String elementName) {
        // Each flag becomes 1 when its table holds the name, so their sum counts how many kinds of
        // declaration share it.
        int element = 0;
        int group = 0;
        int complexType = 0;
        int attributeGroup = 0;

        Element targetElement = null;
        Element tempElement = elementTable.get(elementName);
        if (tempElement != null) {
            element = 1;
            targetElement = tempElement;
        }
        tempElement = groupTable.get(elementName);
        if (tempElement != null) {
            group = 1;
            targetElement = tempElement;
        }
        tempElement = complexTypeTable.get(elementName);
        if (tempElement != null) {
            complexType = 1;
            targetElement = tempElement;
        }
        tempElement = attributeGroupTable.get(elementName);
        if (tempElement != null) {
            attributeGroup = 1;
            targetElement = tempElement;
        }

        // A name that is both an element and a complexType gives a sum of 2, so null is returned
        // even though targetElement already holds the complexType.
        if (element + group + complexType + attributeGroup > 1) {
            TauLogger.logger.error(elementName + " has more than one occurence in " + schemaDoc.getDocumentURI());
            return null;
        }
        // An unknown name is logged and yields null, which the child-collecting methods turn into
        // an empty result.
        if (targetElement == null) {
            TauLogger.logger.error(elementName + " could not be found in " + schemaDoc.getDocumentURI());
            return targetElement;
        }

        return targetElement;
    }

    /**
     * @param element Element
     * @param fieldPath String
     * @return boolean
     */
    public boolean validateField(Element element, String fieldPath) {
        // "/text" is accepted without looking at the declaration at all.
        if (fieldPath.equals("/text")) {
            return true;
        } else if (fieldPath.startsWith("/@")) {
            // The search covers every descendant attribute declaration, including those inside
            // nested element declarations, so "/@id" matches any of them named "id".
            NodeList nl = element.getElementsByTagName(xmlSchemaName + "attribute");

            for (int i = 0; i < nl.getLength(); i++) {
                if (fieldPath.substring(2).equals(((Element) nl.item(i)).getAttribute("name"))) {
                    return true;
                }
            }
            TauLogger.logger.error("Target path \"" + fieldPath + "\" was not found.");

            return false;
        } else {
            TauLogger.logger.error("Target path \"" + fieldPath + "\" does not start wtih \"/@\".");

            return false;
        }
    }

    /**
     * @return Element
     */
    public Element getTopLevelElement() {
        // Clone the element table because we're going to modify it
        Hashtable<String, Element> tempElementTable = new Hashtable<String, Element>();
        // The copy keeps the removals below from changing elementTable, which getTarget still
        // relies on.
        Enumeration<String> elementKeys = elementTable.keys();
        while (elementKeys.hasMoreElements()) {
            String key = elementKeys.nextElement();
            tempElementTable.put(key, elementTable.get(key));
        }
        Element schemaElement = schemaDoc.getDocumentElement();
        Element topLevelElement = null;

        // This searches the whole document, so a ref on a locally nested element also counts;
        // ref="tns:item" removes the entry "item".
        NodeList nl = schemaElement.getElementsByTagName(xmlSchemaName + "element");
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element currentElement = (Element) nl.item(i);

                // Filter out those elements in table that are ref values of type
                if (!"".equals(currentElement.getAttribute("ref"))) {
                    tempElementTable.remove(localName(currentElement.getAttribute("ref")));
                }
            }
        }

        // Take the last element that is never referenced
        Enumeration<Element> enumeration = tempElementTable.elements();

        // Hashtable enumeration order is unspecified, so when several unreferenced elements
        // remain, the one returned is not tied to document order; null results when none remain.
        while (enumeration.hasMoreElements()) {
            topLevelElement = enumeration.nextElement();
        }

        return topLevelElement;
    }

    /**
     * @param elementName String
     * @return Hashtable
     */
    public Hashtable<String, Element> getChildAttributes(String elementName) {
        Hashtable<String, Element> attributeTable = new Hashtable<String, Element>();
        // Any failure in getTarget, whether an ambiguous or an unknown name, yields an empty
        // table.
        Element e = getTarget(elementName);
        if (e == null) {
            return attributeTable;
        }
        // Attributes from referenced attribute groups are put first and direct ones afterwards, so
        // a directly declared attribute replaces a group attribute with the same name.
        NodeList nl = e.getElementsByTagName(xmlSchemaName + "attributeGroup");

        for (int i = 0; i < nl.getLength(); i++) {
            Element attrGroupElement = (Element) nl.item(i);

            // get reference element
            attrGroupElement = attributeGroupTable.get(localName(attrGroupElement.getAttribute("ref")));

            // Only the referenced group's own attribute declarations are collected; further
            // attributeGroup references inside it are not followed.
            NodeList nl1 = attrGroupElement.getElementsByTagName(xmlSchemaName + "attribute");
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
     * @param elementName String
     * @return ArrayList
     */
    public ArrayList<Element> getChildElements(String elementName) {
        ArrayList<Element> childElementList = new ArrayList<Element>();

        Element e = getTarget(elementName);
        if (e == null) {
            return childElementList;
        }

        // An element with type="tns:orderType" switches to the complexType stored under
        // "orderType", and its content is searched instead.
        if (!"".equals(e.getAttribute("type"))) {
            e = complexTypeTable.get(localName(e.getAttribute("type")));
            // A built-in or simple type has no child elements.
            if (e == null) {
                return childElementList;
            }
        }

        // Group members are added before directly nested elements; an element can appear twice if
        // it is reached through both.
        addGroupElements(childElementList, e);

        NodeList nl = e.getElementsByTagName(xmlSchemaName + "element");
        for (int i = 0; i < nl.getLength(); i++) {
            Element childElement = (Element) nl.item(i);
            childElementList.add(childElement);
        }

        return childElementList;
    }

    /**
     * @param childElementList ArrayList
     * @param e Element
     */
    private void addGroupElements(ArrayList childElementList, Element e) {
        NodeList nl = e.getElementsByTagName(xmlSchemaName + "group");

        for (int i = 0; i < nl.getLength(); i++) {
            Element groupElement = (Element) nl.item(i);
            // The group found in e is a reference, so its members live in the top-level
            // declaration looked up here by local name.
            groupElement = groupTable.get(localName(groupElement.getAttribute("ref")));
            // A group that is not declared at the top level has no members to add.
            if (groupElement == null) {
                continue;
            }

            // The recursion runs before this group's own elements are added, so members of more
            // deeply referenced groups come earlier in the list.
            addGroupElements(childElementList, groupElement);

            NodeList nl1 = groupElement.getElementsByTagName(xmlSchemaName + "element");
            for (int j = 0; j < nl1.getLength(); j++) {
                Element childElement = (Element) nl1.item(j);
                childElementList.add(childElement);
            }

        }
    }

    private void readXMLSchemaName() {
        NamedNodeMap attributes = schemaDoc.getDocumentElement().getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            String attrName = attr.getName();
            String attrValue = attr.getValue();

            // Any attribute whose name contains "xmlns" qualifies; if several bind the namespace,
            // the last one read sets the prefix.
            if ((attrName.indexOf("xmlns") != -1) && (attrValue.equals("http://www.w3.org/2001/XMLSchema"))) {
                // "xmlns:xs" gives "xs:", and a default namespace "xmlns" gives no prefix.
                xmlSchemaName = (attrName.indexOf(":") == -1) ? "" : attrName.substring(attrName.indexOf(":") + 1) + ":";
            }
        }
    }

    private void fillHashTables() {
        elementTable = new Hashtable<String, Element>();
        groupTable = new Hashtable<String, Element>();
        complexTypeTable = new Hashtable<String, Element>();
        attributeGroupTable = new Hashtable<String, Element>();

        // Get root node
        Element schemaElement = schemaDoc.getDocumentElement();
        // Only direct children of the root are scanned, so locally nested declarations never
        // become table entries; getLocalName is null unless the document was parsed
        // namespace-aware, leaving all tables empty.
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
        }
    }

    /**
     * @param name String
     * @return String
     */
    private String localName(String name) {
        // A qualified name such as "tns:orderType" is declared as "orderType".
        return name.substring(name.indexOf(":") + 1);
    }

    /**
     * @param path String
     * @return String
     */
    private String getRemainingPath(String path) {
        // "/order/item/id" finds the slash at index 6 and gives "/item/id"; a path with no second
        // slash makes indexOf return -1 and substring throw.
        return path.substring(path.indexOf("/", 1));
    }

}
