package cs.arizona.tau.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cs.arizona.tau.time.TimePeriod;
import cs.arizona.util.SchemaPathEvaluator;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.junit.Test;

public class DoSVTemporalValidationTest {

	@Test
	public void exampleDocumentIsValid() {
		final boolean[] valid = new boolean[1];
		String printed = Fixtures.printed(new Runnable() {
			public void run() {
				valid[0] = new DoSVTemporalValidation().validate("sv.xml");
			}
		});
		assertTrue(printed, valid[0]);
		assertFalse(printed, printed.contains("[Error]"));
		assertFalse(printed, printed.contains("Exception"));
	}

	@Test
	public void constantContentMayNotChangeAcrossVersions() throws Exception {
		String sv = Fixtures.read("sv.xml");
		int last = sv.lastIndexOf("Acme</supplier>");
		String changed = sv.substring(0, last) + "Acme Corp" + sv.substring(last + 4);
		assertFalse(new DoSVTemporalValidation().validate(Fixtures.write("sv-changed", changed)));

		// Once the supplier's declaration changes, its content is not compared.
		String schema = Fixtures.write("sv-schema", Fixtures.read("inventory2.xsd")
				.replace("\"code\" type=\"xsd:string\"", "\"code\" type=\"xsd:token\""));
		String bundle = Fixtures.write("sv-bundle", Fixtures.read("svbundle.xml").replace("inventory2.xsd", schema));
		assertTrue(new DoSVTemporalValidation().validate(Fixtures.write("sv-changed",
				changed.replace("./svbundle.xml", "./" + bundle))));
	}

	@Test
	public void constantItemWithChildElementsIsCompared() throws Exception {
		// The product, with its name, price and supplier children, keeps its content.
		String ta = Fixtures.read("sv0.ta.xml");
		String annotation = Fixtures.write("sv-ta", ta.substring(0, ta.indexOf("<item target=\"/inventory/product/supplier"))
				.replace("\"varying\"", "\"constant\"") + "</temporalAnnotation>");
		String bundle = Fixtures.write("sv-bundle", Fixtures.read("svbundle.xml").replace("inventory2.xsd", "inventory.xsd")
				.replace("sv0.ta.xml", annotation).replace("sv1.ta.xml", annotation));
		String sv = Fixtures.read("sv.xml").replace("./svbundle.xml", "./" + bundle)
				.replace("<category>Tools</category>", "");
		assertTrue(new DoSVTemporalValidation().validate(Fixtures.write("sv-same", sv.replace(">12<", ">10<"))));
		assertFalse(new DoSVTemporalValidation().validate(Fixtures.write("sv-changed", sv)));
	}

	@Test
	public void constantItemHoldingANestedItemIsCompared() throws Exception {
		// The product and its stamped supplier both keep their content.
		String annotation = Fixtures.write("sv-ta", Fixtures.read("sv0.ta.xml").replace("\"varying\"", "\"constant\""));
		String bundle = Fixtures.write("sv-bundle", Fixtures.read("svbundle.xml").replace("inventory2.xsd", "inventory.xsd")
				.replace("sv0.ta.xml", annotation).replace("sv1.ta.xml", annotation)
				.replace("inventory.pa.xml", Fixtures.physicalAnnotation("/inventory/product/supplier", "transaction")));
		String sv = Fixtures.stampSuppliers(Fixtures.read("sv.xml").replace("./svbundle.xml", "./" + bundle)
				.replace("<category>Tools</category>", "").replace(">12<", ">10<"));
		assertTrue(new DoSVTemporalValidation().validate(Fixtures.write("sv-same", sv)));
		int last = sv.lastIndexOf("code=\"S1\"");
		assertFalse(new DoSVTemporalValidation().validate(Fixtures.write("sv-changed",
				sv.substring(0, last) + "code=\"S2\"" + sv.substring(last + 9))));
	}

	/**
	 * The prototype at path of the annotation, with the one version given.
	 */
	private static Item item(String annotation, String schema, String path, String version) throws Exception {
		Document schemaDoc = Fixtures.parse(schema, "XMLSchema");
		Item item = new TemporalAnnotationValidator(Fixtures.parse(annotation, "TXSchema"), schemaDoc,
				new SchemaPathEvaluator(schemaDoc), true).getItemPrototype(path);
		item.addVersion(Fixtures.parseString(version).getDocumentElement(), new TimePeriod("2020-07-01", "2020-12-31"));
		item.getItemIdentifier().updateFieldValues(item.getVersion(0));
		return item;
	}

	@Test
	public void itemsBridgeByEqualIdentifiersOrByCorrespondence() throws Exception {
		ArrayList correspondences = new ArrayList();
		correspondences.add(new Hashtable());
		Hashtable second = new Hashtable();
		second.put("productCode", new ItemIdentifierCorr("productId", "productCode", "useOld"));
		correspondences.add(second);

		String supplierPath = "/inventory/product/supplier";
		SchemaItem supplier = new SchemaItem();
		supplier.addItem(item("sv0.ta.xml", "inventory.xsd", supplierPath, "<supplier code='S1'>Acme</supplier>"), 0);
		assertTrue(supplier.canBeBridged(item("sv1.ta.xml", "inventory2.xsd", supplierPath,
				"<supplier code='S1'>Acme</supplier>"), correspondences, 1));
		assertFalse(supplier.canBeBridged(item("sv1.ta.xml", "inventory2.xsd", supplierPath,
				"<supplier code='S2'>Acme</supplier>"), correspondences, 1));

		String productPath = "/inventory/product";
		SchemaItem product = new SchemaItem();
		product.addItem(item("sv0.ta.xml", "inventory.xsd", productPath, "<product id='p1'/>"), 0);
		assertTrue(product.canBeBridged(item("sv1.ta.xml", "inventory2.xsd", productPath,
				"<product id='p1'/>"), correspondences, 1));
		assertFalse(product.canBeBridged(item("sv1.ta.xml", "inventory2.xsd", productPath,
				"<product id='p2'/>"), correspondences, 1));
	}
}
