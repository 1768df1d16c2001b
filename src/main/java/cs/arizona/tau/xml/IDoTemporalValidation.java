package cs.arizona.tau.xml;

/**
 * Checks a stored temporal document against its temporal bundle.
 */
public interface IDoTemporalValidation {

	/**
	 * @param strTemporalDoc Path of the stored temporal document.
	 * @return true if the document keeps the constraints of its temporal annotations.
	 */
	public boolean validate(String strTemporalDoc);
}
