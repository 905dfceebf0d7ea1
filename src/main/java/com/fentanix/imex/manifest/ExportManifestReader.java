/*
 * Reads an import/export manifest XML stream a batch at a time with a StAX pull parser and turns
 * each listed item into a ManifestObject paired with the include options that follow it. The
 * constructor creates the parser and runs init, which moves to the SavedManifest start tag,
 * records the version attribute and resolves the default object store. Each call to next resumes
 * the same parser where the previous call stopped and returns a batch of items. Within a batch,
 * parseId and getIncludeOptions consume the nested elements of one item. The shared done flag ends
 * all reading once the document or the SavedManifest element ends, and close releases both the
 * parser and the stream.
 */
package com.fentanix.imex.manifest;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.imex.LoggingStream;
import com.fentanix.apiimpl.util.LocalizableText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The class implements a ExportManifestReader used to parse Import/Export manifest xml file incrementally.
 * An example of class usage is:
 * <pre>
<code>
<b>ExportManifestReader emr = null;</b>
try{
   // Open the Import/Export manifest file
   InputStream in = new FileInputStream(new File(imexManifest));
   // Create an instance of ExportManfiestReader for parsing.
    emr = new ExportManifestReader(in, domain, consoleLogger);
    boolean moreItems = true;
    while(moreItems)
    {
            // fetches next 10 items in the manifest.
            ArrayList<ManifestObject> items = emr.next(10);
            if(items.isEmpty())
                moreItems = false;
            // process each 10 items in each loop iteration  
    }
} finally {
   if(emr != null)
       emr.close();

}
</code>
</pre>
 *
 */
public class ExportManifestReader
{
    // Manifest XML element names.
    static final String NODE_SAVED_MANIFEST = "SavedManifest";
    /**
     * Local names matched against START_ELEMENT events in next. Document, Folder, ClassDefinition,
     * PropertyTemplate, DocumentLifecycleAction, DocumentLifecyclePolicy and EventAction each map
     * to the class name passed to ObjectStore.getObject, while Other, ChoiceList and MarkingSet
     * have their own readers.
     */
    static final String NODE_OTHER = "Other";
    static final String NODE_DOCUMENT = "Document";
    static final String NODE_FOLDER = "Folder";
    static final String NODE_CLASSDEFINITON = "ClassDefinition";
    static final String NODE_ID = "Id";
    static final String NODE_INCLUDE_OPTIONS = "IncludeOptions";
    static final String NODE_CHOICELIST = "ChoiceList";
    static final String NODE_PROPERTYTEMPLATE = "PropertyTemplate";
    static final String NODE_DOCUMENTLIFECYCLEACTION = "DocumentLifecycleAction";
    static final String NODE_DOCUMENT_LIFECYCLEPOLICY = "DocumentLifecyclePolicy";
    static final String NODE_MARKING_SET= "MarkingSet";
    static final String NODE_EVENTACTION = "EventAction";
    // Export Options Constants
    static final String NODE_INCLUDE_DOCS = "IncludeDocs";
    /**
     * In getIncludeOptions both IncludeDocs and this element yield CONTENT_OF_FOLDER, so either
     * spelling in a manifest gives the same option.
     */
    static final String NODE_INCLUDE_CONTENTOFFOLDER = "IncludeContentOfFolder";
    static final String NODE_INCLUDE_DOC_VERS = "IncludeDocVers";
    static final String NODE_INCLUDE_ANNOTATIONS = "IncludeAnnotations";
    static final String NODE_INCLUDE_SUBSCRIPTIONS = "IncludeSubscriptions";
    static final String NODE_INCLUDE_EVENT_ACTIONS = "IncludeEventActions";
    static final String NODE_INCLUDE_LIFE_CYCLE_POLICIES = "IncludeLifeCyclePolicies";
    static final String NODE_INCLUDE_LIFE_CYCLE_ACTIONS = "IncludeLifeCycleActions";
    static final String NODE_INCLUDE_CLASSES = "IncludeClasses";
    static final String NODE_INCLUDE_SYSTEM_CLASSES = "IncludeSystemClasses";
    static final String NODE_INCLUDE_SUB_CLASSES = "IncludeSubClasses";
    static final String NODE_INCLUDE_GLOBAL_PROP_DEFS = "IncludeGlobalPropDefs";
    static final String NODE_INCLUDE_CVLS = "IncludeCVLs";
    static final String NODE_INCLUDE_RCRS = "IncludeRCRs";
    /**
     * Like IncludeRCRs, this element yields RELATIONSHIP_TO_CONTAINING_FOLDERS in
     * getIncludeOptions.
     */
    static final String NODE_INCLUDE_REL_TO_CONT_FOLDERS = "IncludeRelationshipsToContainingFolders";
    static final String NODE_INCLUDE_CHG_PREPROC_ACTIONS = "IncludeChangePreprocessorActions";
    static final String NODE_INCLUDE_OBJECTS = "IncludeObjects";
    /**
     * Both this element and IncludeSecurityObjects yield SECURITY_OBJECTS in getIncludeOptions.
     */
    static final String NODE_INCLUDE_SECURITY_POLICIES = "IncludeSecurityPolicies";
    static final String NODE_INCLUDE_SECURITY_OBJECTS = "IncludeSecurityObjects";
    static final String NODE_INCLUDE_COMPOUND_DOCS = "IncludeCompoundDocs";
    static final String NODE_INCLUDE_SUB_FOLDERS = "IncludeSubFolders";
    static final String NODE_INCLUDE_MARKING_SETS = "IncludeMarkingSets";
    static final String NODE_INCLUDE_PARENT_FOLDERS = "IncludeParentFolders";
    
    /**
     * These options are read the same way as the ones above: a child element whose text is the
     * integer 1 adds its option.
     */
    static final String NODE_INCLUDE_DOCUMENT_COMMENTS = "IncludeDocumentComments";
    static final String NODE_INCLUDE_FOLLOWERS = "IncludeFollowers";
    static final String NODE_INCLUDE_RECOMMENDATIONS = "IncludeRecommendations";
    static final String NODE_INCLUDE_TAGS = "IncludeTags";
    static final String NODE_INCLUDE_USER_THUMBNAILS = "IncludeUserThumbnails";
  
    // Other Constants.
    static final String NODE_ATTRIBUTE_EMVERSION = "EMVersion";
    /**
     * init stores either EMVersion or FDMVersion in manifestVersion. When both are present, the
     * attribute later in attribute order wins. primaryObjectStore names the default object store,
     * by Id or by name.
     */
    static final String NODE_ATTRIBUTE_FDMVERSION = "FDMVersion";
    static final String NODE_ATTRIBUTE_OBJECTSTORE = "primaryObjectStore";
    
    // Manifest attributes
    String manifestVersion;
    /**
     * The caller's stream, read by the parser and closed by close.
     */
    InputStream manifestStream;
    /**
     * Used for items whose element carries no objectStore attribute. It stays null when
     * SavedManifest has no primaryObjectStore attribute.
     */
    ObjectStore defaultObjectStore = null;
    Domain domain = null;
    XMLInputFactory factory = XMLInputFactory.newInstance();
    XMLStreamReader parser;
    /**
     * Set when the parser reaches END_DOCUMENT or the SavedManifest end tag. Every reading loop
     * tests it, so once it is set, next returns an empty list.
     */
    boolean done = false;
    LoggingStream logger;
    /**
     * An empty option set given to any item that is not followed by its own IncludeOptions
     * element. The same instance is shared by all such items.
     */
    IncludeOptions defaultIncludeOptions = new IncludeOptions(new IncludeOptions.IncludeOption[]{});
        
    /**
     * getOther splits the Id text of an Other element at these markers. For example,
     * "fnce:?objectId=A&classId=B&objectStore=C" gives object A, class B and object store C.
     */
    static final String prefix = "fnce:?objectId=";
    static final String startClass = "&classId=";
    static final String startObjectStore = "&objectStore=";
    
    /**
     * Constructor
     * @param is Manifest file stream 
     * @param domain Domain object containing the object store information.
     * @param loggingStream OutputStream receiving the log messages.
     * @throws XMLStreamException
     */
    public ExportManifestReader(InputStream is, Domain domain, OutputStream loggingStream) throws XMLStreamException
    {
        // Warnings about missing options and invalid Ids are written through this wrapper on the
        // caller's output stream.
        logger = new LoggingStream(loggingStream);
        this.manifestStream = is;
        this.domain = domain;
        // Do not resolve external entities referenced by the manifest
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // The property set above must come first, because a factory applies its properties to the
        // readers it creates afterwards.
        parser = factory.createXMLStreamReader(manifestStream);
        // init reads up to the SavedManifest start tag. Header parsing, and the object store fetch
        // when primaryObjectStore is a name, therefore happen in the constructor, and their
        // exceptions surface here, after the parser and the stream are closed, as the caller gets
        // no reader to close.
        try
        {
            init();
        }
        catch (XMLStreamException | RuntimeException e)
        {
            try
            {
                close();
            }
            catch (Exception closeFailure)
            {
                // the failure of init is the one reported
            }
            // A multi-catch rethrow keeps the precise exception types, so the constructor needs to
            // declare only XMLStreamException.
            throw e;
        }
    }
    /**
     * Returns the manifest version
     */
    public String getManifestVersion()
    {
        // Null unless the SavedManifest element had an EMVersion or FDMVersion attribute.
        return manifestVersion;
    }
    
    public void close() throws XMLStreamException, IOException
    {
        // XMLStreamReader.close does not close the underlying input source, so the stream is
        // closed separately.
        parser.close();
        manifestStream.close();
    }
    
    /**
     * Returns the next set of items and the include options found with each item.
     * The caller is responsible to interpret the value of the include options appropriately.
     * @param items number of items to read; more when the last ones still wait for their
     *        IncludeOptions
     * @return the items read; empty when the end of the manifest has been reached
     * @throws XMLStreamException
     */
    public ArrayList next(int items) throws XMLStreamException
    {
        // Worked case, next(2) on Document A, IncludeOptions, Document B, Folder C,
        // IncludeOptions. A gets its options and itemsRead becomes 1. When Folder C starts, B is
        // still pending, so it gets the defaults and itemsRead becomes 2. C is now pending, so the
        // loop goes on, C gets its options, and the call returns A, B and C.
        int itemsRead = 0;
        ArrayList result = new ArrayList();
        String className = null;
        ManifestObject mo = null;
        
        // mo holds the last item added to result whose IncludeOptions element has not been read
        // yet. itemsRead counts only items whose options are settled, either from their own
        // IncludeOptions element or from defaultIncludeOptions. Reading goes on while an item
        // waits for its options, so they are not left for the next call.
        while((itemsRead < items || mo != null) && !done)
	{
	    // The parser position persists between calls, so each batch starts right after the last
	    // event the previous batch consumed.
	    int event = parser.next();

	    if ( event == XMLStreamConstants.END_DOCUMENT )
	    {
	        done = true;
	        break;
	    } 
	    
	    if( event == XMLStreamConstants.START_ELEMENT  )
	    {
	        // Only the first objectStore attribute on the element counts. An Id value is resolved
	        // by Id and any other value by name. When there is none, the item readers fall back to
	        // defaultObjectStore.
	        ObjectStore localOs = null;
	        int count = parser.getAttributeCount();
                for(int i = 0; i < count; i++)
                {
                    String attrName = parser.getAttributeLocalName(i);
                    if(!attrName.equals("objectStore"))
                        continue;
                    String osLocalId = parser.getAttributeValue(i).toString();
                    if(Id.isId(osLocalId))
                        localOs = Factory.ObjectStore.getInstance(domain, new Id(osLocalId));
                    else
                        localOs = Factory.ObjectStore.getInstance(domain,  osLocalId); 
                    break;
                }

                // For each item element, a pending item (mo not null) first gets
                // defaultIncludeOptions and is counted, because a new item means its own
                // IncludeOptions never came.
                if ( parser.getLocalName().equals( NODE_OTHER ) )
	        {
	           // If the previous element had not include options.
	            if(mo != null)
	            {
	                logger.warn(LocalizableText.IMEX_MISSING_INCLUDE_OPTION, new Object[]{mo.getIndependentObject().getObjectReference().toString()});
	                itemsRead++;
	                mo.setIncludeOptions(defaultIncludeOptions);
	            }
	            // getOther returns null when the object store Id is invalid. mo then becomes null,
	            // so the dropped item is neither added nor counted.
	            mo = getOther();
	            if(mo != null)
	                result.add(mo);
	            continue;
	        }
	        
	        if ( parser.getLocalName().equals( NODE_CHOICELIST ) )
	        {
	            if(mo != null)
                    {
                        logger.warn(LocalizableText.IMEX_MISSING_INCLUDE_OPTION, new Object[]{mo.getIndependentObject().getObjectReference().toString()});
                        itemsRead++;
                        mo.setIncludeOptions(defaultIncludeOptions);
                    }
                    // A choice list is looked up in the element's object store, or in the default
                    // one.
                    mo = getChoiceList(localOs);
                    if(mo != null)
                        result.add(mo);
                    continue;
                }
	        
	        if(parser.getLocalName().equals(NODE_MARKING_SET))
	        {
	            if(mo != null)
                    {
                        logger.warn(LocalizableText.IMEX_MISSING_INCLUDE_OPTION, new Object[]{mo.getIndependentObject().getObjectReference().toString()});
                        itemsRead++;
                        mo.setIncludeOptions(defaultIncludeOptions);
                    }
                    // Marking sets are resolved against the domain, so any objectStore attribute
                    // on the element has no effect here.
                    mo = getMarkingSet();
                    if(mo != null)
                        result.add(mo);
                    continue;
	        }
	       if ( parser.getLocalName().equals( NODE_INCLUDE_OPTIONS ) )
               {
                    // When no item is pending, the options are still parsed, which moves the
                    // parser past the whole element, and then discarded.
                    IncludeOptions incOpts = getIncludeOptions();
                    // mo != null implies that include option is being parsed for previous mo
                    if(mo != null)
                    {
                        mo.setIncludeOptions(incOpts);
                        itemsRead++;
                        mo = null;
                    }
                    continue;
               }
	       // Reset for each element so that a name left over from an earlier element cannot carry
	       // over.
	       className = null;
	       if ( parser.getLocalName().equals( NODE_DOCUMENT ) )
                   className = "Document";
                else if(parser.getLocalName().equals(NODE_FOLDER))
                    className = "Folder";
                else if(parser.getLocalName().equals(NODE_CLASSDEFINITON))
                    className = "ClassDefinition";
                else if(parser.getLocalName().equals(NODE_PROPERTYTEMPLATE))
                    className = "PropertyTemplate";
                else if(parser.getLocalName().equals(NODE_DOCUMENTLIFECYCLEACTION))
                    className = "DocumentLifecycleAction";
                else if(parser.getLocalName().equals(NODE_DOCUMENT_LIFECYCLEPOLICY))
                    className = "DocumentLifecyclePolicy";
                else if(parser.getLocalName().equals(NODE_EVENTACTION))
                    className = "EventAction";

                // Unrecognised start elements, including SavedManifest children that are not
                // items, are skipped. Their nested elements are then seen one by one on later
                // iterations.
                if(className == null)
                    continue;
                
                // If the previous element had not include options.
                if(mo != null)
                {
                        logger.warn(LocalizableText.IMEX_MISSING_INCLUDE_OPTION, new Object[]{mo.getIndependentObject().getObjectReference().toString()});
                        itemsRead++;
                        mo.setIncludeOptions(defaultIncludeOptions);
                }
		// getObject returns null for an invalid Id. mo then becomes null, and the element is
		// dropped without counting.
		mo = getObject(className, localOs);
		if(mo != null)
                    result.add(mo);
                continue;
            }
            
            // The SavedManifest end tag stops reading even if more content follows in the
            // document.
            if (event == XMLStreamConstants.END_ELEMENT)
            {
                if ( parser.getLocalName().equals( NODE_SAVED_MANIFEST ) )
                {
                    done = true;
                }
            }
	}
        // The last item of the manifest had no IncludeOptions element.
        if(mo != null)
        {
            // Reached when the loop stops on done while an item is still pending. The item gets
            // the defaults. itemsRead is not updated, as it is not used after the loop.
            logger.warn(LocalizableText.IMEX_MISSING_INCLUDE_OPTION, new Object[]{mo.getIndependentObject().getObjectReference().toString()});
            mo.setIncludeOptions(defaultIncludeOptions);
        }
        return result;
    }
    
    /**
     * Reads events until the IncludeOptions end tag. Each known child element is followed by one
     * more parser.next, and its option is added when that event is text equal to the integer 1.
     * Unknown children are ignored. The list can hold an option twice, for example when both
     * IncludeDocs and IncludeContentOfFolder are 1.
     */
    private IncludeOptions getIncludeOptions() throws XMLStreamException
    {
        ArrayList options = new ArrayList();
        int event;
        while(!done)
        {
            event = parser.next();

            if ( event == XMLStreamConstants.END_DOCUMENT )
            {
                done = true;
                break;
            }
            
            if(event == XMLStreamConstants.START_ELEMENT)
            {
                if ( parser.getLocalName().equals( NODE_INCLUDE_ANNOTATIONS ) )
                {
                    event = parser.next();
                    // The Integer is unboxed for the comparison, so text such as "0" or "2" adds
                    // nothing. Text that is not an integer, including padded text such as " 1",
                    // throws NumberFormatException. An empty element yields END_ELEMENT, so no
                    // option is added.
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.ANNOTATIONS );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_DOCS ) ||  parser.getLocalName().equals( NODE_INCLUDE_CONTENTOFFOLDER ))
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.CONTENT_OF_FOLDER );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_DOC_VERS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.DOCUMENT_VERSIONS );

                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_SUBSCRIPTIONS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.SUBSCRIPTIONS );

                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_EVENT_ACTIONS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.EVENT_ACTIONS );
                    }
                }
                 else if ( parser.getLocalName().equals( NODE_INCLUDE_LIFE_CYCLE_POLICIES ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.LIFE_CYCLE_POLICIES );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_LIFE_CYCLE_ACTIONS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.LIFE_CYCLE_ACTIONS );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_CLASSES ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.CLASSES );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_SYSTEM_CLASSES ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.SYSTEM_CLASSES );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_SUB_CLASSES ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.SUB_CLASSES );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_GLOBAL_PROP_DEFS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.PROPERTY_TEMPLATES );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_CVLS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.CVLS );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_RCRS ) || 
                                parser.getLocalName().equals( NODE_INCLUDE_REL_TO_CONT_FOLDERS ))
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.RELATIONSHIP_TO_CONTAINING_FOLDERS );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_OBJECTS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.USER_DEFINED_OBJECTS );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_SECURITY_POLICIES ) )
                {
                    // This branch adds the same option as the IncludeSecurityObjects branch that
                    // follows.
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.SECURITY_OBJECTS );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_SECURITY_OBJECTS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) && (Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.SECURITY_OBJECTS );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_COMPOUND_DOCS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS )&&(Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.COMPOUND_DOCUMENTS );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_SUB_FOLDERS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS ) &&(Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.SUB_FOLDERS );
                    }
                }
                else if ( parser.getLocalName().equals( NODE_INCLUDE_MARKING_SETS ) )
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS )&&(Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.MARKING_SET );
                    }
                }
                else if(parser.getLocalName().equals(NODE_INCLUDE_PARENT_FOLDERS))
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS )&&(Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.PARENT_FOLDERS);
                    }
                }
                else if(parser.getLocalName().equals(NODE_INCLUDE_CHG_PREPROC_ACTIONS))
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS )&&(Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.CHANGE_PREPROCESSOR_ACTIONS);
                    }
                }
                else if(parser.getLocalName().equals(NODE_INCLUDE_DOCUMENT_COMMENTS))
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS )&&(Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.DOCUMENT_COMMENTS);
                    }
                }
                else if(parser.getLocalName().equals(NODE_INCLUDE_FOLLOWERS))
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS )&&(Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.FOLLOWERS);
                    }   
                }
                else if(parser.getLocalName().equals(NODE_INCLUDE_RECOMMENDATIONS))
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS )&&(Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.RECOMMENDATIONS);
                    }
                }
                else if(parser.getLocalName().equals(NODE_INCLUDE_TAGS))
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS )&&(Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.TAGS);
                    }
                }
                else if(parser.getLocalName().equals(NODE_INCLUDE_USER_THUMBNAILS))
                {
                    event = parser.next();
                    if( ( event == XMLStreamConstants.CHARACTERS )&&(Integer.valueOf(parser.getText()) == 1))
                    {
                        options.add(IncludeOptions.IncludeOption.USER_THUMBNAILS);
                    }
                }
            }
            // Here event is the start tag, the event read after a matching child, or some other
            // event. Only the IncludeOptions end tag stops the loop, so the children's end tags
            // pass through.
            if ( event == XMLStreamConstants.END_ELEMENT )
            {
                if ( parser.getLocalName().equals( NODE_INCLUDE_OPTIONS ) )
                    break;
            }
        }

        // options is a raw list, so a typed array is passed to toArray. With no options set, the
        // result has an empty option array, like defaultIncludeOptions.
        return new IncludeOptions((IncludeOptions.IncludeOption[])options.toArray(new IncludeOptions.IncludeOption[]{}));
    }
    
    /**
     * Scans forward to the next Id start element and joins all its CHARACTERS events, because a
     * parser may split one text value into several events. For example, chunks "ab" and "cd" give
     * "abcd". Returns null if the document ends before any Id text is read.
     */
    private String parseId()throws XMLStreamException
    {
        String id = null;
        while (!done && id == null)
        {
            int event = parser.next();

            if ( event == XMLStreamConstants.END_DOCUMENT )
            {
                done = true;
                break;
            }
            
            if(event == XMLStreamConstants.START_ELEMENT)
            {
                if ( parser.getLocalName().equals( NODE_ID ) )
                {
                    while(!done)
                    {
                        event = parser.next();
	
                        if( event == XMLStreamConstants.CHARACTERS )
	                {
	                    if(id == null)
	                        id = parser.getText();
	                    else
	                        id = id + parser.getText();
	                    continue;
	                }
	
	                if( event == XMLStreamConstants.END_ELEMENT )
	                    break;
	           
	                // The inner loop then stops on done, and so does the outer loop.
	                if( event == XMLStreamConstants.END_DOCUMENT)
	                    done = true;
	            }
                }       
                continue;
            }
	    if(event == XMLStreamConstants.END_ELEMENT) 
	    {
                if(parser.getLocalName().equals( NODE_ID ))
                   break;
	    }
        }
        return id;
    }
    
    private ManifestObject getChoiceList(ObjectStore localOS)throws XMLStreamException
    {
        String sId = parseId();
        // An Id text that Id.isId rejects is logged and the item is dropped. next then neither
        // adds nor counts it.
        if(!Id.isId(sId))
        {
            logger.warn(LocalizableText.IMEX_INVALID_OBJECT_ID, new Object[]{sId});
            return null;
        }

        // The objectStore attribute of the item element takes precedence over the manifest-wide
        // default.
        if(localOS == null)
            localOS = defaultObjectStore;

        return new ManifestObject(Factory.ChoiceList.getInstance(localOS, new Id(sId)));
    }
    
    private ManifestObject getMarkingSet() throws XMLStreamException
    {
        String sId = parseId();
        if(!Id.isId(sId))
        {
            logger.warn(LocalizableText.IMEX_INVALID_OBJECT_ID, new Object[]{sId});
            return null;
        }
        return new ManifestObject(Factory.MarkingSet.getInstance(domain, new Id(sId)));
    }

    private ManifestObject getObject(String className, ObjectStore localOs)throws XMLStreamException
    {
        String sId = parseId();
        if(!Id.isId(sId))
        {
            logger.warn(LocalizableText.IMEX_INVALID_OBJECT_ID, new Object[]{sId});
            return null;
        }
        if(localOs == null)
            localOs = defaultObjectStore;

        // The object is looked up by class name and Id, and the result is cast to
        // IndependentlyPersistableObject for ManifestObject.
        return new ManifestObject((IndependentlyPersistableObject)localOs.getObject( className, new Id(sId)));
    }

    
    private ManifestObject getOther()throws XMLStreamException
    {
        String sId = parseId();
        String sObjectId = null;
        String sClassId = null;
        String sObjectStoreId = null;
        
        // The prefix is removed by its length alone, without checking that the text starts with
        // it. If a later marker is missing, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        sId = sId.substring(prefix.length());
        int nextIndex = sId.indexOf(startClass);
        sObjectId = sId.substring(0, nextIndex);       
        
	// The remaining text holds the class Id and the object store Id, split the same way at the
	// object store marker.
	sId = sId.substring(nextIndex + startClass.length());
        nextIndex = sId.indexOf(startObjectStore);
        sClassId = sId.substring(0, nextIndex);       	
        sObjectStoreId = sId.substring(nextIndex + startObjectStore.length());
        
        if(!Id.isId(sObjectStoreId))
        {
            logger.warn(LocalizableText.IMEX_INVALID_OBJECT_ID, new Object[]{sObjectStoreId});
            return null;
        }
        
        Id osId = new Id(sObjectStoreId);
        
        ObjectStore os = defaultObjectStore;
        // The default store is reused when its Id matches. That comparison relies on init making
        // the Id of the default store available, either by fetching it or by putting it into the
        // local properties.
        if(defaultObjectStore == null || !osId.equals(defaultObjectStore.get_Id() ) )
            os = Factory.ObjectStore.getInstance(domain, osId);
        
        // The class Id text goes through Id and back to a string to get the form Id produces,
        // while the object Id is passed as the raw text.
        return new ManifestObject((IndependentlyPersistableObject)os.getObject(new Id(sClassId).toString(), sObjectId));
    }
    
    /**
     * Stops at the first SavedManifest start tag, leaving the parser on it, so the first next call
     * continues with its children. If there is no such tag, done is set at END_DOCUMENT and next
     * returns an empty list.
     */
    private void init()throws XMLStreamException
    {
        while(!done)
        {
            int event = parser.next();

            if ( event == XMLStreamConstants.END_DOCUMENT )
            {
                done = true;
                break;
            }

            if ( event != XMLStreamConstants.START_ELEMENT )
	        continue;
	    
            if ( parser.getLocalName().equals( NODE_SAVED_MANIFEST ) )
            {
                int attributeCount  = parser.getAttributeCount();
	        for(int i = 0; i < attributeCount; i++)
                {
                    // QName.toString returns just the local part only for an attribute with no
                    // namespace URI. A namespaced attribute prints as "{uri}local" and matches
                    // none of these names.
                    if(parser.getAttributeName(i).toString().equals(NODE_ATTRIBUTE_EMVERSION  ))
                        manifestVersion = parser.getAttributeValue(i);
                    else if(parser.getAttributeName(i).toString().equals(NODE_ATTRIBUTE_FDMVERSION  ))
                        manifestVersion = parser.getAttributeValue(i);
                    else if(parser.getAttributeName(i).toString().equals(NODE_ATTRIBUTE_OBJECTSTORE))
                    {
                        String defaultObjectStoreIdentity = parser.getAttributeValue(i);
                        // A value that is not an Id is treated as an object store name, and
                        // fetchInstance retrieves the store so that its Id is known.
                        if(!Id.isId(defaultObjectStoreIdentity))
                        {
                            PropertyFilter pf = new PropertyFilter();
                            // The filter limits the fetch to the Id property, which getOther reads
                            // through get_Id.
                            pf.addIncludeProperty(0, null, Boolean.FALSE, PropertyNames.ID, null);
                            defaultObjectStore = Factory.ObjectStore.fetchInstance(domain, defaultObjectStoreIdentity, pf);
                        }
                        else
                        {
                            defaultObjectStore = Factory.ObjectStore.getInstance(domain, defaultObjectStoreIdentity) ;
                            // Make the Id available locally without fetching the object store
                            defaultObjectStore.getProperties().putValue(PropertyNames.ID , new Id(defaultObjectStoreIdentity));
                        }
                    }
                }
                // Only the first SavedManifest element is examined. Any later one is skipped in
                // next as an unrecognised element.
                return;
            }
        }
    }
}
