package cs.arizona.tau.time;

import java.util.Iterator;

/**
 * The public interface definition for Temporal Region Object. 
 * This interface includes all interface method definitions needed by 
 * concrete Temporal Region. 
 * Note that concrete TemporalRegion must implement this interface.
 */

public interface ITemporalRegion extends ITime {
	
	/**
	 * Dimension codes returned by getNumDimensions. They are codes, not counts, so a bitemporal
	 * region reports 3. ITimePeriod declares the same names with the same values, and
	 * TimePeriod.toXML tests against those, so both sets must keep equal values.
	 */
	public static final int TRANSACTION_TIME = 1;
	public static final int VALID_TIME = 2;
	public static final int BITEMPORAL_TIME = 3;
    
        /**
         * Get the number of temporal region dimensions.
         * @return (TRANSACTION_TIME | VALID_TIME | BITEMPORAL_TIME)
         */
	public int getNumDimensions(); 
	
	/**
	 * Get the Valid time period.
	 * @return the Valid Time Period.
	 */
	public ITimePeriod getValidPeriod(); 

	/**
	 * Get the Transaction time period.
	 * @return the Transaction Time Period.
	 */
	public ITimePeriod getTransactionPeriod();
	
	/**
	 * Set the Valid time period.
	 * @param tp the Valid Time Period.
	 */
	public void setValidPeriod(ITimePeriod tp);

	/**
	 * Set the Transaction time period.
	 * @param tp the Transaction Time Period.
	 */
	public void setTransactionPeriod(ITimePeriod tp);

	/* Return true if the interval ranges overlap,
	 * false otherwise.
	 *
	 * @param tr 	The temporal region to compare
       	 * @return 	true if the two temporal regions overlap, false otherwise.
	 */
	public boolean overlap(ITemporalRegion tr); 

	/** Return true if this temporal region is equals to 
         * another temporal region, false otherwise.
	 *
	 * @param tr	The temporal region to compare
	 */
	public boolean isEqual(ITemporalRegion tr);

	/** Split this temporal region with another temporal region.
	 *
	 * @param tr	The temporal region to split
	 * @return 	an iterator over the resulting temporal
	 *		regions.
	 */
	public Iterator split(ITemporalRegion tr); 

	/** Return the name of this temporal-region interface
	 * for comparisons.
	 *
	 * @return 	The name of this temporal region.
	 */
	public String getInterfaceName();

	/** Get the relationship between this temporal region and
	 * another time object.
	 *
	 * @param t1 the ITime Object that this object is compared to
	 * @return the relationship as an int
	 */
	public int getRelationship(ITime t1);
	
}
