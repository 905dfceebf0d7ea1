package com.fentanix.imex.impl.threads;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.DemoteVersion;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.PromoteVersion;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.sweep.CmAbstractSearchResult;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ImportAuditRecord;
import com.fentanix.imex.ImportOptions;
import com.fentanix.imex.ImportUpdate;
import com.fentanix.imex.impl.BlockedObject;
import com.fentanix.imex.impl.ImportContext;
import com.fentanix.imex.impl.ImporterImpl;
import com.fentanix.imex.impl.LRUObjectCache;
import com.fentanix.imex.impl.MeasurementLogger;
import com.fentanix.imex.impl.MetadataImporter;
import com.fentanix.imex.impl.Util;
import com.fentanix.imex.impl.threads.ImportPrefetch.ImportPrefetchItem;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for consuming pre-fetched items and processing
 * them.
 *
 * @see ImportPrefetch
 */
public class ImportPrefetchConsumer implements PrivilegedExceptionAction<Object> {

	/**
	 * This is our BaseLogger object for trace operations
	 */
	private static final BaseLogger debugTrace = BaseLogger.getBaseLogger(
			ImportPrefetchConsumer.class, SubSystem.API);

	private ImportContext importContext;

	int idleTime = 0;
	int pollTime = 500;


	private static final int vsPrefetchCacheSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.vsPrefetchCacheSize", 500);
	private final LRUObjectCache<Id, ImportPrefetchItem> vsCache = new LRUObjectCache<Id, ImportPrefetchItem>(vsPrefetchCacheSize);

	private static final String fnStr_RootFolder = "{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}";


	public ImportPrefetchConsumer(ImportContext context) {
		importContext = context;
	}

	/**
	 * The method we are called back in for processing
	 *
	 * @return always null
	 */
	@SuppressWarnings("unchecked")
	public Object run() {
		try {
			while (importContext.shouldStop() == false) {
				// The timed poll lets the loop recheck shouldStop and the done flag every pollTime
				// ms, even when nothing arrives.
				ImportPrefetch val = (ImportPrefetch) importContext.executor.prefetchQueue.poll(pollTime, TimeUnit.MILLISECONDS);
				// The thread ends normally only when the queue is empty and reading has finished;
				// the queue is checked again after the flag, as the last batch may have come after
				// the poll. An empty poll before that counts as idle time.
				if ((val == null) && importContext.executor.doneReadingImportDataSet.get()
						&& importContext.executor.prefetchQueue.isEmpty()) {
					return null;
				}
				if (val != null) {
					idleTime = 0;
					if (importContext.shouldStop() == false) {
						consume(val);
					}
				} else {
					idleTime += pollTime;
					// idleTime sums consecutive empty polls only, since a polled value resets it. For
					// example, with pollTime 500 and a reclaim time of 5000, the thread quits on
					// the 11th empty poll (5500 > 5000).
					if (idleTime > importContext.executor.idleThreadReclaimTime) {
						return null;
					}
				}
			}
		} catch (Throwable t) {
			// Any Throwable, including exceptions from consume, interrupts the whole import.
			importContext.executor.interruptNow(t);
		} finally {
			// Set on every exit, including the normal returns above.
			importContext.executor.doneWithPrefetch.set(true);
		}
		return null;
	}

	private void moveVSPrefetchToMap(ImportPrefetch val) {
		Iterator<Map.Entry<Id, ImportPrefetchItem>> iter = val.versionSeriesMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Id, ImportPrefetchItem> entry = iter.next();
			// Existing entries are never replaced. A series whose current version was updated
			// while consuming an earlier prefetch keeps that update instead of the stale
			// prefetched value.
			if(vsCache.containsKey(entry.getKey()) == false) {
				vsCache.put(entry.getKey(), entry.getValue());
			}
		}
	}
	/**
	 * Performs the import itself, calling out to various importers in this
	 * ImEx package.
	 */
	@SuppressWarnings("unchecked")
	void consume(ImportPrefetch val) throws InterruptedException, ExecutionException {
		Future<?> f = val.getFuture();
		// Blocks until the prefetch has finished. A failure there surfaces as ExecutionException,
		// which run turns into interruptNow.
		f.get();

		ArrayList<ImportPrefetchItem> items = val.getItems();
		Iterator<ImportPrefetchItem> iter = items.iterator();
		ArrayList<ImportPrefetchItem> classDefs = new ArrayList<ImportPrefetchItem>();
		ImporterImpl importer = new ImporterImpl(importContext);
		MetadataImporter metadataImporter = new MetadataImporter(
				importContext);
		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(
				importContext.domain, importContext.refreshMode);
		ImportPrefetchItem item;
		int itemsInBatch = 0;
		EngineRuntimeException exception = null;
		IndependentlyPersistableObject sourceObj;

		moveVSPrefetchToMap(val);
		while (iter.hasNext()) {
			item = iter.next();
			exception = item.bih.getException();
			sourceObj = item.source.getObject();
			// Only a missing target is tolerated. A bad class id is also tolerated for the listed
			// abstract target types. Any other error aborts the whole prefetch through run. A
			// non-null exception past this point means the target does not exist and the item
			// takes the create path.
			if ((exception != null) // if an exception, then it must be either
					// OBJECT_NOT_FOUND, or BAD_CLASS_ID if dealing
					// with an AEO/sequential objects/events.
					&& (exception.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
					&& ((exception.getExceptionCode() != ExceptionCode.E_BAD_CLASSID)
							|| !((item.target instanceof CmAbstractPersistable)
									|| (item.target instanceof Factory.CmAbstractSequential)
									|| (item.target instanceof CmAbstractQueueEntry) || (item.target instanceof CmAbstractSearchResult)))) {
				throw exception;
			}
			// Counted before the skip check, so skipped items count as processed.
			importContext.itemsProcessed.incrementAndGet();
			if (shouldSkip(item, exception == null)) {
				continue;
			}
			/***************************************************************
			 * Enqueue an audit record
			 ***************************************************************/
			if (importContext.importOptions
					.isSet(ImportOptions.ImportOption.AUDIT_ONLY)
					|| importContext.importOptions
							.isSet(ImportOptions.ImportOption.AUDIT_WITH_IMPORT)) {
				String objectId = sourceObj.getObjectReference()
						.getObjectIdentity();
				ImportAuditRecord auditRecord = new ImportAuditRecord(
						sourceObj,
						(IndependentlyPersistableObject) item.bih
								.getObject());
				// putIfAbsent keeps a record added earlier, for example by a parent object.
				if (importContext.auditRecords.putIfAbsent(objectId,
						auditRecord) != null) {
					/*
					 * handle the case where an audit record may have been
					 * previously added by a parent object
					 */
				}
				if (sourceObj instanceof ClassDefinition) {
					String className = ((ClassDefinition) sourceObj)
							.get_SymbolicName();
					if (importContext.auditClasses.putIfAbsent(className,
							auditRecord) != null) {
						/*
						 * handle the case where an audit record may have been
						 * previously added for by a subclass
						 */
					}
				}
			}

			// Class definitions are not batched. Pending objects are flushed first so that earlier
			// objects are saved before the metadata. Consecutive class definitions accumulate and
			// are imported together before the next non-class object or after the last item.
			if (sourceObj instanceof ClassDefinition) {
				if (itemsInBatch > 0) {
					importer.processBatch(ub, itemsInBatch, false, false);
					ub = UpdatingBatch.createUpdatingBatchInstance(
							importContext.domain, importContext.refreshMode);
					itemsInBatch = 0;
				}
				classDefs.add(item);
				continue;
			}
			if (!classDefs.isEmpty()) {
				metadataImporter.importMetadata(classDefs);
				classDefs.clear();
			}
			IndependentlyPersistableObject ipocopy = importer
					.prepareObjectForCreate(sourceObj);
			if (ipocopy == null) { // object was skipped
				continue;
			}
			/*
			 * Special handling for Documents.
			 */
			if (exception != null) {
				if (sourceObj instanceof Document) {
					if (sourceObj.getProperties().isPropertyPresent(
					"VersionSeries")) { 
						Id versionSeriesId = sourceObj.getProperties()
						.getIdValue("VersionSeries");
						ImportPrefetchItem vsitem = vsCache.get(versionSeriesId);
						// Don't process when the version series is in error.
						if((vsitem != null) && ((vsitem.bih == null) || ((vsitem.bih.getException() == null)))) {        				
							VersionSeries vs = (VersionSeries) vsitem.target;
							Document curVer = (Document) vs.get_CurrentVersion();
							if (!prepareNewVersionInVersionSeries(val, item, (Document) ipocopy, curVer, ub)) {
								continue; // skip this object
							}
							itemsInBatch++;
							// replace the cached current version and null out bih (to prevent adding to batch)
							PropertyImpl pi = (PropertyImpl) vs.getProperties().get("CurrentVersion");
							pi.resetPropertyAccess((byte) 7);
							pi.setObjectValue(sourceObj);
							// The document was already put on the batch inside
							// prepareNewVersionInVersionSeries. Clearing ipocopy skips the
							// add-to-batch block below.
							ipocopy = null;
							vsitem.bih = null;
							
							importContext.creates.incrementAndGet();

						}
					}
				}
			}
			/*
			 * Add to batch
			 */
			if (ipocopy != null) {
				if (debugTrace.isDetailTraceEnabled()) {
					debugTrace.traceDetail("Adding object " + ipocopy.getObjectReference().toString() + " to the batch");
				}
				// A null exception means the target exists, so this is an update.
				if (exception == null) {
					prepareObjectForUpdate(ipocopy, item, importer);        			
					importContext.updates.incrementAndGet();
				} else {
					importContext.creates.incrementAndGet();
				}
				checkForNewCurrentVersion(val, item, ipocopy);
				ub.add(ipocopy, null);
				itemsInBatch++;
			}
		}
		// Flush what remains after the last item.
		if (itemsInBatch > 0) {
			importer.processBatch(ub, itemsInBatch, false, false);
		}
		if (!classDefs.isEmpty()) {
			metadataImporter.importMetadata(classDefs);
			classDefs.clear();
		}
		// Blocked objects are retried in passes until createWorkList returns an empty list.
		// foundBlocked is cleared before each pass, and processing a pass may block further
		// objects, so the loop has no fixed pass count.
		if (importContext.foundBlocked) {
			TimerMeasurement tm = new TimerMeasurement();
			if (MeasurementLogger.Import.isEnabled()) {
				// add the size of blocked object list...
				Statistics.addMeasurementValue(MeasurementLogger.Import.SIZEOF_BLOCKED_OBJECT_LIST,
						importContext.blockedObjs.size());
				tm.start();
			}
			ArrayList<BlockedObject> workList;
			workList = importer.createWorkList();
			do {
				importContext.foundBlocked = false;
				Map<String, BlockedObject> canProcessList = importer
						.processWorkList(workList);
				if (canProcessList.size() > 0) {
					importer.processBlockedObjects(canProcessList);
				}
			} while ((workList = importer.createWorkList()).size() > 0);
			if (MeasurementLogger.Import.isEnabled()) {
				tm.stop();
				Statistics
				.addMeasurementValue(
						MeasurementLogger.Import.TIME_SPENT_BLOCKED_OBJECTS,
						tm);
			}
		}
	}

	/**
	 * Check to see if we need to update the VersionSeries's cached version of the current version.
	 * Since The VersionSeries may be used by other Documents down the chain of the importset we are processing,
	 * the current version of the VersionSeries needs to remain valid for the processing of those Documents in the chain;
	 * this requires that we must create a copy of the Document to be used for updating the VersionSeries's cached current version
	 * since the current object is needed as is for creating/updating the Document its self.
	 * @param val  the prefetch being consumed
	 * @param item  the item being imported
	 * @param targetUpdate  the object to be added to the batch
	 */
	private void checkForNewCurrentVersion(ImportPrefetch val, ImportPrefetchItem item, IndependentlyPersistableObject targetUpdate) {
		if ((item.source.getObject() instanceof Document)
				&& item.source.getObject().getProperties().isPropertyPresent("VersionSeries")
				&& hasCheckinAction(targetUpdate)) {
			Id versionSeriesId = item.source.getObject().getProperties().getIdValue("VersionSeries");
			ObjectStore os = importContext.getObjectStore(item.source.getObject().getObjectReference().getObjectStoreIdentity());
			VersionSeries vs = Factory.VersionSeries.getInstance(os, versionSeriesId);
			// A cleaned copy of the source is cached, because targetUpdate itself is still going
			// on the batch. Later documents then see this version as the series' current version.
			vs.getProperties().putObjectValue("CurrentVersion", makeCurrentVersionForCache(item));
			// The new item has no bih, so the version-series check in consume treats this series
			// as not in error.
			ImportPrefetchItem ipi = new ImportPrefetchItem(null, item.source, vs);
			vsCache.put(versionSeriesId, ipi);
		}
	}
	/**
	 * Check if the Document object in question has a checkin PendingAction
	 * @param targetUpdate
	 * @return {@code true} if the object has at least one (Document) checkin PendingAction
	 */
	private boolean hasCheckinAction(IndependentlyPersistableObject targetUpdate) {
		PendingAction[] actions = targetUpdate.getPendingActions();
		if ((actions == null) || (actions.length < 1)) {
			return false;
		}
		// Only need to check for checkin.
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] instanceof Checkin) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Make a copy of the (target) source object
	 * @param item  The prefetch item holding the source object
	 * @return  The cloned source object cleaned up.
	 */
	private IndependentlyPersistableObject makeCurrentVersionForCache(ImportPrefetchItem item) {
		// The copy carries no update sequence number. The listed properties are copied from the
		// source and marked not dirty.
		IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) ((EngineObjectImpl) item.source.getObject()).clone(false, null);
		ipo.setUpdateSequenceNumber(null);
		if (item.source.getObject().getProperties().isPropertyPresent("DateLastModified")) {
			PropertyImpl dlm = (PropertyImpl) ((PropertyImpl)item.source.getObject().getProperties().get("DateLastModified")).clone();
			dlm.setDirty(false);
			((PropertiesImpl) ipo.getProperties()).put(dlm);
		}
		if (item.source.getObject().getProperties().isPropertyPresent("LastModifier")) {
			PropertyImpl lm = (PropertyImpl) ((PropertyImpl)item.source.getObject().getProperties().get("LastModifier")).clone();
			lm.setDirty(false);
			((PropertiesImpl) ipo.getProperties()).put(lm);
		}
		if (item.source.getObject().getProperties().isPropertyPresent("VersionStatus")) {
			PropertyImpl vs = (PropertyImpl) ((PropertyImpl)item.source.getObject().getProperties().get("VersionStatus")).clone();
			vs.setDirty(false);
			((PropertiesImpl) ipo.getProperties()).put(vs);
		}
		if (item.source.getObject().getProperties().isPropertyPresent("IsReserved")) {
			PropertyImpl ir = (PropertyImpl) ((PropertyImpl)item.source.getObject().getProperties().get("IsReserved")).clone();
			ir.setDirty(false);
			((PropertiesImpl) ipo.getProperties()).put(ir);
		}
		if (item.source.getObject().getProperties().isPropertyPresent("Id")) {
			PropertyImpl id = (PropertyImpl) ((PropertyImpl)item.source.getObject().getProperties().get("Id")).clone();
			id.setDirty(false);
			((PropertiesImpl) ipo.getProperties()).put(id);
		}
		return ipo;
	}

	/**
	 * Figures out whether or not an object should be skipped due to input
	 * options
	 *
	 * @param item
	 *            the desired prefetch item to examine
	 * @param objectExists
	 *            whether the target object exists
	 * @return {@code true} if the object should be skipped
	 */
	private boolean shouldSkip(ImportPrefetchItem item, boolean objectExists) {
		// A missing target is skipped only when creation is NEVER.
		if (!objectExists) {
			if (importContext.importOptions.getCreateOption() == ImportOptions.ImportCreate.NEVER) {
				newObjectNoCreateMessage(item.source.getObject());
				return true;
			}
			return false;
		}
		/*
		 * Done handling non-existent objects, now handle existing objects.
		 */
		if (importContext.importOptions.getUpdateOption() == ImportUpdate.ALWAYS) {
			return false;
		}
		Properties sourceProps = item.source.getObject().getProperties();
		Properties targetProps = item.target.getProperties();
		Date sourceDLM = null;
		Date targetDLM = null;
		if (sourceProps.isPropertyPresent("DateLastModified")) {
			sourceDLM = sourceProps.getDateTimeValue("DateLastModified");
		}
		if (targetProps.isPropertyPresent("DateLastModified")) {
			targetDLM = targetProps.getDateTimeValue("DateLastModified");
		}
		if (importContext.importOptions.getUpdateOption() == ImportUpdate.NEVER) {
			dupObjectNoUpdateMessage(item.source.getObject(), targetDLM, sourceDLM);
			return true;
		}
		/*
		 * Now the option is treated as IF_NEWER.
		 * If the source is missing DateLastModified, don't update. If only
		 * the target is missing it, go ahead and update.
		 */
		if (sourceDLM == null) {
			dupObjectNoUpdateMessage(item.source.getObject(), targetDLM, sourceDLM);
			return true;
		}
		// Reached only with a source date, so a target lacking DateLastModified is always updated.
		if (targetDLM == null) {
			return false;
		}
		// Equal timestamps are skipped. Only a strictly newer source updates the target.
		if (sourceDLM.compareTo(targetDLM) <= 0) { // source object not > target
			dupObjectNoUpdateMessage(item.source.getObject(), targetDLM, sourceDLM);
			return true;
		}
		return false;
	}

	/**************************************************************************
	 * Logging methods follow
	 *************************************************************************/
	/**
	 * Common logging routine for when creation option is set to never and
	 * there's no target object
	 */
	private void newObjectNoCreateMessage(IndependentlyPersistableObject source) {
		String classId = getObjectClassId(source);
		String objectName = getObjectName(source);
		importContext.logger.info(LocalizableText.IMEX_IMPORT_NO_TARGET_CREATE_NEVER,
				new Object[] { objectName, source.getObjectReference().getObjectIdentity(),
				source.getObjectReference().getClassIdentity(), classId });
		importContext.skipped.incrementAndGet();
	}

	/**
	 * Common logging routine for when update option is turned off and the
	 * target object exists
	 */
	private void dupObjectNoUpdateMessage(IndependentlyPersistableObject source,
			Date targetDLM, Date sourceDLM) {
		String classId = getObjectClassId(source);
		String objectName = getObjectName(source);
		// Under IF_NEWER, shouldSkip calls this only when sourceDLM is null or both dates are
		// present, so targetDLM is non-null wherever after() is used.
		if ((importContext.importOptions.getUpdateOption() == ImportUpdate.IF_NEWER)) {
			if (sourceDLM == null && targetDLM == null) {
				importContext.logger.info(LocalizableText.IMEX_IMPORT_DUP_NO_DLM_SOURCE_DEST_IF_NEWER, new Object[] {
						objectName, source.getObjectReference().getObjectIdentity(),
						source.getObjectReference().getClassIdentity(), classId });
			} else if (sourceDLM == null && targetDLM != null) {
				importContext.logger.warn(LocalizableText.IMEX_IMPORT_DUP_NO_DLM_SOURCE_IF_NEWER,
						new Object[] { objectName,
						source.getObjectReference().getObjectIdentity(),
						source.getObjectReference().getClassIdentity(), classId, targetDLM.toString() });
			} else if (targetDLM.after(sourceDLM)) {
				importContext.logger.warn(LocalizableText.IMEX_IMPORT_OBJECT_NOT_NEWER, new Object[] {
						objectName, source.getObjectReference().getObjectIdentity(),
						source.getObjectReference().getClassIdentity(), classId, sourceDLM.toString(),
						targetDLM.toString() });
			} else if (targetDLM.compareTo(sourceDLM) == 0) {
				importContext.logger.info(LocalizableText.IMEX_IMPORT_OBJECT_NOT_NEWER_SYNC,
						new Object[] { objectName,
						source.getObjectReference().getObjectIdentity(),
						source.getObjectReference().getClassIdentity(), classId, sourceDLM.toString(),
						targetDLM.toString() });
			}
		} else if (importContext.importOptions.getUpdateOption() == ImportUpdate.NEVER) {
			if (sourceDLM == null && targetDLM == null) {
				importContext.logger.info(LocalizableText.IMEX_IMPORT_DUP_NO_DLM_SOURCE_DEST_NEVER, new Object[] {
						objectName, source.getObjectReference().getObjectIdentity(),
						source.getObjectReference().getClassIdentity(), classId });
			} else if (sourceDLM == null && targetDLM != null) {
				importContext.logger.warn(LocalizableText.IMEX_IMPORT_DUP_NO_DLM_SOURCE_NEVER,
						new Object[] { objectName,
						source.getObjectReference().getObjectIdentity(),
						source.getObjectReference().getClassIdentity(), classId, targetDLM.toString() });
			} else if (sourceDLM != null && targetDLM == null) {
				importContext.logger.warn(LocalizableText.IMEX_IMPORT_DUP_NO_DLM_TARGET_NEVER,
						new Object[] { objectName,
						source.getObjectReference().getObjectIdentity(),
						source.getObjectReference().getClassIdentity(), classId, sourceDLM.toString() });
			} else if (targetDLM.compareTo(sourceDLM) == 0) {
				importContext.logger.info(LocalizableText.IMEX_IMPORT_DUP_DTOK, new Object[] {
						objectName,
						source.getObjectReference().getObjectIdentity(),
						source.getObjectReference().getClassIdentity(), classId, sourceDLM.toString(),
						targetDLM.toString() });
			} else {
				importContext.logger.warn(LocalizableText.IMEX_IMPORT_DUP_OUT_OF_SYNC,
						new Object[] { objectName,
						source.getObjectReference().getObjectIdentity(),
						source.getObjectReference().getClassIdentity(), classId, sourceDLM.toString(),
						targetDLM.toString() });

			}
		}
		// Counted on every call, even when no message branch matched.
		importContext.skipped.incrementAndGet();
	}

	/**
	 * Utility method to get the class identifier for an object.
	 */
	protected String getObjectClassId(IndependentlyPersistableObject ipo) {
		// Stays empty when no class description is found.
		String classId = "";
		InstantiatingScope is = importContext.getInstantiatingScope(ipo.getObjectReference());
		ClassDescription cd = Util.getClassDescription(is, ipo, importContext);
		if (cd != null) {
			classId = cd.get_Id().toString();
		}
		return classId;
	}

	/**
	 * Utility method to get a display name for the object
	 */
	protected String getObjectName(IndependentlyPersistableObject ipo) {
		// The name is DisplayName, then Name, then the object id.
		String objectName = "";
		if (ipo.getProperties().isPropertyPresent("DisplayName")) {
			objectName = ipo.getProperties().getStringValue("DisplayName");
		} else if (ipo.getProperties().isPropertyPresent("Name")) {
			objectName = ipo.getProperties().getStringValue("Name");
		} else {
			objectName = ipo.getObjectReference().getObjectIdentity();
		}
		return objectName;
	}

	/**
	 * Prepares an existing object for update: sets up the version pending
	 * action for Documents, applies content updates and drops properties
	 * that must not be updated.
	 */
	public void prepareObjectForUpdate(
			IndependentlyPersistableObject targetUpdate,
			ImportPrefetchItem item, ImporterImpl importer) {
		boolean updateContent = false;
		Object pendingAction = null;
		/*
		 * Special handling for Documents in for inprocess/reservation state
		 */
		if (targetUpdate instanceof Document) {
			Properties sourceProps = item.source.getObject().getProperties();
			// The source must carry MinorVersionNumber and VersionStatus, and the target
			// VersionStatus and IsReserved.
			int minorVersion = sourceProps.getInteger32Value("MinorVersionNumber");
			Date dateCheckedIn = (sourceProps.isPropertyPresent("DateCheckedIn") ? sourceProps
					.getDateTimeValue("DateCheckedIn") : null);
			int vsi = sourceProps.getInteger32Value("VersionStatus");
			VersionStatus versionStatusSource = VersionStatus.getInstanceFromInt(vsi);
			vsi = item.target.getProperties().getInteger32Value("VersionStatus");
			VersionStatus versionStatusTarget = VersionStatus.getInstanceFromInt(vsi);
			boolean isReservedTarget = item.target.getProperties().getBooleanValue("IsReserved");

			// a target reservation is checked in when the source is no reservation,
			// keeping the source's DateCheckedIn
			if ((versionStatusSource != VersionStatus.RESERVATION)
					&& (versionStatusTarget == VersionStatus.RESERVATION)) {
				// Example: source 2.0 (minor 0) gets Checkin(false, false), while 2.1 gets
				// Checkin(false, true).
				if (minorVersion == 0) {
					pendingAction = new Checkin(false, false);
				} else {
					pendingAction = new Checkin(false, true);
				}

				targetUpdate.getProperties().putValue("DateCheckedIn", dateCheckedIn);

			} else if ((versionStatusSource == VersionStatus.IN_PROCESS)
					&& (versionStatusTarget == VersionStatus.RELEASED) && !isReservedTarget) {
				pendingAction = new DemoteVersion();
			} else if ((versionStatusSource == VersionStatus.RELEASED)
					&& (versionStatusTarget == VersionStatus.IN_PROCESS) && !isReservedTarget) {
				pendingAction = new PromoteVersion();
			}
			// if the target is a reservation, its content gets updated too
			if (versionStatusTarget == VersionStatus.RESERVATION) {
				updateContent = true;
			}
			// DateCheckedIn is sent only with a checkin.
			if( (pendingAction instanceof Checkin ) == false) {
				targetUpdate.getProperties().removeFromCache("DateCheckedIn");
			}
		}
		if (updateContent || targetUpdate instanceof Annotation) {
			importer.applyContentUpdates(targetUpdate, item.target);
		}
		InstantiatingScope is = importContext.getInstantiatingScope(targetUpdate.getObjectReference());
		ClassDescription cd = Util.getClassDescription(is, targetUpdate, importContext);
		Util.dropPropertiesForUpdate(cd, targetUpdate, null, updateContent, item.source.getObject(), item.target, importContext.logger);
		// Creator and DateCreated are never sent on an update.
		targetUpdate.getProperties().removeFromCache("Creator");
		targetUpdate.getProperties().removeFromCache("DateCreated");

		if (targetUpdate instanceof Folder) {
			// The root folder keeps its parent and name.
			if (targetUpdate.getObjectReference().getObjectIdentity().equalsIgnoreCase(fnStr_RootFolder)) {
				targetUpdate.getProperties().removeFromCache(new String[] { "Parent", "FolderName" });
				// drop IsHiddenContainer when it has no value
				if (targetUpdate.getProperties().isPropertyPresent("IsHiddenContainer")) {
					Property prop = targetUpdate.getProperties().get("IsHiddenContainer");
					if (prop.getState() == PropertyState.NO_VALUE) {
						targetUpdate.getProperties().removeFromCache("IsHiddenContainer");
					}
				}
			}
		}
		// Any pending actions already on the object are discarded, so only the action computed
		// above is sent.
		targetUpdate.clearPendingActions();
		targetUpdate.setUpdateSequenceNumber(null);

		if (pendingAction != null) {
			targetUpdate.addPendingAction((PendingAction) pendingAction);
		}
	}

	/**
	 * Adds a new version to an existing version series by checking out the
	 * current version and checking in the reservation built from the source.
	 *
	 * @return {@code false} if the current version is already a reservation
	 */
	private boolean prepareNewVersionInVersionSeries(ImportPrefetch val, ImportPrefetchItem item, Document targetUpdate, Document curVer, UpdatingBatch batch) {
		// When the current version is already a reservation, an error is logged and nothing is
		// added to the batch.
		if ((curVer != null) && (curVer.get_VersionStatus() == VersionStatus.RESERVATION)) {
			importContext.error(item.source.getObject(), null,
					LocalizableText.IMEX_IMPORT_RESERVATION_EXISTS, new Object[] {item.source.getObject().getObjectReference().toString()});
			return false;
		}
		targetUpdate.clearPendingActions();
		Integer minorVer = item.source.getObject().getProperties().getInteger32Value("MinorVersionNumber");
		Integer vst = item.source.getObject().getProperties().getInteger32Value("VersionStatus");
		Date dateCheckedIn = item.source.getObject().getProperties().getDateTimeValue("DateCheckedIn");
		Date dateLastModified = item.source.getObject().getProperties().getDateTimeValue("DateLastModified");
		String lastModifier = item.source.getObject().getProperties().getStringValue("LastModifier");
		VersionStatus versionStatus = null;
		if (vst != null) {
			versionStatus = VersionStatus.getInstanceFromInt(vst.intValue());
		}

		Date curVerDateLastMod = curVer.getProperties().getDateTimeValue("DateLastModified");
		// The reservation takes the id of the imported document, so the new version keeps the
		// source object's identity rather than a server-assigned one.
		Id reservationId = new Id(targetUpdate.getObjectReference().getObjectIdentity());
		Property contentElements = null;

		// ContentElements is held aside and removed so dropPropertiesForUpdate never sees it. It
		// is put back only on the reservation.
		if (targetUpdate.getProperties().isPropertyPresent("ContentElements")) {
			contentElements = targetUpdate.getProperties().get("ContentElements");
		}
		targetUpdate.getProperties().removeFromCache("ContentElements");
		targetUpdate.getProperties().removeFromCache("DateCheckedIn");
		// The current version's DateLastModified and LastModifier are removed and put back with
		// the same values, so they are set explicitly on the checkout save.
		if (importContext.importOptions.isSet(ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES)) {
			String curVerLastModifier = curVer.getProperties().getStringValue("LastModifier");

			if (curVerDateLastMod != null) {
				curVer.getProperties().removeFromCache("DateLastModified");
				curVer.getProperties().putValue("DateLastModified", curVerDateLastMod);
			}
			if (curVerLastModifier != null) {
				curVer.getProperties().removeFromCache("LastModifier");
				curVer.getProperties().putValue("LastModifier", curVerLastModifier);
			}
		}
		// determine class id of the target
		ObjectStore os = importContext.getObjectStore(targetUpdate.getObjectReference().getObjectStoreIdentity());
		ClassDescription cd = Util.getClassDescription(os, targetUpdate, importContext);
		PropertiesImpl chkoutProps = new PropertiesImpl();
		// Properties dropped from the update are collected in chkoutProps and sent with the
		// checkout instead.
		Util.dropPropertiesForUpdate(cd, targetUpdate, chkoutProps, false, item.source.getObject(), item.target, importContext.logger);

		// The checkout is added to the batch before the reservation, so the
		// reservation it creates precedes that reservation's own update in the same batch.
		curVer.checkout(ReservationType.COLLABORATIVE, reservationId, targetUpdate.getObjectReference().getClassIdentity(), chkoutProps);
		curVer.setUpdateSequenceNumber(null);
		// Both the checked-out version and the reservation share the VersionSeries property taken
		// from targetUpdate.
		Property vs = (Property) ((EngineObjectImpl) targetUpdate).getInternalMembers().get("VersionSeries");
		((EngineObjectImpl) curVer).getInternalMembers().put("VersionSeries", vs);

		batch.add(curVer, null);

		// Create a newly built phantom Document to be the reservation
		RepositoryIdentity resOR = (RepositoryIdentity) ((ObjectReferenceBase) curVer.getObjectReference()).clone();
		resOR.setObjectId(reservationId);
		Document res = (Document) ObjectFactory.getInstance(resOR, curVer.getSuperClasses(), importContext.domain.getConnection());
		// add our updated properties to the document
		((EngineObjectImpl) res).setProperties((PropertiesImpl) targetUpdate.getProperties());
		// now patch up a couple of properties by hand
		((EngineObjectImpl) res).getInternalMembers().put("VersionSeries", vs);
		if (contentElements != null) {
			((PropertiesImpl) res.getProperties()).put(contentElements);
		}

		// check in to move the updated props to the new checkin, but only if the object is to be checked in
		if ((versionStatus != null) && (versionStatus != VersionStatus.RESERVATION)) {
			// determine checkin type using version/status info if applicable
			if ((minorVer != null) && (minorVer.intValue() == 0)) {
				// check in as major version
				res.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
			} else {
				res.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MINOR_VERSION);
			}
			if (importContext.importOptions.isSet(ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES)) {
				res.getProperties().putValue("DateCheckedIn", dateCheckedIn);
			}
		}

		if (importContext.importOptions.isSet(ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES)) {
			res.getProperties().putValue("DateLastModified", dateLastModified);
			res.getProperties().putValue("LastModifier", lastModifier);
		}
		// This caches res only when it got a Checkin above, since hasCheckinAction requires one.
		checkForNewCurrentVersion(val, item, res);
		// place back on batch
		batch.add(res, null);
		return true;
	}
}
