import cs.arizona.tau.xml.DoSVTemporalValidation;
import cs.arizona.tau.xml.DoTemporalValidation;
import cs.arizona.tau.xml.PhysicalAnnotationValidator;
import cs.arizona.tau.xml.Primitives;
import cs.arizona.tau.xml.TemporalAnnotationValidator;
import cs.arizona.util.ConventionalParser;
import cs.arizona.util.SchemaPathEvaluator;
import cs.arizona.util.TauLogger;
import cs.arizona.util.ValidatorProperties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The library calls, run from examples/:
 *   validate ./bundle.xml inventory.xml        temporal validation of a stored document
 *   sv sv.xml                                  validation across schema versions
 *   temporal ./bundle.xml inventory.xml out.xml stored to temporal representation
 *   physical ./bundle.xml out.xml back.xml     temporal back to stored representation
 *   root ./bundle.xml snapshot.xml out.xml     one snapshot slice to stored representation
 */
public class Example {
	public static void main(String[] args) {
		TauLogger.init();
		ConventionalParser cp = ConventionalParser.getInstance();
		if ("validate".equals(args[0])) {
			boolean valid = new DoTemporalValidation(args[1], -1).validate(args[2]);
			System.out.println(args[2] + (valid ? " is valid" : " is not valid"));
		} else if ("sv".equals(args[0])) {
			boolean valid = new DoSVTemporalValidation().validate(args[1]);
			System.out.println(args[1] + (valid ? " is valid" : " is not valid"));
		} else {
			Primitives primitives = primitives(args[1]);
			Document document = cp.parseURI(args[2]);
			if ("temporal".equals(args[0]))
				primitives.physicalToTemporalConversion(document);
			else if ("physical".equals(args[0]))
				primitives.temporalToPhysicalConversion(document);
			else
				primitives.rootToPhysicalConversion(document);
			cp.writeDocument(document, args[3]);
		}
	}

	/**
	 * The conversions of the bundle's first schema version.
	 */
	static Primitives primitives(String bundle) {
		ConventionalParser cp = ConventionalParser.getInstance();
		ValidatorProperties vp = ValidatorProperties.getInstance();
		String dir = bundle.substring(0, bundle.lastIndexOf("/") + 1);
		Element annotation = (Element) cp.parseDocument(bundle, null, vp.getProperty("TBSchema"))
				.getElementsByTagName("schemaAnnotation").item(0);
		Document schema = cp.parseDocument(dir + annotation.getAttribute("snapshotSchema"), null,
				vp.getProperty("XMLSchema"));
		SchemaPathEvaluator spe = new SchemaPathEvaluator(schema);
		TemporalAnnotationValidator tav = new TemporalAnnotationValidator(cp.parseDocument(
				dir + annotation.getAttribute("temporalAnnotation"), null, vp.getProperty("TXSchema")),
				schema, spe, true);
		PhysicalAnnotationValidator pav = new PhysicalAnnotationValidator(cp.parseDocument(
				dir + annotation.getAttribute("physicalAnnotation"), null, vp.getProperty("PXSchema")),
				schema, spe, true);
		return new Primitives(spe, tav, pav, "");
	}
}
