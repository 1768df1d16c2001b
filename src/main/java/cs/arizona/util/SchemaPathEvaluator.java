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

/*
 * <p>Title: SchemaPathEvaluator</p>
 * <p>Description: This java class identifies valid paths in an XML Schema</p>
 */
public class SchemaPathEvaluator
{
  /**
   * Parsed schema; every lookup starts from the direct children of its root element, which are
   * indexed in the tables below.
   */
  Document schemaDoc;
  /**
   * Prefix added to tag names for getElementsByTagName, which matches qualified names; the
   * constructor takes it from the schema's declaration of the XML Schema namespace.
   */
  String xmlSchemaName = "xsd:";

  /**
   * Keyed by the name attribute of top-level declarations only; a later declaration with the same
   * name replaces an earlier one.
   */
  Hashtable elementTable;
  Hashtable groupTable;
  Hashtable complexTypeTable;
  Hashtable attributeGroupTable;

  /**
   * @param schemaDoc Document
   */
  public SchemaPathEvaluator(Document schemaDoc)
  {
    this.schemaDoc = schemaDoc;
    readXMLSchemaName();

    // Store top level elements to use for validating a path quickly
    fillHashTables();
  }

  /**
   * @param path String
   * @return Element
   */
  public Element validateSchemaPath(String path)
  {

    // Find first element in schema
    Element topLevelElement = getTopLevelElement();

    // Paths are absolute and begin with the root element's name, e.g. "/order/item"; null when no
    // declaration matches.
    Element targetElement = validatePath(topLevelElement, path);
    return targetElement;
  }

  /**
   * @param currentElement Element
   * @param path String
   * @return Element
   */
  private Element validatePath(Element currentElement, String path)
  {
    // A type or reference that the tables lack, such as a built-in type, resolves no path.
    if (currentElement == null)
      return null;

    // Searches depth-first in document order and returns the first match. Only element
    // declarations consume a path segment; element and group refs are resolved through the tables
    // and searched with the same path. getLocalName is null unless the Document was parsed
    // namespace-aware.
    String elementName = currentElement.getLocalName();

    Element targetElement = null;

    // Match each element name
    if ("element".equals(elementName))
    {
      // Validate path
      if (!"".equals(currentElement.getAttribute("ref")))
      {
         // Element contains a reference
         targetElement = validatePath( (Element) elementTable.get(localName(currentElement.getAttribute("ref"))), path);
     } else
      {
        String name = currentElement.getAttribute("name");

        // The leading segment must name this element; if nothing follows it, this declaration is
        // the target.
        if ((path + "/").startsWith("/" + name + "/"))
        {
          // Base case
          if (path.equals("/" + name))
          {
            targetElement = currentElement;
          } else
          {
            // Drops the matched segment: "/order/item/id" becomes "/item/id".
            String remainingPath = getRemainingPath(path);

            if (!"".equals(currentElement.getAttribute("type")))
            {
              // The type name without its prefix is the key into complexTypeTable, and the
              // remaining path is searched there.
              targetElement = validatePath( (Element) complexTypeTable.get(localName(currentElement.getAttribute("type"))), remainingPath);
            } else
            {
              // Anonymous content: the first child that resolves the rest of the path wins.
              NodeList nl = currentElement.getChildNodes();
              for (int i = 0; i < nl.getLength(); i++)
              {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                  Element element = (Element) nl.item(i);
                  targetElement = validatePath(element, remainingPath);

                  if (targetElement != null)
                    return targetElement;
                }

              }

            }

          }
        }
        // path did not validate
        else
        {
          targetElement = null;
        }

      }

    } else if ("group".equals(elementName))
    {
      if (!"".equals(currentElement.getAttribute("ref")))
      {
        // Element contains a reference
        Element groupElement = (Element) groupTable.get(localName(currentElement.getAttribute("ref")));
        // A group consumes no path segment; its definition is searched with the same path.
        targetElement = validatePath(groupElement, path);
        return targetElement;
      }

      NodeList nl = currentElement.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++)
      {
        if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
        {
          Element element = (Element) nl.item(i);
          targetElement = validatePath(element, path);

          if (targetElement != null)
            return targetElement;
        }

      }

    } else
    {
      // Other wrappers, such as complexType, sequence and choice, consume no path segment.
      NodeList nl = currentElement.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++)
      {
        if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
        {
          Element element = (Element) nl.item(i);
          targetElement = validatePath(element, path);

          if (targetElement != null)
            return targetElement;
        }

      }
    }

    return targetElement;
  }

  /**
   * @param element Element
   * @param fieldPath String
   * @return boolean
   */
  public boolean validateField(Element element, String fieldPath)
  {
    // "/text" stands for the element's text content and is accepted without any lookup.
    if (fieldPath.equals("/text"))
    {
      return true;
    } else if (fieldPath.startsWith("/@"))
    {
      // Searches the whole subtree of the declaration, so attributes of nested elements also match
      // the name after "/@".
      NodeList nl = element.getElementsByTagName(xmlSchemaName + "attribute");

      for (int i = 0; i < nl.getLength(); i++)
      {
        if (fieldPath.substring(2).equals( ( (Element) nl.item(i)).getAttribute("name")))
        {
          return true;
        }
      }
      TauLogger.logger.error("Target path \"" + fieldPath + "\" was not found.");

      return false;
    } else
    {
      TauLogger.logger.error("Target path \"" + fieldPath + "\" does not start wtih \"/@\".");

      return false;
    }
  }

  /**
   * @return Element
   */
  public Element getTopLevelElement()
  {
    // Clone the element table because we're going to modify it
    Hashtable tempElementTable = new Hashtable();
    Enumeration elementKeys = elementTable.keys();
    while(elementKeys.hasMoreElements())
    {
      String key = (String)elementKeys.nextElement();
      tempElementTable.put(key, elementTable.get(key));
    }
    Element schemaElement = schemaDoc.getDocumentElement();
    Element topLevelElement = null;

    // An element referenced anywhere, even inside nested content, is not a root candidate.
    NodeList nl = schemaElement.getElementsByTagName(xmlSchemaName + "element");
    for (int i = 0; i < nl.getLength(); i++)
    {
      if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
      {
        Element currentElement = (Element) nl.item(i);

        // Filter out those elements in table that are ref values of type
        if (!"".equals(currentElement.getAttribute("ref")))
        {
          tempElementTable.remove(localName(currentElement.getAttribute("ref")));
        }
      }
    }

    // Take the last element that is never referenced
    Enumeration enumeration = tempElementTable.elements();

    // Hashtable enumeration follows hash order, not document order, so with several unreferenced
    // elements the schema does not decide which is returned; null if none remain.
    while (enumeration.hasMoreElements())
    {
      topLevelElement = (Element)enumeration.nextElement();
    }

    return topLevelElement;
  }

  /**
   * @param path String
   * @return Hashtable
   */
  public Hashtable getChildAttributes(String path)
  {
    Hashtable attributeTable = new Hashtable();

    // The path must resolve, since the result is used directly.
    Element e = validateSchemaPath(path);

    // An element declared by type takes its attributes from the named complexType.
    if (!"".equals(e.getAttribute("type")))
    {
       e = (Element) complexTypeTable.get(localName(e.getAttribute("type")));
       // A built-in or simple type has no attributes.
       if (e == null)
         return attributeTable;
    }
    NodeList nl = e.getElementsByTagName(xmlSchemaName + "attributeGroup");

    // Attribute-group members go in first, so a directly declared attribute of the same name
    // replaces them below.
    for (int i = 0; i < nl.getLength(); i++)
    {
      Element attrGroupElement = (Element) nl.item(i);

      // get reference element
      attrGroupElement = (Element) attributeGroupTable.get(localName(attrGroupElement.getAttribute("ref")));

      // Each ref must name a top-level attributeGroup.
      NodeList nl1 = attrGroupElement.getElementsByTagName(xmlSchemaName + "attribute");
      for (int j = 0; j < nl1.getLength(); j++)
      {
        Element attrElement = (Element) nl1.item(j);
        attributeTable.put(attrElement.getAttribute("name"), attrElement);
      }
    }

    nl = e.getElementsByTagName(xmlSchemaName + "attribute");
    for (int i = 0; i < nl.getLength(); i++)
    {
      Element attrElement = (Element) nl.item(i);
      attributeTable.put(attrElement.getAttribute("name"), attrElement);
    }

    return attributeTable;
  }

  /**
   * @param path String
   * @return ArrayList
   */
  public ArrayList getChildElements(String path)
  {
    ArrayList childElementList = new ArrayList();

    Element e = validateSchemaPath(path);

    // An element declared by type takes its children from the named complexType.
    if (!"".equals(e.getAttribute("type")))
    {
       e = (Element) complexTypeTable.get(localName(e.getAttribute("type")));
       // A built-in or simple type has no child elements.
       if (e == null)
         return childElementList;
    }

    // Group members are listed before directly declared elements.
    addGroupElements(childElementList, e);

    // Includes nested descendants, not only direct children.
    NodeList nl = e.getElementsByTagName(xmlSchemaName + "element");
    for (int i = 0; i < nl.getLength(); i++)
    {
      Element childElement = (Element) nl.item(i);
      childElementList.add(childElement);
    }

    return childElementList;
  }

  /**
   * @param childElementList ArrayList
   * @param e Element
   */
  private void addGroupElements(ArrayList childElementList, Element e)
  {
    NodeList nl = e.getElementsByTagName(xmlSchemaName + "group");

    for (int i = 0; i < nl.getLength(); i++)
    {
      Element groupElement = (Element) nl.item(i);
      groupElement = (Element) groupTable.get(localName(groupElement.getAttribute("ref")));
      // A group that is not declared at the top level has no members to add.
      if (groupElement == null)
        continue;

      // Nested group refs are expanded before the group's own elements; refs must not form a
      // cycle, or this recursion never ends.
      addGroupElements(childElementList, groupElement);

      NodeList nl1 = groupElement.getElementsByTagName(xmlSchemaName + "element");
      for (int j = 0; j < nl1.getLength(); j++)
      {
        Element childElement = (Element) nl1.item(j);
        childElementList.add(childElement);
      }

    }
  }

  private void readXMLSchemaName()
  {
    NamedNodeMap attributes = schemaDoc.getDocumentElement().getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
    {
      Attr attr = (Attr) attributes.item(i);
      String attrName = attr.getName();
      String attrValue = attr.getValue();

      if ( (attrName.indexOf("xmlns") != -1) && (attrValue.equals("http://www.w3.org/2001/XMLSchema")))
      {
        // "xmlns:xs" gives "xs:", and a default namespace "xmlns" gives no prefix.
        xmlSchemaName = (attrName.indexOf(":") == -1) ? "" : attrName.substring(attrName.indexOf(":") + 1) + ":";
      }
    }
  }

  private void fillHashTables()
  {
    elementTable = new Hashtable();
    groupTable = new Hashtable();
    complexTypeTable = new Hashtable();
    attributeGroupTable = new Hashtable();

    // Get root node
    Element schemaElement = schemaDoc.getDocumentElement();
    // Only direct children of the schema root are indexed; local declarations are never lookup
    // keys.
    NodeList nl = schemaElement.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
      {
        Element element = (Element) nl.item(i);

        if ("element".equals(element.getLocalName()))
        {
          elementTable.put(element.getAttribute("name"), element);
        } else if ("group".equals(element.getLocalName()))
        {
          groupTable.put(element.getAttribute("name"), element);
        } else if ("complexType".equals(element.getLocalName()))
        {
          complexTypeTable.put(element.getAttribute("name"), element);
        } else if ("attributeGroup".equals(element.getLocalName()))
        {
          attributeGroupTable.put(element.getAttribute("name"), element);
        }
      }
    }
  }

  /**
   * @param name String
   * @return String
   */
  private String localName(String name)
  {
    // A qualified name such as "tns:orderType" is declared as "orderType".
    return name.substring(name.indexOf(":") + 1);
  }

  /**
   * @param path String
   * @return String
   */
  private String getRemainingPath(String path)
  {
    // Cuts at the second slash: "/a/b/c" gives "/b/c". A slash must follow index 0.
    return path.substring(path.indexOf("/", 1));
  }
}
