package cs.arizona.tau.xml;

import org.w3c.dom.Document;

/**
 * Builds the representational schema of a temporal bundle.
 */
public interface IDoSchemaMapping {

	/**
	 * @param temporalBundle Path of the temporal bundle.
	 * @return The representational schema.
	 */
	public Document createRepresentationalSchema(String temporalBundle);
}
