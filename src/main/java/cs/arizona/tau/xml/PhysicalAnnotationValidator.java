package cs.arizona.tau.xml;

import cs.arizona.util.SchemaPathEvaluator;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the stamps of a physical annotation, keyed by target, and checks them against the
 * snapshot schema.
 */
public class PhysicalAnnotationValidator {
	private SchemaPathEvaluator spe;

	/**
	 * Whether each problem found is printed.
	 */
	private boolean verbose;

	/**
	 * Target path to the RepItem read from its stamp.
	 */
	private Hashtable repItemTable = new Hashtable();

	public PhysicalAnnotationValidator(Document physicalAnnotationDoc,
			Document snapshotSchemaDoc, SchemaPathEvaluator spe, boolean verbose) {
		this.spe = spe;
		this.verbose = verbose;

		NodeList nl = physicalAnnotationDoc.getElementsByTagName("stamp");
		for (int i = 0; i < nl.getLength(); i++) {
			RepItem repItem = new RepItem((Element) nl.item(i));
			repItemTable.put(repItem.getTarget(), repItem);
		}
	}

	/**
	 * Every target must name an element of the snapshot schema.
	 */
	public boolean validatePhysicalAnnotation() {
		boolean valid = true;
		for (Enumeration targets = repItemTable.keys(); targets.hasMoreElements();) {
			String target = (String) targets.nextElement();
			if (spe.validateSchemaPath(target) == null) {
				valid = false;
				if (verbose)
					System.out.println("Physical annotation: target \"" + target
							+ "\" is not in the snapshot schema.");
			}
		}
		return valid;
	}

	public boolean containsTarget(String path) {
		return repItemTable.containsKey(path);
	}

	/**
	 * The RepItem read from the stamp of the target path, or null.
	 */
	public RepItem getRepItem(String path) {
		return (RepItem) repItemTable.get(path);
	}
}
