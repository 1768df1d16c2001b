package cs.arizona.tau.time;

import java.util.Collection;
import java.util.Iterator;

/**
 * This is the Java interface definition for Temporal Element.  It 
 * includes all the method definitions needed by any concrete Temporal 
 * Element implementation.
 */

public interface ITemporalElement {

	/* Get an iterator over all concrete time-intervals.
	 *
	 * @return an iterator containing concrete time-intervals.
	 */
	Iterator iterator();

	/** Get the number of dimensions for this temporal element.(either
	 * valid time or bitemporal)
	 *
	 * @return the number of dimensions.
	 */
	int getNumDimensions();

	/** Set the number of dimensions for this temporal element.(either
	 * valid time or bitemporal)
	 *
	 * @param numDim number of dimensions.
	 */
	void setNumDimensions(int numDim);

	/**
	 * Add a new concrete-temporal-member into this temporal element.
	 *
	 * @param member a concrete-temporal-member to be added to element.
	 */
	void add(ITime member);

	/** Add temporal elements to current temporal element
	 *
	 * @param c The Collection contains the members to be added to current
	 * temporal element.
	 */
	void addAll(Collection c);

	/**
	 * Removes all members from this temporal element.
	 */
	void clear();

	/** Get the time span covered by this temporal element.
	 *
	 * @return the time span of this temporal element.
	 */
	ITime getTimeSpan();

	/**
	 * Clone the temporal element.
	 *
	 *@return A clone of the temporal element.
	 */
	ITemporalElement cloneElement();

	/**
	 * remove a time from the temporal element.
	 *
	 * @param member the member to be removed
	 * @return true if successfully removed.
	 */
	boolean remove(ITime member);

	/**
	 * Get a specific member.
	 * @param indx The index of the interested member.
	 * @return The member with the given index
	 */
	ITime get(int indx);

	/**
	 * Swap two member in this temporal element
	 * @param i one index
	 * @param j the other index
	 */
	void swap(int i, int j);

	/**
	 * Get all members as a Collection
	 * @return All  members in this temporal element. 
	 */
	Collection getAll();

}
