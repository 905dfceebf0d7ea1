/*
 * Gathers the objects being imported into one retrieving batch, so that their stored counterparts
 * are fetched together on a separate task. addItem must be called for every source object before
 * run executes the batch. Each source gets a clone as its fetch target, with the class identity
 * set from its class hierarchy. When object ids are imported, a document's version series is also
 * added to the batch, once per series id. After the fetch, callers read getItems and
 * getVersionSeriesMap to match each batch handle back to its source object.
 */
package com.fentanix.imex.impl.threads;

import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.imex.ReaderWriterObject;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EngineObjectUtil;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.imex.ImportOptions;
import com.fentanix.imex.impl.ImportContext;
import com.fentanix.imex.impl.MeasurementLogger;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;

public class ImportPrefetch implements PrivilegedExceptionAction<Object> {
	ArrayList<ImportPrefetchItem> items = new ArrayList<ImportPrefetchItem>();
	/**
	 * Keyed by version series id so that each series joins the batch only once; the entry keeps
	 * the source of the first document that named it.
	 */
	HashMap<Id, ImportPrefetchItem> versionSeriesMap = new HashMap<Id, ImportPrefetchItem>();
	/**
	 * The same batch gets items in addItem and is executed in run, so every add must happen before
	 * run starts.
	 */
	RetrievingBatch rb;
	Future<?> future;
	ImportContext importContext;
	/**
	 * Static and shared by all instances; only the keys are used, and they are matched against the
	 * lowercased root class name.
	 */
	private static final HashMap<String, String> AbstractRootClassNames = new HashMap<String, String>(3);
	
	ImportPrefetch(RetrievingBatch rb, ImportContext ic){
		// abstract root classes are not used as the class identity when fetching
		AbstractRootClassNames.put("cmabstractpersistable", "");
		AbstractRootClassNames.put("cmabstractqueueentry", "");
		AbstractRootClassNames.put("cmabstractsequential", "");
		this.rb = rb;
		importContext = ic;
	}
	
	public static class ImportPrefetchItem {
		public BatchItemHandle bih;
		public ReaderWriterObject source;
		public IndependentlyPersistableObject target;
		
		public ImportPrefetchItem(BatchItemHandle bih, ReaderWriterObject source, IndependentlyPersistableObject target){
			this.bih = bih;
			this.source = source;
			this.target = target;
		}
	}
	
	@Override
	public Object run() {
		// The timer is only started and recorded when import measurement is enabled, and the
		// finally block records it even if the fetch fails.
		TimerMeasurement tm = new TimerMeasurement();
		if (MeasurementLogger.Import.isEnabled()) {
			tm.start();
		}
		try {
			this.rb.retrieveBatch();
		}
		catch (Throwable t) {
			// The failure is not rethrown; the executor is told to stop the whole import, and run
			// still returns null.
			importContext.executor.interruptNow(t);    // abort entire import
		}
		finally {
			if (MeasurementLogger.Import.isEnabled()) {
				tm.stop();
				Statistics.addMeasurementValue(MeasurementLogger.Import.BATCH_FETCH_TIME, tm);
			}
		}
		return null;
	}

	public Future<?> getFuture() {
		return this.future;
	}

	public void setFuture(Future<?> fut) {
		this.future = fut;
	}

	public void addItem(ReaderWriterObject source) {
		// The target is a clone of the source object, not the source itself, so the fetch fills
		// the clone. The cast assumes the source object is an EngineObjectImpl.
		IndependentlyPersistableObject target = (IndependentlyPersistableObject)((EngineObjectImpl)source.getObject()).clone(false, null);
		if (importContext.importOptions.isSet(ImportOptions.ImportOption.IMPORT_OBJECT_ID) && source.getObject() instanceof Document 
				&& source.getObject().getProperties().isPropertyPresent("VersionSeries")) {
			// the related VersionSeries object is retrieved as well
			Id versionSeriesId = source.getObject().getProperties().getIdValue("VersionSeries");
			
			// only the first document instance for a given VersionSeries requests a fetch of the VersionSeries object
			if (this.versionSeriesMap.get(versionSeriesId) == null) {
				// The object store comes from the source object's own reference, so the version
				// series is looked up in the same store as its document.
				ObjectStore os = importContext.getObjectStore(source.getObject().getObjectReference().getObjectStoreIdentity());
				VersionSeries vs = Factory.VersionSeries.getInstance(os, versionSeriesId);	
				BatchItemHandle bih = this.rb.add(vs, getVersionSeriesPrefetchFilter());
				// This entry's target is the version series, while its source is the document that
				// first named the series.
				ImportPrefetchItem ipi = new ImportPrefetchItem(bih, source, vs);
				this.versionSeriesMap.put(versionSeriesId, ipi);
			}
		}
		
		String[] superClasses = target.getSuperClasses();
		// The root class is worked out from the class name together with its superclass list.
		String rootClassId = EngineObjectUtil.findRoot(target.getClassName(), superClasses);
			
		// use the root class of the class hierarchy as class identity;
		// for abstract root classes use the next class below the root instead
		if(AbstractRootClassNames.containsKey(rootClassId.toLowerCase())) {
			// Example: with three superclasses and an abstract root, index 1 (length minus 2)
			// becomes the class identity. With only one superclass there is no class to fall back
			// on, so the identity is left unset.
			if (superClasses.length > 1) {
				rootClassId = superClasses[superClasses.length-2];
			}
			else {
				rootClassId = null;
			}
		}
			
		// A null or empty root leaves the reference's class identity as the clone already had it.
		if ((rootClassId != null) && (rootClassId.length() > 0)){
			((ObjectReferenceBase)target.getObjectReference()).setClassIdentity(rootClassId);
		}
			
		// Every item in the batch uses the same cached filter instance.
		BatchItemHandle bih = this.rb.add(target, getPrefetchFilter());
		// associate batch handle with the original source object
		this.items.add(new ImportPrefetchItem(bih, source, target));
	}
	
	// Getter methods
	
	public ArrayList<ImportPrefetchItem> getItems() {
		// Returns the live list rather than a copy, in the order items were added.
		return this.items;
	}
	
	public HashMap<Id, ImportPrefetchItem> getVersionSeriesMap() {
		return this.versionSeriesMap;
	}

	// Internal use
	
	private PropertyFilter propFilter = null;
	
	private PropertyFilter getPrefetchFilter(){
		// Built once and cached, so the import options are read only on the first call; changes
		// made to them later have no effect on this instance.
		if(this.propFilter != null){
			return this.propFilter;
		}
		
		this.propFilter = new PropertyFilter();
		
		// In audit modes the filter takes all singleton and list properties plus dependents, adds
		// CmThumbnails, and then drops the excluded names.
		if (importContext.importOptions.isSet(ImportOptions.ImportOption.AUDIT_ONLY) || importContext.importOptions.isSet(ImportOptions.ImportOption.AUDIT_WITH_IMPORT)) {
			// fetch all properties and cached properties
			this.propFilter.setLevelDependents(true);

			this.propFilter
			.addIncludeType(new FilterElement(null, null, null, FilteredPropertyType.ANY_SINGLETON, null));		
			this.propFilter
			.addIncludeType(new FilterElement(null, null, null, FilteredPropertyType.ANY_LIST, null));

			this.propFilter
			.addIncludeProperty(new FilterElement(null, null, null, "CmThumbnails", null));

			StringBuffer propExcludes = new StringBuffer();

			// properties excluded from the fetch (space delimited)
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
			propExcludes.append(" ClbSummaryData");
			propExcludes.append(" ClbCommentedVersionSeries");
			propExcludes.append(" ClbDownloadVersionSeries");
			propExcludes.append(" ClbFollowedVersionSeries");
			propExcludes.append(" ClbRecommendedVersionSeries");
			propExcludes.append(" ClbTaggedVersionSeries");
		
			// All excluded names are passed as a single space-delimited string, so each name after
			// the first needs its leading space.
			this.propFilter.addExcludeProperty(propExcludes.toString());

		}
		else {
			PropertyFilter pf = this.propFilter;
			// Outside audit modes only these named properties are requested, with first argument
			// 0. The third argument is TRUE only for ContentElements and PropertyDefinitions.
			pf.addIncludeProperty(0, null, null, "DateLastModified", null);
			pf.addIncludeProperty(0, null, null, "VersionStatus", null);
			pf.addIncludeProperty(0, null, Boolean.TRUE, "ContentElements", null);
			pf.addIncludeProperty(0, null, null, "ElementSequenceNumber", null);
			pf.addIncludeProperty(0, null, null, "IsReserved", null);
			pf.addIncludeProperty(0, null, null, "CmRetentionDate", null);
			pf.addIncludeProperty(0, null, Boolean.TRUE, "PropertyDefinitions", null);
			pf.addIncludeProperty(0, null, null, "PrimaryId", null);
			pf.addIncludeProperty(0, null, null, "ProtectedPropertyCount", null);
		}
		
		return this.propFilter;
	}
	
	private PropertyFilter vsPropFilter = null;
	
	// filter used when prefetching VersionSeries objects
	private PropertyFilter getVersionSeriesPrefetchFilter(){
		// Cached in the same way as the item filter, so the options are read only once per
		// instance.
		if(this.vsPropFilter != null){
			return this.vsPropFilter;
		}
		
		this.vsPropFilter = new PropertyFilter();

		if (importContext.importOptions.isSet(ImportOptions.ImportOption.AUDIT_ONLY) || importContext.importOptions.isSet(ImportOptions.ImportOption.AUDIT_WITH_IMPORT)) {
			this.vsPropFilter.setLevelDependents(true);

			this.vsPropFilter
				.addIncludeType(new FilterElement(null, null, null, FilteredPropertyType.ANY_SINGLETON, null));		
			this.vsPropFilter
				.addIncludeType(new FilterElement(null, null, null, FilteredPropertyType.ANY_LIST, null));
		}
		else {
			// Outside audit modes the version series fetch asks for four named properties, with
			// first argument 1 where the item filter uses 0.
			this.vsPropFilter.addIncludeProperty(1, null, null, "CurrentVersion", null);	
			this.vsPropFilter.addIncludeProperty(1, null, null, "DateLastModified", null);
			this.vsPropFilter.addIncludeProperty(1, null, null, "LastModifier", null);
			this.vsPropFilter.addIncludeProperty(1, null, null, "VersionStatus", null);
		}
		return this.vsPropFilter;
	}
}
