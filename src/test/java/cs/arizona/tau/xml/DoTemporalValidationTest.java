package cs.arizona.tau.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cs.arizona.tau.time.TimePeriod;

import org.junit.Test;

public class DoTemporalValidationTest {

	private static boolean validate(final String bundle, final String document, final String[] printed) {
		final boolean[] valid = new boolean[1];
		printed[0] = Fixtures.printed(new Runnable() {
			public void run() {
				valid[0] = new DoTemporalValidation(bundle, -1).validate(document);
			}
		});
		return valid[0];
	}

	@Test
	public void exampleDocumentIsValid() {
		String[] printed = new String[1];
		assertTrue(printed[0], validate("./bundle.xml", "inventory.xml", printed));
		assertFalse(printed[0], printed[0].contains("[Error]"));
		assertFalse(printed[0], printed[0].contains("Exception"));
	}

	@Test
	public void bundleNamedWithoutFolderIsInWorkingFolder() {
		String[] printed = new String[1];
		assertTrue(printed[0], validate("bundle.xml", "inventory.xml", printed));
		assertFalse(printed[0], printed[0].contains("[Error]"));
	}

	@Test
	public void gapBetweenVersionsIsNamed() throws Exception {
		String gap = Fixtures.read("inventory.xml").replace(
				"begin=\"2020-07-01\" end=\"2020-12-31\"", "begin=\"2020-08-01\" end=\"2020-12-31\"");
		String[] printed = new String[1];
		assertFalse(validate("./bundle.xml", Fixtures.write("gap", gap), printed));
		assertTrue(printed[0], printed[0].contains("productId(@id=p1)"));
	}

	/**
	 * A product item of the annotation with the given time element, and versions given as
	 * "begin end price".
	 */
	private static boolean valid(String time, String[] versions) throws Exception {
		Item item = new Item(Fixtures.parseString("<item target='/inventory/product'>"
				+ "<itemIdentifier name='productId'><field path='@id'/></itemIdentifier>" + time + "</item>")
				.getDocumentElement());
		for (int i = 0; i < versions.length; i++) {
			String[] v = versions[i].split(" ");
			item.addVersion(Fixtures.parseString("<product id='p1'><price>" + v[2] + "</price></product>")
					.getDocumentElement(), new TimePeriod(v[0], v[1]));
		}
		return item.validate(new TimePeriod("2020-01-01", "2020-12-31"), null, null);
	}

	private static String validTime(String applicability, String maximal, int frequency) {
		return "<validTime content='varying' existence='varyingWithoutGaps' kind='state'>"
				+ "<contentVaryingApplicability begin='" + applicability + "' end='9999-12-31'/>"
				+ "<maximalExistence begin='" + maximal + "' end='9999-12-31'/>"
				+ "<frequency>" + frequency + "</frequency></validTime>";
	}

	@Test
	public void eachConstraintIsCaught() throws Exception {
		String[] twoPrices = {"2020-01-01 2020-03-01 10", "2020-03-01 2020-12-31 12"};
		assertTrue(valid(validTime("2020-01-01", "2020-01-01", 1), twoPrices));
		// content
		assertFalse(valid("<transactionTime content='constant' existence='varyingWithGaps'/>", twoPrices));
		// existence
		assertFalse(valid(validTime("2020-01-01", "2020-01-01", 1),
				new String[] {"2020-01-01 2020-03-01 10", "2020-04-01 2020-12-31 12"}));
		// frequency
		assertFalse(valid(validTime("2020-01-01", "2020-01-01", 1), new String[] {
				"2020-01-01 2020-03-01 10", "2020-03-01 2020-06-01 12", "2020-06-01 2020-12-31 10"}));
		// maximal existence
		assertFalse(valid(validTime("2020-01-01", "2020-02-01", 1), twoPrices));
		// content-varying applicability
		assertFalse(valid(validTime("2020-06-01", "2020-01-01", 3), new String[] {
				"2020-01-01 2020-03-01 10", "2020-03-01 2020-06-01 12", "2020-06-01 2020-12-31 11"}));
	}
}
