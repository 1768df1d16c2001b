package cs.arizona.tau.xml;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.xpath.domapi.XPathEvaluatorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathResult;

/**
 * The identifier of an item, read from an itemIdentifier element of a temporal annotation: a name
 * and the paths of its fields, relative to the item's element ("@id" for an attribute, "text" for
 * the element's own text). The field values are those of the version last given to
 * updateFieldValues.
 */
public class ItemIdentifier {
	private String name;

	/**
	 * The item's path less its last step.
	 */
	private String target;

	/**
	 * Field paths in the order of the annotation.
	 */
	private ArrayList fieldPaths = new ArrayList();

	/**
	 * Field path to its value.
	 */
	private Hashtable fieldTable = new Hashtable();

	public ItemIdentifier(Element itemIdentifier) {
		name = itemIdentifier.getAttribute("name");
		String itemTarget = ((Element) itemIdentifier.getParentNode()).getAttribute("target");
		target = itemTarget.substring(0, itemTarget.lastIndexOf("/"));
		NodeList nl = itemIdentifier.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE
					&& "field".equals(nl.item(i).getLocalName())) {
				String path = ((Element) nl.item(i)).getAttribute("path");
				fieldPaths.add(path);
				fieldTable.put(path, "");
			}
		}
	}

	/**
	 * An identifier with no fields.
	 */
	public ItemIdentifier(String name, String target) {
		this.name = name;
		this.target = target;
	}

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	public Hashtable getFieldTable() {
		return fieldTable;
	}

	/**
	 * The field values in field order, as one string.
	 */
	public String getFieldValue() {
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < fieldPaths.size(); i++) {
			if (i > 0)
				value.append(", ");
			value.append(fieldTable.get(fieldPaths.get(i)));
		}
		return value.toString();
	}

	/**
	 * Evaluates each field on the version: "text" as "text()", any other path as it is. A field
	 * that selects no node gets "".
	 */
	public void updateFieldValues(Element version) {
		XPathEvaluator evaluator = new XPathEvaluatorImpl(version.getOwnerDocument());
		for (int i = 0; i < fieldPaths.size(); i++) {
			String path = (String) fieldPaths.get(i);
			String xpath = path.endsWith("text") ? path + "()" : path;
			XPathResult result = (XPathResult) evaluator.evaluate(xpath, version,
					evaluator.createNSResolver(version), XPathResult.FIRST_ORDERED_NODE_TYPE, null);
			Node n = result.getSingleNodeValue();
			fieldTable.put(path, (n == null) ? "" : n.getNodeValue());
		}
	}

	/**
	 * As updateFieldValues(Element); the version is evaluated in its own document.
	 */
	public void updateFieldValues(Element version, Document temporalDoc) {
		updateFieldValues(version);
	}

	/**
	 * Two identifiers are equal when their names and field values are.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ItemIdentifier))
			return false;
		ItemIdentifier ii = (ItemIdentifier) o;
		return name.equals(ii.name) && fieldTable.equals(ii.fieldTable);
	}

	public int hashCode() {
		return name.hashCode() ^ fieldTable.hashCode();
	}

	public String toString() {
		StringBuffer s = new StringBuffer(name).append("(");
		for (int i = 0; i < fieldPaths.size(); i++) {
			if (i > 0)
				s.append(", ");
			s.append(fieldPaths.get(i)).append("=").append(fieldTable.get(fieldPaths.get(i)));
		}
		return s.append(")").toString();
	}

	/**
	 * A deep copy: later updates of either identifier do not reach the other.
	 */
	public ItemIdentifier cloneItemIdentifier() {
		ItemIdentifier ii = new ItemIdentifier(name, target);
		ii.fieldPaths = new ArrayList(fieldPaths);
		ii.fieldTable = new Hashtable(fieldTable);
		return ii;
	}
}
