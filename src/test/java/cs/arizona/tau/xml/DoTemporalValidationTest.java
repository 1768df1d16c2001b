/*
 * Checks DoTemporalValidation on whole documents and Item.validate on single items. Printed errors
 * name the failing identifier, each validate call judges only its own document, and constant
 * content and constant existence are enforced. Each kind of time constraint in an item's
 * annotation must reject a matching violation. Bitemporal RepItems show that valid periods survive
 * toXML and feed the existence checks.
 */
package cs.arizona.tau.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;

import cs.arizona.tau.time.TimePeriod;
import cs.arizona.util.ConventionalParser;

import org.w3c.dom.Element;
import org.junit.Test;

public class DoTemporalValidationTest {

	/**
	 * Runs one validation with bundle version -1, returns its result and passes the printed output
	 * back through the one-element array.
	 */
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
		// printed[0] is still null when the message argument is evaluated, so only the later
		// assertions carry the printed text.
		assertTrue(printed[0], validate("./bundle.xml", "inventory.xml", printed));
		assertFalse(printed[0], printed[0].contains("[Error]"));
		assertFalse(printed[0], printed[0].contains("Exception"));
	}

	@Test
	public void bundleNamedWithoutFolderIsInWorkingFolder() {
		String[] printed = new String[1];
		// A bundle name without the ./ prefix is found as well.
		assertTrue(printed[0], validate("bundle.xml", "inventory.xml", printed));
		assertFalse(printed[0], printed[0].contains("[Error]"));
	}

	@Test
	public void gapBetweenVersionsIsNamed() throws Exception {
		// Moving the begin from 2020-07-01 to 2020-08-01 leaves July uncovered between versions.
		String gap = Fixtures.read("inventory.xml").replace(
				"begin=\"2020-07-01\" end=\"2020-12-31\"", "begin=\"2020-08-01\" end=\"2020-12-31\"");
		String[] printed = new String[1];
		assertFalse(validate("./bundle.xml", Fixtures.write("gap", gap), printed));
		// The error names the identifier with its field value, as productId(@id=p1).
		assertTrue(printed[0], printed[0].contains("productId(@id=p1)"));

		// A second call checks its own document only.
		DoTemporalValidation validation = new DoTemporalValidation("./bundle.xml", -1);
		// No state from the failing call may carry over into the next one.
		assertFalse(validation.validate(Fixtures.write("gap", gap)));
		assertTrue(validation.validate("inventory.xml"));
	}

	@Test
	public void versionsThatDifferInTheirSupplierAreCompared() throws Exception {
		// The widget keeps its price and changes its supplier, an item nested in each version.
		String changed = Fixtures.read("inventory.xml").replace("<price>12</price><supplier code=\"S1\">Acme",
				"<price>10</price><supplier code=\"S3\">Initech");
		String[] printed = new String[1];
		// The widget keeps its price of 10, so under varying content only the supplier changes and
		// the document stays valid.
		assertTrue(printed[0], validate("./bundle.xml", Fixtures.write("supplier", changed), printed));
		// With constant content the change is not allowed.
		String bundle = Fixtures.write("constant-bundle", Fixtures.read("bundle.xml").replace("inventory.ta.xml",
				Fixtures.write("constant-ta", Fixtures.read("inventory.ta.xml").replace("\"varying\"", "\"constant\""))));
		// The new bundle differs only in naming an edited copy of inventory.ta.xml.
		assertFalse(printed[0], validate("./" + bundle, Fixtures.write("supplier", changed), printed));
	}

	@Test
	public void bundleIsReadFromItsDocumentAndNeeded() {
		// The bundle may also be given as a parsed document instead of a path.
		assertTrue(new DoTemporalValidation(ConventionalParser.getInstance().parseURI("bundle.xml"), -1)
				.validate("inventory.xml"));
		// Without a bundle there is no representational schema to check the document against.
		assertFalse(new DoTemporalValidation("inventory.xsd", "inventory.ta.xml", "inventory.pa.xml", -1)
				.validate("inventory.xml"));
	}

	/**
	 * A product item of the annotation with the given time element, and versions given as
	 * "begin end price".
	 */
	private static boolean valid(String time, String[] versions) throws Exception {
		// Builds an Item straight from an annotation element; each version string is split on
		// spaces into begin, end and price.
		Item item = new Item(Fixtures.parseString("<item target='/inventory/product'>"
				+ "<itemIdentifier name='productId'><field path='@id'/></itemIdentifier>" + time + "</item>")
				.getDocumentElement());
		for (int i = 0; i < versions.length; i++) {
			String[] v = versions[i].split(" ");
			item.addVersion(Fixtures.parseString("<product id='p1'><price>" + v[2] + "</price></product>")
					.getDocumentElement(), new TimePeriod(v[0], v[1]));
		}
		// Every case is judged against the whole of 2020.
		return item.validate(new TimePeriod("2020-01-01", "2020-12-31"), null, null);
	}

	/**
	 * Two product versions stamped in both dimensions, the first valid from begin, the second from
	 * 2020-07-01.
	 */
	private static RepItem bitemporal(String begin) throws Exception {
		// The %s placeholders take the valid begin and end; both versions share the same
		// open-ended transaction extent.
		String version = "<product_Version><tv:timestamp_TransExtent begin='2020-01-01' end='9999-12-31'/>"
				+ "<tv:timestamp_ValidExtent begin='%s' end='%s'/><product id='p1'/></product_Version>";
		// The first version runs from begin to 2020-07-01 and the second from 2020-07-01 to
		// 2020-12-31, so a begin of 2020-02-01 leaves January uncovered.
		return new RepItem(Fixtures.parseString("<product_RepItem xmlns:tv='urn:txschema:tv'>"
				+ String.format(version, begin, "2020-07-01") + String.format(version, "2020-07-01", "2020-12-31")
				+ "</product_RepItem>").getDocumentElement(), "/inventory/product");
	}

	@Test
	public void bitemporalVersionsKeepTheirValidPeriods() throws Exception {
		RepItem repItem = bitemporal("2020-01-01");
		Element written = repItem.toXML(repItem.getVersion(0).getOwnerDocument(), "");
		// item(1) is the second version's valid stamp, which must still begin on 2020-07-01 after
		// writing.
		assertEquals("2020-07-01", ((Element) written.getElementsByTagName("tv:timestamp_ValidExtent").item(1)).getAttribute("begin"));

		// Constant existence holds over the document's whole period, and fails with a later start.
		// The transactionTime, read last, gives the existence.
		String time = validTime("2020-01-01", "2020-01-01", 1) + "<transactionTime content='varying' existence='constant'/>";
		Item item = new Item(Fixtures.parseString("<item target='/inventory/product'>"
				+ "<itemIdentifier name='productId'><field path='@id'/></itemIdentifier>" + time + "</item>").getDocumentElement());
		// addVersionAll takes all the RepItem's versions together with its temporal element.
		item.addVersionAll(repItem.getVersions(), repItem.getTemporalElement());
		assertTrue(item.validate(new TimePeriod("2020-01-01", "2020-12-31"), null, null));
		repItem = bitemporal("2020-02-01");
		// clearVersions lets the same item be checked again, this time with the later-starting
		// versions.
		item.clearVersions();
		item.addVersionAll(repItem.getVersions(), repItem.getTemporalElement());
		assertFalse(item.validate(new TimePeriod("2020-01-01", "2020-12-31"), null, null));
	}

	/**
	 * Builds a validTime element; applicability and maximal existence both run from the given
	 * dates to 9999-12-31.
	 */
	private static String validTime(String applicability, String maximal, int frequency) {
		return "<validTime content='varying' existence='varyingWithoutGaps' kind='state'>"
				+ "<contentVaryingApplicability begin='" + applicability + "' end='9999-12-31'/>"
				+ "<maximalExistence begin='" + maximal + "' end='9999-12-31'/>"
				+ "<frequency>" + frequency + "</frequency></validTime>";
	}

	@Test
	public void eachConstraintIsCaught() throws Exception {
		String[] twoPrices = {"2020-01-01 2020-03-01 10", "2020-03-01 2020-12-31 12"};
		// Two versions from January to December, with one price change, meet every constraint
		// under frequency 1 with both periods from 2020-01-01. Each later case breaks one
		// constraint: constant content, a March-to-April gap, a third version, maximal existence
		// from February, or applicability from June with earlier changes.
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
		// neither period given
		assertTrue(valid("<validTime content='varying' existence='varyingWithoutGaps' kind='state'>"
				+ "<frequency>1</frequency></validTime>", twoPrices));
	}
}
