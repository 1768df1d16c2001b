package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITemporalRegion;
import cs.arizona.tau.time.ITime;
import cs.arizona.tau.time.ITimePeriod;
import cs.arizona.tau.time.TemporalRegion;
import cs.arizona.tau.time.TimePeriod;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the versions of one temporal element; versions and temporalElement are parallel, so the
 * i-th time belongs to the i-th version. timeRepresentation is 1 for step and 2 for extent.
 */
public class RepItem extends BaseItem {
	protected int timeRepresentation;

	public RepItem() {
		super();
		
	}

	public RepItem(RepItem repItem) {
		super(repItem);
		this.timeRepresentation = repItem.timeRepresentation;
	}

	public RepItem(String target, int timeDimension, int timeRepresentation) {
		this.target = target;
		this.timeDimension = timeDimension;
		this.timeRepresentation = timeRepresentation;
		
		// Bitemporal (code 3) times have two dimensions, valid or transaction times one.
		this.temporalElement.setNumDimensions(timeDimension == ITimePeriod.BITEMPORAL_TIME ? 2 : 1);
	}

	/**
	 * Constructor
	 * 
	 * @param xmlRepItemSchemaElement :
	 *            XML element from the representational schema.
	 */

	public RepItem(Element xmlRepItemSchemaElement) {
		target = xmlRepItemSchemaElement.getAttribute("target");

		// Extracting details about Time representation and dimension.
		NodeList children = xmlRepItemSchemaElement.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element) children.item(i);

				// Any timeDimension other than "valid" or "transaction" gives 3, and any
				// stampBounds other than "stamp" gives 2, including a missing attribute.
				if ("stampKind".equals(childElement.getLocalName())) {

					// Dimension: 2 = valid, 1 = transaction, 3 = bitemporal.
					timeDimension = "valid".equals(childElement.getAttribute("timeDimension")) ? ITimePeriod.VALID_TIME
								: ("transaction".equals(childElement.getAttribute("timeDimension")) ? ITimePeriod.TRANSACTION_TIME
								 	: ITimePeriod.BITEMPORAL_TIME);
				
					// Representation: 1 = step, 2 = extent.
					timeRepresentation = "stamp".equals(childElement.getAttribute(
										"stampBounds")) ? 1 : 2;
				}
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param repItemElement :
	 *            Node from annotated XML document that contains all the
	 *            versions of this particular temporal element. Its children are
	 *            various versions of this particular temporal element.
	 * @param target :
	 *            XPath expression representing the element with respect to its
	 *            parent element.
	 */

	public RepItem(Node repItemElement, String target) {
		this.target = target;

		NodeList children = repItemElement.getChildNodes();

		// For all the versions belonging to any particular temporal element.
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element) children.item(i);

				// Each element child is one version; whitespace text between versions is skipped.
				this.addVersion(childElement);
			}
		}

		// Versions read this way are represented as steps.
		timeRepresentation = 1;
	}

	public int getTimeDimension() {
		return timeDimension;
	}

	public void setTimeDimension(int timeDimension) {
		this.timeDimension = timeDimension;
	}

	public int getTimeRepresentation() {
		return timeRepresentation;
	}

	public void setTimeRepresentation(int timeRepresentation) {
		this.timeRepresentation = timeRepresentation;
	}

	/**
	 * 
	 * @param doc
	 *            Document in which the elements will be created.
	 */
	public Element toXML(Document doc, String repSchemaNameAlias) {
		// Uses the last step of target: alias "rs:" and target "a/b/c" give "rs:c_RepItem". A
		// target without "/" is used whole, since lastIndexOf returns -1.
		Element repItemElement = doc.createElement(repSchemaNameAlias + target.substring(target.lastIndexOf("/") + 1) + "_RepItem");

		repItemElement.setAttribute("isItem", "y");
		repItemElement.setAttribute("originalElement", target.substring(target.lastIndexOf("/") + 1));

		Iterator teIterator = temporalElement.iterator();
		// Build XML fragments for each individual version and add it to the parent node.

		Element currVersion;
		for (Iterator versionsIterator = versions.iterator(); versionsIterator.hasNext();) {
			currVersion = (Element) versionsIterator.next();

			// Advances in step with versions; throws NoSuchElementException if temporalElement
			// holds fewer entries than versions.
			ITime time1 = (ITime) teIterator.next();
			
			repItemElement.appendChild(toXMLVersion(currVersion, time1, doc));
		}

		return repItemElement;
	}


	
	/**
	 * Clips every period to tp. A relationship of 0 or less drops the version and its period.
	 * A_OVERLAPS_B, B_OVERLAPS_A, B_STARTS_A, B_FINISHES_A and B_DURING_A move one or both bounds
	 * to tp's, and any other code leaves the period as it is.
	 */
	public void chopVersions(ITimePeriod tp) {
		Iterator versionIterator = this.versions.iterator();
		Iterator teIterator = this.temporalElement.iterator();
		
		ArrayList versionsToRemove = new ArrayList();
		ArrayList timePeriodToRemove = new ArrayList();
		
		
		while (teIterator.hasNext() && versionIterator.hasNext()) {
			ITimePeriod tp1 = (ITimePeriod)teIterator.next();
			Element version = (Element)versionIterator.next();
			int relationship = tp1.getRelationship(tp);
	
			if (relationship <= 0) {
				versionsToRemove.add(version);
			    timePeriodToRemove.add(tp1);
			}
			else {
				switch (relationship) {
				case ITimePeriod.A_OVERLAPS_B :
					tp1.setBeginDate(tp.getBeginDate());
					break;
				
				case ITimePeriod.B_OVERLAPS_A :
					tp1.setEndDate(tp.getEndDate());
					break;
					
				case ITimePeriod.B_STARTS_A :
					tp1.setEndDate(tp.getEndDate());
					break;

				case ITimePeriod.B_FINISHES_A :
					tp1.setBeginDate(tp.getBeginDate());
					break;

				case ITimePeriod.B_DURING_A :
					tp1.setBeginDate(tp.getBeginDate());
					tp1.setEndDate(tp.getEndDate());
					break;
						
				
				}	
			}
		}
		
		// Removal waits for a second pass because removing during the walk above would break the
		// live iterators.
		versionIterator = versionsToRemove.iterator();
		teIterator = timePeriodToRemove.iterator();
		
		while (teIterator.hasNext() && versionIterator.hasNext()) {
			this.versions.remove(versionIterator.next());
			this.temporalElement.remove((ITime) teIterator.next());
		}
			
	}
	
	// Maps a timestamp element name to its dimension: 1 = transaction,
	// 2 = valid, 0 = not a timestamp.
	private int getTimeDimensionFromXML(Element e) {
		String name = e.getNodeName();
		// Drops any namespace prefix: "tau:timeStamp_ValidStep" becomes "timeStamp_ValidStep". A
		// name without ':' is kept whole because indexOf gives -1. The match ignores case.
		name = name.substring(name.indexOf(':') + 1);

		if ("timeStamp_TransExtent".equalsIgnoreCase(name) || "timeStamp_TransStep".equalsIgnoreCase(name))
			return ITimePeriod.TRANSACTION_TIME;
		else if ("timeStamp_ValidExtent".equalsIgnoreCase(name) || "timeStamp_ValidStep".equalsIgnoreCase(name))
			return ITimePeriod.VALID_TIME;

		return 0;
	}

	/**
	 * 
	 * @param xmlVersionElement
	 *            Node corresponding to a particular version of a temporal
	 *            element.
	 */
	private void addVersion(Element xmlVersionElement) {

		// Initializing the element XMLVersion to null.
		Element e = null;
		ITimePeriod validPeriod = null;
		ITimePeriod transactionPeriod = null;
		

		NodeList children = xmlVersionElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element currElement = (Element) children.item(i);

				// The last non-timestamp child becomes the version content. If there is none, null
				// is added as the version.
				if (this.getTimeDimensionFromXML(currElement) == 0) {
					e = currElement;
				} else if (this.getTimeDimensionFromXML(currElement) == ITimePeriod.VALID_TIME)
					validPeriod = new TimePeriod(currElement
							.getAttribute("begin"),currElement
							.getAttribute("end"));
				else
					transactionPeriod = new TimePeriod(currElement
																	.getAttribute("begin"),currElement
																	.getAttribute("end"));

			}
		}

		this.versions.add(e);
		// Both timestamps give dimension 3 with a two-dimensional region. Valid alone gives 2.
		// Otherwise the transaction period is added, even when it is null.
		if (validPeriod != null && transactionPeriod != null) {
			ITemporalRegion tr = new TemporalRegion(2, validPeriod, transactionPeriod);
			this.temporalElement.add(tr); 
			temporalElement.setNumDimensions(2);
			this.timeDimension = ITimePeriod.BITEMPORAL_TIME;
			
		}
		else if (validPeriod != null) {
			this.temporalElement.add(validPeriod); 
			this.timeDimension = ITimePeriod.VALID_TIME;
			temporalElement.setNumDimensions(1);
		}
		else {
			this.temporalElement.add(transactionPeriod);
			this.timeDimension = ITimePeriod.TRANSACTION_TIME;
			temporalElement.setNumDimensions(1);
		}
	}

	private Element toXMLVersion(Element e, ITime time1, Document doc) {
		Element versionElement = doc.createElement(target.substring(target.lastIndexOf("/") + 1) + "_Version");


		// Only the exact class TimePeriod takes this branch. Anything else is cast to
		// TemporalRegion and written as two timestamps, dimension 1 and then 2.
		if ("cs.arizona.tau.time.TimePeriod".equals(time1.getClass().getName())) {
			ITimePeriod tp = (TimePeriod)time1;
			versionElement.appendChild(tp.toXML(this.timeDimension, this.timeRepresentation, doc));
		}
		else {
			ITemporalRegion tr = (TemporalRegion)time1;
			versionElement.appendChild(tr.getTransactionPeriod()
					.toXML(ITimePeriod.TRANSACTION_TIME, this.timeRepresentation, doc));
			versionElement.appendChild(tr.getValidPeriod()
					.toXML(ITimePeriod.VALID_TIME, this.timeRepresentation, doc));
				
		}
		// Content goes last so the timestamps come before it. A copy is appended, so e stays in
		// its current parent.
		versionElement.appendChild(e.cloneNode(true));
		return versionElement;
	}
	
}
