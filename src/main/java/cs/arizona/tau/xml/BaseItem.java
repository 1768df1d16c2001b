package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITemporalElement;
import cs.arizona.tau.time.ITime;
import cs.arizona.tau.time.TemporalElement;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Base of Item and RepItem: the versions of one element with their times. versions and
 * temporalElement are parallel, so version i has time i.
 */
public class BaseItem {

	public static final int CONTENT_CONSTANT = 0;
	public static final int CONTENT_VARYING = 1;

	public static final int EXISTENCE_CONSTANT = 0;
	public static final int EXISTENCE_VARYING_WITH_GAPS = 1;
	public static final int EXISTENCE_VARYING_WITHOUT_GAPS = 2;

	public static final int KIND_STATE = 0;
	public static final int KIND_EVENT = 1;

	/**
	 * Path of the element from the document root, e.g. "/inventory/product".
	 */
	protected String target;

	/**
	 * 1 transaction time, 2 valid time, 3 both.
	 */
	protected int timeDimension;

	protected ArrayList versions = new ArrayList();

	protected ITemporalElement temporalElement = new TemporalElement();

	public BaseItem() {
	}

	/**
	 * The copy has its own version list and its own clones of the times.
	 */
	public BaseItem(BaseItem baseItem) {
		target = baseItem.target;
		timeDimension = baseItem.timeDimension;
		versions = new ArrayList(baseItem.versions);
		temporalElement = baseItem.temporalElement.cloneElement();
	}

	public String getTarget() {
		return target;
	}

	public Element getVersion(int index) {
		return (Element) versions.get(index);
	}

	public ArrayList getVersions() {
		return versions;
	}

	public Iterator getVersionIterator() {
		return versions.iterator();
	}

	public int getVersionCount() {
		return versions.size();
	}

	public ITemporalElement getTemporalElement() {
		return temporalElement;
	}

	public void addVersion(Element version, ITime time) {
		versions.add(version);
		temporalElement.add(time);
	}

	public void addVersionAll(ArrayList versionList, ITemporalElement te) {
		versions.addAll(versionList);
		temporalElement.addAll(te.getAll());
	}

	/**
	 * Removes the version and the time at its index. The times are rebuilt by index, since one
	 * time object may stand at several places.
	 */
	public void removeVersion(Element version) {
		int index = versions.indexOf(version);
		versions.remove(index);
		ArrayList times = new ArrayList(temporalElement.getAll());
		times.remove(index);
		temporalElement.clear();
		temporalElement.addAll(times);
	}

	public void clearVersions() {
		versions.clear();
		temporalElement.clear();
	}
}
