package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITime;
import cs.arizona.tau.time.ITimePeriod;
import cs.arizona.util.ConventionalParser;
import cs.arizona.util.SchemaPathEvaluator;
import cs.arizona.util.ValidatorProperties;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSException;

/**
 * This class takes temporal document as the argument and does the temporal
 * validation.
 * 
 */
public class DoSVTemporalValidation implements IDoTemporalValidation{
    private ConventionalParser cp;
    private ValidatorProperties vp;
    /**
     * Begun anew by each call to validate, as are speList, tavList and itemFragmentItemMap.
     */
    private ArrayList schemaItemList = new ArrayList();
    /**
     * Taken from DoSVSchemaMapping after the schemas are built, and indexed by schemaVersion
     * number.
     */
    ArrayList itemIdCorrList = null;
    ArrayList scpTimeSpanList = null;
    /**
     * Element i belongs to schemaVersion i. SchemaItem.validate relies on this alignment.
     */
    ArrayList speList = null;
    ArrayList tavList = null;
    /**
     * This table stores all the SchemaItems to which each Item bridged as
     * key-value pair
     */
    Hashtable itemFragmentItemMap = null;
    
    /**
     * This is the default constructor of the class.
     * 
     */
    public DoSVTemporalValidation() {
        init();
    }
    
    /**
     * This method is to initialize and set the variables to their default
     * values.
     * 
     */
    private void init() {
        cp = ConventionalParser.getInstance();
        vp = ValidatorProperties.getInstance();
        
        speList = new ArrayList();
        tavList = new ArrayList();
        schemaItemList = new ArrayList();
        
        itemFragmentItemMap = new Hashtable();
    }
    
    /**
     * Returns false on any DOM, load or other exception instead of propagating it. Each call
     * rewrites rep.xsd and every rep{i}.xsd in the bundle directory, then re-parses the document
     * against them.
     */
    public boolean validate(String strTemporalDoc) {
        /**
         * we need to create schemaPathEvaluator for all the
         * snapshotSchemas present in all the partitions (temporal bundle)
         */
        String snapshotSchema = null;
        String temporalAnnotation = null;
        String physicalAnnotation = null;
        Document snapshotSchemaDoc = null;
        Document temporalAnnotationDoc = null;
        Document physicalAnnotationDoc = null;
        
        boolean valid = true;
        init();
        
        try {
            Document temporalDoc = cp.parseURI(strTemporalDoc);
            
            String strTemporalBundle = 
                temporalDoc.getDocumentElement().getAttribute("bundle");
            
            // The RuntimeException is caught by the generic handler below, so the caller sees
            // false.
            if (strTemporalBundle == null || "".equals(strTemporalBundle.trim())) {
                System.out
                .println("The given document does not have bundle");
                throw new RuntimeException("The given document does not have bundle");
            }
            
            String temporalBundleDir = strTemporalBundle.substring(0, strTemporalBundle
                .lastIndexOf("/") + 1);
            
            String strRepSchemaDoc = temporalBundleDir + "rep.xsd";
            /**
             * steps involved in creating representational schema:
             * 1. create representational schema from temporal bundle
             */
            // creating representational schema
            DoSVSchemaMapping doSVSchemaMapping=null;
            
            // An error while building or writing the schemas is printed, and the document is
            // not valid.
            try {
                doSVSchemaMapping=new DoSVSchemaMapping();
                Document repSchemaDoc = 
                    doSVSchemaMapping.createRepresentationalSchema(strTemporalBundle);
                
                cp.writeDocument(repSchemaDoc, strRepSchemaDoc);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            
            itemIdCorrList=doSVSchemaMapping.getItemIdentifierCorrList();
            scpTimeSpanList=doSVSchemaMapping.getScpTimeSpanList();
            
            // after the new rep.xsd is created, we can parse the temporal doc with this new schema
            temporalDoc = cp.parseDocument(strTemporalDoc, null, //no need of entity resolver
                    strRepSchemaDoc);
            
            Document temporalBundleDoc = cp.parseDocument(
                    strTemporalBundle, null,
                    vp.getProperty("TBSchema"));
            
            NodeList schemaVersions = temporalBundleDoc
            .getElementsByTagName("schemaAnnotation");
            
            // Walks the annotations in bundle order. Index i must match the numbering
            // DoSVSchemaMapping gave schemaVersion{i} and the rep{i} prefix.
            for (int i = 0; i < schemaVersions.getLength(); i++) {   
                snapshotSchema = temporalBundleDir
                        + ((Element) schemaVersions.item(i)).getAttribute("snapshotSchema");
                
                temporalAnnotation = temporalBundleDir
                        + ((Element) schemaVersions.item(i)).getAttribute("temporalAnnotation");
                
                physicalAnnotation = temporalBundleDir
                        + ((Element) schemaVersions.item(i)).getAttribute("physicalAnnotation");
                
                snapshotSchemaDoc = cp.parseDocument(snapshotSchema, null, vp.getProperty(
                        "XMLSchema"));
                
                SchemaPathEvaluator spe = new SchemaPathEvaluator(snapshotSchemaDoc);
                
                // SchemaAnnotation validation (Temporal and Physical)
                
                temporalAnnotationDoc = cp.parseDocument(temporalAnnotation, null, vp
                        .getProperty("TXSchema"));
                
                physicalAnnotationDoc = cp.parseDocument(physicalAnnotation, null, vp
                        .getProperty("PXSchema"));
                
                // validate temporal and physical annotations
                
                TemporalAnnotationValidator tav = new TemporalAnnotationValidator(temporalAnnotationDoc,
                        snapshotSchemaDoc, spe, true);
                tav.validateTemporalAnnotation();
                
                PhysicalAnnotationValidator pav = new PhysicalAnnotationValidator(physicalAnnotationDoc,
                        snapshotSchemaDoc, spe, true);
                pav.validatePhysicalAnnotation();
                
                speList.add(spe);
                tavList.add(tav);
                
                // Looks up by qualified name, so the document must use the prefix
                // RepSchemaNameAlias+i. A missing element leaves null, and the resulting exception
                // makes validate return false.
                Element schemaVersionElement = (Element)temporalDoc
                    .getElementsByTagName("schemaVersion" + i).item(0);
                Element tvRoot = (Element)schemaVersionElement.getElementsByTagName(
                vp.getProperty("RepSchemaNameAlias") + i + ":tv_root").item(0);
                
                DoTemporalValidation doTemporalValidation = new DoTemporalValidation(spe, tav, pav, i);
                // With &&, once a version is invalid, DoTemporalValidation.validate is skipped for
                // later versions. Their items are still bridged.
                valid=valid&&doTemporalValidation.validate(tvRoot);
                
                Hashtable itemTable = doTemporalValidation.getItemTable();
                
                bridgeItems(itemTable, i);
            }
            
            // Cross-version checks, run only after every version has been bridged; short-circuits
            // the same way.
            for (int i = 0; i < schemaItemList.size(); i++) {
                SchemaItem schemaItem = (SchemaItem)schemaItemList.get(i);
                valid = valid && schemaItem.validate(speList, tavList, itemFragmentItemMap);
            }
            
            return valid;
        } catch (DOMException e) {
            System.out.println("Error occurred while parsing given Temporal Document.");
            return false;
        } catch (LSException le) {
            System.out.println("Unable to load Temporal Bundle Document.");
            le.printStackTrace();
            return false;
        } catch (Exception e) {
            System.out.println("Some other error occurred.");
            e.printStackTrace();
            return false;
        }
        
    }
    
    /**
     * If the Item in question is a continuation then it is keeping the data.
     * If the Item in question doesn't occur in the schemaVersion i-1 then
     * adding data in the dataTable as is.
     * @param itemTable
     */
    private void bridgeItems(Hashtable itemTable, int numScp) {
        // Attaches each item of version numScp to a SchemaItem started in an earlier version, or
        // starts a new one.
        Enumeration items = itemTable.elements();
        while(items.hasMoreElements()) {
            Item dataItem = (Item) items.nextElement();
            boolean bridged = false;
            int newRelation = dataItem.getTemporalElement().getTimeSpan().getRelationship(
                    (ITime)scpTimeSpanList.get(numScp));
            // Version 0 never bridges, so each of its items starts its own SchemaItem.
            if ((numScp > 0) && ((ITimePeriod.A_EQUALS_B == newRelation) || (ITimePeriod.A_STARTS_B == newRelation))) {
                for (int j = 0; j < schemaItemList.size(); j++) {
                    SchemaItem schemaItem = (SchemaItem)schemaItemList.get(j);
                    Item lastDataItemFragment = schemaItem.getItemFragment(numScp - 1);
                    
                    // This check is to see if schemaItem exists in the last or not.
                    if (lastDataItemFragment != null) {
                        int oldRelation = lastDataItemFragment.getTemporalElement().getTimeSpan()
                                .getRelationship((ITime)scpTimeSpanList.get(numScp - 1));
                        if ((ITimePeriod.A_EQUALS_B == oldRelation) || (ITimePeriod.A_FINISHES_B == oldRelation)) {
                            if (schemaItem.canBeBridged(dataItem, itemIdCorrList,
                                    numScp)) {
                                schemaItem.addItem(dataItem, numScp);
                                itemFragmentItemMap.put(dataItem, schemaItem);
                                bridged = true;
                                // The first SchemaItem in list order that accepts the item wins.
                                break;
                            }
                        }
                    }
                }
            }
            
            if (!bridged) {
                //TODO: bridging based on mapping file
                bridged = bridged && bridgeFromMappingFile(dataItem);
            }
            
            // Every item ends up in itemFragmentItemMap, mapped to the SchemaItem that owns it.
            if (!bridged) {
                SchemaItem schemaItem = new SchemaItem();
                schemaItem.addItem(dataItem, numScp);
                schemaItemList.add(schemaItem);
                itemFragmentItemMap.put(dataItem, schemaItem);
            }
        }
    }
    
    private boolean bridgeFromMappingFile(Item dataItem) {
        return false;
    }
}
