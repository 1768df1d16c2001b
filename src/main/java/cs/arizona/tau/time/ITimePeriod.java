package cs.arizona.tau.time;

import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The public Java interface definition for Time Period. 
 * This interface includes all method definitions needed by
 * a concrete Time Period. 
 * Note that the concrete ITimePeriod must implement this interface.
 */

public interface ITimePeriod extends ITime {

    /** 
     * Constant definition for return values of getRelationship method.
     * This returns this integer on no overlap. <br>
      <br> 
     * <table> 
     * <tr><td><b>Relationship</b></td><td><b>Number</b></td></tr> 
     * <tr><td>NO_OVERLAP</td><td>0</td></tr> 
     * <tr><td>A_BEFORE_B</td><td>-1</td></tr> 
     * <tr><td>B_BEFORE_A</td><td>-2</td></tr> 
     * <tr><td>A_MEETS_B</td><td>-3</td></tr> 
     * <tr><td>B_MEETS_A</td><td>-4</td></tr> 
     * <tr><td>A_OVERLAPS_B</td><td>1</td></tr> 
     * <tr><td>B_OVERLAPS_A</td><td>2</td></tr> 
     * <tr><td>A_EQUALS_B</td><td>3</td></tr> 
     * <tr><td>A_STARTS_B</td><td>4</td></tr> 
     * <tr><td>B_STARTS_A</td><td>5</td></tr> 
     * <tr><td>A_FINISHES_B</td><td>6</td></tr> 
     * <tr><td>B_FINISHES_A</td><td>7</td></tr> 
     * <tr><td>A_DURING_B</td><td>8</td></tr> 
     * <tr><td>B_DURING_A</td><td>9</td></tr> 
     * </table> 
     */

	public static final int NO_OVERLAP = 0;
	/**
	 * Negative codes mean the periods share no time: one is before the other, or they only touch
	 * at an end. Positive codes mean they share time. TemporalRegion.overlap tests for a result
	 * above zero, so any new code must keep to this sign rule.
	 */
	public static final int A_BEFORE_B = -1;
	public static final int B_BEFORE_A = -2;
	public static final int A_MEETS_B = -3;
	public static final int B_MEETS_A = -4;
	public static final int A_OVERLAPS_B = 1;
	public static final int B_OVERLAPS_A = 2;
	public static final int A_EQUALS_B = 3;
	public static final int A_STARTS_B = 4;
	public static final int B_STARTS_A = 5;
	public static final int A_FINISHES_B = 6;
	public static final int B_FINISHES_A = 7;
	public static final int A_DURING_B = 8;
	public static final int B_DURING_A = 9;
	/**
	 * Same names and values as the dimension codes in ITemporalRegion. TimePeriod.toXML treats
	 * every value other than VALID_TIME as transaction time, BITEMPORAL_TIME included.
	 */
	public static final int TRANSACTION_TIME = 1;
	public static final int VALID_TIME = 2;
	public static final int BITEMPORAL_TIME = 3;

	/**
	 * The computed XML extent
	 */
	public static final int EXTENT_REP = 1;

	/**
	 * The computed XML step
	 */
	public static final int STEP_REP = 2;

	/** Set Begin Date.
	 *
	 * @param dt  Beginning date.
	 */
	public void setBeginDate(Date dt);

	/** Set End Date
	 *
	 * @param dt  The ending date.
	 */
	public void setEndDate(Date dt);

	/** Get Begin Datet.
	 *
	 * @return The beginning date of  a time period.
	 */    
	public Date getBeginDate();
    
	/** Get End Date.
	 *
	 * @return The ending date of  a time period.
	 */    
	public Date getEndDate();

	/** Returns a XML Element of the input ITimePeriod Object.
	 *
	 * @return The XML Element encapsulating this period of time.
	 */
	public Element toXML(int dimension, int representation, Document doc);

	/** Split this time period with another time period.
	 *
	 * @param tp	The time period to split
	 * @return 	an iterator over the resulting time
	 *		periods.
	 */
	public Iterator split(ITimePeriod tp); 

	/** Return the name of this time interface
	 * to determine correct cast.  Useful since
	 * all temporal objects are abstract and
	 * need to know actual form of object to 
	 * merge with another temporal object
	 *
	 * @return 	The name of this time period.
	 */
	public String getInterfaceName();

}
