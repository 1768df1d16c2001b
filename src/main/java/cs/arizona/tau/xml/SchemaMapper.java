/*
 * Command-line entry point that reads a snapshot schema, a temporal annotation and a physical
 * annotation path, has DoSchemaMapping build a representational schema from them, and writes that
 * schema to RepresentationalSchema.xsd.
 */
package cs.arizona.tau.xml;

import cs.arizona.util.TauLogger;

import org.w3c.dom.Document;

public class SchemaMapper {
	public static DoSchemaMapping doSchemaMapping;

	private static String snapShotSchema;

	private static String tempAnnotation;

	private static String physAnnotation;

	private static String strUsage = "Usage: SchemaMapper snapshotschema temp_annotation phys_annotation";

	/**
	 * @param args :
	 *            The snapshot schema, the temporal annotation and the
	 *            physical annotation files.
	 */

	public static void main(String args[]) {
		// Runs before any use of TauLogger.logger below.
		TauLogger.init();
		doSchemaMapping = new DoSchemaMapping();

		// checking for arguments.
		if (args.length < 3) {
			System.out.println("The number of arguments supplied is not valid.");
			System.out.println("The usage is - ");
			System.out.println(strUsage);
			System.exit(1);
		} else {
			snapShotSchema = args[0];
			tempAnnotation = args[1];
			physAnnotation = args[2];

			System.out.println("Input Snapshot Schema: " + snapShotSchema);
			System.out.println("Input Temporaral Annotation: " + tempAnnotation);
			System.out.println("Input Physical Annotation: " + physAnnotation);
		}

		TauLogger.logger.info("Creating representational schema.");

		Document representationalSchema = doSchemaMapping.createRepresentationalSchema(snapShotSchema,
				tempAnnotation, physAnnotation, 0);

		// The output path is relative, so the file is written under the current working directory.
		doSchemaMapping.writeDocument(representationalSchema,
				"./RepresentationalSchema.xsd");

		TauLogger.logger.info("Done.");

	}
}
