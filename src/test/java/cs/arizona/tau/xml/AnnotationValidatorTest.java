/*
 * Exercises the temporal and physical annotation validators against the inventory schema. The
 * tests cover which targets each validator accepts, how unknown targets and fields are named in
 * printed output, that item prototypes are independent copies, and when item identifiers compare
 * equal. Every validator in a test shares the one parsed schema and its SchemaPathEvaluator.
 */
package cs.arizona.tau.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cs.arizona.tau.time.TimePeriod;
import cs.arizona.util.SchemaPathEvaluator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.junit.Test;

public class AnnotationValidatorTest {
	/**
	 * JUnit makes a new test object for each test method, so each test gets its own parsed schema
	 * and evaluator.
	 */
	private Document schema = Fixtures.parse("inventory.xsd", "XMLSchema");
	private SchemaPathEvaluator spe = new SchemaPathEvaluator(schema);

	private TemporalAnnotationValidator exampleTav() {
		return new TemporalAnnotationValidator(Fixtures.parse("inventory.ta.xml", "TXSchema"), schema, spe, true);
	}

	@Test
	public void exampleAnnotationsValidate() {
		TemporalAnnotationValidator tav = exampleTav();
		assertTrue(tav.validateTemporalAnnotation());
		assertTrue(tav.containsTarget("/inventory/product/supplier"));
		PhysicalAnnotationValidator pav = new PhysicalAnnotationValidator(
				Fixtures.parse("inventory.pa.xml", "PXSchema"), schema, spe, true);
		assertTrue(pav.validatePhysicalAnnotation());
		assertTrue(pav.containsTarget("/inventory/product"));
		// The supplier is a temporal item target but not a physical stamp target, so
		// containsTarget answers for each annotation on its own.
		assertFalse(pav.containsTarget("/inventory/product/supplier"));
	}

	@Test
	public void unknownTargetsAndFieldsAreReportedByName() throws Exception {
		// One annotation holds two faults, a target path the schema lacks and a field path the
		// product lacks; validation must fail, and both names must appear in the printed text.
		final TemporalAnnotationValidator tav = new TemporalAnnotationValidator(Fixtures.parseString(
				"<temporalAnnotation>"
				+ "<item target='/inventory/warehouse'><itemIdentifier name='w'><field path='@id'/></itemIdentifier></item>"
				+ "<item target='/inventory/product'><itemIdentifier name='p'><field path='@sku'/></itemIdentifier></item>"
				+ "</temporalAnnotation>"), schema, spe, true);
		// The result is held in a one-element array so that the anonymous Runnable can write it
		// out, since the locals it captures must be final.
		final boolean[] valid = new boolean[1];
		String printed = Fixtures.printed(new Runnable() {
			public void run() {
				valid[0] = tav.validateTemporalAnnotation();
			}
		});
		assertFalse(valid[0]);
		assertTrue(printed, printed.contains("/inventory/warehouse"));
		assertTrue(printed, printed.contains("@sku"));

		final PhysicalAnnotationValidator pav = new PhysicalAnnotationValidator(Fixtures.parseString(
				"<physicalAnnotation><stamp target='/inventory/warehouse'>"
				+ "<stampKind timeDimension='valid' stampBounds='extent'/></stamp></physicalAnnotation>"),
				schema, spe, true);
		printed = Fixtures.printed(new Runnable() {
			public void run() {
				valid[0] = pav.validatePhysicalAnnotation();
			}
		});
		assertFalse(valid[0]);
		// A physical stamp on an unknown target is also rejected and named.
		assertTrue(printed, printed.contains("/inventory/warehouse"));
	}

	@Test
	public void prototypesAreFreshCopies() throws Exception {
		TemporalAnnotationValidator tav = exampleTav();
		Item first = tav.getItemPrototype("/inventory/product");
		Item second = tav.getItemPrototype("/inventory/product");
		// getItemPrototype returns a new Item on each call, so versions and field values set on
		// one copy must not leak into the other copy or into later prototypes.
		assertNotSame(first, second);
		first.addVersion(Fixtures.parseString("<product id='p1'/>").getDocumentElement(),
				new TimePeriod("2020-01-01", "2020-02-01"));
		first.getItemIdentifier().updateFieldValues(first.getVersion(0));
		assertEquals(0, second.getVersionCount());
		assertEquals(0, tav.getItemPrototype("/inventory/product").getVersionCount());
		// A fresh identifier has an empty field value until updateFieldValues reads one from a
		// version element.
		assertEquals("", second.getItemIdentifier().getFieldValue());
		// A path that is not an item target gives null, not an empty item.
		assertNull(tav.getItemPrototype("/inventory/warehouse"));
	}

	@Test
	public void identifiersAreEqualExactlyWhenNamesAndValuesAre() throws Exception {
		TemporalAnnotationValidator tav = exampleTav();
		// The first two products share id p1 but differ in price, the third has id p2, and the
		// supplier text is also p1.
		Element products = Fixtures.parseString("<inventory>"
				+ "<product id='p1'><price>10</price></product><product id='p1'><price>12</price></product>"
				+ "<product id='p2'><price>10</price></product><supplier code='S1'>p1</supplier></inventory>")
				.getDocumentElement();
		ItemIdentifier[] ids = new ItemIdentifier[3];
		for (int i = 0; i < 3; i++) {
			// Each identifier comes from its own prototype, so updating one does not overwrite
			// another.
			ids[i] = tav.getItemPrototype("/inventory/product").getItemIdentifier();
			ids[i].updateFieldValues((Element) products.getElementsByTagName("product").item(i));
		}
		ItemIdentifier supplier = tav.getItemPrototype("/inventory/product/supplier").getItemIdentifier();
		supplier.updateFieldValues((Element) products.getElementsByTagName("supplier").item(0));

		assertEquals(ids[0], ids[1]);
		// The price difference is ignored: equal identifiers must also hash alike, as hash tables
		// require.
		assertEquals(ids[0].hashCode(), ids[1].hashCode());
		assertNotEquals(ids[0], ids[2]);
		assertEquals("p1", supplier.getFieldValue());
		// An equal field value, p1, is not enough, because the supplier's identifier still differs
		// from the product's.
		assertNotEquals(ids[0], supplier);
	}
}
