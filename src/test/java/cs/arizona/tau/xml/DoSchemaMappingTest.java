/*
 * Generates a representational schema from the inventory schema and its temporal and physical
 * annotations, then checks stored documents against it. Fixtures.conform reports a document that
 * does not conform by throwing SAXException, which the negative case expects.
 */
package cs.arizona.tau.xml;

import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.xml.sax.SAXException;

public class DoSchemaMappingTest {

	@Test
	public void storedDocumentsConformToTheRepresentationalSchema() throws Exception {
		DoSchemaMapping mapping = new DoSchemaMapping();
		// An empty file is written first only to get a name for writeDocument's output.
		String schema = Fixtures.write("rep-test", "");
		mapping.writeDocument(mapping.createRepresentationalSchema(
				"inventory.xsd", "inventory.ta.xml", "inventory.pa.xml", 0), schema);

		// Version 0: tv_root in the schema's namespace, its content unqualified.
		String stored = Fixtures.read("inventory.xml")
				.replace("<tv_root ", "<rep0:tv_root xmlns:rep0=\"urn:txschema:rep0\" ")
				.replace("</tv_root>", "</rep0:tv_root>");
		Fixtures.conform(Fixtures.write("stored", stored), schema);

		String unstamped = stored.replace(
				"<tv:timestamp_ValidExtent begin=\"2020-07-01\" end=\"2020-12-31\"/>", "");
		try {
			Fixtures.conform(Fixtures.write("unstamped", unstamped), schema);
			fail("a product version without its timestamp conforms");
		} catch (SAXException expected) {
		}
	}

	@Test
	public void bundleWithoutVersionGivesSchemaWithoutNamespace() throws Exception {
		DoSchemaMapping mapping = new DoSchemaMapping();
		String schema = Fixtures.write("rep-test", "");
		// Version -1 with a bundle path gives a schema with no target namespace, so the unedited
		// inventory.xml conforms.
		mapping.writeDocument(mapping.createRepresentationalSchema("./bundle.xml", -1), schema);
		Fixtures.conform("inventory.xml", schema);
	}
}
