/*
 * Validates the schema-versioned document sv.xml and variants of it built by string edits on the
 * fixture files. Each variant rewrites a schema, a bundle or an annotation, writes the result
 * under a new name and points the document at it by replacing its ./svbundle.xml reference. This
 * lets a test change one declaration and see whether the content of constant items is still
 * compared across schema versions. The last test calls SchemaItem.canBeBridged directly on
 * prototype items.
 */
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
		// Output printed during validation is collected so that a failing assertion can show it.
		final boolean[] valid = new boolean[1];
		String printed = Fixtures.printed(new Runnable() {
			public void run() {
				valid[0] = new DoSVTemporalValidation().validate("sv.xml");
			}
		});
		assertTrue(printed, valid[0]);
		// A true result is not enough on its own: no error line or exception text may have been
		// printed either.
		assertFalse(printed, printed.contains("[Error]"));
		assertFalse(printed, printed.contains("Exception"));
	}

	@Test
	public void constantContentMayNotChangeAcrossVersions() throws Exception {
		String sv = Fixtures.read("sv.xml");
		// last points at the A of the last Acme, and last + 4 skips its four letters, so the
		// content then reads Acme Corp</supplier>.
		int last = sv.lastIndexOf("Acme</supplier>");
		String changed = sv.substring(0, last) + "Acme Corp" + sv.substring(last + 4);
		assertFalse(new DoSVTemporalValidation().validate(Fixtures.write("sv-changed", changed)));

		// Once the supplier's declaration changes, its content is not compared.
		String schema = Fixtures.write("sv-schema", Fixtures.read("inventory2.xsd")
				.replace("\"code\" type=\"xsd:string\"", "\"code\" type=\"xsd:token\""));
		// The bundle now names the edited schema, in which only the type of the code attribute
		// changed, from string to token.
		String bundle = Fixtures.write("sv-bundle", Fixtures.read("svbundle.xml").replace("inventory2.xsd", schema));
		assertTrue(new DoSVTemporalValidation().validate(Fixtures.write("sv-changed",
				changed.replace("./svbundle.xml", "./" + bundle))));
	}

	/**
	 * The exact declaration text both schemas are expected to hold, so that replace can swap in
	 * other attribute lists.
	 */
	private static final String CODE = "<xsd:attribute name=\"code\" type=\"xsd:string\" use=\"required\"/>";

	private static String declaring(String schema, String attributes) throws Exception {
		// If CODE is not found, replace leaves the schema text as it was, and the original
		// declarations are used.
		return Fixtures.write("sv-schema", Fixtures.read(schema).replace(CODE, attributes));
	}

	/**
	 * sv.xml with the second version's supplier as given, under schema versions whose suppliers
	 * declare the given attributes.
	 */
	private static boolean valid(String first, String second, String supplier) throws Exception {
		// first goes into the schema for the versions based on inventory.xsd, second into the one
		// for inventory2.xsd.
		String bundle = Fixtures.write("sv-bundle", Fixtures.read("svbundle.xml").replace("inventory.xsd",
				declaring("inventory.xsd", first)).replace("inventory2.xsd", declaring("inventory2.xsd", second)));
		String sv = Fixtures.read("sv.xml").replace("./svbundle.xml", "./" + bundle);
		int last = sv.lastIndexOf("<supplier code=\"S1\">");
		// The whole last supplier element is replaced: the text is cut at its opening tag and
		// resumes 11 characters after the next </supplier>, the length of that closing tag.
		return new DoSVTemporalValidation().validate(Fixtures.write("sv-changed", sv.substring(0, last) + supplier
				+ sv.substring(sv.indexOf("</supplier>", last) + 11)));
	}

	@Test
	public void attributesAreComparedWhereTheirDeclarationsAgree() throws Exception {
		String note = CODE + "<xsd:attribute name=\"note\" type=\"xsd:string\"/>";
		// When note is declared the same way in both versions, adding a note attribute counts as a
		// change of constant content.
		assertFalse(valid(note, note, "<supplier code=\"S1\" note=\"new\">Acme</supplier>"));
		// Where the declared attributes differ, the content is not compared.
		assertTrue(valid(CODE, note, "<supplier code=\"S1\" note=\"new\">Acme</supplier>"));
		// The declarations differ by name only, note against remark, and the missing note is then
		// not compared.
		assertTrue(valid(note, note.replace("note", "remark"), "<supplier code=\"S1\">Acme</supplier>"));
		// Adding a fixed value to code changes the declaration, so even a changed text, Acme Corp,
		// passes.
		assertTrue(valid(CODE, CODE.replace("/>", " fixed=\"S1\"/>"), "<supplier code=\"S1\">Acme Corp</supplier>"));
	}

	@Test
	public void aChangeStaysInvalidWhenLaterVersionsAgree() throws Exception {
		// A third schema version, like the second, from 2020-10-01; the supplier changes in the second.
		String bundle = Fixtures.read("svbundle.xml");
		// Copies the bundle's last schemaAnnotation, up to the closing tag, to add it as a third
		// version starting 2020-10-01.
		String annotation = bundle.substring(bundle.lastIndexOf("<schemaAnnotation"), bundle.lastIndexOf("</temporalBundle>"));
		bundle = Fixtures.write("sv-bundle", bundle.replace("</temporalBundle>",
				annotation.replace("2020-07-01", "2020-10-01") + "</temporalBundle>"));
		String sv = Fixtures.read("sv.xml");
		// second spans the supplier item's second schema version; third copies it renamed to
		// version 2, prefix rep2 and start 2020-10-01, and shortened makes second end on that
		// date.
		String second = sv.substring(sv.indexOf("<schemaVersion1>"), sv.indexOf("</schemaItem>"));
		String third = second.replace("schemaVersion1", "schemaVersion2").replace("rep1:", "rep2:").replace("2020-07-01", "2020-10-01");
		String shortened = second.replace("9999-12-31", "2020-10-01").replace("2020-12-31", "2020-10-01");
		DoSVTemporalValidation validation = new DoSVTemporalValidation();
		// rep2 is declared beside tv so that the copied elements have a bound prefix. Both later
		// versions say Acme Corp and agree with each other, yet the change from the first
		// version's Acme must still fail.
		assertFalse(validation.validate(Fixtures.write("sv-three", sv.replace("./svbundle.xml", "./" + bundle)
				.replace("xmlns:tv=", "xmlns:rep2=\"urn:txschema:rep2\" xmlns:tv=")
				.replace(second, (shortened + third).replace(">Acme<", ">Acme Corp<")))));
		// The same validation, once more on another document, checks that document alone.
		assertTrue(validation.validate("sv.xml"));
	}

	@Test
	public void constantItemWithChildElementsIsCompared() throws Exception {
		// The product, with its name, price and supplier children, keeps its content.
		String ta = Fixtures.read("sv0.ta.xml");
		// Drops the supplier item and everything after it from the annotation and turns each
		// varying content into constant.
		String annotation = Fixtures.write("sv-ta", ta.substring(0, ta.indexOf("<item target=\"/inventory/product/supplier"))
				.replace("\"varying\"", "\"constant\"") + "</temporalAnnotation>");
		// Both schema versions use inventory.xsd here, so the declarations agree and content is
		// compared.
		String bundle = Fixtures.write("sv-bundle", Fixtures.read("svbundle.xml").replace("inventory2.xsd", "inventory.xsd")
				.replace("sv0.ta.xml", annotation).replace("sv1.ta.xml", annotation));
		// With category removed, the price 12 is left as the difference, as the next two lines
		// show by swapping it for 10.
		String sv = Fixtures.read("sv.xml").replace("./svbundle.xml", "./" + bundle)
				.replace("<category>Tools</category>", "");
		assertTrue(new DoSVTemporalValidation().validate(Fixtures.write("sv-same", sv.replace(">12<", ">10<"))));
		assertFalse(new DoSVTemporalValidation().validate(Fixtures.write("sv-changed", sv)));

		// Once the price is declared otherwise, the product's content is not compared.
		String schema = Fixtures.write("sv-schema", Fixtures.read("inventory.xsd").replace("\"xsd:decimal\"", "\"xsd:string\""));
		String changed = Fixtures.write("sv-bundle", Fixtures.read("svbundle.xml").replace("inventory2.xsd", schema)
				.replace("sv0.ta.xml", annotation).replace("sv1.ta.xml", annotation));
		// sv.replace(bundle, changed) swaps the bundle name in the document for the bundle that
		// names the string-typed schema.
		assertTrue(new DoSVTemporalValidation().validate(Fixtures.write("sv-changed", sv.replace(bundle, changed))));
	}

	@Test
	public void constantItemHoldingANestedItemIsCompared() throws Exception {
		// The product and its stamped supplier both keep their content.
		String annotation = Fixtures.write("sv-ta", Fixtures.read("sv0.ta.xml").replace("\"varying\"", "\"constant\""));
		// Both versions get the full constant annotation, and the physical annotation is swapped
		// for one on the supplier path.
		String bundle = Fixtures.write("sv-bundle", Fixtures.read("svbundle.xml").replace("inventory2.xsd", "inventory.xsd")
				.replace("sv0.ta.xml", annotation).replace("sv1.ta.xml", annotation)
				.replace("inventory.pa.xml", Fixtures.physicalAnnotation("/inventory/product/supplier", "transaction")));
		String sv = Fixtures.stampSuppliers(Fixtures.read("sv.xml").replace("./svbundle.xml", "./" + bundle)
				.replace("<category>Tools</category>", "").replace(">12<", ">10<"));
		assertTrue(new DoSVTemporalValidation().validate(Fixtures.write("sv-same", sv)));
		// last + 9 skips code="S1", nine characters, so only the last supplier's code changes to
		// S2.
		int last = sv.lastIndexOf("code=\"S1\"");
		assertFalse(new DoSVTemporalValidation().validate(Fixtures.write("sv-changed",
				sv.substring(0, last) + "code=\"S2\"" + sv.substring(last + 9))));
	}

	/**
	 * The prototype at path of the annotation, with the one version given.
	 */
	private static Item item(String annotation, String schema, String path, String version) throws Exception {
		Document schemaDoc = Fixtures.parse(schema, "XMLSchema");
		// Each call parses fresh documents and builds a new validator.
		Item item = new TemporalAnnotationValidator(Fixtures.parse(annotation, "TXSchema"), schemaDoc,
				new SchemaPathEvaluator(schemaDoc), true).getItemPrototype(path);
		item.addVersion(Fixtures.parseString(version).getDocumentElement(), new TimePeriod("2020-07-01", "2020-12-31"));
		// The version is added before updateFieldValues so that the identifier can read its fields
		// from version 0.
		item.getItemIdentifier().updateFieldValues(item.getVersion(0));
		return item;
	}

	@Test
	public void itemsBridgeByEqualIdentifiersOrByCorrespondence() throws Exception {
		// There is one correspondence table for each schema version, chosen by the index passed to
		// canBeBridged: table 0 is empty, and table 1 relates productCode to productId with
		// useOld.
		ArrayList correspondences = new ArrayList();
		correspondences.add(new Hashtable());
		Hashtable second = new Hashtable();
		second.put("productCode", new ItemIdentifierCorr("productId", "productCode", "useOld"));
		correspondences.add(second);

		String supplierPath = "/inventory/product/supplier";
		SchemaItem supplier = new SchemaItem();
		// Suppliers bridge only when their codes match, because table 1 has no entry for them.
		supplier.addItem(item("sv0.ta.xml", "inventory.xsd", supplierPath, "<supplier code='S1'>Acme</supplier>"), 0);
		assertTrue(supplier.canBeBridged(item("sv1.ta.xml", "inventory2.xsd", supplierPath,
				"<supplier code='S1'>Acme</supplier>"), correspondences, 1));
		assertFalse(supplier.canBeBridged(item("sv1.ta.xml", "inventory2.xsd", supplierPath,
				"<supplier code='S2'>Acme</supplier>"), correspondences, 1));

		String productPath = "/inventory/product";
		SchemaItem product = new SchemaItem();
		// Products bridge through the second table's productCode entry: equal ids p1 bridge, while
		// p1 against p2 does not.
		product.addItem(item("sv0.ta.xml", "inventory.xsd", productPath, "<product id='p1'/>"), 0);
		assertTrue(product.canBeBridged(item("sv1.ta.xml", "inventory2.xsd", productPath,
				"<product id='p1'/>"), correspondences, 1));
		assertFalse(product.canBeBridged(item("sv1.ta.xml", "inventory2.xsd", productPath,
				"<product id='p2'/>"), correspondences, 1));
	}
}
