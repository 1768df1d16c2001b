package cs.arizona.tau.xml;

import cs.arizona.util.TauLogger;

import org.w3c.dom.Node;

/**
 * Small helpers shared by the conversions.
 */
public class Common {

	public static boolean isElement(Node n) {
		return n.getNodeType() == Node.ELEMENT_NODE;
	}

	/**
	 * Logs the time between two System.nanoTime readings, in milliseconds.
	 */
	public static void printElapsedTime(String label, long start, long end) {
		TauLogger.logger.info(label + ": " + (end - start) / 1000000.0 + " ms");
	}
}
