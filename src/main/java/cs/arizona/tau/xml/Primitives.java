package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITemporalElement;
import cs.arizona.tau.time.ITime;
import cs.arizona.tau.time.ITimePeriod;
import cs.arizona.tau.time.TemporalElement;
import cs.arizona.tau.time.TimePeriod;
import cs.arizona.util.ConventionalParser;
import cs.arizona.util.SchemaPathEvaluator;
import cs.arizona.util.TauLogger;
import cs.arizona.util.ValidatorProperties;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathNSResolver;

public class Primitives {
	private Document bundleDoc;
	private String temporalBundle;
	private Document temporalDoc;
	private SchemaPathEvaluator spe;
	private TemporalAnnotationValidator tav;
	private PhysicalAnnotationValidator pav;
	private XPathEvaluator evaluator;
	private XPathNSResolver resolver;
	private ConventionalParser cp;
	private ValidatorProperties vp;
	private String repSchemaNameAlias;
	private int cnt=0;

	public Primitives(Document bundleDoc, String aliasName) {
		this.bundleDoc = bundleDoc;
		this.repSchemaNameAlias = aliasName;		
	}
	/**
	 * Only this constructor sets tav and pav and loads the shared parser and properties, and the
	 * conversion methods read these.
	 */
	public Primitives(SchemaPathEvaluator spe, 
					TemporalAnnotationValidator tav,
					PhysicalAnnotationValidator pav, String repSchemaNameAlias) {
		this.spe = spe;
		this.tav = tav;
		this.pav = pav;
		this.init();
		this.repSchemaNameAlias = repSchemaNameAlias;
	}
	
	private void init(){
		cp = ConventionalParser.getInstance();
		vp = ValidatorProperties.getInstance();
	}	
	
	/**
	 * The begin and end attributes of the document element give the slice period. Only the first
	 * element child is converted; any others are left untouched.
	 */
	public Element physicalToTemporalConversion(Document temporalDoc){
		this.temporalDoc = temporalDoc;
		Element tvRoot = temporalDoc.getDocumentElement();
		ITimePeriod tp = new TimePeriod(tvRoot.getAttribute("begin"),
				tvRoot.getAttribute("end"));
		Element originalRoot=null;
		NodeList nl = tvRoot.getChildNodes();
		//We need to find the root of the original document, not the TVroot. We
		//assume that there is only one context. 
		for(int i=0; i<nl.getLength(); i++){
			//The child can either be text or another element.
			if(Common.isElement(nl.item(i))){
				originalRoot=(Element)nl.item(i);		
				TauLogger.logger.info("Found original root of non-temp "
					+ "document: " + originalRoot.getNodeName());
				break;
			}	
		}
		
		//Now that we've got the original root, we call the mark items 
		//function.
		long t1p = System.nanoTime();
		TauLogger.logger.info("Marking items");
		// Marking must run before the push down: pushDown walks the tree that markItems has
		// rewritten, and it recognizes items by their isItem attribute.
		markItems(originalRoot, tp, "");
		long t2p = System.nanoTime();
		Common.printElapsedTime("      MarkItems", t1p, t2p);
		
		//Once we've marked all the items we then perform a push down of the 
		//root of the document.
		String path="";
		RepItem rootRepItem;
		Element newRoot=null;
		// An element marked isItem="y" stands for an item whose real element name is stored in
		// originalElement. That name, not the wrapper's own name, goes into the path.
		if("y".equals(originalRoot.getAttribute("isItem"))){
			path = "/"+originalRoot.getAttribute("originalElement");
			rootRepItem = new RepItem(originalRoot, path);
			TauLogger.logger.info("Pushing down RepItem with  "+
					originalRoot.getNodeName() + ", " + path + ", " + 
					rootRepItem.toString());
			long t1c = System.nanoTime();
			newRoot = pushDown(rootRepItem);
			long t2c = System.nanoTime();
			Common.printElapsedTime("      PushDown", t1c, t2c);
		}else{
			path = "/"+originalRoot.getLocalName();
			rootRepItem = new RepItem(path, ITimePeriod.TRANSACTION_TIME, 1);
			rootRepItem.addVersion(originalRoot, tp);
			TauLogger.logger.info("Pushing down RepItem with  "+
					originalRoot.getNodeName() + ", " + path + ", " + 
					rootRepItem.toString());
			long t1c = System.nanoTime();
			newRoot = pushDown(rootRepItem);
			long t2c = System.nanoTime();
			Common.printElapsedTime("      PushDown", t1c, t2c);
		}

		/*At this point, we should only have one element left that isn't a
		 *temporal element. We replace that in our temporal version 
		 */
		tvRoot.replaceChild(newRoot, originalRoot);
		// Coalescing runs on the new root only after it has been put into the document, because
		// coalsceDocument replaces items through their parent nodes.
		long t1c = System.nanoTime();
		coalsceDocument(newRoot, "");
		long t2c = System.nanoTime();
		Common.printElapsedTime("      Coalesce", t1c, t2c);
		return tvRoot;
	}
	
	public Element rootToPhysicalConversion(Document temporalDoc){
		this.temporalDoc = temporalDoc;
		Element tvRoot = temporalDoc.getDocumentElement();
		ITimePeriod tp = new TimePeriod(tvRoot.getAttribute("begin"),
				tvRoot.getAttribute("end"));
		Element originalRoot=null;
		NodeList nl = tvRoot.getChildNodes();
		//We need to find the root of the original document, not the TVroot. We
		//assume that there is only one context. 
		for(int i=0; i<nl.getLength(); i++){
			//The child can either be text or another element.
			if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
				originalRoot=(Element)nl.item(i);		
				TauLogger.logger.info("Found original root of non-temp "
					+ "document: " + originalRoot.getNodeName());
				break;
			}	
		}
		
		//Now that we've got the original root, we call the mark items 
		//function.
		markPhysicalItems(originalRoot, tp, "");
		
		//Once we've marked all the items we then perform a push down of the 
		//root of the document.
		String path="";
		RepItem rootRepItem;
		Element newRoot=null;
		if("y".equals(originalRoot.getAttribute("isItem"))){
			path = "/"+originalRoot.getAttribute("originalElement");
			rootRepItem = new RepItem(originalRoot, path);
			TauLogger.logger.info("Pushing down RepItem with  "+
					originalRoot.getNodeName() + " " + path);
			newRoot = pushDownPhysical(rootRepItem);
			
		}else{
			path = "/"+originalRoot.getLocalName();
			rootRepItem = new RepItem(path, pav.containsTarget(path) ? pav.getRepItem(path).getTimeDimension() : ITimePeriod.TRANSACTION_TIME, 1);
			rootRepItem.addVersion(originalRoot, tp);
			newRoot = pushDownPhysical(rootRepItem);
		}
		/*At this point, we should only have one element left that isn't a
		 *temporal element. We replace that in our temporal version 
		 */
		tvRoot.replaceChild(newRoot, originalRoot);
		return tvRoot;
	}	

	/**
	 * Variant of markItems driven only by the physical annotations. A matching element, other than
	 * the document root, is turned into a one-version item at time1 and replaced in its parent.
	 */
	public void markPhysicalItems(Element e, ITime time1, String path){
		String newPath="";
		if("y".equals(e.getAttribute("isItem"))){
			newPath= path + "/" + e.getAttribute("originalElement");
		}else{
			newPath= path + "/" + e.getLocalName();
		}	
		RepItem repItem=null;
		if(this.pav.containsTarget(newPath)){
			if(!path.equals("")){
				Item item = new Item(e, true);
				item.getItemIdentifier().updateFieldValues(e, temporalDoc);
				item.addVersion((Element)e.cloneNode(true), time1);
				repItem = item.toRepItem(1);
				// The stamp's time dimension is in the physical annotation.
				repItem.setTimeDimension(this.pav.getRepItem(newPath).getTimeDimension());
				e.getParentNode().replaceChild(
						repItem.toXML(temporalDoc, repSchemaNameAlias), e);
			}else{
				repItem = new RepItem(newPath, ITimePeriod.TRANSACTION_TIME, 1);
				repItem.addVersion(e, time1);
			}			
			Iterator versionIterator = repItem.getVersionIterator();
			Iterator teIterator = repItem.getTemporalElement().iterator();
			while(versionIterator.hasNext()){
				Element currVersion = (Element)versionIterator.next();
				ITime currTime1 = (ITime)teIterator.next();
				NodeList nl = currVersion.getChildNodes();
				for(int i=0; i<nl.getLength(); i++){
					//The child can either be text or another element.
					if(Common.isElement(nl.item(i))){
						Element currElement = (Element)nl.item(i);
						//We call the select Items method on all the child elements. 
						markPhysicalItems(currElement, currTime1, newPath);
					}	
				}
			}
		}else{
			NodeList nl = e.getChildNodes();
			for(int i=0; i<nl.getLength(); i++){
				//The child can either be text or another element.
				if(Common.isElement(nl.item(i))){
					Element currElement = (Element)nl.item(i);
					//We call the select Items method on all the child elements. 
					markPhysicalItems(currElement, time1, newPath);
				}	
			}
		}		
	}
	
	/**
	 * Same three cases as pushDown, but the rep item form is kept for physical annotation targets
	 * instead of temporal ones.
	 */
	public Element pushDownPhysical(RepItem repItem){
		String path = repItem.getTarget();
		if(pav.containsTarget(path)){
			this.processChildElements(repItem, true);
			return repItem.toXML(this.temporalDoc, this.repSchemaNameAlias);
		//if there is only one version then we don't include the 
		//rep physcial annotations.
		}else if(repItem.getVersionCount()==1){
			this.processChildElements(repItem, true);
			//Should only be 1 version here.
		//Or if it's not in the physical annotations file, check to see 
		//if it qualifies as a push down based on the temporal
		//physical annotations file. If it does qualify as a push down
		//then coalesce the versions.
		} else{	
			this.mergeVersions(repItem);				
			this.processChildElements(repItem, true);
		}
		return repItem.getVersion(0);	
	}
	
	/**
	 * Three cases: a temporal annotation target keeps its rep item form; a single version is
	 * returned as a plain element; several versions are first merged into one and then returned as
	 * version 0.
	 */
	public Element pushDown(RepItem repItem){
		cnt++;
		String path = repItem.getTarget();
		//If it's in the temporal annotation file but the slice time doesn't
		//match push down into the children but keep the root in tact.
		if(tav.containsTarget(path)){
			this.processChildElements(repItem, false);
			return repItem.toXML(this.temporalDoc, this.repSchemaNameAlias);
		//if there is only one version then we don't include the 
		//rep physcial annotations.
		}else if(repItem.getVersionCount()==1){
			this.processChildElements(repItem, false);
			//Should only be 1 version here.
		//Or if it's not in the physical annotations file, check to see 
		//if it qualifies as a push down based on the temporal
		//physical annotations file. If it does qualify as a push down
		//then coalesce the versions.
		} else{	
			TauLogger.logger.info("Merging versions.");
			this.mergeVersions(repItem);
			TauLogger.logger.info("Processing child elements.");
			this.processChildElements(repItem, false);
		}
		return repItem.getVersion(0);	
	}
	
	private void processChildElements(RepItem repItem, boolean physical){
		String path = repItem.getTarget();
		TauLogger.logger.info("Processesing path "+ path);
		
		Iterator versionIterator = repItem.getVersionIterator();
		Iterator teIterator = repItem.getTemporalElement().iterator();
		
		// The version iterator and the temporal element iterator advance together, so the repItem
		// must hold exactly one time per version, in the same order.
		while(versionIterator.hasNext()){		
			//ArrayList of what we will replace the child elements with.
			ArrayList childElementList = new ArrayList();
			// The replacements are all built before any child is swapped out, so each recursive
			// pushDown sees the version's children as they were before this pass.
			Element ev= (Element)versionIterator.next();
			ITime time1= (ITime)teIterator.next();
			NodeList nl = ev.getChildNodes();		
			//First build a list of the child nodes that will
			//be inserted into the nl after child replacement
			//occurs.
			for(int i=0; i<nl.getLength(); i++){
				if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
					Element currElement = (Element)nl.item(i);
					//If a child is an item, then create a RepItem
					String newPath="";
					if("y".equals(currElement.getAttribute("isItem"))){
						newPath = path+'/'+currElement.getAttribute("originalElement");
						RepItem childRepItem = new RepItem(currElement, newPath);
						childElementList.add(physical ? this.pushDownPhysical(childRepItem) : this.pushDown(childRepItem));
						//if a child is not an item, then add the whole thing to the child repitem.
					}else{
						newPath = path+'/'+currElement.getLocalName();
						RepItem childRepItem = new 
							RepItem(newPath, repItem.getTimeDimension(), repItem.getTimeRepresentation());
						// A non-item child becomes a one-version RepItem. It inherits the parent's
						// time dimension and representation and takes the time of the version it
						// sits in.
						childRepItem.addVersion(currElement, time1);
						childElementList.add(physical ? this.pushDownPhysical(childRepItem) : this.pushDown(childRepItem));
					}	
				}
			}
			//Replace the child elements with the new child elements
			//contained in chidlElmentList
			int childElementListCounter=0;
			// Second pass: each element child is swapped for exactly one element, so the element
			// children keep their positions and the n-th element child still matches the n-th
			// entry of childElementList. This only holds while pushDown returns one element for
			// every element child.
			for(int i=0; i<nl.getLength(); i++){
				if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
					Element e1=(Element)childElementList.get(childElementListCounter);
					Node e2 = nl.item(i);
					ev.replaceChild(e1,e2);
					childElementListCounter++;
				}						
			}
		}
	}
	
	public void markItems(Element e, ITime time1, String path){
		TauLogger.logger.info("Marking items of element " + e.getLocalName());
		String newPath="";
		if("y".equals(e.getAttribute("isItem"))){
			newPath= path + "/" + e.getAttribute("originalElement");
		}else{
			newPath= path + "/" + e.getLocalName();
		}	
		RepItem repItem=null;
		// If a path is both a physical and a temporal target, the physical branch wins and the
		// element is wrapped in place rather than replaced.
		if(this.pav.containsTarget(newPath)){
			repItem = new RepItem(e, newPath);
		}else if(tav.containsTarget(newPath)){
			Item item = tav.getItemPrototype(newPath);
			item.getItemIdentifier().updateFieldValues(e, temporalDoc);
			item.addVersion((Element)e.cloneNode(true), time1);
			repItem = item.toRepItem(1);
			e.getParentNode().replaceChild(
					repItem.toXML(temporalDoc, repSchemaNameAlias), e);
		}
		
		// The recursion walks the versions held by repItem, each with its own time, not the
		// element that was just replaced in the parent.
		if(tav.containsTarget(newPath) || this.pav.containsTarget(newPath)){			
			
			Iterator versionIterator = repItem.getVersionIterator();
			Iterator teIterator = repItem.getTemporalElement().iterator();
			
			while(versionIterator.hasNext()){
				Element currVersion = (Element)versionIterator.next();
				ITime currTime1 = (ITime)teIterator.next();
				NodeList nl = currVersion.getChildNodes();
				for(int i=0; i<nl.getLength(); i++){
					//The child can either be text or another element.
					if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
						Element currElement = (Element)nl.item(i);
						//We call the select Items method on all the child elements. 
						markItems(currElement, currTime1, newPath);
					}	
				}
			}
		}else{
			NodeList nl = e.getChildNodes();
			for(int i=0; i<nl.getLength(); i++){
				//The child can either be text or another element.
				if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
					Element currElement = (Element)nl.item(i);
					//We call the select Items method on all the child elements. 
					markItems(currElement, time1, newPath);
				}	
			}
		}		
	}
	
	private void mergeVersions(RepItem repItem){
		TauLogger.logger.info("Merging Versions.");
		// Drops the last step, for example "/a/b" becomes "/a". glueItemsFromTwoVersions appends
		// the element's own name again, so it ends up testing the full target "/a/b".
		String path = repItem.getTarget().substring(0, repItem.getTarget().lastIndexOf("/"));

		
		Iterator versionIterator = repItem.getVersionIterator();
		ArrayList versionToBeRemoved = new ArrayList();
		
		Element ev1=null, ev2=null;
		if(versionIterator.hasNext()){
			ev1 = (Element)versionIterator.next();
		}
		
		// Every later version is glued against the first version ev1, not against the version
		// before it. Each successful glue folds that version into ev1.
		while(versionIterator.hasNext()){
			Hashtable ht = new Hashtable();
			ev2 = (Element)versionIterator.next();
			// A fresh table per pair, so mergeTwoVersions only applies the items glued from ev1
			// and this particular ev2.
			if(this.glueItemsFromTwoVersions(ev1, ev2, ht, path)){
				mergeTwoVersions(ev1, ht);
				versionToBeRemoved.add(ev2);
			}else{
				TauLogger.logger.debug("Couldn't glue two versions: "+ev1.toString() 
						                   +" and "+ev2.toString());
				// Any pair that cannot be glued ends the whole process with status 3. No partial
				// merge is kept.
				TauLogger.logger.fatal("Inconsistency between logical annotations, physical annotations, and/or slices.");
				System.exit(3);	
			}				
		}
		
		// Versions are removed only after iteration has finished, because the version iterator is
		// still open during the loop.
		for(int i=0; i<versionToBeRemoved.size(); i++){
			repItem.removeVersion((Element)versionToBeRemoved.get(i));
		}	
	}
	
	private void mergeTwoVersions(Element ev1, Hashtable ht){
		TauLogger.logger.info("Merging 2 Versions.");
		NodeList nl = ev1.getChildNodes();
		for(int i=0; i<nl.getLength(); i++){
			if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
				Element e = (Element)nl.item(i);
				// An element found in ht is replaced by the merged item's XML, and the recursion
				// does not descend into it. All other elements are searched at every depth.
				if(ht.containsKey(e)){
					//since there is only a single time period per version
					//for items, we can directly cast. 
					Item item = (Item)ht.get(e);
					RepItem repItem = item.toRepItem(1);
					e.getParentNode().replaceChild(
							repItem.toXML(temporalDoc, repSchemaNameAlias), e);						
				}else{
					mergeTwoVersions(e, ht);
				}
			}
		}
	}
	
	/**
	 * Returns true when ev1 and ev2 can be treated as one version. Items glued along the way are
	 * recorded in ht, keyed by the ev1 element that is to be replaced.
	 */
	private boolean glueItemsFromTwoVersions(Element ev1, Element ev2, 
			                                 Hashtable ht, String path){
		String newPath="";
		if("y".equals(ev1.getAttribute("isItem"))){
			newPath =  path + "/" + ev1.getAttribute("originalElement");
		}else{
			newPath =  path + "/" + ev1.getLocalName();
		}
		// On a temporal annotation target, both elements must be items, and their logical item
		// identifiers must be equal, for the two versions to glue.
		if(this.tav.containsTarget(newPath)){
			if("y".equals(ev1.getAttribute("isItem")) 
				&& "y".equals(ev2.getAttribute("isItem"))){

				//We take ev1 and create a new item for it
				Item item1 = tav.getItemPrototype(newPath);
				RepItem repItem1 = new RepItem(ev1, newPath);
				item1.addVersionAll(repItem1.getVersions(), 
						            repItem1.getTemporalElement());
				item1.getItemIdentifier().updateFieldValues(item1.getVersion(0),
						temporalDoc);
				
				//And do the same for ev2.
				Item item2 = tav.getItemPrototype(newPath);
				RepItem repItem2 = new RepItem(ev2, newPath);
				item2.addVersionAll(repItem2.getVersions(), 
			            			repItem2.getTemporalElement());
				item2.getItemIdentifier().updateFieldValues(item2.getVersion(0),
						temporalDoc);
				
				//We check this logical item identifier of the two new 
				if(item1.getItemIdentifier().equals(item2.getItemIdentifier())){
					//We now try and "glue" the two items together.
					item1.merge(item2);
					//And add them to the hashtable to be used elsewhere.
					ht.put(ev1, item1); //the item will be merged into ev1 or taken out depending
					//on the path. For instance, if at the parent location then the
					//item will be put into ev1. If at the grandparent location then the
					//parent location will be updated with the new RepItem and inserted
					//into the parent node in ev1.
					return true;
				}else{
					TauLogger.logger.info("Item identifiers not the same: \"" +
							item1.getItemIdentifier()+"\" and \""
					        +item2.getItemIdentifier()+"\"");
					return false;	
				}				
			}else{
				TauLogger.logger.info("Elements aren't items: \"" +
						ev1.getNodeName() + "\" and \"" + ev2.getNodeName() + "\"");
				return false;	
			}			
		}else{//If this isn't an items then we check all the children and 
			  //attributes recursively to determine if there is a way they
			  //can be merged.
			
			//check children
			//We first count the number of non-attribute members in each
			//node. If they are both equal and if all the children can
			//also be glued together then we can also glue together the
			//two children themselves.
			NodeList nl = ev1.getChildNodes();
			// Only element and text children are counted and compared by position. Comments and
			// processing instructions are ignored.
			ArrayList<Node> nonAttrNodes1 = new ArrayList();
			for(int i=0; i<nl.getLength(); i++){
				if(nl.item(i).getNodeType()==Node.ELEMENT_NODE 
					|| nl.item(i).getNodeType()==Node.TEXT_NODE){
					nonAttrNodes1.add(nl.item(i));
				}
			}	
			//Check attributes
			NamedNodeMap nnm = ev1.getAttributes();
			Attr attr = null;
			for(int i=0; i<nnm.getLength(); i++){
				attr = (Attr)nnm.item(i);
				if(!ev2.getAttribute(attr.getName()).equals(attr.getValue())){
					TauLogger.logger.info("Attribute names not the same: "+
					ev2.getAttribute(attr.getName())+ " and "
							+attr.getValue());
					return false;
				}
			}
			
			nl = ev2.getChildNodes();
			ArrayList<Node> nonAttrNodes2 = new ArrayList();
			for(int i=0; i<nl.getLength(); i++){
				if(nl.item(i).getNodeType()==Node.ELEMENT_NODE 
					|| nl.item(i).getNodeType()==Node.TEXT_NODE){
					nonAttrNodes2.add(nl.item(i));
				}
			}	
			//Check attributes
			 nnm = ev2.getAttributes();
			 attr = null;
			for(int i=0; i<nnm.getLength(); i++){
				attr = (Attr)nnm.item(i);
				if(!ev1.getAttribute(attr.getName()).equals(attr.getValue())){
					TauLogger.logger.info("Attribute names not the same: "+
					ev1.getAttribute(attr.getName())+ " and "
							+attr.getValue());
					return false;
				}
			}
			//now that we know the attributes are equal, we compare
			//the nodes themselves.
			if(nonAttrNodes1.size() == nonAttrNodes2.size()){
				for(int i=0; i<nonAttrNodes1.size(); i++){
					Node n = nonAttrNodes1.get(i);
					Node m = nonAttrNodes2.get(i);					
					// Text must match exactly, whitespace included. Elements must have equal names
					// and must glue recursively, with newPath as their parent path.
					if(n.getNodeType()==Node.TEXT_NODE){
						//We want to make sure that the other node is also text.
						if(m.getNodeType()!=Node.TEXT_NODE){
							TauLogger.logger.info("M node not text, N is.");
							return false;
						}
						String s1 = m.getNodeValue();
						String s2 = n.getNodeValue();
						if(!s1.equals(s2)){
							TauLogger.logger.info("Two nodes values not equal ("
							+"\""+m.getNodeValue()+"\""+" !="
							+ "  \""+n.getNodeValue()+"\"" +").");
							TauLogger.logger.info("First node name: "
							+"\""+m.getNodeName()+"\""
							+", second node name: "
							+ "\""+n.getNodeName()+"\""+".");
							return false;
						}
					}else if(!m.getNodeName().equals(n.getNodeName())){
						TauLogger.logger.info("Node names not equal");
						return false;
					//If they both aren't text and they are equal
					//then we try and merge them.
					}else if(!glueItemsFromTwoVersions((Element)n, (Element)m, ht, 
									                   newPath)){
						TauLogger.logger.info("Can't glue n and m");
						return false;
					}
				}
			}else{
				TauLogger.logger.info("Numbers of child nodes not equal");
				return false;
			}
		}			
		return true;		
	}
	
	private void coalsceDocument(Element e, String path){
		String newPath="";
		if("y".equals(e.getAttribute("isItem"))){
			newPath =  path + "/" + e.getAttribute("originalElement");

			// Every element marked as an item must have a prototype in the temporal annotations,
			// otherwise the process exits with status 3.
			Item item = tav.getItemPrototype(newPath);
			if (item == null) {
				TauLogger.logger.info("Cannot coelesce document. Path \"" 
						+ newPath + "\" invalid.");
				System.exit(3);				
			}
			RepItem repItem1 = new RepItem(e, newPath);
			item.addVersionAll(repItem1.getVersions(), 
					            	repItem1.getTemporalElement());
			item.getItemIdentifier().updateFieldValues(item.getVersion(0),
					temporalDoc);
			
			//Now we want to check the ITE item identifier fields. If they are not the same we need to coalesce
			//the items (do this by checking each of the versions of the item and then ungluing them)
			//If they are the same we don't want to unglue them.					
			
			item.coalsce(temporalDoc, tav, repSchemaNameAlias);

			// Nested items are coalesced inside the item's versions before the item is serialized,
			// so the rebuilt element carries the coalesced children.
			Iterator versionIterator = item.getVersionIterator();
			//Now we go through each of the versions and check for existence of items.
			//If we find one then we need to coalesce it with the containing item elements.
			while(versionIterator.hasNext()){		
				Element ev= (Element)versionIterator.next();
				NodeList nl = ev.getChildNodes();		
				for(int i=0; i<nl.getLength(); i++){
					if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
						Element currElement = (Element)nl.item(i);
						this.coalsceDocument(currElement, newPath);
					}
				}
			}	
			e.getParentNode().replaceChild(item.toRepItem(1).toXML(this.temporalDoc,
					              	this.repSchemaNameAlias), e);			
		}else{	
			newPath =  path + "/" + e.getLocalName();
			NodeList nl = e.getChildNodes();
			for(int i=0; i<nl.getLength(); i++){
				if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
					Element currElement = (Element)nl.item(i);
					this.coalsceDocument(currElement, newPath);
				}
			}	
		}		
	}
	
	/**
	 * Reverses the push down without a marking pass, and always returns null.
	 */
	public Element temporalToPhysicalConversion(Document temporalDoc){
		this.temporalDoc = temporalDoc;
		Element tvRoot = temporalDoc.getDocumentElement();
		ITimePeriod tp = new TimePeriod(tvRoot.getAttribute("begin"),
				tvRoot.getAttribute("end"));
		Element originalRoot=null;
		NodeList nl = tvRoot.getChildNodes();
		//We need to find the root of the original document, not the TVroot. We
		//assume that there is only one context. 
		for(int i=0; i<nl.getLength(); i++){
			//The child can either be text or another element.
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE){
				originalRoot=(Element)nl.item(i);		
				break;
			}	
		}
		
		//Once we've marked all the items we then perform a push down of the 
		//root of the document.
		String path="";
		RepItem rootRepItem=null;
		if("y".equals(originalRoot.getAttribute("isItem"))){
			path = "/"+originalRoot.getAttribute("originalElement");
			rootRepItem = new RepItem(originalRoot, path);
		}else{
			path = "/"+originalRoot.getLocalName();
			rootRepItem = new RepItem(path, pav.containsTarget(path) ? pav.getRepItem(path).getTimeDimension() : ITimePeriod.TRANSACTION_TIME, 1);
			rootRepItem.addVersion(originalRoot, tp);
		}		
		RepItem newRootRepItem = pushUp(rootRepItem);
		//see if root has a rep annotation or a temporal one. We use the rep in either case.
		String originalRootName;
		if("y".equals(originalRoot.getAttribute("isItem"))){
			originalRootName = originalRoot.getAttribute("originalElement");
		}else{
			originalRootName = originalRoot.getLocalName();
		}
		
		// Without a physical annotation for the root, only version 0 of the pushed-up root goes
		// back into the document.
		if(this.pav.containsTarget("/"+originalRootName)){
			tvRoot.replaceChild(newRootRepItem.toXML(this.temporalDoc, 
					this.repSchemaNameAlias), originalRoot);
			
		}else{
			tvRoot.replaceChild(newRootRepItem.getVersion(0), originalRoot);
		}
		
		//we don't return an element here because there isn't one that has
		//been strategically placed at the root, especially when the TVroot 
		//is that particular element. Thus we return null.
		return null;
	}

	/**
	 * Every element child is pushed up recursively. If any version has element children, the
	 * repItem's versions are rebuilt from the split slices.
	 */
	private RepItem pushUp(RepItem repItem){
		//Here come temporal and element versions (containers) used when
		//pushing up the document.
		ArrayList newElementVersions = new ArrayList();
		ITemporalElement newTemporalElement = new TemporalElement();
		
		Iterator elementVersionIterator = repItem.getVersionIterator();
		Iterator teIterator = repItem.getTemporalElement().iterator();
		
		boolean hasChildItems = false;
		while(elementVersionIterator.hasNext() && teIterator.hasNext()){
			//children items holds the rep items of the children. The index of the list 
			//corresponts to the index location of each of the children in the 
			//parent element. An element with no items will have a null value. This value
			//is communicated with the Boolean hasChildItems.
			ArrayList childItems = new ArrayList();			
			Element ev= (Element)elementVersionIterator.next();
			ITime time1= (ITime)teIterator.next();
			NodeList nl = ev.getChildNodes();		
			// childItems gets one entry per child node, with null for every non-element node. An
			// entry's index is the child's index in ev.getChildNodes(), and replaceItemByVersion
			// later uses it as childIndex.
			for(int j=0; j<nl.getLength(); j++){
				if(nl.item(j).getNodeType()==Node.ELEMENT_NODE){
					Element currElement = (Element)nl.item(j);
					if("y".equals(currElement.getAttribute("isItem"))){
						String newPath = repItem.getTarget()
								+ '/'
								+ currElement.getAttribute("originalElement");
						RepItem newRepItem = new RepItem(currElement, newPath);
						childItems.add(this.pushUp(newRepItem));
						hasChildItems=true;
					}else{
						String newPath = repItem.getTarget() + '/' 
								+ currElement.getLocalName();
						RepItem newRepItem = new RepItem(newPath,
								repItem.getTimeDimension(), 
								repItem.getTimeRepresentation());
						newRepItem.addVersion(currElement, time1);
						childItems.add(this.pushUp(newRepItem));
						hasChildItems=true;
					}	
				}else{
					childItems.add(null);
				}
			}
			//In this case we need to split the element and add the children items in.
			if(hasChildItems){	
				// Each version's time is cast to a period here, so pushUp needs period times, not
				// other kinds of time.
				splitVersions(ev, (ITimePeriod)time1, childItems, 
									newElementVersions, newTemporalElement);		
				hasChildItems=true;
			}
		}
		//At this point, we can either set the versions of the repItem to 
		//the newly splitVerions we've created or simply return the original
		//repItem. This code could be streamlined by using the boolean 
		//"hasChildItems" to govern the addition time period, version line.
		if(hasChildItems){
			repItem.clearVersions();
			Iterator it1 = newElementVersions.iterator();
			Iterator it2 = newTemporalElement.iterator();
			while(it1.hasNext() && it2.hasNext()){
				repItem.addVersion((Element)it1.next(), (ITime)it2.next());
			}	
		}
		return repItem;
	}	
	
	/**
	 * Starts from one slice: the version itself over tp. Each child item then splits these slices
	 * by its own periods. The results are appended in pairs to newElementVersions and te.
	 */
	private void splitVersions(Element versionElement, ITimePeriod tp, 
			                   ArrayList childItems,
			                   ArrayList newElementVersions, ITemporalElement te){
		
		ArrayList newVersions = new ArrayList();
		newVersions.add(versionElement);
		//create a new temporal element and then add the slicetime we were passed.
		ITemporalElement newTE = new TemporalElement();
		newTE.setNumDimensions(te.getNumDimensions());
		newTE.add(tp);
		//New Element Versions and New Temporal Elements are two ArrayLists out of
		//which Element and TemporalElement objects are created. In this case we
		//want to get out the Element and TemporaElements and replace them.
		//NewElementVersions already has it's own copy of the passed in element versions.
		//So it makes more sense to replace the current version of the one we're trying to replace.
		
		//find out if and where the item resides in the child items.
		for(int i=0; i<childItems.size(); i++){
			if(childItems.get(i)!=null){
				RepItem currChildRepItem = (RepItem)childItems.get(i);
				//itereate through the versions and then find the version that
				//contains the particular time period. Once we find that split
				//and then replace.
				
				if(!this.pav.containsTarget(currChildRepItem.getTarget())){
					//we iterate through and replace the versions.
					Iterator versionIterator = currChildRepItem.getVersionIterator();
					Iterator timePeriodIterator = currChildRepItem.getTemporalElement().iterator();
					while(versionIterator.hasNext()){
						TauLogger.logger.info("Calling replacteItemByVersion 1");
						replaceItemByVersion(newVersions, newTE, 
								(Element)versionIterator.next(),
								(ITimePeriod)timePeriodIterator.next(), i);
					}
				//if it's in the siblings slice area then we create a new TemporalItem
				//from the item and replace. 
				}else{
					// A child that is a physical annotation target is inserted whole, in its rep
					// item form, over the period of the parent version it sits in.
					TauLogger.logger.info("Calling replacteItemByVersion 2");
					replaceItemByVersion(newVersions, newTE, 
							currChildRepItem.toXML(this.temporalDoc, repSchemaNameAlias),
							tp, i);	
				}
			}	
		}
		//now that we've replaced all the children, we need to iterate through newVersions
		//and newTE and insert it into the return containers. 
		
		Iterator versionItr = newVersions.iterator();
		Iterator teItr = newTE.iterator();
		while(versionItr.hasNext()){
			newElementVersions.add(versionItr.next());
			te.add((ITime)teItr.next());
		}		
	}
	
	/**
	 * parentVersions and parentTemporalElement are parallel lists. Every version removed or added
	 * here is paired with its time at the same step.
	 */
	private void replaceItemByVersion(ArrayList parentVersions, ITemporalElement parentTemporalElement,
			                          Element childVersionElement, ITimePeriod childTP, int childIndex){

		ArrayList newParentVersions = new ArrayList();
		ITemporalElement newParentTemporalElement = new TemporalElement();
		newParentTemporalElement.setNumDimensions(parentTemporalElement.getNumDimensions());
		
		ArrayList parentVersionsToBeRemoved = new ArrayList();
		ITemporalElement parentTimePeriodsToBeRemoved = new TemporalElement();
		Element parentVersionElement=null;
		ITimePeriod parentTP=null;
		Iterator parentVersionIterator = parentVersions.iterator();
		Iterator parentTEIterator = parentTemporalElement.iterator();
		while(parentVersionIterator.hasNext()){
			parentVersionElement = (Element)parentVersionIterator.next();
			parentTP = (ITimePeriod)parentTEIterator.next();
			// Only parent slices that the child period relates to (a relationship greater than
			// zero) are split. Other slices are left as they are.
			if(parentTP.getRelationship(childTP)>0){				
				
				Iterator splitPeriodIterator = parentTP.split(childTP);				
				while(splitPeriodIterator.hasNext()){
					ITimePeriod tp =(TimePeriod)splitPeriodIterator.next();		
					
					//If it's the overlap then we need to replace the
					//correct child with the time period. Otherwise 
					//we simply need to create a new Version line and
					//a new period.
					if(tp.getRelationship(childTP)==ITimePeriod.A_EQUALS_B){
						//if it is the overlap then we need to create a copy and 
						//then split into the correct child.
						Element cloneParentVersionElement 
							= (Element)parentVersionElement.cloneNode(true);
						
						// The clone is deep, so its children keep the same indices as the original
						// version and childIndex from pushUp still points at the child being
						// replaced.
						NodeList nl = cloneParentVersionElement.getChildNodes();		
						for(int i=0; i<nl.getLength(); i++){
							Node n = nl.item(i);
							// The node at childIndex must be an element in the clone, otherwise
							// the process exits with status 2.
							if(childIndex==i){								
								if(Common.isElement(nl.item(i))){
									cloneParentVersionElement.replaceChild(childVersionElement.cloneNode(true), 
											nl.item(i));
								}else{
									TauLogger.logger.fatal("Unsquash error: "+
									n.getNodeName());
									System.exit(2);
								}
							}
						}	
						
						//We then chop off nested items to match the time of 
						//the current timePeriod.
						this.chopChildItems(cloneParentVersionElement, tp, ".");							
						newParentVersions.add(cloneParentVersionElement);
						newParentTemporalElement.add(tp);
					//if it's not the overlap then it's just appended
					}else{
						//if a portion of it is not the overlap then we create a new Version line
						//by capping the child to the size of tp (narrowing it).
						Element cloneParentVersionElement 
							= (Element)parentVersionElement.cloneNode(true);
						//We then chop off nested items to match the time of 
						//the current timePeriod.
						this.chopChildItems(cloneParentVersionElement, tp, ".");
						newParentVersions.add(cloneParentVersionElement);
						newParentTemporalElement.add(tp);
					}
				}
				// Superseded slices are only collected here and removed after the loop, because
				// parentVersions is still being iterated.
				parentVersionsToBeRemoved.add(parentVersionElement);
				parentTimePeriodsToBeRemoved.add(parentTP);
			}
		}
		
		//now that we have built up the new slices in the new containers we will replace whatever 
		//we need to.
		Iterator versionItr = parentVersionsToBeRemoved.iterator();
		Iterator teItr = parentTimePeriodsToBeRemoved.iterator();
		while(versionItr.hasNext()){
			parentVersions.remove(versionItr.next());
			parentTemporalElement.remove((ITime)teItr.next());
		}		
		
		// New slices are appended after the remaining ones, so after a split the parent versions
		// are no longer in their original order.
		versionItr = newParentVersions.iterator();
		teItr = newParentTemporalElement.iterator();
		while(versionItr.hasNext()){
			parentVersions.add(versionItr.next());
			parentTemporalElement.add((ITime)teItr.next());
		}				
	}

	/**
	 * The path starts at ".". Each nested item is rebuilt with its versions cut down to tp, and
	 * the recursion goes into the rebuilt element so deeper items are cut too.
	 */
	private void chopChildItems(Element e, ITimePeriod tp, String path){
		NodeList nl = e.getChildNodes();
		for(int i=0; i<nl.getLength(); i++){
			if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
				Element element = (Element)nl.item(i);
				Element newElement = element;
				String newPath = path+"/"+ element.getLocalName();
				if("y".equals(element.getAttribute("isItem"))){
					//instantiate rep item
					newPath = path+"/"+element.getAttribute("originalElement");
					RepItem repItem = new RepItem(element, newPath);
					repItem.chopVersions(tp);
					newElement = repItem.toXML(temporalDoc, repSchemaNameAlias);
					e.replaceChild(newElement, element);
				}
				// replaceChild keeps the index, so the live NodeList still lines up for the next
				// child.
				this.chopChildItems(newElement, tp, newPath);
			}
		}
	}

}
