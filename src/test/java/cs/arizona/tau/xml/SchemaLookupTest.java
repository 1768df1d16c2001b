/*
 * Tests schema lookups by path with SchemaPathEvaluator and by declared name with
 * TargetIdentifier. They run on the example schema and on two small inline schemas written to
 * temporary files. The order schema reaches its children through a named type, a model group and
 * an element reference, and it declares "address" twice. The prefixed schema uses another prefix,
 * a target namespace, qualified references and an attribute group. Results are compared through
 * names(), so a reference declaration, which has no name attribute, shows up as an empty string in
 * the expected lists.
 */
package cs.arizona.tau.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cs.arizona.util.SchemaPathEvaluator;
import cs.arizona.util.TargetIdentifier;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.junit.Test;

/**
 * SchemaPathEvaluator and TargetIdentifier, on the example schema and on one with a named type,
 * a group and a name declared twice.
 */
public class SchemaLookupTest {
	/**
	 * "address" is declared both as an element and as a complex type, which lets the tests check
	 * lookups of a name declared twice.
	 */
	private static final String ORDER_SCHEMA = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
			+ "<xsd:element name='order' type='orderType'/>"
			+ "<xsd:complexType name='orderType'><xsd:sequence><xsd:group ref='lines'/>"
			+ "<xsd:element ref='address'/></xsd:sequence><xsd:attribute name='no' type='xsd:string'/></xsd:complexType>"
			+ "<xsd:group name='lines'><xsd:sequence><xsd:element name='line' type='xsd:string'/></xsd:sequence></xsd:group>"
			+ "<xsd:element name='address' type='xsd:string'/>"
			+ "<xsd:complexType name='address'/>"
			+ "</xsd:schema>";

	/**
	 * The same, written with another prefix and a target namespace, so references are qualified.
	 */
	private static final String PREFIXED_SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:o='urn:order' targetNamespace='urn:order'>"
			+ "<xs:element name='order' type='o:orderType'/>"
			+ "<xs:complexType name='orderType'><xs:sequence><xs:group ref='o:lines'/><xs:element ref='o:note'/></xs:sequence>"
			+ "<xs:attributeGroup ref='o:stamps'/></xs:complexType>"
			+ "<xs:group name='lines'><xs:sequence><xs:element name='line' type='xs:string'/></xs:sequence></xs:group>"
			+ "<xs:attributeGroup name='stamps'><xs:attribute name='no' type='xs:string'/></xs:attributeGroup>"
			+ "<xs:element name='note' type='xs:string'/>"
			+ "</xs:schema>";

	/**
	 * Parsed as the program parses a snapshot schema.
	 */
	private static Document orderSchema() throws Exception {
		// The inline text is written to a file first, because Fixtures.parse takes a file name and
		// the schema named by the XMLSchema key.
		return Fixtures.parse(Fixtures.write("order", ORDER_SCHEMA), "XMLSchema");
	}

	/**
	 * getAttribute returns an empty string when the attribute is absent, so each element reference
	 * appears as "" in the list.
	 */
	private static ArrayList names(ArrayList declarations) {
		ArrayList names = new ArrayList();
		for (int i = 0; i < declarations.size(); i++)
			names.add(((Element) declarations.get(i)).getAttribute("name"));
		return names;
	}

	@Test
	public void pathsOfTheExampleSchema() {
		SchemaPathEvaluator spe = new SchemaPathEvaluator(Fixtures.parse("inventory.xsd", "XMLSchema"));
		// A path resolves to its element declaration; a wrong name at any depth, including a step
		// below a leaf, gives null.
		Element product = spe.validateSchemaPath("/inventory/product");
		assertEquals("product", product.getAttribute("name"));
		assertNull(spe.validateSchemaPath("/inventory/warehouse"));
		assertNull(spe.validateSchemaPath("/inventory/products"));
		assertNull(spe.validateSchemaPath("/inventory/product/name/first"));
		// Child declarations come back in the order the schema declares them.
		assertEquals("[name, price, supplier]", names(spe.getChildElements("/inventory/product")).toString());
		assertTrue(spe.getChildAttributes("/inventory/product").containsKey("id"));
		// validateField accepts "/@" plus a declared attribute and "/text", but not a path to a
		// child element.
		assertTrue(spe.validateField(product, "/@id"));
		assertTrue(spe.validateField(product, "/text"));
		assertFalse(spe.validateField(product, "/@sku"));
		assertFalse(spe.validateField(product, "/name"));
	}

	@Test
	public void pathsThroughNamedTypesGroupsAndReferences() throws Exception {
		SchemaPathEvaluator spe = new SchemaPathEvaluator(orderSchema());
		// The top-level element is order, the one global element that the others are reached from.
		assertEquals("order", spe.getTopLevelElement().getAttribute("name"));
		assertEquals("line", spe.validateSchemaPath("/order/line").getAttribute("name"));
		assertEquals("address", spe.validateSchemaPath("/order/address").getAttribute("name"));
		assertNull(spe.validateSchemaPath("/order/nothing"));
		// Group members come first, then the declarations, a reference among them.
		assertEquals("[line, ]", names(spe.getChildElements("/order")).toString());
		// The attribute is declared on the named type, yet it is found through the element path.
		assertTrue(spe.getChildAttributes("/order").containsKey("no"));
	}

	@Test
	public void targetsByNameRefuseNamesDeclaredTwice() throws Exception {
		TargetIdentifier ti = new TargetIdentifier(orderSchema());
		// Lookup by name finds top-level declarations of any kind, here a group and a complex
		// type.
		assertEquals("group", ti.getTarget("lines").getLocalName());
		assertEquals("complexType", ti.getTarget("orderType").getLocalName());
		// A name with two declarations gives null, exactly as an unknown name does.
		assertNull(ti.getTarget("address"));
		assertNull(ti.getTarget("nothing"));
		// Child elements are looked up by element name, while attributes below are looked up by
		// type name.
		assertEquals("[line, ]", names(ti.getChildElements("order")).toString());
		assertTrue(ti.getChildAttributes("orderType").containsKey("no"));
	}

	@Test
	public void schemasWithAnotherPrefixAndQualifiedReferences() throws Exception {
		Document schema = Fixtures.parse(Fixtures.write("prefixed", PREFIXED_SCHEMA), "XMLSchema");
		TargetIdentifier ti = new TargetIdentifier(schema);
		assertEquals("order", ti.getTopLevelElement().getAttribute("name"));
		assertEquals("[line, ]", names(ti.getChildElements("order")).toString());
		// note has a simple string type, so it has no child declarations and the list is empty.
		assertEquals("[]", names(ti.getChildElements("note")).toString());
		// The attribute is reached through the attribute group reference o:stamps.
		assertTrue(ti.getChildAttributes("orderType").containsKey("no"));

		SchemaPathEvaluator spe = new SchemaPathEvaluator(schema);
		assertEquals("order", spe.getTopLevelElement().getAttribute("name"));
		// The qualified reference o:note resolves to the note declaration despite its prefix.
		assertEquals("note", spe.validateSchemaPath("/order/note").getAttribute("name"));
		assertEquals("[line, ]", names(spe.getChildElements("/order")).toString());
		assertTrue(spe.getChildAttributes("/order").containsKey("no"));
	}
}
