/*
 * Represents a span between two Dates that is parsed and written at day precision, classifies how
 * it lies against another span, and cuts the pair into adjacent pieces. getRelationship feeds
 * split, which switches on the relationship code and emits pieces that share their boundary dates.
 * Both dates must be set before comparing, splitting, cloning or writing XML, since each of these
 * dereferences them.
 */
package cs.arizona.tau.time;

import cs.arizona.util.ValidatorProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TimePeriod implements ITimePeriod {

  
    private Date beginDate;
    private Date endDate;

    public TimePeriod() { }

    public TimePeriod(Date bDate, Date eDate) {
        this.beginDate = bDate;
        this.endDate = eDate;
    }

    /**
     * Parses yyyy-MM-dd text with a fresh formatter on each call, so no formatter is shared
     * between threads; a ParseException is rethrown unchecked, and each parsed Date holds midnight
     * in the default time zone.
     */
    public TimePeriod(String bDate, String eDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
            this.beginDate = sdf.parse(bDate);
            this.endDate = sdf.parse(eDate);
        } catch (ParseException pe) {
            throw new RuntimeException(pe);
        }
    }

    /**
     * Stores the Date objects tp returns; this constructor does not clone them.
     */
    public TimePeriod(ITimePeriod tp) {
        this.beginDate = tp.getBeginDate();
        this.endDate = tp.getEndDate();
    }

    /**
     * Reads the begin and end attributes in the same yyyy-MM-dd form that toXML writes.
     */
    public TimePeriod(Element xmlPeriodElement) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
            this.beginDate = sdf.parse(xmlPeriodElement.getAttribute("begin"));
            this.endDate = sdf.parse(xmlPeriodElement.getAttribute("end"));
        } catch (ParseException pe) {
            throw new RuntimeException(pe);
        }
    }

    public void setBeginDate(Date bDate) {
	this.beginDate = bDate;
    }

    public void setEndDate(Date eDate) {
	this.endDate = eDate;
    }

    public Date getBeginDate() {
        return this.beginDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    /*
     * The element name is chosen by time dimension and representation.
     */
    public Element toXML(int timeDimension, int timeRepresentation, 
							Document doc) {
        Element xmlElement;
	ValidatorProperties vp = ValidatorProperties.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");

	// Any dimension other than VALID_TIME, including BITEMPORAL_TIME, gets a transaction-time
	// name, and any representation other than EXTENT_REP gets a Step name; each name is prefixed
	// by the TVSchemaNameAlias property.
	if(timeDimension == ITimePeriod.VALID_TIME) {
		if(timeRepresentation == ITimePeriod.EXTENT_REP) {
		    xmlElement = doc.createElement(vp.getProperty(
		  	  	"TVSchemaNameAlias") + "timestamp_ValidExtent");
		}
		else {
		    xmlElement = doc.createElement(vp.getProperty(
		  	  	"TVSchemaNameAlias") + "timestamp_ValidStep");
		}
	}
	else {
		if(timeRepresentation == ITimePeriod.EXTENT_REP) {
	            xmlElement = doc.createElement(vp.getProperty(
		  	  	"TVSchemaNameAlias") + "timestamp_TransExtent");
		}
		else {
	            xmlElement = doc.createElement(vp.getProperty(
		  	  	"TVSchemaNameAlias") + "timestamp_TransStep");
		}
	 }
	
        // Only the day is written, so a time of day on either Date is lost.
        xmlElement.setAttribute("begin", sdf.format(this.beginDate));
        xmlElement.setAttribute("end", sdf.format(this.endDate));
        return xmlElement;
    }

    /*
     * The input is interpreted as a time period that this period
     * is compared to.
     */
    public int getRelationship(ITime tp1) {

    	// The cast throws ClassCastException if tp1 is not an ITimePeriod.
    	ITimePeriod tp = (ITimePeriod)tp1;
        Date b1 = this.beginDate;
        Date b2 = tp.getBeginDate();
        Date e1 = this.endDate;
        Date e2 = tp.getEndDate();

        // Tests run in order and the first match wins; equality is checked first, so the later
        // starts and finishes tests need not exclude it. For example, this spanning day 1 to day
        // 10 against day 5 to day 20 fails the equal, before and meets tests and returns
        // A_OVERLAPS_B.
        if(b1.equals(b2) && e1.equals(e2))
	    return ITimePeriod.A_EQUALS_B;
        if(b1.before(b2) && e1.before(b2))
	    return ITimePeriod.A_BEFORE_B;
        if(b2.before(b1) && e2.before(b1))
	    return ITimePeriod.B_BEFORE_A;
        if(b1.before(b2) && e1.equals(b2))
	    return ITimePeriod.A_MEETS_B;
        if(b2.before(b1) && e2.equals(b1))
	    return ITimePeriod.B_MEETS_A;
        if(b1.before(b2) && e1.before(e2) && e1.after(b2))
	    return ITimePeriod.A_OVERLAPS_B;
        if(b2.before(b1) && e2.before(e1) && e2.after(b1))
	    return ITimePeriod.B_OVERLAPS_A;
        if(b1.equals(b2) && e1.before(e2))
	    return ITimePeriod.A_STARTS_B;
        if(b2.equals(b1) && e2.before(e1))
	    return ITimePeriod.B_STARTS_A;
        if(b2.before(b1) && e1.equals(e2))
	    return ITimePeriod.A_FINISHES_B;
        if(b1.before(b2) && e1.equals(e2))
	    return ITimePeriod.B_FINISHES_A;
        if(b2.before(b1) && b1.before(e2) && e1.before(e2))
	    return ITimePeriod.A_DURING_B;
        if(b1.before(b2) && b2.before(e1) && e2.before(e1))
	    return ITimePeriod.B_DURING_A;

	return ITimePeriod.NO_OVERLAP;
    }

    /** Split this time period with another time period.
     *
     * @param tp	The time period to split
     * @return 	an iterator over the resulting time
     *			    periods.
     */
    public Iterator split(ITimePeriod tp) {

	// Pieces are added in time order and adjacent pieces share a boundary date, so the list covers
	// the union of both periods, with their common span as a piece of its own.
	ArrayList temporalElement = new ArrayList();
	Date s1 = this.beginDate;
	Date s2 = tp.getBeginDate();
	Date e1 = this.endDate;
	Date e2 = tp.getEndDate();
	ITimePeriod tp1;
	ITimePeriod tp2;
	ITimePeriod tp3;

	// Relationships that have no case here (NO_OVERLAP, before and meets) leave the list empty, so
	// the returned iterator yields nothing.
	switch(this.getRelationship(tp)) {

	    case ITimePeriod.A_EQUALS_B: 
		tp1 = new TimePeriod(s1, e1);
		temporalElement.add(tp1);
		break;
	    // For this spanning day 1 to day 10 and tp spanning day 5 to day 20, the pieces are day 1
	    // to 5, day 5 to 10 and day 10 to 20.
	    case ITimePeriod.A_OVERLAPS_B: 
		tp1 = new TimePeriod(s1, s2);
		temporalElement.add(tp1);
		tp2 = new TimePeriod(s2, e1);
		temporalElement.add(tp2);
		tp3 = new TimePeriod(e1, e2);
		temporalElement.add(tp3);
		break;
	    case ITimePeriod.B_OVERLAPS_A: 
		tp1 = new TimePeriod(s2, s1);
		temporalElement.add(tp1);
		tp2 = new TimePeriod(s1, e2);
		temporalElement.add(tp2);
		tp3 = new TimePeriod(e2, e1);
		temporalElement.add(tp3);
		break;
	    // When one period starts or finishes the other, only two pieces result, because the shared
	    // edge leaves no third span.
	    case ITimePeriod.A_STARTS_B: 
		tp1 = new TimePeriod(s1, e1);
		temporalElement.add(tp1);
		tp2 = new TimePeriod(e1, e2);
		temporalElement.add(tp2);
		break;
	    case ITimePeriod.B_STARTS_A: 
		tp1 = new TimePeriod(s2, e2);
		temporalElement.add(tp1);
		tp2 = new TimePeriod(e2, e1);
		temporalElement.add(tp2);
		break;
	    case ITimePeriod.A_FINISHES_B: 
		tp1 = new TimePeriod(s2, s1);
		temporalElement.add(tp1);
		tp2 = new TimePeriod(s1, e1);
		temporalElement.add(tp2);
		break;
	    case ITimePeriod.B_FINISHES_A: 
		tp1 = new TimePeriod(s1, s2);
		temporalElement.add(tp1);
		tp2 = new TimePeriod(s2, e2);
		temporalElement.add(tp2);
		break;
	    // tp wholly contains this period, so the pieces are tp's head, this period itself and tp's
	    // tail.
	    case ITimePeriod.A_DURING_B: 
		tp1 = new TimePeriod(s2, s1);
		temporalElement.add(tp1);
		tp2 = new TimePeriod(s1, e1);
		temporalElement.add(tp2);
		tp3 = new TimePeriod(e1, e2);
		temporalElement.add(tp3);
		break;
	    case ITimePeriod.B_DURING_A: 
		tp1 = new TimePeriod(s1, s2);
		temporalElement.add(tp1);
		tp2 = new TimePeriod(s2, e2);
		temporalElement.add(tp2);
		tp3 = new TimePeriod(e2, e1);
		temporalElement.add(tp3);
		break;
	    default: break; // do nothing
	}

    	return temporalElement.iterator();

    }

    public String getInterfaceName() {
        return "ITimePeriod";
    }

    /**
     * Clones both Dates, so the copy and this period can be changed independently.
     */
    public ITime cloneTime() {
	ITimePeriod tp = new TimePeriod();
	tp.setBeginDate((Date)this.beginDate.clone());
	tp.setEndDate((Date)this.endDate.clone());
	return tp;
    }
}
