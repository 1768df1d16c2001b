package cs.arizona.tau.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cs.arizona.util.ConventionalParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.junit.Test;

public class PrimitivesTest {
	private ConventionalParser cp = ConventionalParser.getInstance();

	/**
	 * The content of the document's inventory, without the white space between tags.
	 */
	private static String inventory(String document) throws Exception {
		String text = Fixtures.read(document);
		return text.substring(text.indexOf("<inventory>"), text.indexOf("</inventory>")).replaceAll(">\\s+<", "><");
	}

	@Test
	public void temporalThenPhysicalGivesTheStoredDocumentBack() throws Exception {
		Document document = cp.parseURI("inventory.xml");
		Fixtures.primitives().physicalToTemporalConversion(document);
		String temporal = Fixtures.write("temporal", "");
		cp.writeDocument(document, temporal);
		// In temporal representation every item is wrapped, the supplier too.
		assertEquals(3, document.getElementsByTagName("supplier_RepItem").getLength());

		document = cp.parseURI(temporal);
		Fixtures.primitives().temporalToPhysicalConversion(document);
		String physical = Fixtures.write("physical", "");
		cp.writeDocument(document, physical);
		assertEquals(inventory("inventory.xml"), inventory(physical));
	}

	@Test
	public void equalVersionsAreCoalesced() throws Exception {
		Document document = cp.parseURI(Fixtures.write("same",
				Fixtures.read("inventory.xml").replace("<price>12<", "<price>10<")));
		Fixtures.primitives().physicalToTemporalConversion(document);
		// The widget's two equal versions become one, and so do those of its supplier.
		assertEquals(2, document.getElementsByTagName("product_Version").getLength());
		assertEquals(2, document.getElementsByTagName("supplier_Version").getLength());
	}

	@Test
	public void rootConversionStampsEachProductWithTheSlice() throws Exception {
		Document document = cp.parseURI("snapshot.xml");
		Fixtures.primitives().rootToPhysicalConversion(document);
		String stored = Fixtures.write("stored", "");
		cp.writeDocument(document, stored);

		assertEquals("inventory", ((Element) document.getDocumentElement().getElementsByTagName("*").item(0)).getTagName());
		NodeList repItems = document.getElementsByTagName("product_RepItem");
		assertEquals(2, repItems.getLength());
		for (int i = 0; i < repItems.getLength(); i++) {
			Element repItem = (Element) repItems.item(i);
			assertEquals(1, repItem.getElementsByTagName("product_Version").getLength());
			Element stamp = (Element) repItem.getElementsByTagName("tv:timestamp_ValidExtent").item(0);
			assertEquals("2020-01-01", stamp.getAttribute("begin"));
			assertEquals("2020-07-01", stamp.getAttribute("end"));
			assertEquals(1, repItem.getElementsByTagName("supplier").getLength());
		}
		DoSchemaMapping mapping = new DoSchemaMapping();
		String schema = Fixtures.write("rep-test", "");
		mapping.writeDocument(mapping.createRepresentationalSchema("./bundle.xml", -1), schema);
		Fixtures.conform(stored, schema);
	}
}
