/*
 * Wraps one shared DOM Level 3 load-and-save setup. The private constructor builds a parser,
 * serializer, output, input and DOM implementation once, and getInstance hands out that single
 * object. parseDocument reads a file with W3C XML Schema validation and parseURI reads one without
 * it. writeDocument and writeElement serialize nodes to files, and createDocument builds empty
 * documents. Both read methods use the same LSParser, so each one sets the validation parameters
 * it needs before parsing. The writers likewise reuse one LSSerializer and one LSOutput.
 */
package cs.arizona.util;

import java.io.FileOutputStream;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

/**
 * 
 * This Singleton Class is for creating DOM, Conventional documents
 *
 */
public class ConventionalParser {

	private LSParser lsParser;
	private LSSerializer lsSerializer;
	private LSOutput lsOutput;
	private LSInput lsInput;
	private DOMImplementation impl;
	private static ConventionalParser conventionalParser;

	/**
	 * Private constructor
	 */
	private ConventionalParser() {
		try {
			// Set before the registry is created so that newInstance reads this source list when
			// it looks up implementations.
			System.setProperty("org.w3c.dom.DOMImplementationSourceList", "org.apache.xerces.dom.DOMXSImplementationSourceImpl");
			DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
			DOMImplementationLS implLS = (DOMImplementationLS) registry
					.getDOMImplementation("LS");
			lsParser = implLS.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
			DOMConfiguration parserConfig = lsParser.getDomConfig();
			// Turns off external general entities, external parameter entities and external DTD
			// loading before any document is read.
			setParserFeature(parserConfig, "http://xml.org/sax/features/external-general-entities", false);
			setParserFeature(parserConfig, "http://xml.org/sax/features/external-parameter-entities", false);
			setParserFeature(parserConfig, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			lsSerializer = implLS.createLSSerializer();
			lsOutput = implLS.createLSOutput();
			lsInput = implLS.createLSInput();
			impl = registry.getDOMImplementation("XML 3.0");
		} catch (Exception e) {
			// If a step fails, the trace is printed and every field not yet assigned stays null,
			// so later calls that use it throw NullPointerException.
			e.printStackTrace();
		}

	}

	/**
	 * Sets the parameter only when the configuration says it can take that value, so an
	 * unsupported feature is skipped instead of making setParameter throw a DOMException.
	 */
	private static void setParserFeature(DOMConfiguration config, String name, boolean value) {
		Boolean state = Boolean.valueOf(value);
		if (config.canSetParameter(name, state)) {
			config.setParameter(name, state);
		}
	}

	public static ConventionalParser getInstance() {
		// Created on the first call; every later call returns the same object and shares its
		// parser state.
		if (conventionalParser == null)
			conventionalParser = new ConventionalParser();
		return conventionalParser;
	}

	public Document parseDocument(String documentPath, String schemaType, String schemaLocation)
			throws DOMException, LSException {
		try {
			TauLogger.logger.info("Parsing document \"" + documentPath + "\"");
			DOMConfiguration domConfig = lsParser.getDomConfig();
			// The schema type is always W3C XML Schema, whatever is passed in
			schemaType="http://www.w3.org/2001/XMLSchema";

			// These settings stay on the shared parser after this call returns, so parseURI has to
			// clear them before its own reads.
			domConfig.setParameter("schema-type", schemaType);
			domConfig.setParameter("schema-location", schemaLocation);
			domConfig.setParameter("validate", Boolean.TRUE);
			// A load or parse failure goes to the LSException branch and is rethrown; any
			// exception other than DOMException or LSException is printed and the method returns
			// null.
			Document document = lsParser.parseURI(documentPath);
			return document;
		} catch (org.w3c.dom.DOMException e) {
			e.printStackTrace();
			throw e;
		} catch (org.w3c.dom.ls.LSException e) {
			System.out.println("Error Unable to parse document: "
					+ documentPath);
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * This method can be used to write any particular document.
	 * 
	 * For example if the document is prefliminary cleansed then that document can be written
	 * 
	 * @param document
	 *            Document to write
	 * @param documentPath
	 *            Path of file to write.
	 * 
	 */
	public void writeDocument(Document document, String documentPath) {
		try (FileOutputStream out = new FileOutputStream(documentPath)) {
			TauLogger.logger.info("Writing document \"" + documentPath + "\"");
			// The shared LSOutput is pointed at a new stream on every call, closed when written.
			lsOutput.setByteStream(out);
			lsSerializer.write(document, lsOutput);
		} catch (Exception e) {
			// The caller must not go on as if the document were written.
			throw new RuntimeException(e);
		}
	}

	public void writeElement(Element element, String filePath) {
		try (FileOutputStream out = new FileOutputStream(filePath)) {
			lsOutput.setByteStream(out);
			lsSerializer.write(element, lsOutput);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Document createDocument(String namespaceURI, String qualifiedName,
			DocumentType doctype) {
		return impl.createDocument(namespaceURI, qualifiedName, doctype);

	}

	public Document parseURI(String systemId) {
		DOMConfiguration domConfig = lsParser.getDomConfig();
		// Clears the schema settings left by parseDocument and turns validation off, so this read
		// is unvalidated whatever call ran before it.
		domConfig.setParameter("schema-type", null);
		domConfig.setParameter("schema-location", null);
		domConfig.setParameter("validate", Boolean.FALSE);
		return lsParser.parseURI(systemId);
	}

}
