package com.fentanix.imex.impl;

import com.fentanix.api.admin.PropertyDefinitionObject;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.imex.ExportWriter;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.meta.PropertyDescriptionObject;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyContent;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.EngineObjectUtil;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectByPath;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.imex.LoggingStream;
import com.fentanix.apiimpl.meta.Cache;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ExportController;
import com.fentanix.imex.ExportOptions;
import com.fentanix.imex.ExportStatus;
import com.fentanix.imex.Exporter;
import com.fentanix.imex.impl.threads.ContentQueueItem;
import com.fentanix.imex.impl.threads.ExportManager;
import com.fentanix.imex.manifest.IncludeOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Context during an export.
 */
@SuppressWarnings("unchecked")
public class ExportContext
{
    /** Debug tracer - For debug tracing. */
	private static BaseLogger debugTrace = BaseLogger.getBaseLogger(ExportContext.class, SubSystem.API);
	
    /** Root Folder of ICM and Content Engine */
	public static final String fnStr_RootFolder = "{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}";
	/**
	 * This is read once at class load; the default is 100.
	 */
	public static final Integer enumPageSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.enumBatchSize", 100);

	// Define cache size for several luc caches	
    private final static int localObjectCacheSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.LocalObjectCacheSize", 500);
    // Define a cache for folder paths and name save/export place in file system
    private final static int folderCacheSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.FolderCacheSize", 500);
    /**
     * This cache belongs to the context and is shared by its threads, unlike the per-thread object
     * cache.
     */
    private LRUObjectCache<String, ObjectByPath> folderPathCache  = new LRUObjectCache<String, ObjectByPath>(folderCacheSize, true );
    
    public static final String subscriptions = "@Subscriptions";
    public static final String documentComments = "@DocumentComments";
    public static final String followers = "@Followers";
    public static final String recommendations = "@Recommendations";
    public static final String tags = "@Tags";        
    
    public ExportWriter exportWriter = null;
    public ExportController controller = null;
    public Domain domain = null;
    public LoggingStream logger = null;
    public ExportOptions exportOptions = null;
    /**
     * These counters are reported in the completion message of logFinalExportMesssages.
     */
    public long itemsProcessed = 0;
    public long failures = 0;
    /**
     * The status starts as SUCCESS; shouldStop reacts only when it becomes INTERRUPTED.
     */
    public ExportStatus exportStatus = ExportStatus.SUCCESS;

    /** True when the Social Collaboration Add-On is installed */
    private boolean socialCollaborationAddOnInstalled = false;
    /** Social Collaboration's object store id */
    private String socialCollaborationObjectStoreId = null;

    /** Reference to Map containing all objects which are already processed. */
    public IdBigMap processedObjects = null;
    
    
	/**
	 * Thread local storage for the LRU object cache.
	 * This cache will cache up to localObjectCacheSize objects.
	 * Using a ThreadLocal gives each export thread a separate LRUObjectCache.
	*/
	@SuppressWarnings("rawtypes")
	private static ThreadLocal<LRUObjectCache<String ,IndependentObject>>  lruObjCache = new ThreadLocal<LRUObjectCache<String ,IndependentObject>>();
    
    public PropertyFilter exportPropertyFilter = null;
    
	// Statistics of number of objects exported.
	public HashMap<String, Integer> objectTypeStats;
	
	/**
	 * This is created last in the constructor because it receives this context, whose controller
	 * and stats map must already be set.
	 */
	public ExportManager executor;
	
	/**
	 * Constructor
	 * @param domain Domain object
	 * @param exportOptions Export options
	 * @param exportWriter Export Import Library ExportWriter
	 * @param controller Export controlling interface used to construct an PerfInterceptorExportController
	 * @param logger LoggingStream used to log messages during export
	 */
	public ExportContext(
	        Domain domain, 
	        ExportOptions exportOptions,
	        ExportWriter exportWriter, 
	        ExportController controller,
	        LoggingStream logger)
	{
		// The logger is dereferenced below before any null check, so a null logger fails
		// construction. The controller stored here is replaced by the default or the wrapper
		// further down.
		this.domain = domain;
		this.exportOptions = exportOptions;
		this.exportWriter = exportWriter;
		this.controller = controller;
		this.logger = logger;
		
        // An empty string is logged when BuildVersion is not configured.
        logger.info(LocalizableText.IMEX_BUILD_VERSION, new Object[] {ConfigValueLookup.getValue("BuildVersion", "")});
        String javaInfo = "java.vm.vendor=" + System.getProperty("java.vm.vendor") +
        				  "java.vm.name=" + System.getProperty("java.vm.name") +
        				  "java.vm.version=" + System.getProperty("java.vm.version") +
        				  "java.runtime.name=" + System.getProperty("java.runtime.name") +
        				  "java.runtime.version=" + System.getProperty("java.runtime.version") +
        				  "java.vm.info=" + System.getProperty("java.vm.info");
        logger.info(LocalizableText.IMEX_JAVA_VERSION, new Object[] {javaInfo});
		if (exportOptions.isSet(ExportOptions.ExportOption.PERMISSIONS))
			logger.info(LocalizableText.IMEX_EXPORT_OPTION_SET, new Object[] {ExportOptions.ExportOption.PERMISSIONS.toString()}, true, null);
		else
			logger.info(LocalizableText.IMEX_EXPORT_OPTION_NOT_SET, new Object[] {ExportOptions.ExportOption.PERMISSIONS.toString()}, true, null);
			
		
		// Now send our Export Controller depending on if the caller gave us one.
		if (null == controller)
		    this.controller = defaultExportController;
		else
		    this.controller = controller;		
		// This logs the caller's argument, not this.controller, so it reports the default
		// controller for null and the user's class even when the measurement wrapper is applied.
		logger.info(LocalizableText.IMEX_EXPORT_CONTROLLER, new Object[] {(null == controller) ? "defaultExportController" : controller.getClass()});
		
		// Setup Performance Measurement on Export Controller if needed
        if(MeasurementLogger.Export.isEnabled())
        {
            // Wrapping happens after the default is substituted, so the interceptor always has a
            // non-null controller to delegate to.
            this.controller = new PerfInterceptorExportController(this.controller);
        }
		
		// Initialize the object type stats.
		objectTypeStats = new HashMap<String, Integer>();
		
		// Create the ExportManager
		executor = new ExportManager(this);
	}
	
	
    public LRUObjectCache<String, ObjectByPath> getFolderPathCache()
    {
        return folderPathCache;
    }

    
    @SuppressWarnings("rawtypes")
	public LRUObjectCache<String, IndependentObject> getLocalObjectCache()
    {
        // Each thread lazily gets its own cache of localObjectCacheSize entries on first call.
        LRUObjectCache<String, IndependentObject> ret = lruObjCache.get();
        if (null == ret)
        {
            ret = new LRUObjectCache<String, IndependentObject>(localObjectCacheSize);
            lruObjCache.set(ret);
        }
        return ret;
    }
    
    /**
     * Returns true if the export has been marked as interrupted.
     * @return true if the export status is INTERRUPTED
     */
    public boolean shouldStop()
	{
		// Only INTERRUPTED stops the export; SUCCESS and any other status continue.
		if(exportStatus == ExportStatus.INTERRUPTED) return true;
		return false;
	}
	
    /**
     * Find the super class which is an ICM root class
     * for a given property description. This method returns in an array which may be empty or
     * contain a single item.
     * @param pdo PropertyDescription object for the property (for PropertyDefinitionObjectReference)
     * @param prop Property object containing the object reference.
     * @return Array of 0 or 1 ICM root class names.
     */
    public String[] getSuperClassesForQueuedRef(PropertyDescriptionObject pdo, PropertyImpl prop)
    {
    	// This wraps the single root name, or no name when none is found, in an array.
    	String root = getRootClassName(pdo, prop);
    	
    	return (root != null) ? new String[]{ root } : new String[0];
    }

    /**
     * Find the super class which is an ICM root class
     * for a given property description.
     * @param pdo PropertyDescription object for the property (for PropertyDefinitionObjectReference)
     * @param prop Property object containing the object reference.
     * @return Root class name.
     */
    public String getRootClassName(PropertyDescriptionObject pdo, PropertyImpl prop)
    {
    	ObjectReferenceBase or = (ObjectReferenceBase) prop.getObjectReference();
    	// The pdo must carry a RequiredClass reference, and prop must hold an ObjectReferenceBase;
    	// otherwise the casts or dereferences here fail.
    	PropertyEngineObject peo = (PropertyEngineObject) pdo.getProperties().get("RequiredClass");
    	
    	String classIdentity = peo.getObjectReference().getObjectIdentity();
    	
    	// When the required class is itself a root, this returns without any metadata lookup.
    	String root = EngineObjectUtil.findRoot(classIdentity);
    	if (root != null)
    		return root;

    	InstantiatingScope is = null;
        // Global identities resolve in the domain and all others in the reference's object store,
        // the same rule as getInstantiatingScope.
        Domain domain = Factory.Domain.getInstance(pdo.getConnection(),null);
		if(or instanceof GlobalIdentity){
			is = domain;
		}
		else {
			is = Factory.ObjectStore.getInstance(domain, or.getObjectStoreIdentity());
		}
    	
    	ClassDescription reqClass = Cache.getDefaultInstance(domain).getClassDescription(is, classIdentity);
    	PropertyEngineObject superClass = (PropertyEngineObject) reqClass.getProperties().get("SuperclassDescription");
    	// The walk climbs one superclass per pass. It stops at the first root found, or returns
    	// null once a class has no superclass.
    	while (superClass.getState() != PropertyState.NO_VALUE)
    	{
    		String superClassIdentity = superClass.getObjectReference().getObjectIdentity();

    		root = EngineObjectUtil.findRoot(superClassIdentity);
        	if (root != null)
        		return root;

        	reqClass = Cache.getDefaultInstance(domain).getClassDescription(is, superClassIdentity);
    		superClass = (PropertyEngineObject) reqClass.getProperties().get("SuperclassDescription");
    	}
    	
    	return null;
    }
    
    /**
     * Find the super class which is an ICM root class
     * for a given property description. This method returns in an array which may be empty or
     * contain a single item.
     * @param pdo PropertyDefinition object for the property
     * @param prop Property object containing the object reference.
     * @return Array of 0 or 1 ICM root class names.
     */
    public String[] getSuperClassesForQueuedRef(PropertyDefinitionObject pdo, PropertyImpl prop)
    {
      String root = getRootClassName(pdo, prop);
    	
      return (root != null) ? new String[]{ root } : new String[0];
    }

    /**
     * Find the super class which is an ICM root class
     * for a given property definition.
     * @param pdo PropertyDefinition object for the property
     * @param prop Property object containing the object reference.
     * @return Root class name.
     */
    public String getRootClassName(PropertyDefinitionObject pdo, PropertyImpl prop)
    {
      ObjectReferenceBase or = (ObjectReferenceBase) prop.getObjectReference();
      // This variant reads the required class id straight from the definition instead of through
      // the RequiredClass property.
      String classIdentity = pdo.get_RequiredClassId().toString();
      String root = EngineObjectUtil.findRoot(classIdentity);
      if (root != null)
          return root;

      InstantiatingScope is = null;
      Domain domain = Factory.Domain.getInstance(pdo.getConnection(),null);
    	if(or instanceof GlobalIdentity){
    		is = domain;
    	}
    	else {
    		is = Factory.ObjectStore.getInstance(domain, or.getObjectStoreIdentity());
      }
      
      ClassDescription reqClass = Cache.getDefaultInstance(domain).getClassDescription(is, classIdentity);
      PropertyEngineObject superClass = (PropertyEngineObject) reqClass.getProperties().get("SuperclassDescription");
      while (superClass.getState() != PropertyState.NO_VALUE)
      {
          String superClassIdentity = superClass.getObjectReference().getObjectIdentity();

          root = EngineObjectUtil.findRoot(superClassIdentity);
          if (root != null)
          	return root;

          reqClass = Cache.getDefaultInstance(domain).getClassDescription(is, superClassIdentity);
          superClass = (PropertyEngineObject) reqClass.getProperties().get("SuperclassDescription");
      }
    	
      return null;
    }
    
    /**
     * Return the InstantiatingScope for this object, accouting for Global IDs.
     * @param io Independent object in which to get the InstantiatingScope
     * @return InstantiatingScope of Global 
     */
    public InstantiatingScope getInstantiatingScope(IndependentObject io)
	{			
		 return getInstantiatingScope(io.getObjectReference());
	}
    
    /**
     * Return the InstantiatingScope for this object reference, accouting for Global IDs.
     * @param or Object reference in which to get the InstantiatingScope
     * @return InstantiatingScope of Global 
     */
    public InstantiatingScope getInstantiatingScope(ObjectReference or)
	{			
		 // Global identities belong to the context's domain, and all others to the referenced
		 // object store.
		 InstantiatingScope is = null;
     if(or instanceof GlobalIdentity){
     	is = domain;
     }
     else {
     	is = Factory.ObjectStore.getInstance(domain, or.getObjectStoreIdentity());
     }
		 return is;
	}
    
    /**
     * Return the ClassDescription for this object.
     * @param io Independent object in which to get the ClassDescription
     * @return ClassDescription for this object
     */
    public ClassDescription getClassDescription(IndependentObject io)
	{			
		 return getClassDescription(io, getInstantiatingScope(io));
	}
 
    /**
     * Return the ClassDescription for the given object.
     * @param io Independent object in which to get the ClassDescription
     * @param is InstantiatingScope associated with the object
     * @return ClassDescription for this object
     */
    public ClassDescription getClassDescription(IndependentObject io, InstantiatingScope is)
	{			
		 return Util.getClassDescription(is,io);
	}
    
    /**
     * Determine if the Social Collaboration add-on is installed.
     * @param io  Independent object used to get Metadata cache in which the class description is cached.
     * @return true when the add-on is installed.
     */
    public synchronized boolean haveSocialCollaborationAddOn(IndependentlyPersistableObject io)
    {
        // Only the most recent object store's answer is cached. Alternating between stores repeats
        // the class lookup each time.
        try
        {
            // Get the object's instantiating scope
            InstantiatingScope is = getInstantiatingScope(io);
            // Only then need to check for Social Collaboration when exporting
            // a document from an object store.
            if (!(is instanceof ObjectStore)){
            	// Scopes that are not object stores answer false without touching the cached store
            	// id or result.
            	return false;
            }
			String id = ((ObjectStore) is).getObjectReference().getObjectIdentity();
			// Compare object store to Social Collaboration's object store.
			if (id.equals(socialCollaborationObjectStoreId))
			{
				// We have the same object store as Social Collaboration,
				// don't need to check for the add-on again.
				return socialCollaborationAddOnInstalled;
			}
			
			// Check for the add-on now that we have a new object store id.
			socialCollaborationAddOnInstalled = false;
			// The id is recorded before the lookup. A missing class therefore leaves the answer
			// false for this store until a different store is checked.
			socialCollaborationObjectStoreId = id;
			// The presence of the ClbSummaryData class is taken as the sign that the add-on is
			// installed.
			ClassDescription cd = Cache.getDefaultInstance(io).getClassDescription(is, "ClbSummaryData");
			if (null != cd)
			{
				// There is a ClbSummaryData class which indicates
				// that the Social Community Add-on is installed.
				socialCollaborationAddOnInstalled = true;
			}
        }
        catch (EngineRuntimeException ere)
        {
        	if (debugTrace.isDetailTraceEnabled())
        	{
        		debugTrace.traceDetail("Exception in haveSocialCollaborationAddOn, object:" + io.getObjectReference());
        	}
            // E_BAD_CLASSID, a missing class, means the add-on is absent and the method returns
            // false. Any other failure is rethrown, and the store is checked again next time.
            if (ere.getExceptionCode() == ExceptionCode.E_BAD_CLASSID)
            {
            	if (debugTrace.isDetailTraceEnabled())
            	{
            		debugTrace.traceDetail("Social Collaboration Add-On is not installed.");
            	}
            }
            else
            {
            	socialCollaborationObjectStoreId = null;
            	throw ere;
            }
        }

        return socialCollaborationAddOnInstalled;
    }

    /**
     * Property filter for exporting objects, built once from the
     * export options.
     */
    private PropertyFilter filter = null;
	/**
	 * The filter is built on first use and then reused. The PERMISSIONS option is read only at
	 * that first call.
	 */
	public PropertyFilter getPropertyFilter()
	{
		if (filter != null) {
			return filter;
		}
		
		// Set default filter.
		// Fetch all properties that are not large objects or excluded by specification.
		PropertyFilter pf = new PropertyFilter();
		pf.setLevelDependents(Boolean.TRUE);
		pf.addIncludeType(new FilterElement(null, null, null, FilteredPropertyType.ANY_SINGLETON, null));
		pf.addIncludeType(new FilterElement(null, null, null, FilteredPropertyType.ANY_LIST, null));
        // CmThumbnails is included by name in addition to the singleton and list type includes.
        pf.addIncludeProperty( new FilterElement(null, null, null, "CmThumbnails", null));
        
        // Exclude permissions unless requested, and always exclude the
        // properties listed below.
        
        StringBuffer propExcludes = new StringBuffer();
        if(!exportOptions.isSet(ExportOptions.ExportOption.PERMISSIONS)){
            // The trailing space separates Permissions from ActiveMarkings, which is appended
            // without a leading space. Every later name starts with a space, so the result is one
            // space-separated list.
            propExcludes.append("Permissions");
            propExcludes.append(" ");
        } 
        
        propExcludes.append("ActiveMarkings");
        propExcludes.append(" This");
        propExcludes.append(" SecurityParent");
        propExcludes.append(" Reservation");
        propExcludes.append(" CurrentVersion");
        propExcludes.append(" ReleasedVersion");
        propExcludes.append(" ClbActiveReview");
        propExcludes.append(" ClbReviews");
        propExcludes.append(" TableDefinition");
        propExcludes.append(" DefaultInstancePermissionDescriptions");
        propExcludes.append(" TemplatePermissionDescriptions");
        // Social Collaboration properties
        propExcludes.append(" ClbSummaryData");
        propExcludes.append(" ClbCommentedVersionSeries");
        propExcludes.append(" ClbDownloadVersionSeries");
        propExcludes.append(" ClbFollowedVersionSeries");
        propExcludes.append(" ClbRecommendedVersionSeries");
        propExcludes.append(" ClbTaggedVersionSeries");
        
        // All excludes go in as a single space-separated string.
        pf.addExcludeProperty(propExcludes.toString());
        
		filter = pf;
		return pf;
	}
	

    ////////////////////////////////////////////
    //                                        //
    //    Support for writing binary data     //
    //                                        //
    ////////////////////////////////////////////

    // Default value for content directory, used when no content directory is configured
    private static final String defaultContentDir = System.getProperty("user.dir") + File.separator + "content";
    /**
     * This is null when not configured; defaultContentDir then appears only in the trace message
     * below.
     */
    private final String contentDir = ConfigValueLookup.getValue(Exporter.CONFIG_OPTION_CONTENT_DIRECTORY, null);

    private static final String CONTENT = "Content";

    /**
     * Queues all binary data from an Independent Object 
     * for writing to a file.
     * @param io Independent object to be written
     */
    public void writeContent(IndependentObject io)
    {
        // Only Documents and Annotations whose ContentElements property is already fetched are
        // handled; anything else queues nothing.
        if (((io instanceof Document) || (io instanceof Annotation)) && io.getProperties().isPropertyPresent("ContentElements"))
        {
            if (debugTrace.isDetailTraceEnabled())
            	debugTrace.traceDetail("Writing content for:" + io.getObjectReference() + " to:" + ((contentDir == null) ? defaultContentDir : contentDir));
            
            ContentElementList cel = (ContentElementList) (io.getProperties().get("ContentElements").getDependentObjectListValue());
            // The index i identifies the element inside io for the queue item, so it must follow
            // the list order.
            for (int i = 0; i < cel.size(); i++)
            {
                ContentElement ce = (ContentElement) cel.get(i);
                if(ce instanceof ContentTransfer){
                	if(ce.getProperties().isPropertyPresent(CONTENT)) {
                		Property content = ce.getProperties().get(CONTENT);
                		// A Content property that is present but not PropertyContent causes that
                		// element to be skipped and not queued. An element with no Content
                		// property is still queued.
                		if(!(content instanceof PropertyContent)){
                			if (debugTrace.isDetailTraceEnabled())
                				debugTrace.traceDetail("Skipping content; content property found and it is not of type PropertyContent it is of type:" +
                						content.getClass().getName());
                			continue;
                		}
                	}
                	ContentQueueItem cqi = new ContentQueueItem(io,i);
                	// The path is taken before queuing. When it is non-null, the cached Content
                	// value is replaced by that location string.
                	String loc = cqi.getPathForDataSet();
                	executor.putInContentQueue(cqi);
                    if(loc != null){
                    	ce.getProperties().removeFromCache(CONTENT);
                    	ce.getProperties().putValue(CONTENT, loc);
                    }
                }
            }         
        }
        else if (debugTrace.isDetailTraceEnabled())
        	debugTrace.traceDetail("No content found for:" + io.getObjectReference());
    }
    
	public void addObjectTypeToStats(IndependentlyPersistableObject ipo){
		// Updates lock the map because several export threads can count objects at once. Each
		// class identity starts at 1.
		synchronized (objectTypeStats){
			String key = ipo.getObjectReference().getClassIdentity();
			Integer i = objectTypeStats.get(key);
			if(i == null) {
				objectTypeStats.put(key, 1);
			} else {
				objectTypeStats.put(key, i+1);
			}
		}
	}
	
	/**
	 * log final messages.
	 * 
	 */
	public void logFinalExportMesssages() {

	    // Summarize what we exported
		Iterator<String> it = objectTypeStats.keySet().iterator();
		while (it.hasNext() ) {
			String curKey = it.next();
			Integer curCount = objectTypeStats.get(curKey);
			logger.info(LocalizableText.IMEX_EXPORT_OBJECT_COUNT, new Object[] {curCount.longValue(), curKey}, true, null);
		}

      // Log the completion message for the export operation code
      logger.info(LocalizableText.IMEX_EXPORT_RUN_COMPLETE, new Object[]{exportStatus.toString(), itemsProcessed, failures}, true, null);

      // Flush any performance measurements that happened on an export
      MeasurementLogger.flushMeasurements();
      
      // Release thread local storage
      lruObjCache = new ThreadLocal<LRUObjectCache<String ,IndependentObject>>();
	}


    /**
     * Default (no-op) Export Controlling interface is used when a null controller 
     * is given to the export.  This way, we don't have to check for null
     * controller each time.
     *
     */
    private static class DefaultExportController implements ExportController
    {
        
        /**
         * The default accepts every object and property, never asks to stop, and returns true from
         * failure.
         */
        public boolean preWrite(IndependentObject io, ArrayList preObjects, IncludeOptions incOpts) { return true; }

        public void postWrite(IndependentObject obj){}

        public boolean shouldStop(long numExported){ return false; }
        
        public boolean failure(IndependentObject obj, EngineRuntimeException ere) {return true;}
        public boolean preProcessProperty(EngineObject eo, ClassDescription cd, PropertyDescription pd){return true;}
    }
    
    /**
     * Used to intercept the User's export controlling class.  This class is constructed
     * only when Export is enabled Measurements (so when not enabled we don't pay for
     * timing each call)
     */
    private static class PerfInterceptorExportController implements ExportController
    {
        /**
         * The wrapper times each call to the wrapped controller, records it under a per-method
         * statistic name, and returns the result unchanged.
         */
        private ExportController controller;
        
        public PerfInterceptorExportController(ExportController controller)
        {
            this.controller = controller;
        }
        
        public boolean failure(IndependentObject obj, EngineRuntimeException ere)
        {
            // Only the delegated call is timed. If the delegate throws, no measurement is
            // recorded.
            TimerMeasurement tm = new TimerMeasurement();
            tm.start();
            boolean ret = controller.failure(obj, ere);
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.Export.CONTROLLER_FAILUER, tm);
            return ret;
        }

        public void postWrite(IndependentObject obj){
            TimerMeasurement tm = new TimerMeasurement();
            tm.start();
            controller.postWrite(obj);
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.Export.CONTROLLER_POSTWRITE, tm);
        }

        public boolean preProcessProperty(EngineObject eo, ClassDescription cd, PropertyDescription pd)
        {
            TimerMeasurement tm = new TimerMeasurement();
            tm.start();
            boolean ret = controller.preProcessProperty(eo, cd, pd);
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.Export.CONTROLLER_PREPROCESSPROPERTY, tm);
            return ret;
        }
        
        public boolean preWrite(IndependentObject io, ArrayList preObjects, IncludeOptions incOpts)
        {
            TimerMeasurement tm = new TimerMeasurement();
            tm.start();
            boolean ret = controller.preWrite(io, preObjects, incOpts);
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.Export.CONTROLLER_PREWRITE, tm);
            return ret;
        }

        public boolean shouldStop(long numExported)
        {
            TimerMeasurement tm = new TimerMeasurement();
            tm.start();
            boolean ret = controller.shouldStop(numExported);
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.Export.CONTROLLER_SHOULDSTOP, tm);
            return ret;
        }
    }
    
    /**
     * This has no fields, so one shared instance serves every context that is given no controller.
     */
    private static final DefaultExportController defaultExportController = new DefaultExportController();
}
