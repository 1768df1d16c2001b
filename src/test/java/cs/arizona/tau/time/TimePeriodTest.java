/*
 * Checks the interval rules for time periods: how getRelationship classes one period against
 * another, how split cuts two overlapping periods into time-ordered pieces, and how a
 * TemporalElement's span covers all of its members.
 */
package cs.arizona.tau.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Test;

/**
 * The time rules that every job rests on.
 */
public class TimePeriodTest {

	/**
	 * Shorthand so that each assertion reads as a pair of date strings.
	 */
	private static ITimePeriod p(String begin, String end) {
		return new TimePeriod(begin, end);
	}

	@Test
	public void relationshipGroups() {
		// All ten cases compare against this January-to-March period, moving the other period's
		// begin and end around 2020-01-01 and 2020-03-01.
		ITimePeriod a = p("2020-01-01", "2020-03-01");
		assertEquals(ITimePeriod.A_EQUALS_B, a.getRelationship(p("2020-01-01", "2020-03-01")));
		// A period that ends where the other begins meets it; one that ends earlier is before it.
		assertEquals(ITimePeriod.A_MEETS_B, a.getRelationship(p("2020-03-01", "2020-05-01")));
		// A one-day gap, from 2020-03-01 to 2020-03-02, is enough to turn meets into before.
		assertEquals(ITimePeriod.A_BEFORE_B, a.getRelationship(p("2020-03-02", "2020-05-01")));
		assertEquals(ITimePeriod.B_MEETS_A, a.getRelationship(p("2019-11-01", "2020-01-01")));
		assertEquals(ITimePeriod.B_BEFORE_A, a.getRelationship(p("2019-11-01", "2019-12-01")));
		assertEquals(ITimePeriod.A_OVERLAPS_B, a.getRelationship(p("2020-02-01", "2020-05-01")));
		// Equal begins with a ending first give starts; on the next line, equal ends with a
		// beginning later give finishes.
		assertEquals(ITimePeriod.A_STARTS_B, a.getRelationship(p("2020-01-01", "2020-05-01")));
		assertEquals(ITimePeriod.A_FINISHES_B, a.getRelationship(p("2019-11-01", "2020-03-01")));
		assertEquals(ITimePeriod.A_DURING_B, a.getRelationship(p("2019-11-01", "2020-05-01")));
		assertEquals(ITimePeriod.B_DURING_A, a.getRelationship(p("2020-01-15", "2020-02-01")));
	}

	@Test
	public void splitGivesPiecesInTimeOrder() {
		ArrayList pieces = new ArrayList();
		// Splitting Jan–Apr by Mar–Jun gives the part only in a (Jan–Mar), the shared part
		// (Mar–Apr) and the part only in the argument (Apr–Jun).
		for (Iterator i = p("2020-01-01", "2020-04-01").split(p("2020-03-01", "2020-06-01")); i.hasNext();)
			pieces.add(i.next());
		assertEquals(3, pieces.size());
		assertEquals(ITimePeriod.A_EQUALS_B, ((ITimePeriod) pieces.get(0)).getRelationship(p("2020-01-01", "2020-03-01")));
		assertEquals(ITimePeriod.A_EQUALS_B, ((ITimePeriod) pieces.get(1)).getRelationship(p("2020-03-01", "2020-04-01")));
		assertEquals(ITimePeriod.A_EQUALS_B, ((ITimePeriod) pieces.get(2)).getRelationship(p("2020-04-01", "2020-06-01")));
		// Periods that only meet share no time, so there is nothing to split.
		assertFalse(p("2020-01-01", "2020-03-01").split(p("2020-03-01", "2020-06-01")).hasNext());
	}

	@Test
	public void timeSpanHoldsEveryMember() {
		TemporalElement te = new TemporalElement();
		// An empty element has no span yet, so getTimeSpan returns null rather than an empty
		// period.
		assertNull(te.getTimeSpan());
		te.add(p("2020-05-01", "2020-06-01"));
		te.add(p("2020-01-01", "2020-02-01"));
		te.add(p("2020-03-01", "2020-09-01"));
		// The members were added out of order and with gaps, yet the span still runs from the
		// earliest begin, January, to the latest end, September.
		assertEquals(ITimePeriod.A_EQUALS_B, te.getTimeSpan().getRelationship(p("2020-01-01", "2020-09-01")));
	}
}
