/*
 * Tests the conversions between the stored (physical) and temporal forms of the example inventory
 * by converting files in the working folder. Each test then compares the inventory content before
 * and after, or counts the wrapper and stamp elements produced. convert parses a file, runs one
 * direction of the conversion with a Primitives built by Fixtures, and writes the changed DOM to a
 * new temporary file; roundTrip chains two such calls by passing one output file name to the next.
 * Other tests build variant inputs by string replacement and check exit statuses through
 * Fixtures.exitStatus. The root conversion is checked against a representational schema generated
 * from the bundle.
 */
package cs.arizona.tau.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cs.arizona.util.ConventionalParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.junit.Test;

public class PrimitivesTest {
	/**
	 * One parser is shared by every helper and test; it both reads the input files and writes the
	 * converted documents.
	 */
	private ConventionalParser cp = ConventionalParser.getInstance();

	/**
	 * The content of the document's inventory, without the white space between tags.
	 */
	private static String inventory(String document) throws Exception {
		String text = Fixtures.read(document);
		// The file must contain the literal start tag "<inventory>" with no attributes, or indexOf
		// gives -1 and substring throws; cutting at the tags and dropping white space between tags
		// keeps changes to the enclosing root or the indentation from failing comparisons.
		return text.substring(text.indexOf("<inventory>"), text.indexOf("</inventory>")).replaceAll(">\\s+<", "><");
	}

	/**
	 * Converts the file to temporal representation, or back, and returns the file written.
	 */
	private String convert(String file, String physicalAnnotation, boolean toTemporal) throws Exception {
		// The conversions change this DOM in place, so it is the same document object that gets
		// written afterwards.
		Document document = cp.parseURI(file);
		if (toTemporal)
			Fixtures.primitives(physicalAnnotation).physicalToTemporalConversion(document);
		else
			Fixtures.primitives(physicalAnnotation).temporalToPhysicalConversion(document);
		// Writing empty text only reserves a unique file name, deleted at exit, which
		// writeDocument then fills.
		String written = Fixtures.write("converted", "");
		cp.writeDocument(document, written);
		return written;
	}

	private String roundTrip(String stored, String physicalAnnotation) throws Exception {
		// The inner call converts the stored file to temporal form; the outer converts that output
		// back with the same annotation.
		return convert(convert(stored, physicalAnnotation, true), physicalAnnotation, false);
	}

	@Test
	public void temporalThenPhysicalGivesTheStoredDocumentBack() throws Exception {
		String temporal = convert("inventory.xml", "inventory.pa.xml", true);
		// In temporal representation every item is wrapped, the supplier too.
		assertEquals(3, cp.parseURI(temporal).getElementsByTagName("supplier_RepItem").getLength());
		// The round trip must reproduce the stored inventory content exactly, tag for tag.
		assertEquals(inventory("inventory.xml"), inventory(convert(temporal, "inventory.pa.xml", false)));
	}

	@Test
	public void itemThatStartsLaterKeepsItsVersions() throws Exception {
		// The added item is inserted just before the closing inventory tag and has a single
		// version, valid from 2020-02-01 to 2020-09-01.
		String stored = Fixtures.write("later", Fixtures.read("inventory.xml").replace("</inventory>",
				"<product_RepItem isItem=\"y\" originalElement=\"product\"><product_Version>"
				+ "<tv:timestamp_ValidExtent begin=\"2020-02-01\" end=\"2020-09-01\"/><product id=\"p3\">"
				+ "<name>Gizmo</name><price>5</price><supplier code=\"S1\">Acme</supplier></product>"
				+ "</product_Version></product_RepItem></inventory>"));
		assertEquals(inventory(stored), inventory(roundTrip(stored, "inventory.pa.xml")));
	}

	@Test
	public void nestedStampsComeBack() throws Exception {
		// Each supplier is stamped with the period of its product version.
		String stored = Fixtures.write("nested", Fixtures.stampSuppliers(Fixtures.read("inventory.xml")));
		// The extra annotation stamps /inventory/product/supplier in transaction time, matching
		// the stamps that stampSuppliers inserts.
		assertEquals(inventory(stored), inventory(roundTrip(stored,
				Fixtures.physicalAnnotation("/inventory/product/supplier", "transaction"))));
	}

	@Test
	public void equalVersionsAreCoalesced() throws Exception {
		// String.replace changes every "<price>12<" in the file, so each version priced 12 becomes
		// 10.
		Document document = cp.parseURI(Fixtures.write("same",
				Fixtures.read("inventory.xml").replace("<price>12<", "<price>10<")));
		Fixtures.primitives("inventory.pa.xml").physicalToTemporalConversion(document);
		// The widget's two equal versions become one, and so do those of its supplier.
		assertEquals(2, document.getElementsByTagName("product_Version").getLength());
		assertEquals(2, document.getElementsByTagName("supplier_Version").getLength());
	}

	/**
	 * The status that the temporal conversion exits with, for an inventory stamped with two
	 * versions of the given contents.
	 */
	private static int exitStatus(String first, String second) throws Exception {
		// The format arguments are the begin, the end and the inventory content of one version.
		String version = "<inventory_Version><tv:timestamp_ValidExtent begin=\"%s\" end=\"%s\"/>%s</inventory_Version>";
		// The root spans the whole year and holds one inventory item with two consecutive versions
		// that meet at 2020-07-01.
		final Document document = ConventionalParser.getInstance().parseURI(Fixtures.write("root",
				"<tv_root xmlns:tv=\"urn:txschema:tv\" begin=\"2020-01-01\" end=\"2020-12-31\">"
				+ "<inventory_RepItem isItem=\"y\" originalElement=\"inventory\">"
				+ String.format(version, "2020-01-01", "2020-07-01", first)
				+ String.format(version, "2020-07-01", "2020-12-31", second) + "</inventory_RepItem></tv_root>"));
		// Stamping /inventory in valid time is what gives the plain inventory element its
		// versions.
		final Primitives primitives = Fixtures.primitives(Fixtures.physicalAnnotation("/inventory", "valid"));
		// exitStatus returns -1 when the conversion finishes normally, and otherwise the status it
		// tried to exit with, so the test can observe an exit without ending the test run.
		return Fixtures.exitStatus(new Runnable() {
			public void run() {
				primitives.physicalToTemporalConversion(document);
			}
		});
	}

	@Test
	public void versionsOfAPlainElementMustAgree() throws Exception {
		// The inventory is stamped but is no temporal item, so its versions are merged into one.
		String text = Fixtures.read("inventory.xml");
		// products runs from the first product item to the end of the inventory content, so it
		// holds every product; gadget is only the last product item.
		String products = text.substring(text.indexOf("<product_RepItem"), text.indexOf("</inventory>"));
		String gadget = products.substring(products.lastIndexOf("<product_RepItem"));
		// Two identical versions convert without exiting.
		assertEquals(-1, exitStatus("<inventory>" + gadget + "</inventory>", "<inventory>" + gadget + "</inventory>"));
		// A product more, or an attribute more, is inconsistent with the annotations.
		assertEquals(3, exitStatus("<inventory>" + gadget + "</inventory>", "<inventory>" + products + "</inventory>"));
		assertEquals(3, exitStatus("<inventory>" + gadget + "</inventory>", "<inventory note=\"x\">" + gadget + "</inventory>"));
	}

	@Test
	public void rootConversionStampsEachProductWithTheSlice() throws Exception {
		// snapshot.xml holds the inventory without wrappers or stamps, which the root conversion
		// adds.
		Document document = cp.parseURI("snapshot.xml");
		Fixtures.primitives("inventory.pa.xml").rootToPhysicalConversion(document);
		String stored = Fixtures.write("stored", "");
		cp.writeDocument(document, stored);

		// getElementsByTagName on an element excludes the element itself, so this checks that the
		// inventory now sits below a new document element.
		assertEquals("inventory", ((Element) document.getDocumentElement().getElementsByTagName("*").item(0)).getTagName());
		NodeList repItems = document.getElementsByTagName("product_RepItem");
		assertEquals(2, repItems.getLength());
		for (int i = 0; i < repItems.getLength(); i++) {
			Element repItem = (Element) repItems.item(i);
			assertEquals(1, repItem.getElementsByTagName("product_Version").getLength());
			// The prefixed name is looked up as written because the parser keeps the tv prefix in
			// the tag name.
			Element stamp = (Element) repItem.getElementsByTagName("tv:timestamp_ValidExtent").item(0);
			assertEquals("2020-01-01", stamp.getAttribute("begin"));
			assertEquals("2020-07-01", stamp.getAttribute("end"));
			assertEquals(1, repItem.getElementsByTagName("supplier").getLength());
		}
		DoSchemaMapping mapping = new DoSchemaMapping();
		String schema = Fixtures.write("rep-test", "");
		// The stored result must validate against the representational schema generated from
		// bundle.xml, so the root conversion produces the shape that the schema mapping describes.
		mapping.writeDocument(mapping.createRepresentationalSchema("./bundle.xml", -1), schema);
		Fixtures.conform(stored, schema);
	}

	@Test
	public void rootConversionStampsTheAnnotatedDimension() throws Exception {
		// Every "valid" dimension in the annotation becomes "transaction", so the products get
		// transaction-time stamps instead.
		String annotation = Fixtures.write("transaction-pa",
				Fixtures.read("inventory.pa.xml").replace("\"valid\"", "\"transaction\""));
		Document document = cp.parseURI("snapshot.xml");
		Fixtures.primitives(annotation).rootToPhysicalConversion(document);
		assertEquals(2, document.getElementsByTagName("tv:timestamp_TransExtent").getLength());
	}

	@Test
	public void stampedRootIsOneItemInItsOwnDimension() throws Exception {
		// The root is stamped in valid time and the products are stamped in transaction time.
		String annotation = Fixtures.write("root-pa", "<physicalAnnotation>"
				+ "<stamp target=\"/inventory\"><stampKind timeDimension=\"valid\" stampBounds=\"extent\"/></stamp>"
				+ "<stamp target=\"/inventory/product\"><stampKind timeDimension=\"transaction\" stampBounds=\"extent\"/></stamp>"
				+ "</physicalAnnotation>");
		Document document = cp.parseURI("snapshot.xml");
		Fixtures.primitives(annotation).rootToPhysicalConversion(document);
		assertEquals(1, document.getElementsByTagName("inventory").getLength());
		assertEquals(1, document.getElementsByTagName("tv:timestamp_ValidExtent").getLength());
		// One valid stamp belongs to the root's single version, and the two transaction stamps
		// belong to the two products.
		assertEquals(2, document.getElementsByTagName("tv:timestamp_TransExtent").getLength());

		String stored = Fixtures.write("stored", "");
		cp.writeDocument(document, stored);
		// After a round trip, the root's version must still begin with its valid-time stamp.
		Element back = (Element) cp.parseURI(roundTrip(stored, annotation)).getElementsByTagName("inventory_Version").item(0);
		assertEquals("tv:timestamp_ValidExtent", back.getFirstChild().getNodeName());
	}
}
