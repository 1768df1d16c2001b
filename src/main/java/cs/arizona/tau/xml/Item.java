package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITemporalRegion;
import cs.arizona.tau.time.ITime;
import cs.arizona.tau.time.ITimePeriod;
import cs.arizona.tau.time.TemporalElement;
import cs.arizona.tau.time.TimePeriod;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* An instance of this class represents an item. item-oriented representation 
* represents all the versions of an item grouped together along with all the 
* timing information of the item and the versions. This class is the in-memory 
* representation of the item.   
*/
public class Item extends BaseItem implements Cloneable {
	
	/**
	 * The item identifier for the item that is represented by an instance 
	 * of this class.   
	 */
	private ItemIdentifier itemIdentifier;
	
	/**
	 * Is this item coalsced, i.e. are all the value equivalent contiguous
	 * version combined into one. 	  
	 */
	private boolean coalsced;
	
	/**
	 * Constant content applicability period, i.e. the constant content 
	 * period of the constant content items.
	 */
	private ITimePeriod contentVaryingApplicabilityPeriod;
	
	/**
	 * Maximal existence period of a constrained existence item.
	 */
	private ITimePeriod maximalExistencePeriod;

	/**
	 * Upper bound on valid-time content changes, checked only at dimension 2. Its default of 0
	 * allows none.
	 */
	private int validTimeFrequency;
	
	/**
	 * content, existence and kind hold the CONTENT_, EXISTENCE_ and KIND_ constants from BaseItem.
	 */
	private int content;
	private int existence;
	private int kind;
	
	/**
	 * 0 means no limit on transaction-time changes.
	 */
	private int transactionTimeFrequency = 0;

	/**
	 * Constructor - creates a new instance of the Item class. 
	 */
	public Item() {		
	} // end constructor Item()
	
	/**
	 * Constructor - clones a new instance of the Item class.
	 * 
	 * @param item The item that has to be cloned.
	 */
	public Item(Item item) {
		super(item);
		// item.itemIdentifier must be non-null. The identifier goes through cloneItemIdentifier
		// instead of being assigned.
		itemIdentifier = item.itemIdentifier.cloneItemIdentifier();
		coalsced = item.isCoalsced();		
		// Both period objects are assigned by reference, so the copy and its source hold the same
		// instances and a change made through one is seen by the other.
		contentVaryingApplicabilityPeriod = 
										item.getContentVaryingApplicabilityPeriod();	
		maximalExistencePeriod = item.getMaximalExistencePeriod();
		validTimeFrequency = item.getValidTimeFrequency();
		content = item.getContent();
		existence = item.getExistence();
		kind = item.getKind();
		transactionTimeFrequency = item.getTransactionTimeFrequency();
	} // end constructor Item()
	
	/**
	 * Creates an item from an xml schema. This function is used by 
	 * <code>TemporalAnnotationValidator</code> to create an object 
	 * that represents an item in a temporal xml schema file. This function 
	 * assumes that the xml schema element specified is an item<br>
	 * 
	 * @param xmlSchemaElement The xml schema element that is to be converted 
	 * to an instance of <code>Item</code>
	 */
	public Item(Element xmlSchemaElement) {
		target = xmlSchemaElement.getAttribute("target");
		NodeList nl = xmlSchemaElement.getChildNodes();
		for(int i = 0; i < nl.getLength(); i ++) {
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element)nl.item(i);
				// getLocalName is null for elements built without namespace awareness, so such a
				// schema matches no branch and leaves every field at its default.
				if("itemIdentifier".equals(childElement.getLocalName())) {
					itemIdentifier = new ItemIdentifier(childElement);
				} else if("validTime".equals(childElement.getLocalName())) { 
					// Valid time alone gives dimension 2. A transactionTime child read before or
					// after it raises this to 3.
					timeDimension = (timeDimension == ITimePeriod.TRANSACTION_TIME) ? ITimePeriod.BITEMPORAL_TIME : ITimePeriod.VALID_TIME;
					// Any value other than "constant" is treated as varying content. The same
					// fall-through applies to existence, which defaults to VARYING_WITHOUT_GAPS,
					// and to kind, which defaults to KIND_EVENT.
					content = ("constant".equals(childElement.getAttribute(
												"content")))?
							   BaseItem.CONTENT_CONSTANT:
								BaseItem.CONTENT_VARYING;
					
					existence = ("constant".equals(childElement.getAttribute(
														"existence")))?
									BaseItem.EXISTENCE_CONSTANT:
									(("varyingWithGaps".equals(
																	childElement.getAttribute(
																	"existence")))?
									BaseItem.EXISTENCE_VARYING_WITH_GAPS :
									BaseItem.EXISTENCE_VARYING_WITHOUT_GAPS);
					kind = ("state".equals(childElement.getAttribute(
													"kind")))?
							BaseItem.KIND_STATE:
							BaseItem.KIND_EVENT;					
					NodeList nl1 = childElement.getChildNodes();
					for(int j = 0; j < nl1.getLength(); j++) {
						if(nl1.item(j).getNodeType() == Node.ELEMENT_NODE) {
							Element ce1 = (Element)nl1.item(j);
							if("contentVaryingApplicability".equals(ce1.getLocalName())) {
								contentVaryingApplicabilityPeriod = new TimePeriod(
																							ce1.getAttribute("begin"),
																							ce1.getAttribute("end"));
							} else if("maximalExistence".equals(ce1.getLocalName())) {
								maximalExistencePeriod = new TimePeriod(
																							ce1.getAttribute("begin"),
																							ce1.getAttribute("end"));
							} else {
								// Any child of validTime other than the two periods is read as the
								// frequency. Text that is not an integer throws
								// NumberFormatException.
								validTimeFrequency = 
														Integer.parseInt(ce1.getTextContent().trim());
							}
						}
					}
				} else if("transactionTime".equals(childElement.getLocalName())) {
					// Dimension 3 is reached when validTime came earlier among the children; a
					// validTime that comes later raises the dimension to 3 itself.
					if(timeDimension == ITimePeriod.VALID_TIME) {
						timeDimension = ITimePeriod.BITEMPORAL_TIME;
					} else {
						timeDimension = ITimePeriod.TRANSACTION_TIME;
					}
					// When both time children are present, the one read last decides content,
					// existence and kind.
					content = ("constant".equals(childElement.getAttribute(
							"content")))?
											BaseItem.CONTENT_CONSTANT:
											BaseItem.CONTENT_VARYING;
		
					existence = ("constant".equals(childElement.getAttribute(
					"existence")))?
										BaseItem.EXISTENCE_CONSTANT:
										(("varyingWithGaps".equals(
													childElement.getAttribute(
													"existence")))?
										BaseItem.EXISTENCE_VARYING_WITH_GAPS :
										BaseItem.EXISTENCE_VARYING_WITHOUT_GAPS);
					kind = ("state".equals(childElement.getAttribute(
									"kind")))?
									BaseItem.KIND_STATE:
									BaseItem.KIND_EVENT;							
					NodeList nl1 = childElement.getChildNodes();
					for(int j = 0; j < nl1.getLength(); j++) {
						if(nl1.item(j).getNodeType() == Node.ELEMENT_NODE) {
							Element ce1 = (Element)nl1.item(j);
							if("frequency".equals(ce1.getLocalName())) {
								// Only a child named frequency is read here. Other children of
								// transactionTime are ignored.
								transactionTimeFrequency = 
									Integer.parseInt(ce1.getTextContent().trim());
							} 
						}
					}
				}
			}
		}
	} // end constructor Item() 
	
	/**
	 * Creates an item for a plain document element, as the physical annotation 
	 * marks it in a snapshot slice. Its target is "/" followed by the element's 
	 * name and its item identifier has no fields. A slice's period is the valid 
	 * time of its content, so the item is a valid-time item.
	 * 
	 * @param element The document element that becomes an item.
	 * @param coalsced Whether the item counts as coalsced.
	 */
	public Item(Element element, boolean coalsced) {
		target = "/" + element.getLocalName();
		timeDimension = ITimePeriod.VALID_TIME;
		itemIdentifier = new ItemIdentifier(element.getLocalName(), "");
		this.coalsced = coalsced;
	} // end constructor Item()
	
	/**
	 * This function merges another item with the same item identifier into 
	 * this item: it takes the other item's versions and orders all versions 
	 * by time.
	 * 
	 * @param item The item whose versions are taken.
	 */
	public void merge(Item item) {
		addVersionAll(item.getVersions(), item.getTemporalElement());
		orderVersions();
	} // end merge()
	
	
	/**
	 * This function returns the content of this item<br>
	 * 
	 * @return The content of this item. Valid values are defined in 
	 * <code>BaseItem</code>. 
	 */
	public int getContent() {
		return content;
	} // end getContent()

	/**
	 * This function sets the content of this item<br>
	 * 
	 * @param content The content for this item. Valid values are defined 
	 * in <code>BaseItem</code>. 
	 */
	public void setContent(int content) {
		this.content = content;
	} // end setContent()
	
	/**
	 * This function returns the existence of this item<br>
	 * 
	 * @return The existence of this item. Valid values are defined in
	 * <code>BaseItem</code>. 
	 */
	public int getExistence() {
		return existence;
	} // end getExistence()

	/**
	 * This function sets the existence of this item<br>
	 * 
	 * @param existence The existence for this item. Valid values are defined 
	 * in <code>BaseItem</code>. 
	 */
	public void setExistence(int existence) {
		this.existence = existence;
	} // end setExistence()

	/**
	 * This function returns the item identifier of this item<br>
	 * 
	 * @return The item identifier of this item<br>
	 */
	public ItemIdentifier getItemIdentifier() {
		return itemIdentifier;
	} // end getItemIdentifier()

	/**
	 * This function sets the item identifier of this item<br>
	 * 
	 * @param itemIdentifier The item identifier of this item
	 */
	public void setItemIdentifier(ItemIdentifier itemIdentifier) {
		this.itemIdentifier = itemIdentifier;
	} // end setItemIdentifier()

	/**
	 * This function returns the kind of this item<br>
	 * 
	 * @return Kind of the item<br>
	 */
	public int getKind() {
		return kind;
	} // end getKind()

	/**
	 * This function sets the state or event flag of this item<br>
	 * 
	 * @param kind State or event flage for this item
	 */
	public void setKind(int kind) {
		this.kind = kind;
	} // end setKind()
	
	/**
	 * This function returns if this item is coalsced or not.<br>
	 * 
	 * @return If this item is coalsced or not.<br>
	 */
	public boolean isCoalsced() {
		return coalsced;
	} // end isCoalsced()
		
	/**
	 * This function returns the period for which this item has its current
	 * content.<br>
	 * 
	 * @return The period for which this item has its current
	 * content.<br>
	 */
	public ITimePeriod getContentVaryingApplicabilityPeriod() {
		return contentVaryingApplicabilityPeriod;
	} // end getContentVaryingApplicabilityPeriod()
	
	/**
	 * This function sets the period for this item has its 
	 * current content.<br>
	 * 
	 * @param contentVaryingApplicabilityPeriod The applicability period for the
	 * current content of this item.<br>
	 */
	public void setContentVaryingApplicabilityPeriod(ITimePeriod contentVaryingApplicabilityPeriod) {
		this.contentVaryingApplicabilityPeriod = contentVaryingApplicabilityPeriod;
	} // end setContentVaryingApplicabilityPeriod()
		
	/**
	 * This function returns the maximal existence period of this item.<br>
	 * 
	 * @return The period maximal existence period of this item.<br>
	 */
	public ITimePeriod getMaximalExistencePeriod() {
		return maximalExistencePeriod;
	} // end getMaximalExistencePeriod()
	
	/**
	 * This function sets the maximal existence period of this item.<br>
	 * 
	 * @param maximalExistencePeriod The maximum existence period for this 
	 * item<br>
	 */
	public void setMaximalExistencePeriod(ITimePeriod maximalExistencePeriod) {
		this.maximalExistencePeriod = maximalExistencePeriod;
	} // end setMaximalExistencePeriod()
	
	/**
	 * This function returns the transactionTimeFrequency of this item, i.e. 
	 * the amount of changes that can be made to this item in one transaction.
	 * 0 (zero) means infinity.<br>
	 * 
	 * @return transactionTimeFrequency<br>
	 */
	public int getTransactionTimeFrequency() {
		return transactionTimeFrequency;
	} // end getTransactionTimeFrequency()

	/**
	 * This function sets the Transaction Time Frequency of this item.<br>
	 * 
	 * @param transactionTimeFrequency Transaction Time Frequency <br>
	 */
	public void setTransactionTimeFrequency(int transactionTimeFrequency) {
		this.transactionTimeFrequency = transactionTimeFrequency;
	} // end setTransactionTimeFrequency()
		
	/**
	 * This function returns the valid timeFrequency of this item, i.e. the 
	 * amount of changes that can be made to this item.<br>
	 * 
	 * @return validTimeFrequency<br>
	 */
	public int getValidTimeFrequency() {
		return validTimeFrequency;
	} // end getValidTimeFrequency()

	/**
	 * This function sets the validTime timeFrequency of this item.<br>
	 * 
	 * @param validTimeFrequency validTimeFrequency
	 */
	public void setValidTimeFrequency(int validTimeFrequency) {
		this.validTimeFrequency = validTimeFrequency;
	} // end setValidTimeFrequency()		
	
	/**
	 * This function converts this item into a repetition-based item
	 * 
	 * @return A reference for the new repetition-based item
	 */	
	public RepItem toRepItem(int timeRepresentation) {
		// Carries over the target, the time dimension, and every version with its period. The
		// coalsced flag and the constraint fields are not passed to the new RepItem.
		RepItem repItem = new RepItem(target, timeDimension, timeRepresentation);
		repItem.addVersionAll(versions, temporalElement);
		return repItem;
	} // end toRepItem()
	
	/**
	 * This function creates a shallow clone of this item.
	 * 
	 * @return A clone of this item.
	 */
	public Item cloneItem() {
		Item item = new Item(this);
		return item;
	} // end cloneItem()
	
	/**
	 * This function coalsces the versions of this item. Two versions of an
	 * item can be coalsced if they meet the meets the following criteria -
	 * 
	 * 1. Versions for which the corressponding time periods are consecutive.
	 * 2. All the attributes of the version are identical.
	 * 3. All the sub elements specified to be sub items are identical. 
	 * 3.1 This requires the comparison of item identifiers of corressponding 
	 * sub elements.
	 * 4. All the sub elements specified to be non item elements are identical.
	 * 
	 * @param temporalDoc The document that shall contain the coalsced item. 
	 * @param tav Temporal Annotation Validator set for this item
	 * @param repSchemaNameAlias The namespace name alias set in the input 
	 * document, mentioned in XML document as "repSchemaNameAlias". This name 
	 * alias shall be used in the coalsced item to write the item back to XML.
	 */
	public void coalsce(Document temporalDoc, 
							TemporalAnnotationValidator tav,
							String repSchemaNameAlias) {
		// The parent path of target is the root that canBeCoalsced extends with each version's
		// element name. target must contain a '/', otherwise substring receives -1 and throws.
		String path = target.substring(0, target.lastIndexOf("/"));		
		Iterator versionIterator = getVersionIterator();
		// Versions and temporal-element entries advance in step, so both must be the same length
		// and in the same order. Each entry must be an ITimePeriod.
		Iterator teIterator = temporalElement.iterator();
		ArrayList versionToBeRemoved = new ArrayList();
		Element ev1 = null;
		Element ev2 = null;
		ITimePeriod tp1 = null;
		ITimePeriod tp2 = null;
		
		// With no versions the loop is skipped, and the item is still marked coalsced.
		if(versionIterator.hasNext()) {
			ev1 = (Element)(versionIterator.next());
			tp1 = (ITimePeriod)(teIterator.next());
		}
		
		while(versionIterator.hasNext()) {
			// A fresh table for each pair, filled by canBeCoalsced with merged sub-items keyed by
			// ev1's sub-elements. coalsceTwoVersions only reads it when the pair matched.
			Hashtable ht = new Hashtable();
			ev2 = (Element)(versionIterator.next());
			tp2 = (ITimePeriod)(teIterator.next());
			if(tp1.getRelationship(tp2) == ITimePeriod.A_MEETS_B) {
				if(canBeCoalsced(ev1, ev2, ht, path, temporalDoc, tav)) {
					// ev1 absorbs ev2 and stays the base. Extending tp1 lets a third meeting
					// version fold in as well. For example, periods 1–5 and 5–9 become 1–9, and
					// 9–12 is then compared against 1–9.
					coalsceTwoVersions(ev1, ht, temporalDoc, repSchemaNameAlias);
					// Removal waits until after the walk, so the lists the two iterators traverse
					// stay unchanged while they are in use.
					versionToBeRemoved.add(ev2);
					tp1.setEndDate(tp2.getEndDate());
				} else {
					// When the pair cannot merge, the later version becomes the base for the next
					// comparison.
					ev1 = ev2;
					tp1 = tp2;
				}
			} else {
				ev1 = ev2;
				tp1 = tp2;
			}
		}
		
		for(int i = 0; i < versionToBeRemoved.size(); i++) {
			removeVersion((Element)(versionToBeRemoved.get(i)));
		}
		
		coalsced = true;
	} // end coalsce()
	
	/**
	 * This function validates this item with respect to the document 
	 * existence time.<br>
	 * 
	 * @param documentExistenceTime The existence time of the document 
	 * containing this item<br>
	 * 
	 * @return true if this item is valid with respect to document
	 * existence time<br>
	 */
	public boolean validate(ITime documentExistenceTime, 
							TemporalAnnotationValidator tav,
							Document temporalDoc) {
		// Dimension 1 is transaction time, 2 valid time and 3 both. Any other value, including the
		// default when no time child was read, yields false. The checks short-circuit, so only the
		// first failing one prints its message. documentExistenceTime must be an ITimePeriod.
		boolean isValid = false;
				
		switch(timeDimension) {
		case ITimePeriod.TRANSACTION_TIME:
			isValid = validateContent(tav, temporalDoc) &&
						validateExistence((ITimePeriod)documentExistenceTime) &&
						validateKind() &&
						validateTransactionTimeFrequency(tav, temporalDoc);
			break;
		case ITimePeriod.VALID_TIME:
			isValid = validateContent(tav, temporalDoc) &&
						validateExistence((ITimePeriod)documentExistenceTime) &&
						validateKind() &&
						validateContentVaryingApplicability() &&
						validateMaximalExistence() &&
						validateValidTimeFrequency(tav, temporalDoc);
			break;
		case ITimePeriod.BITEMPORAL_TIME:
			isValid = validateContent(tav, temporalDoc) &&
						validateExistence((ITimePeriod)documentExistenceTime) &&
						validateKind() &&
						validateContentVaryingApplicability() &&
						validateMaximalExistence() &&
						validateValidTimeFrequency(tav, temporalDoc)  &&
						validateTransactionTimeFrequency(tav, temporalDoc);
			break;
		}
		
		return isValid;
	} // end validate()
	
	/**
	 * This function returns wheather the previous and the current versions 
	 * can be coalsced, i.e. all the attributes of the current element and the 
	 * previous element are identical and all the sub elements specified to be 
	 * items is identical and all the rest are elements that can be distinguished
	 * as identical trees. 
	 * 
	 * @param ev1 - Previous element.
	 * @param ev2 - The current element.
	 * @return A boolean indicating if ev1 and ev2 can be coalsced.
	 */	
	private boolean canBeCoalsced(Element ev1, 
								  Element ev2, 
								  Hashtable ht, 
								  String path,
								  Document temporalDoc,
								  TemporalAnnotationValidator tav) {
		String newPath = "";
		
		// Item versions are located by their originalElement name rather than their tag, so the
		// prototype lookup path matches the schema path.
		if("y".equals(ev1.getAttribute("isItem"))) {
			newPath = path + 
							  "/" + 
							  ev1.getAttribute("originalElement");
		} else {
			newPath = path + 
							  "/" + 
							  ev1.getLocalName();
		}
		
		// When both versions are items, they match exactly when their identifiers, evaluated on
		// each item's first version, are equal. The merged sub-item is stored under ev1 for
		// coalsceTwoVersions. If only one side is an item, the structural comparison below is used
		// instead.
		if("y".equals(ev1.getAttribute("isItem")) && 
						"y".equals(ev2.getAttribute("isItem"))) {
			Item item1 = tav.getItemPrototype(newPath);
			RepItem repItem1 = new RepItem(ev1, newPath);
			item1.addVersionAll(repItem1.getVersions(), repItem1.getTemporalElement());
			item1.getItemIdentifier().updateFieldValues(item1.getVersion(0), temporalDoc);
			
			Item item2 = tav.getItemPrototype(newPath);
			RepItem repItem2 = new RepItem(ev2, newPath);
			item2.addVersionAll(repItem2.getVersions(), repItem2.getTemporalElement());
			item2.getItemIdentifier().updateFieldValues(item2.getVersion(0), temporalDoc);
			
			if(item1.getItemIdentifier().equals(item2.getItemIdentifier())) {
				item1.merge(item2);
				ht.put(ev1, item1);
				return true;
			} else {
				return false;
			}
		}
		
		// Only element and text children are compared. Comments and processing instructions do not
		// affect the result.
		NodeList nl = ev1.getChildNodes();
		ArrayList nonAttrNodes1 = new ArrayList();
		for(int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE || 
				nl.item(i).getNodeType() == Node.TEXT_NODE) {
				nonAttrNodes1.add(nl.item(i));
			}
		}; 
		
		NamedNodeMap nnm = ev1.getAttributes();
		Attr attr = null;
		
		// Attributes are checked in both directions, so a name present on only one side fails.
		for(int i = 0; i < nnm.getLength(); i++) {
			attr = (Attr)nnm.item(i);
			if(!ev2.getAttribute(attr.getName()).equals(attr.getValue())) {
				return false;
			}
		}
		
		nl = ev2.getChildNodes();
		ArrayList nonAttrNodes2 = new ArrayList();
		for(int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE ||
				nl.item(i).getNodeType() == Node.TEXT_NODE) {
				nonAttrNodes2.add(nl.item(i));
			}
		};
		
		nnm = ev2.getAttributes();
		attr = null;
	
		for(int i = 0; i < nnm.getLength(); i++) {
			attr = (Attr)nnm.item(i);
			if(!ev1.getAttribute(attr.getName()).equals(attr.getValue())) {
				return false;
			}
		}
				
		// Children are compared by position. Text must be identical, including whitespace, and
		// elements recurse. Entries added to ht before a later mismatch are left in place.
		if(nonAttrNodes1.size() == nonAttrNodes2.size()) {
			for(int i = 0; i < nonAttrNodes1.size(); i++) {				
				Node n = (Node)(nonAttrNodes1.get(i));
				Node m = (Node)(nonAttrNodes2.get(i));
				
				if(n.getNodeType() == Node.TEXT_NODE) {
					if(m.getNodeType() != Node.TEXT_NODE) {
						return false;
					} else {
						if(!(m.getNodeValue().equals(n.getNodeValue()))) {
							return false;
						} 
					} 					
				} else {
					if(!(m.getNodeName().equals(n.getNodeName()))) {
						return false;
					} else {
						if(!canBeCoalsced((Element)n,
													  (Element)m,
													  ht,
													  newPath, 
													  temporalDoc,
													  tav)) {
							return false;
						}
					} //else
				} //else
			} //for(int i = 0; i < nonAttrNodes1.size(); i++) {
		} else {
			return false;
		} //else-else
		
		return true;
	} // end canBeCoalsced() 
	
	/**
	 * This function coalsces two values of an item in an element.
	 * 
	 * @param ev1 The version of the element that absorbs the following one.
	 * @param ht A hash table containing all the sub elements which themselves
	 * are the elements that correspond to items. The keys in these list are 
	 * the XML tree elements in the source Temporal DOC. The values are the 
	 * item objects that represent the items in these elements.
	 */
	private void coalsceTwoVersions(Element ev1, 
											Hashtable ht,
											Document temporalDoc,
											String repSchemaNameAlias) {
		// Walks ev1's subtree. Each element that canBeCoalsced recorded in ht is swapped for the
		// XML of its merged item, and all other elements are searched recursively.
		NodeList nl = ev1.getChildNodes();
				
		for(int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)(nl.item(i));
				if(ht.containsKey(e)) {
					Item item = (Item)(ht.get(e));
					RepItem repItem = item.toRepItem(1);
					Element temp = repItem.toXML(temporalDoc, repSchemaNameAlias);
					// replaceChild keeps the live NodeList the same length, so index i stays valid
					// and the replacement node is not visited again. temp is built against
					// temporalDoc, and replaceChild needs that so the node belongs to the same
					// document as e.
					e.getParentNode().replaceChild(temp, e);
				} else {
					coalsceTwoVersions(e, ht, temporalDoc, repSchemaNameAlias);
				}
			}
		}
	} //end coalsceTwoVersions() 
	
	/**
	 * This function validates the content of this item with its timeDimension
	 * and the temporal xml schema definntion for the item<br>
	 * content constraints are consistent between the specifications and 
	 * the actual values of the current data<br>
	 * 
	 * @return true if the content of this item is valid<br>
	 */
	private boolean validateContent(TemporalAnnotationValidator tav, 
											Document temporalDoc) {
		// Only CONTENT_CONSTANT is checked. Every consecutive pair of versions must have equal
		// content. Zero or one version always passes.
		if(content == CONTENT_CONSTANT) {
			Iterator versionIterator = getVersionIterator();
			Element ev1 = null;
			Element ev2 = null;
			
			if(versionIterator.hasNext()) {
				ev2 = (Element)(versionIterator.next());
			}
			
			while(versionIterator.hasNext()) {
				ev1 = ev2;
				ev2 = (Element)(versionIterator.next());
				if(!areConstantContentVersions(ev1,
														  ev2,
														  itemIdentifier.getTarget(),
														  tav,
														  temporalDoc)) {
					System.out.println("Content is specified as CONTENT_CONSTANT but is not " +
										"CONSTANT for Item with Item Identifier - " + itemIdentifier.toString());					
					return false;
				}
			}
		}
		return true;
	} // end validateContent()
	
	/**
	 * This function validates the existence of this item with the document
	 * existence time and the temporal xml schema definition for the item<br>
	 * existence values are consistent between the specifications and 
	 * the actual values of the current data<br>
	 * 
	 * @return true if the existence of this item is valid<br>
	 */
	private boolean validateExistence(ITimePeriod documentExistencePeriod) {
		// The temporal element must hold at least one entry, because next is called without a
		// hasNext check. For dimension 3, the entries are regions and only their valid period is
		// used.
		Iterator teItr = temporalElement.iterator();
		int rel = 0;

		ITimePeriod tp1;
		ITimePeriod tp2;
		
		if(timeDimension == ITimePeriod.BITEMPORAL_TIME) {
			tp2 = ((ITemporalRegion)(teItr.next())).getValidPeriod();
		} else {
			tp2 = (ITimePeriod) teItr.next();
		}
		
		if(existence == EXISTENCE_CONSTANT) {
			ITimePeriod ts = null;
			if(timeDimension != ITimePeriod.BITEMPORAL_TIME) {
				ts = (ITimePeriod)(temporalElement.getTimeSpan());
			} else {
				// The span of the valid periods, which the walk below compares as well.
				TemporalElement validElement = new TemporalElement();
				for(Iterator i = temporalElement.iterator(); i.hasNext();) {
					validElement.add(((ITemporalRegion)(i.next())).getValidPeriod());
				}
				ts = (ITimePeriod)(validElement.getTimeSpan());
			}
			
			// For constant existence, the document existence period must stand in relationship A_EQUALS_B
			// to the item's time span.
			if(documentExistencePeriod.getRelationship(ts) != ITimePeriod.A_EQUALS_B) {
				System.out.println("Existence is specified as constant, but it is not constant for the item with " +
						"Item Identifier - " + itemIdentifier.toString());					
				return false;
			} 
		}
		
		// VARYING_WITH_GAPS skips this walk. For the other two kinds, each consecutive pair of
		// periods must relate as B_MEETS_A or A_MEETS_B.
		if((existence == EXISTENCE_CONSTANT) || 
				(existence == EXISTENCE_VARYING_WITHOUT_GAPS)) {			
			while(teItr.hasNext()) {
				tp1 = tp2;
				if(timeDimension == ITimePeriod.BITEMPORAL_TIME) {
					tp2 = ((ITemporalRegion)(teItr.next())).getValidPeriod();
				} else {
					tp2 = (ITimePeriod) teItr.next();
				}
				
				rel = tp1.getRelationship(tp2);

				if (!((rel == ITimePeriod.B_MEETS_A) ||
					(rel == ITimePeriod.A_MEETS_B))) {
					System.out.println("Existence is specified as 'EXISTENCE CONSTANT' or 'EXISTENCE VARYING WITH " +
							"GAPS', but constraint is not satisfied for the item with Item Identifier - " + itemIdentifier.toString());					
					return false;
				}
				
			}
		}
		return true;
	} // end validateExistence()	
	
	
	/**
	 * This function validates the kind of this item with the temporal xml 
	 * schema definition for the item. Every kind is currently accepted.<br>
	 * 
	 * @return true if the kind of this item is valid<br>
	 */
	private boolean validateKind() {
		return true;
	} // end validateKind()

	
	/**
	 * This function validates the contentVaryingApplicability period of this 
	 * item with its timeDimension and the temporal xml schema definntion for 
	 * the item<br>
	 * 
	 * @return true if the contentVaryingApplicability period of this item is 
	 * valid<br>
	 */
	private boolean validateContentVaryingApplicability() {
		// Without a contentVaryingApplicability child there is no period to keep to. At most one
		// period may fall in each of the two relationship groups counted here.
		if(contentVaryingApplicabilityPeriod == null) {
			return true;
		}
		Iterator teIterator = temporalElement.iterator();
		int beforeCount = 0;
		int afterCount = 0;
		
		ITimePeriod tp = null;
		
		while(teIterator.hasNext()) {
			if(timeDimension == ITimePeriod.BITEMPORAL_TIME) {
				tp = ((ITemporalRegion)(teIterator.next())).getValidPeriod();
			} else {
				tp = (ITimePeriod) teIterator.next();
			}
			int rel = contentVaryingApplicabilityPeriod.getRelationship(tp);
			if(rel == ITimePeriod.B_BEFORE_A || 
					rel == ITimePeriod.B_MEETS_A) {
				beforeCount += 1;
			}
			if(rel == ITimePeriod.A_BEFORE_B || 
					rel == ITimePeriod.A_MEETS_B) {
				afterCount += 1;
			}
		}
		
		if(beforeCount > 1 || afterCount > 1) {
			return false;
		} else {
			return true;
		}
	} // end validateContentVaryingApplicability()
	
	
	/**
	 * This function validates the maximum existence period of the item
	 * with its timeDimension and the temporal xml schema definition 
	 * for the item<br>
	 * 
	 * @return true if the maximum existence period of this item is valid<br>
	 */
	private boolean validateMaximalExistence() {
		// Without a maximalExistence child there is no period to keep to. The check passes only
		// when the relationship to the item's time span is none of the six values listed.
		// Dimension 3 always passes.
		if(timeDimension != ITimePeriod.BITEMPORAL_TIME && maximalExistencePeriod != null) {
			ITimePeriod ts = (ITimePeriod)(temporalElement.getTimeSpan());
			int rel = maximalExistencePeriod.getRelationship(ts);
			if(rel != ITimePeriod.A_BEFORE_B && rel != ITimePeriod.A_MEETS_B && rel != ITimePeriod.B_MEETS_A &&
				rel != ITimePeriod.B_BEFORE_A && rel != ITimePeriod.A_OVERLAPS_B && rel != ITimePeriod.B_OVERLAPS_A) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	} // end validateMaximalExistence()
	
	
	/**
	 * This function validates the time frequency of the item with its
	 * timeDimension and the temporal xml schema definition 
	 * for the item<br>
	 * 
	 * @return true if the timeFrequency of this item is valid<br>
	 */
	private boolean validateValidTimeFrequency(TemporalAnnotationValidator tav, 
																	Document temporalDoc) {
		int frequency = 0;
		if(ITimePeriod.BITEMPORAL_TIME == timeDimension) {
			return true;
		}
		
		// Counts content changes between consecutive versions; only dimension 2 is checked. For
		// example, versions with contents A, A, B, A give two changes, which pass when
		// validTimeFrequency is 2 or more. Unlike the transaction-time check, a frequency of 0
		// permits no change at all.
		if(ITimePeriod.VALID_TIME == timeDimension) {
			Iterator versionIterator = getVersionIterator();
			Iterator teIterator = temporalElement.iterator();
			Element ev1 = null;
			Element ev2 = null;
			ITime tp1 = null;
			ITime tp2 = null;
			
			if(versionIterator.hasNext()) {
				ev2 = (Element)(versionIterator.next());
				tp2 = (ITime)(teIterator.next());
			}
			
			while(versionIterator.hasNext()) {
				ev1 = ev2;
				tp1 = tp2;
				ev2 = (Element)(versionIterator.next());
				tp2 = (ITime)(teIterator.next());
				if(!areConstantContentVersions(ev1,
														  ev2,
														  itemIdentifier.getTarget(),
														  tav,
														  temporalDoc)) {
					frequency++;
				}
			}
			
			if(frequency <= validTimeFrequency) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	} // end validateValidTimeFrequency()
	
	/**
	 * This function validates the transaction time frequency of the item 
	 * the temporal xml schema definition for the item<br>
	 * 
	 * @return true if the timeFrequency of this transaction time frequency 
	 * of this item is valid<br>
	 */
	private boolean validateTransactionTimeFrequency(TemporalAnnotationValidator tav, 
																   Document temporalDoc) {
		int frequency = 0;
		
		// 0 means unlimited, so the count is skipped. Otherwise it counts changes between
		// consecutive versions, as the valid-time check does, and the count must not exceed the
		// limit.
		if(transactionTimeFrequency != 0) {
			Iterator versionIterator = getVersionIterator();
			Element ev1 = null;
			Element ev2 = null;
			
			if(versionIterator.hasNext()) {
				ev2 = (Element)versionIterator.next();
			}
			
			while(versionIterator.hasNext()) {
				ev1 = ev2;
				ev2 = (Element)(versionIterator.next());
				if(!areConstantContentVersions(ev1,
														  ev2,
														  itemIdentifier.getTarget(),
														  tav,
														  temporalDoc)) {
					frequency++;
				}
			}
			
			if(frequency <= transactionTimeFrequency) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	} // end validateTransactionTimeFrequency()
	
	/**
	 * This function returns wheather the previous and the current versions 
	 * has constant content values, i.e. all the attributes of the current 
	 * element and the previous element are identical and all the sub 
	 * elements specified to be items are identical and all the rest are 
	 * elements that can be distinguished as identical trees. 
	 * 
	 * @param ev1 - Previous version.
	 * @param ev2 - Current version.
	 * @param tav TemporalAnnotationValidator for the item undertest.
	 * @param temporalDoc The document to write item identifiers to. 
	 * @return A boolean indicating if ev1 and ev2 have constant content values.
	 */	
	private boolean areConstantContentVersions(Element ev1, 
																	Element ev2,
																	String path,
																	TemporalAnnotationValidator tav,
																	Document temporalDoc) {
		// Same comparison as canBeCoalsced, but item identifiers are only compared and nothing is
		// merged or recorded.
		String newPath = "";
		
		if("y".equals(ev1.getAttribute("isItem"))) {
			newPath = path + 
							  "/" + 
							  ev1.getAttribute("originalElement");
		} else {
			newPath = path + 
							  "/" + 
							  ev1.getLocalName();
		}
		
		if("y".equals(ev1.getAttribute("isItem")) && 
						"y".equals(ev2.getAttribute("isItem"))) {
			Item item1 = tav.getItemPrototype(newPath);
			RepItem repItem1 = new RepItem(ev1, newPath);
			item1.addVersionAll(repItem1.getVersions(), repItem1.getTemporalElement());
			item1.getItemIdentifier().updateFieldValues(item1.getVersion(0), temporalDoc);
			
			Item item2 = tav.getItemPrototype(newPath);
			RepItem repItem2 = new RepItem(ev2, newPath);
			item2.addVersionAll(repItem2.getVersions(), repItem2.getTemporalElement());
			item2.getItemIdentifier().updateFieldValues(item2.getVersion(0), temporalDoc);
			
			if(item1.getItemIdentifier().equals(item2.getItemIdentifier())) {
				return true;
			} else {
				return false;
			}
		}
		
		NodeList nl = ev1.getChildNodes();
		ArrayList nonAttrNodes1 = new ArrayList();
		for(int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE || 
				nl.item(i).getNodeType() == Node.TEXT_NODE) {
				nonAttrNodes1.add(nl.item(i));
			}
		}; 
		
		NamedNodeMap nnm = ev1.getAttributes();
		Attr attr = null;
		
		for(int i = 0; i < nnm.getLength(); i++) {
			attr = (Attr)nnm.item(i);
			if(!ev2.getAttribute(attr.getName()).equals(attr.getValue())) {
				return false;
			}
		}
		
		nl = ev2.getChildNodes();
		ArrayList nonAttrNodes2 = new ArrayList();
		for(int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE ||
				nl.item(i).getNodeType() == Node.TEXT_NODE) {
				nonAttrNodes2.add(nl.item(i));
			}
		};
				
		nnm = ev2.getAttributes();
		attr = null;
	
		for(int i = 0; i < nnm.getLength(); i++) {
			attr = (Attr)nnm.item(i);
			if(!ev1.getAttribute(attr.getName()).equals(attr.getValue())) {
				return false;
			}
		}
		
		if(nonAttrNodes1.size() == nonAttrNodes2.size()) {
			for(int i = 0; i < nonAttrNodes1.size(); i++) {				
				Node n = (Node)(nonAttrNodes1.get(i));
				Node m = (Node)(nonAttrNodes2.get(i));
				
				if(n.getNodeType() == Node.TEXT_NODE) {
					if(m.getNodeType() != Node.TEXT_NODE) {
						return false;
					} else {
						if(!(m.getNodeValue().equals(n.getNodeValue()))) {
							return false;
						} 
					} 					
				} else {
					if(!(m.getNodeName().equals(n.getNodeName()))) {
						return false;
					} else {
						if(!areConstantContentVersions((Element)n,
																	(Element)m,
																	newPath, 
																	tav,
																	temporalDoc)) {
							return false;
						}
					} //else
				} //else
			} //for(int i = 0; i < nonAttrNodes1.size(); i++) {
		} else {
			return false;
		} //else-else
		
		return true;
	} // end areConstantContentVersions()
	
	/**
	 * This function orders all the versions in element and versions in
	 * ascending order of time. 
	 */	
	private void orderVersions() {
		ITimePeriod tp1 = null;
		ITimePeriod tp2 = null;
		
		// Pairwise exchange over every i < j. The period list and the version list are swapped
		// together so index k of one always belongs to index k of the other.
		for(int i = 0; i < versions.size(); i++) {
			for(int j = i + 1; j < versions.size(); j++) {
				if(timeDimension == ITimePeriod.BITEMPORAL_TIME) {
					tp1 = ((ITemporalRegion)temporalElement.get(i)).getValidPeriod();
					tp2 = ((ITemporalRegion)temporalElement.get(j)).getValidPeriod();
				} else {
					tp1 = (ITimePeriod)temporalElement.get(i);					
					tp2 = (ITimePeriod)temporalElement.get(j);
				}
				int rel = tp1.getRelationship(tp2);
				if(rel == ITimePeriod.B_BEFORE_A || 
					rel == ITimePeriod.B_MEETS_A) {
					temporalElement.swap(i, j);
					swapVersions(i, j);
				}
			}
		}
	} // end orderVersions()

	/**
	 * The function swaps two versions of this item.<br>
	 * 
	 * @param ind1 The index of the first version
	 * @param ind2 The index of the second version
	 */
	private void swapVersions(int ind1, int ind2) {
		// Used only together with temporalElement.swap so the two lists stay aligned.
		Object o = versions.get(ind1);
		versions.set(ind1, versions.get(ind2));
		versions.set(ind2,o);
	}
	
	/**
	 * Two items are equal exactly when their identifiers are equal. o must be a non-null Item, or
	 * the cast or the call throws.
	 */
	public boolean equals(Object o) {
		Item i = (Item)o;
		return itemIdentifier.equals(i.getItemIdentifier());
	}
	
	/**
	 * Built from the identifier alone, matching equals.
	 */
	public int hashCode() {
		return itemIdentifier.hashCode();
	}
}
