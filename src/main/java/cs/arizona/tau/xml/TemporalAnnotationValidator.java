package cs.arizona.tau.xml;

import cs.arizona.util.SchemaPathEvaluator;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the items of a temporal annotation, keyed by target, and checks them against the
 * snapshot schema.
 */
public class TemporalAnnotationValidator {
	private SchemaPathEvaluator spe;

	/**
	 * Whether each problem found is printed.
	 */
	private boolean verbose;

	/**
	 * Target path to the Item read from the annotation, with no versions.
	 */
	private Hashtable itemTable = new Hashtable();

	public TemporalAnnotationValidator(Document temporalAnnotationDoc,
			Document snapshotSchemaDoc, SchemaPathEvaluator spe, boolean verbose) {
		this.spe = spe;
		this.verbose = verbose;

		NodeList nl = temporalAnnotationDoc.getElementsByTagName("item");
		for (int i = 0; i < nl.getLength(); i++) {
			Item item = new Item((Element) nl.item(i));
			itemTable.put(item.getTarget(), item);
		}
	}

	/**
	 * Every target must name an element of the snapshot schema, and every identifier field must
	 * stand on that element.
	 */
	public boolean validateTemporalAnnotation() {
		boolean valid = true;
		for (Enumeration items = itemTable.elements(); items.hasMoreElements();) {
			Item item = (Item) items.nextElement();
			Element element = spe.validateSchemaPath(item.getTarget());
			if (element == null) {
				valid = false;
				if (verbose)
					System.out.println("Temporal annotation: target \"" + item.getTarget()
							+ "\" is not in the snapshot schema.");
				continue;
			}
			for (Enumeration fields = item.getItemIdentifier().getFieldTable().keys(); fields.hasMoreElements();) {
				String field = (String) fields.nextElement();
				if (!spe.validateField(element, "/" + field)) {
					valid = false;
					if (verbose)
						System.out.println("Temporal annotation: field \"" + field + "\" of item identifier \""
								+ item.getItemIdentifier().getName() + "\" is not on \"" + item.getTarget() + "\".");
				}
			}
		}
		return valid;
	}

	public boolean containsTarget(String path) {
		return itemTable.containsKey(path);
	}

	/**
	 * A fresh copy of the item at path on every call, or null when the path is no target.
	 */
	public Item getItemPrototype(String path) {
		Item item = (Item) itemTable.get(path);
		return (item == null) ? null : new Item(item);
	}
}
