/*
 * Builds an XML Schema document that wraps all schema versions of a temporal bundle under one
 * root. It also records each version's time span and item-identifier correspondences.
 * createRepresentationalSchema drives the work: createSchemaElement starts the shared repSchema
 * document, the first loop adds one namespace and import per version, and addSchemaVaryingRoot
 * adds the sv_root skeleton. The second loop then adds one schemaVersion element per version and
 * writes each version's own schema file. Both lists are filled in version order, so list index i
 * belongs to schemaVersion i; callers read them through the getters after the build.
 */
package cs.arizona.tau.xml;

import cs.arizona.tau.time.ITimePeriod;
import cs.arizona.tau.time.TimePeriod;
import cs.arizona.util.ConventionalParser;
import cs.arizona.util.ValidatorProperties;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Inserts the schema corrosponding to the new version with 'schemaItem' node 
 * containing corresponding schema files.
 * 
 */
public class DoSVSchemaMapping implements IDoSchemaMapping {
    
    /**
     * Created anew by createSchemaElement; addSchemaVaryingRoot and createSchemaVersionElement
     * build into it, so they only work after that call.
     */
    private Document repSchema;
    private ConventionalParser cp;
    private ValidatorProperties vp;
    private String xmlSchemaName;
    private String tvSchemaName;
    /**
     * One Hashtable per schema version. Created once at construction and never cleared, so a
     * second build on the same instance appends after the first build's entries.
     */
    private ArrayList itemIdCorrList;
    /**
     * One ITimePeriod per schema version, in bundle order; like itemIdCorrList it is kept across
     * builds.
     */
    private ArrayList scpTimeSpanList;
    
    /**
     * Default Constructor
     */
    public DoSVSchemaMapping() {
        init();
    }
    
    private void init() {
        cp = ConventionalParser.getInstance();
        vp = ValidatorProperties.getInstance();
        
        // Put in front of every tag name built below, e.g. xmlSchemaName + "element", while
        // tvSchemaName goes in front of the timestamp reference.
        xmlSchemaName = vp.getProperty("XMLSchemaNameAlias");
        tvSchemaName = vp.getProperty("TVSchemaNameAlias");
        
        itemIdCorrList = new ArrayList();
        scpTimeSpanList = new ArrayList();
    }
    
    /**
     * The bundle is parsed against the schema named by the TBSchema property, and each
     * schemaAnnotation in it, in document order, becomes version i counting from 0.
     */
    public Document createRepresentationalSchema(String temporalBundle) {
        String beginDate = "";
        String endDate = "";
        // Directory of the bundle with a trailing slash, e.g. "a/b/bundle.xml" gives "a/b/". A
        // path without "/" gives "", the working folder.
        String temporalBundleDir = 
            temporalBundle.substring(0, temporalBundle.lastIndexOf("/") + 1);
        
        Element schemaElement = createSchemaElement();
        
        Document bundleDoc = cp.parseDocument(temporalBundle, null,
            vp.getProperty("TBSchema"));
        
        NodeList schemaAnnotationNodes = 
            bundleDoc.getElementsByTagName("schemaAnnotation");
        
        // Version i gets prefix rep plus i bound to RepSchemaURL followed by i, e.g. rep0 and rep1
        // for two annotations. The tv_root references made by createSchemaVersionElement use these
        // prefixes, and each import points at the rep file of the same index in the bundle's
        // directory.
        for (int i = 0; i < schemaAnnotationNodes.getLength(); i++) {
            schemaElement.setAttribute("xmlns:rep" + i,
                vp.getProperty("RepSchemaURL") + i);
            Element importElement = repSchema.createElement(xmlSchemaName
                    + "import");
            importElement.setAttribute("namespace", 
                vp.getProperty("RepSchemaURL") + i);
            importElement.setAttribute("schemaLocation",
                temporalBundleDir + "rep" + i + ".xsd");
            schemaElement.appendChild(importElement);
        }
        
        // The returned inner sequence is where every schemaVersion element is appended.
        Element schemaItemSequenceElement = addSchemaVaryingRoot();
        
        for (int i = 0; i < schemaAnnotationNodes.getLength(); i++) {
            Element currElement = (Element)schemaAnnotationNodes.item(i);
            
            // Each annotation must hold a tTime element whose first child is its text; otherwise
            // item(0) yields null and this chain throws NullPointerException.
            beginDate = currElement.getElementsByTagName("tTime")
                .item(0).getChildNodes().item(0).getNodeValue();
            
            // A version lasts from its own tTime to the next version's tTime, and the last version
            // runs to the fixed far end below. With tTimes t0 and t1, the spans are t0 to t1 and
            // t1 to that end.
            if ((i+1) < schemaAnnotationNodes.getLength()) {
                Element nextElement = 
                    (Element)schemaAnnotationNodes.item(i+1);
                endDate = nextElement.getElementsByTagName("tTime")
                    .item(0).getChildNodes().item(0).getNodeValue();
            } else {
                endDate = "9999-12-31";
            }
            
            ITimePeriod tp = new TimePeriod(beginDate, endDate);
            
            scpTimeSpanList.add(tp);
            
            // The three file attributes are resolved relative to the bundle's directory.
            String snapshotSchema = temporalBundleDir + 
                currElement.getAttribute("snapshotSchema");
            String temporalAnnotation = temporalBundleDir + 
                currElement.getAttribute("temporalAnnotation");
            String physicalAnnotation = temporalBundleDir + 
                currElement.getAttribute("physicalAnnotation");
            
            // Each version's own schema is built by DoSchemaMapping with the same index i, then
            // written under the bundle's directory.
            DoSchemaMapping doDataSchemaMapping = new DoSchemaMapping();
            Document repSchemaDoc = 
                doDataSchemaMapping.createRepresentationalSchema(snapshotSchema,
                temporalAnnotation, physicalAnnotation, i);

            cp.writeDocument(repSchemaDoc, temporalBundleDir
                + "/rep" + i + ".xsd");
            
            // Appended in loop order, so schemaVersion i sits at position i in the sequence.
            schemaItemSequenceElement.appendChild(createSchemaVersionElement(i));
            NodeList nlItemIdCorrList = 
                currElement.getElementsByTagName("itemIdentifierCorrespondence");
            // Keyed by newRef, so two correspondences with the same newRef keep only the last one
            // read.
            Hashtable itemIdMap = new Hashtable();
            for (int j = 0; j < nlItemIdCorrList.getLength(); j++) {
                Element currCorr = (Element)nlItemIdCorrList.item(j);
                ItemIdentifierCorr itemIdCorr = 
                    new ItemIdentifierCorr(currCorr.getAttribute("oldRef"),
                    currCorr.getAttribute("newRef"), 
                    currCorr.getAttribute("mappingType"));
                itemIdMap.put(currCorr.getAttribute("newRef"), itemIdCorr);
            }
            // Added even when empty, which keeps list index equal to version index.
            itemIdCorrList.add(itemIdMap);
        }
        
        // The document is returned without being written; the caller saves it.
        return repSchema;
    }
    
    public ArrayList getItemIdentifierCorrList() {
        return itemIdCorrList;
    }
    
    public ArrayList getScpTimeSpanList() {
        return scpTimeSpanList;
    }
    
    /**
     * Builds sv_root, complexType, sequence, schemaItem, complexType and sequence, each nested in
     * the one before, under the schema root. It also gives the outer complexType a string
     * attribute named bundle.
     */
    private Element addSchemaVaryingRoot() {
        Element root = repSchema.getDocumentElement();
        Element svRoot = repSchema.createElement(xmlSchemaName
                + "element");
        svRoot.setAttribute("name", "sv_root");
        root.appendChild(svRoot);
        
        Element complexTypeElement = repSchema.createElement(xmlSchemaName
                + "complexType");
        svRoot.appendChild(complexTypeElement);
        
        Element sequenceElement = repSchema.createElement(xmlSchemaName
                + "sequence");
        complexTypeElement.appendChild(sequenceElement);
        
        Element schemaItemElement = repSchema.createElement(xmlSchemaName
                + "element");
        schemaItemElement.setAttribute("name", "schemaItem");
        sequenceElement.appendChild(schemaItemElement);
        
        Element complexTypeElement1 = repSchema.createElement(xmlSchemaName
                + "complexType");
        schemaItemElement.appendChild(complexTypeElement1);
        
        Element sequenceElement1 = repSchema.createElement(xmlSchemaName
                + "sequence");
        complexTypeElement1.appendChild(sequenceElement1);
        
        // Appended after the sequence, since XML Schema requires attribute declarations to follow
        // the content model inside a complexType.
        Element bundleAttribute = repSchema.createElement(xmlSchemaName
                + "attribute");
        bundleAttribute.setAttribute("name", "bundle");
        bundleAttribute.setAttribute("type", xmlSchemaName
                + "string");
        complexTypeElement.appendChild(bundleAttribute);
        
        return sequenceElement1;
    }
    
    /**
     * Replaces repSchema with a new document whose root is the schema element. The root declares
     * RepSchemaURL as both default and target namespace and imports the temporal schema named by
     * the TVSchema property.
     */
    private Element createSchemaElement() {
        repSchema = cp.createDocument(vp.getProperty("XMLSchemaURL"),
                xmlSchemaName + "schema", null);
        Element schemaElement = repSchema.getDocumentElement();
        schemaElement.setAttribute("xmlns", 
                vp.getProperty("RepSchemaURL"));
        schemaElement.setAttribute("xmlns:tv", 
                vp.getProperty("TVSchemaURL"));
        schemaElement.setAttribute("xmlns:xsi", 
                vp.getProperty("XMLSchemaInstance"));
        schemaElement.setAttribute("elementFormDefault", 
                "unqualified");
        schemaElement.setAttribute("targetNamespace", 
                vp.getProperty("RepSchemaURL"));
        
        Element tvImportElement = repSchema.createElement(xmlSchemaName
                + "import");
        tvImportElement.setAttribute("namespace", vp
                .getProperty("TVSchemaURL"));
        tvImportElement.setAttribute("schemaLocation", vp
                .getProperty("TVSchema"));
        schemaElement.appendChild(tvImportElement);
        
        return schemaElement;
    }
    
    /**
     * Builds schemaVersion plus schemaIndex, required exactly once. Its sequence holds one
     * timestamp_TransExtent reference followed by one tv_root reference in the rep namespace of
     * the same index, which createRepresentationalSchema must already have declared on the schema
     * root.
     */
    private Element createSchemaVersionElement(int schemaIndex) {
        Element schemaVersionElement = repSchema.createElement(xmlSchemaName
                + "element");
        schemaVersionElement.setAttribute("name", "schemaVersion" + 
            schemaIndex);
        schemaVersionElement.setAttribute("minOccurs", "1");
        schemaVersionElement.setAttribute("maxOccurs", "1");
        
        Element complexTypeElement = repSchema.createElement(xmlSchemaName
                + "complexType");
        
        Element sequenceElement = repSchema.createElement(xmlSchemaName
                + "sequence");
        
        Element tvElement = repSchema.createElement(xmlSchemaName
                + "element");
        tvElement.setAttribute("ref", 
                tvSchemaName + "timestamp_TransExtent");
        tvElement.setAttribute("minOccurs", "1");
        tvElement.setAttribute("maxOccurs", "1");
        
        Element tvRootElement = repSchema.createElement(xmlSchemaName
                + "element");
        tvRootElement.setAttribute("ref", 
            "rep" + schemaIndex + ":tv_root");
        tvRootElement.setAttribute("minOccurs", "1");
        tvRootElement.setAttribute("maxOccurs", "1");
        
        // appending elements
        schemaVersionElement.appendChild(complexTypeElement);
        // The resulting nesting is schemaVersion, complexType, sequence, then the two references
        // in order.
        complexTypeElement.appendChild(sequenceElement);
        sequenceElement.appendChild(tvElement);
        sequenceElement.appendChild(tvRootElement);
        
        return schemaVersionElement;
    }
}
