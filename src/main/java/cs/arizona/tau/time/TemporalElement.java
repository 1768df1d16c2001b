package cs.arizona.tau.time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * A temporal element kept as a list of ITime members, in the order they were added.
 */
public class TemporalElement implements ITemporalElement {

	private ArrayList members = new ArrayList();

	private int numDimensions;

	public Iterator iterator() {
		return members.iterator();
	}

	public int getNumDimensions() {
		return numDimensions;
	}

	public void setNumDimensions(int numDim) {
		this.numDimensions = numDim;
	}

	public void add(ITime member) {
		members.add(member);
	}

	public void addAll(Collection c) {
		members.addAll(c);
	}

	public void clear() {
		members.clear();
	}

	/**
	 * The smallest period that holds every member, or null when there is none. Every member must
	 * be an ITimePeriod.
	 */
	public ITime getTimeSpan() {
		Date begin = null;
		Date end = null;
		for (Iterator i = members.iterator(); i.hasNext();) {
			ITimePeriod tp = (ITimePeriod) i.next();
			if (begin == null || tp.getBeginDate().before(begin))
				begin = tp.getBeginDate();
			if (end == null || tp.getEndDate().after(end))
				end = tp.getEndDate();
		}
		if (begin == null)
			return null;
		return new TimePeriod((Date) begin.clone(), (Date) end.clone());
	}

	/**
	 * Each member is cloned with cloneTime, so the clone shares no time object.
	 */
	public ITemporalElement cloneElement() {
		TemporalElement te = new TemporalElement();
		te.setNumDimensions(numDimensions);
		for (Iterator i = members.iterator(); i.hasNext();) {
			te.add(((ITime) i.next()).cloneTime());
		}
		return te;
	}

	public boolean remove(ITime member) {
		return members.remove(member);
	}

	public ITime get(int indx) {
		return (ITime) members.get(indx);
	}

	public void swap(int i, int j) {
		Object o = members.get(i);
		members.set(i, members.get(j));
		members.set(j, o);
	}

	public Collection getAll() {
		return members;
	}
}
