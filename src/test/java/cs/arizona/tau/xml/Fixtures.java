package cs.arizona.tau.xml;

import cs.arizona.util.ConventionalParser;
import cs.arizona.util.SchemaPathEvaluator;
import cs.arizona.util.TauLogger;
import cs.arizona.util.ValidatorProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;

/**
 * Test helpers. The tests run in examples/, beside the example files.
 */
class Fixtures {
	static {
		TauLogger.init();
	}

	/**
	 * Parses a file as the program does, against the schema named by a settings key.
	 */
	static Document parse(String file, String schemaKey) {
		return ConventionalParser.getInstance().parseDocument(file, null,
				ValidatorProperties.getInstance().getProperty(schemaKey));
	}

	/**
	 * The conversions of the example bundle, as examples/Example.java makes them, with the given
	 * physical annotation.
	 */
	static Primitives primitives(String physicalAnnotation) {
		Document schema = parse("inventory.xsd", "XMLSchema");
		SchemaPathEvaluator spe = new SchemaPathEvaluator(schema);
		return new Primitives(spe,
				new TemporalAnnotationValidator(parse("inventory.ta.xml", "TXSchema"), schema, spe, true),
				new PhysicalAnnotationValidator(parse(physicalAnnotation, "PXSchema"), schema, spe, true), "");
	}

	/**
	 * inventory.pa.xml with one more extent stamp, written to a new file.
	 */
	static String physicalAnnotation(String target, String timeDimension) throws Exception {
		return write("stamps", read("inventory.pa.xml").replace("</physicalAnnotation>", "<stamp target=\"" + target
				+ "\"><stampKind timeDimension=\"" + timeDimension + "\" stampBounds=\"extent\"/></stamp></physicalAnnotation>"));
	}

	/**
	 * The document with each supplier stamped in transaction time by the period of its product version.
	 */
	static String stampSuppliers(String document) {
		return document.replaceAll("(begin=(\"[^\"]+\") end=(\"[^\"]+\")/>\\s*<product[^>]*>.*?)(<supplier[^/]*/supplier>)",
				"$1<supplier_RepItem isItem=\"y\" originalElement=\"supplier\"><supplier_Version>"
				+ "<tv:timestamp_TransExtent begin=$2 end=$3/>$4</supplier_Version></supplier_RepItem>");
	}

	static Document parseString(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Writes text to a new file in the working folder, removed when the tests end.
	 */
	static String write(String prefix, String text) throws Exception {
		File file = File.createTempFile(prefix, ".xml", new File("."));
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file.getName();
	}

	static String read(String file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}

	/**
	 * Throws when the document does not conform to the schema.
	 */
	static void conform(String document, String schema) throws Exception {
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(schema))
				.newValidator().validate(new StreamSource(new File(document)));
	}

	/**
	 * Runs the job and returns the status that it exits with, or -1 when it returns.
	 */
	static int exitStatus(Runnable job) {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission permission) {
				if (permission.getName().startsWith("exitVM."))
					throw new SecurityException(permission.getName().substring(7));
			}
		});
		try {
			job.run();
			return -1;
		} catch (SecurityException e) {
			return Integer.parseInt(e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	/**
	 * Runs the job and returns what it printed, parser errors included.
	 */
	static String printed(Runnable job) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		System.setErr(new PrintStream(buffer, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}
}
