/*
 * Holds a temporal region as a dimension count plus a valid-time period and a transaction-time
 * period, and compares regions through the periods' own getRelationship results. overlap, isEqual
 * and cloneTime all dereference both periods, so each must be set before they are called.
 */
package cs.arizona.tau.time;

import java.util.Iterator;

public class TemporalRegion implements ITemporalRegion {

    private int numDimensions; 
    private ITimePeriod validPeriod;
    private ITimePeriod transactionPeriod;

    public TemporalRegion() {
    }

    public TemporalRegion(int numDimensions,
		ITimePeriod validPeriod, ITimePeriod transactionPeriod) {

	this.numDimensions = numDimensions;
	this.validPeriod = validPeriod;
	this.transactionPeriod = transactionPeriod;
    }

    /**
     * Keeps the period objects that tr's getters return without cloning them; use cloneTime for
     * independent periods.
     */
    public TemporalRegion(ITemporalRegion tr) {

        this.numDimensions = tr.getNumDimensions();
        this.validPeriod = tr.getValidPeriod();
        this.transactionPeriod = tr.getTransactionPeriod();
    }

    public int getNumDimensions() {
	return numDimensions;
    }

    public void setValidPeriod(ITimePeriod validPeriod) {
        this.validPeriod = validPeriod;
    }

   public void setTransactionPeriod(ITimePeriod transactionPeriod) {
        this.transactionPeriod = transactionPeriod;
    }

    public ITimePeriod getValidPeriod() {
        return validPeriod;
    }

    public ITimePeriod getTransactionPeriod() {
        return transactionPeriod;
    }

    /**
     * Relationship codes above zero are the overlapping cases (overlaps, equals, starts, finishes,
     * during), so an overlap in either dimension alone is enough; before, meets and NO_OVERLAP are
     * all zero or negative.
     */
    public boolean overlap(ITemporalRegion tr) {
        if(this.validPeriod.getRelationship(tr.getValidPeriod()) > 0 ||
		this.transactionPeriod.getRelationship(tr.getTransactionPeriod())
		> 0)
            return true;
        else
            return false;
    }

    public boolean isEqual(ITemporalRegion tr) {
        if(this.validPeriod.getRelationship(tr.getValidPeriod()) ==
		ITimePeriod.A_EQUALS_B &&
		this.transactionPeriod.getRelationship(tr.getTransactionPeriod())
		== ITimePeriod.A_EQUALS_B)
            return true;
        else
            return false;
    }

    public Iterator split(ITemporalRegion tr) {
	return null;
    }

    public String getInterfaceName() {
        return "ITemporalRegion";
    }

    /**
     * Clones each period through its own cloneTime, so the copy shares no period objects with this
     * region.
     */
    public ITime cloneTime() {
        ITemporalRegion tr = new TemporalRegion(this.numDimensions,
			(ITimePeriod)this.validPeriod.cloneTime(), (ITimePeriod)this.transactionPeriod.cloneTime());
	return tr;
    }

    public int getRelationship(ITime time1) {
	return ITimePeriod.NO_OVERLAP;
    }
}
