package cs.arizona.tau.time;

/** Defines that methods for which concrete time objects must be responsible.
 * e.g. TimePoint.  ITime is implements by all time objects, including
 * a ITemporalRegion.  Both ITimePeriod's, Temporal Region's and ITemporal
 *  Elements are composed of ITime Objects.  Used to make all time objects 
 * generic to the calling methods.
 */

public interface ITime {

    /**
     * Clone Time.
     */
    public ITime cloneTime();

    /** Get the relationship between two time objects.  Takes as input
     * an ITime Object.
     *
     * @param t1 the ITime Object that this object is compared to
     * @return the relationship as an int
     */
    public int getRelationship(ITime t1);

}
