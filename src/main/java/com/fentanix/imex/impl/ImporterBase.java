package com.fentanix.imex.impl;

import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ImportOptions.ImportOption;
import com.fentanix.imex.ImportStatus;
import com.fentanix.imex.ImportUpdate;
import com.fentanix.imex.impl.BlockedObject.MissingReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class for all importers to extend.
 *
 */
public abstract class ImporterBase {
	private static BaseLogger debugTrace = BaseLogger.getBaseLogger(ImporterBase.class, SubSystem.API);

	public ImportContext importContext = null;

	/**
	 * Constructor to create importer base instance.
	 */
	protected ImporterBase(ImportContext importContext) {
		this.importContext = importContext;
	}

	/**
	 * Commit the batch to the server, and deal with any exceptions. After the batch
	 * has been processed call the postProcessBatch method.
	 */
	public void processBatch(UpdatingBatch ub, int itemsInBatch, boolean processingBlocked, boolean processingMeta) {
		try {
			// Stop if the import has been asked to stop.
			if (importContext.shouldStop()) {
				return;
			}

			TimerMeasurement tm = new TimerMeasurement();
			// In audit-only mode nothing is sent to the server, yet unblocking still runs as
			// though the batch had been committed.
			if (!importContext.importOptions.isSet(ImportOption.AUDIT_ONLY)) {
				if (debugTrace.isDetailTraceEnabled()) {
					debugTrace.traceDetail("Commiting import batch to the server. processingBlocked: "
							+ processingBlocked + " ,processingMeta: " + processingMeta);
				}
				if (MeasurementLogger.Import.isEnabled())
					tm.start();
				try {
					ub.updateBatch();
				} finally {
					if (MeasurementLogger.Import.isEnabled()) {
						tm.stop();
						Statistics.addMeasurementValue(MeasurementLogger.Import.TIME_SPENT_BATCH_EXECUTION, tm);
					}
				}
			}

			// Metadata batches never take part in blocked-object tracking.
			if (processingMeta == false) {
				if (MeasurementLogger.Import.isEnabled())
					tm.start();
				try {
					unBlockWaiting(ub);
				} finally {
					if (MeasurementLogger.Import.isEnabled()) {
						tm.stop();
						Statistics.addMeasurementValue(MeasurementLogger.Import.TIME_SPENT_UNBLOCK_WAITING, tm);
					}
				}

			}

		} catch (EngineRuntimeException ere) {
			if (debugTrace.isDetailTraceEnabled()) {
				debugTrace.traceDetail(Exceptions.printStackTrace(ere));
			}
			// A failed batch is retried one object at a time, except in audit-only mode, where the
			// failure is only traced.
			if (!importContext.importOptions.isSet(ImportOption.AUDIT_ONLY)) {
				TimerMeasurement tm = new TimerMeasurement();
				if (MeasurementLogger.Import.isEnabled())
					tm.start();
				try {
					// try to update by object.
					performBatchByObject(ub, processingBlocked);
				} finally {
					if (MeasurementLogger.Import.isEnabled()) {
						tm.stop();
						Statistics.addMeasurementValue(MeasurementLogger.Import.TIME_SPENT_BATCH_RECOVERY, tm);
					}
				}
			}
		} finally {
			// Runs on every path, including the early stop and a failed retry, so content streams
			// never outlive the batch.
			importContext.closeAllContentStreams();

		}

		// Reached only when no exception escapes. The early return on a stop request also skips
		// it, although the finally above still closes the content streams.
		postProcessBatch(ub);
	}

	/**
	 * Called after the batch has been processed.
	 */
	protected abstract void postProcessBatch(UpdatingBatch ub);

	/**
	 * Called upon a failure to process a batch. This is where we re-try object by
	 * object.
	 */
	protected abstract void performBatchByObject(UpdatingBatch ub, boolean processingBlocked);

	/**
	 * Add an error message to the error report file
	 * 
	 * @param ipo
	 * @param ere
	 * @param msg
	 * @param args
	 */
	protected void error(IndependentlyPersistableObject ipo, EngineRuntimeException ere, LocalizableText msg,
			Object args[]) {
		// This overload always puts the exception in the log.
		importContext.error(ipo, ere, msg, args, true);
	}

	/**
	 * @param ipo
	 * @param ere
	 * @param msg
	 * @param args
	 * @param includeExceptionInLog
	 */
	protected void error(IndependentlyPersistableObject ipo, EngineRuntimeException ere, LocalizableText msg,
			Object args[], boolean includeExceptionInLog) {
		importContext.error(ipo, ere, msg, args, includeExceptionInLog);
	}

	/**
	 * Determine whether the property can be processed. This avoids the processing
	 * of a property because the requisite import option was not set. Used for the
	 * "Permissions", "Owner", "CmRetentionDate" and "StorageArea" properties.
	 * 
	 * @param propertyName The property name
	 * @return false if the property has been excluded through the use of the
	 *         appropriate import option
	 */
	protected boolean canMap(String propertyName) {

		if (!importContext.importOptions.isSet(ImportOption.IMPORT_PERMISSION_LIST)) {
			if (propertyName.equals("Permissions")) {
				return false;
			}
		}
		if (!importContext.importOptions.isSet(ImportOption.IMPORT_OWNER)) {
			if (propertyName.equals("Owner")) {
				return false;
			}
		}

		if (!importContext.importOptions.isSet(ImportOption.IMPORT_INSTANCE_RETENTION)) {
			if (propertyName.equals("CmRetentionDate")) {
				return false;
			}
		}
		
		// StorageArea is dropped when a storage policy was given for the import, or when storage
		// policy import is not enabled.
		if (propertyName.equals("StorageArea") && (importContext.storagePolicy!=null || !importContext.importOptions.isSet(ImportOption.IMPORT_STORAGE_POLICY))) {
			return false;
		}

		return true;
	}

	/**
	 * Called when a duplicate object is encountered that cannot be updated.
	 * 
	 * @param domain
	 * @param origEx
	 * @param ipo
	 */
	protected void dupObjectNoUpdateMessage(Domain domain, EngineRuntimeException origEx,
			IndependentlyPersistableObject ipo, Date targetDateLastMod, String objectName, String classId,
			ImportUpdate updateOption) {
		// A target date is fetched only when the caller has none.
		if (targetDateLastMod == null) {
			ObjectStore os = Factory.ObjectStore.getInstance(domain, ipo.getObjectReference().getObjectStoreIdentity());
			targetDateLastMod = getDateLastModified(os, ipo.getObjectReference());
		}
		Date sourceDLM = (Date) ((EngineObjectImpl) ipo).getInternalMembers().get("DateLastModified");
		if (sourceDLM != null) {
			// Under IF_NEWER a newer target logs a warning and an equal date logs info. An older
			// target logs nothing but is still counted as skipped, as does a target with no date.
			if (updateOption == ImportUpdate.IF_NEWER && targetDateLastMod != null) {
				if (targetDateLastMod.after(sourceDLM)) {
					importContext.logger.warn(LocalizableText.IMEX_IMPORT_OBJECT_NOT_NEWER,
							new Object[] { objectName, ipo.getObjectReference().getObjectIdentity(),
									ipo.getObjectReference().getClassIdentity(), classId, sourceDLM.toString(),
									targetDateLastMod.toString() });
				} else if (targetDateLastMod.compareTo(sourceDLM) == 0) {
					importContext.logger.info(LocalizableText.IMEX_IMPORT_OBJECT_NOT_NEWER_SYNC,
							new Object[] { objectName, ipo.getObjectReference().getObjectIdentity(),
									ipo.getObjectReference().getClassIdentity(), classId, sourceDLM.toString(),
									targetDateLastMod.toString() });
				}
			} else if (updateOption == ImportUpdate.NEVER && targetDateLastMod != null) {
				if (targetDateLastMod.compareTo(sourceDLM) == 0) {
					importContext.logger.info(LocalizableText.IMEX_IMPORT_DUP_DTOK,
							new Object[] { objectName, ipo.getObjectReference().getObjectIdentity(),
									ipo.getObjectReference().getClassIdentity(), classId, sourceDLM.toString(),
									targetDateLastMod.toString() });
				} else {
					importContext.logger.warn(LocalizableText.IMEX_IMPORT_DUP_OUT_OF_SYNC,
							new Object[] { objectName, ipo.getObjectReference().getObjectIdentity(),
									ipo.getObjectReference().getClassIdentity(), classId, sourceDLM.toString(),
									targetDateLastMod.toString() });
				}
			}
			// Every duplicate with a source DateLastModified counts as skipped, whatever the
			// update option.
			importContext.skipped.incrementAndGet();
		} else {
			// With no source DateLastModified the object is reported as an error and is not
			// counted as skipped.
			error(ipo, null, LocalizableText.IMEX_IMPORT_MISSING_DATE_LAST_MODIFIED,
					new Object[] { ipo.getObjectReference().toString() });
		}
		if (debugTrace.isDetailTraceEnabled() && origEx != null) {
			debugTrace.traceDetail(Exceptions.printStackTrace(origEx));
		}
	}

	/**
	 * Finds the DateLastModified property of an IO
	 * 
	 * @param is Instantiating Scope to get the target object from
	 * @param or IO whose properties we need to read
	 * @return DateLastModified Date Last Modified
	 */
	protected Date getDateLastModified(InstantiatingScope is, ObjectReference or) {
		Date dateLastModified = null;
		PropertyFilter pf = new PropertyFilter();
		// The fetch asks only for DateLastModified. The result stays null when the server does not
		// return it.
		pf.addIncludeProperty(0, null, Boolean.FALSE, "DateLastModified", null);
		IndependentObject io = is.fetchObject(or.getClassIdentity(), or.getObjectIdentity(), pf);
		if (io.getProperties().isPropertyPresent("DateLastModified")) {
			Property dlm = io.getProperties().get("DateLastModified");
			dateLastModified = dlm.getDateTimeValue();
		}
		return dateLastModified;
	}

	/**
	 * Used strictly for reporting the class id of an object. This method wraps the
	 * Util.getClassDescription method. If no class description is found then an
	 * empty string is returned
	 * 
	 * @return The class id or an empty string if not found
	 */
	protected String getObjectClassId(IndependentlyPersistableObject ipo) {
		String classId = "";
		InstantiatingScope is = importContext.getInstantiatingScope(ipo.getObjectReference());
		ClassDescription cd = Util.getClassDescription(is, ipo, importContext);
		if (cd != null) {
			classId = cd.get_Id().toString();
		}
		return classId;
	}

	/**
	 * Finds the object name if possible, if it cannot find a name, it returns the
	 * GUID of the object
	 * 
	 * @param ipo Independently persistable object
	 * @return Object name
	 */
	protected String getObjectName(IndependentlyPersistableObject ipo) {
		String objectName = "";
		HashMap internalProps = ((EngineObjectImpl) ipo).getInternalMembers();
		// DisplayName is preferred over Name. The object identity is used only when neither key
		// exists.
		if (internalProps.containsKey("DisplayName")) {
			objectName = (String) ((EngineObjectImpl) ipo).getInternalMembers().get("DisplayName");
		} else if (internalProps.containsKey("Name")) {
			objectName = (String) ((EngineObjectImpl) ipo).getInternalMembers().get("Name");
		} else {
			objectName = ipo.getObjectReference().getObjectIdentity();
		}
		return objectName;
	}

	/**
	 * Find Object Valued Properties on this ipo object.
	 * 
	 * @param ipo EngineObject to check for OVPs
	 * @return ovps ArrayList of object references/objects
	 */
	protected ArrayList findOVPs(IndependentlyPersistableObject ipo) {
		ArrayList ovps = new ArrayList();
		PropertiesImpl props = (PropertiesImpl) ipo.getProperties();
		Iterator it = props.iterator();
		while (it.hasNext()) {
			PropertyImpl prop = (PropertyImpl) it.next();
			// Only object-valued properties with a non-null reference are collected. Duplicates
			// are kept.
			if (prop instanceof PropertyEngineObject) {
				ObjectReference or = prop.getObjectReference();
				if (or != null) {
					ovps.add(prop.getObjectReference());
				}

			}
		}
		return ovps;
	}

	/**
	 * Find if an referenced EngineObject exists on the server. If it does not exist
	 * then assume that it will be processed later and the referencing object will
	 * be updated after.
	 * 
	 * @param ovps ArrayList of object references/objects
	 * 
	 * @return missing ArrayList of IndependentObjects that are missing from the
	 *         destination.
	 */
	protected ArrayList findMissingObjects(ArrayList ovps) {

		ArrayList missing = new ArrayList();

		// retrieve the ID property. we don't want any others.
		PropertyFilter pf = new PropertyFilter();
		// All references are retrieved in one batch that asks only for Id, which keeps the
		// existence check to one round trip.
		pf.addIncludeProperty(0, null, null, "Id", null);

		RetrievingBatch rb = RetrievingBatch.createRetrievingBatchInstance(importContext.domain);
		Iterator it = ovps.iterator();
		while (it.hasNext()) {
			ObjectReference or = (ObjectReference) it.next();
			InstantiatingScope is = importContext.getInstantiatingScope(or);
			IndependentObject io = is.getObject(or.getClassIdentity(), or.getObjectIdentity());

			rb.add(io, pf);

		}

		rb.retrieveBatch();

		// get the BatchItemHandles, no filter
		List<BatchItemHandle> bIHandleList = rb.getBatchItemHandles(null);
		Iterator iter = bIHandleList.iterator();
		while (iter.hasNext()) {
			BatchItemHandle item = (BatchItemHandle) iter.next();
			if (item.hasException()) {
				EngineRuntimeException thrown = item.getException();
				// Only E_OBJECT_NOT_FOUND counts as missing. Items failing with any other
				// exception are left out of the result.
				if (thrown.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
					missing.add(item.getObject());
				}

			}
		}

		return missing;
	}

	/**
	 * Create a BlockedObject instance. the object that will get put into the
	 * ImportContext's blockedObjs map.
	 * 
	 * @param ipo               Independently persistable object.
	 * @param missingReferences ArrayList of missing references.
	 */

	protected BlockedObject createBlockedObjectInstance(IndependentlyPersistableObject ipo, ArrayList missingReferences) {
		InstantiatingScope is = importContext.getInstantiatingScope(ipo.getObjectReference());
		ClassDescription cd = Util.getClassDescription(is, ipo, importContext);
		BlockedObject bo = new BlockedObject(ipo);
		// Walks the class's property descriptions, so only properties defined on the class can
		// become missing references.
		PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
		Iterator iter = pdl.iterator();
		while (iter.hasNext()) {
			PropertyDescription pd = (PropertyDescription) iter.next();
			if (!ipo.getProperties().isPropertyPresent(pd.get_SymbolicName())) {
				continue;
			}
			PropertyImpl nProp = (PropertyImpl) ipo.getProperties().get(pd.get_SymbolicName());
			if (nProp instanceof PropertyEngineObject) {
				ObjectReference or = nProp.getObjectReference();
				if (or != null) {
					Iterator it = missingReferences.iterator();
					while (it.hasNext()) {
						IndependentObject ipo1 = (IndependentObject) it.next();
						// Identities are compared case-insensitively. The break records each
						// property at most once, even if several missing objects were listed.
						if (ipo1.getObjectReference().getObjectIdentity().equalsIgnoreCase(or.getObjectIdentity())) {
							// Keeps the required and settable-only-on-create flags, which later
							// decide whether the object can be created with this reference null.
							bo.addMissingReference(nProp, pd.get_IsValueRequired(),
									pd.get_Settability().equals(PropertySettability.SETTABLE_ONLY_ON_CREATE)); // there
																												// may
																												// be
																												// many
																												// missing
																												// references
																												// per
																												// ipo.
							// keep track of this reference.
							addForReverseLookup(ipo1.getObjectReference().getObjectIdentity(),
									ipo.getObjectReference().getObjectIdentity());
							break;
						}

					} // while
				} // if or!=null

			} // if nProp

		} // while

		// a document also depends on the blocked version of its VersionSeries
		if (ipo instanceof Document) {
			// The dependency on the earlier version is added as a synthetic "DependentOnVersion"
			// property marked required. The document therefore cannot be created before that
			// version.
			Property vs = (Property) ((EngineObjectImpl) ipo).getInternalMembers().get("VersionSeries");
			if (vs != null) {
				String versionSeriesId = vs.getIdValue().toString();
				IndependentlyPersistableObject currVer = (IndependentlyPersistableObject) importContext.versionSer
						.get(versionSeriesId);
				if (currVer != null) {
					PropertyEngineObjectImpl prop = new PropertyEngineObjectImpl(ImportContext.dummyVersionDependency, currVer,
							(byte) 7); // new property on a virtual class for dependency.
					bo.addMissingReference(prop, true, false);
					addForReverseLookup(currVer.getObjectReference().getObjectIdentity(),
							ipo.getObjectReference().getObjectIdentity());
				}
			}
		}
		return bo;
	}

	/**
	 * Create a simple BlockedObject instance. the object that will get put into the
	 * ImportContext's blockedObjs map.
	 * 
	 * @param ipo             Independently persistable object.
	 * @param versionSeriesId Object ref id (GUID) of the VersionSeries.
	 */
	protected BlockedObject createBlockedObjectInstance(IndependentlyPersistableObject ipo, String versionSeriesId) {
		IndependentlyPersistableObject currVer = (IndependentlyPersistableObject) importContext.versionSer
				.get(versionSeriesId);
		BlockedObject bo = new BlockedObject(ipo);
		PropertyEngineObjectImpl prop = new PropertyEngineObjectImpl(ImportContext.dummyVersionDependency, currVer, (byte) 7); // new
																												// property
																												// on a
																												// virtual
																												// class
																												// for
																												// dependency.
		bo.addMissingReference(prop, true, false);
		// currVer must not be null. The only caller here first checks that versionSer contains
		// versionSeriesId.
		addForReverseLookup(currVer.getObjectReference().getObjectIdentity(),
				ipo.getObjectReference().getObjectIdentity());

		return bo;
	}

	/**
	 * a reverse lookup mechanism for the object to check whether an object that was
	 * blocked before because it didn't reference an object that has now been
	 * created. the referenced property value is then checked when the entire
	 * batches are processed.
	 * 
	 * When we create a new blocked object because it refers to an object that is
	 * available, make sure that we store the referenced Id and the referencing Id.
	 * That way, once the entire batch has been processed, we can find what has been
	 * referencing this object and that can now be updated.
	 */
	private void addForReverseLookup(String referenced, String referencing) {
		// Maps a referenced id to a list of the ids that refer to it. The same referencing id may
		// appear more than once when several of its properties point at one object.
		if (importContext.blockedProcessed.containsKey(referenced)) {
			ArrayList referencedList = (ArrayList) importContext.blockedProcessed.get(referenced);
			referencedList.add(referencing);
		} else {
			ArrayList referencedList = new ArrayList();
			referencedList.add(referencing);
			importContext.blockedProcessed.put(referenced, referencedList);
		}
	}

	/**
	 * Build the list of blocked objects whose references can be resolved.
	 * 
	 * @return ArrayList can - list of BlockedObjects
	 */
	public ArrayList<BlockedObject> createWorkList() {
		Set<String> keys = importContext.blockedObjs.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<BlockedObject> can = new ArrayList<BlockedObject>();
		ArrayList<BlockedObject> cant = new ArrayList<BlockedObject>();
		ArrayList<BlockedObject> trail = new ArrayList<BlockedObject>();
		while (it.hasNext()) {
			// get the BlockedObject itself
			String id = it.next();
			BlockedObject bo = (BlockedObject) importContext.blockedObjs.get(id);
			// check it against can and cant.
			if (can.contains(bo)) {
				continue;
			} else if (cant.contains(bo)) {
				continue;
			}
			trail.clear();
			// The trail is cleared per root, so a false result leaves no stale entries behind for
			// the next root.
			boolean process = processBlockedObject(bo, can, cant, trail);
			if (bo.getMissingReferences().size() == 0) {
				continue;
			} else if (process == false) {
				continue;
			} else {
				// Stops at the first root with missing references that resolves, so one call
				// yields that root plus whatever it depends on. Roots with no missing references
				// never stop the loop.
				break; // we only break once we have found a blocked object, one at a time.
			}
		}
		return can;
	}

	protected boolean processBlockedObject(BlockedObject bo, ArrayList<BlockedObject> can,
			ArrayList<BlockedObject> cant, ArrayList<BlockedObject> trail) {
		// if we get here, this bo was not in can or cant. so add it to the trail,
		// list.
		trail.add(bo);

		ArrayList<MissingReference> referencedList = bo.getMissingReferences();
		BlockedObject bo1 = null;
		Iterator<MissingReference> iter = referencedList.iterator();
		while (iter.hasNext()) {
			// we've found one of this object's references, get the referenced value.
			MissingReference mr = iter.next();
			PropertyImpl prop = (PropertyImpl) mr.getProperty();
			String referenceId = prop.getObjectReference().getObjectIdentity();

			if (((bo1 = (BlockedObject) importContext.blockedObjs.get(referenceId)) != null)) {
				if (cant.contains(bo1)) {
					return false;
				} else if (can.contains(bo1)) {
					continue;
				} else if (trail.contains(bo1)) {
					continue;
				}
			} else { // the referenced object is not in the blocked Objects list,
						// so this blocked object cannot be added to the work list.
				return false;
			}
			boolean canProcess = processBlockedObject(bo1, can, cant, trail);
			if (canProcess == false) {
				cant.add(bo1);
				return false;
			}
		}
		// if we get here, then this blocked object has been processed OK with no
		// unresolvable references.
		trail.remove(bo);
		// Added only after every reference has been followed, so in can an object always comes
		// after the blocked objects it depends on. For a cycle where A refers to B and B refers to
		// A, starting from A gives can = [B, A].
		can.add(bo);
		return true;
	}

	/**
	 * determine which blocked objects can now be processed.
	 * 
	 * @param workingList An ArrayList of previously blocked objecsts that need to be
	 *                    processed in a given order (as captured in the
	 *                    createWorkList method above.
	 * @return canProcess Map of the objects that can now be worked on because they
	 *         are not blocked anymore.
	 */
	public Map processWorkList(ArrayList<BlockedObject> workingList) {
		LinkedHashMap<String, BlockedObject> canProcess = new LinkedHashMap<String, BlockedObject>();
		LinkedHashMap<String, BlockedObject> cantProcess = new LinkedHashMap<String, BlockedObject>();

		boolean canprocess = true;

		Iterator<BlockedObject> iter = workingList.iterator();
		while (iter.hasNext()) {
			BlockedObject bo = iter.next();
			String id = bo.getBlockedObject().getObjectReference().getObjectIdentity();

			// get the list of this Object's missing references.
			ArrayList<MissingReference> referencedList = bo.getMissingReferences();
			canprocess = true;
			Iterator<MissingReference> it = referencedList.iterator();
			while (it.hasNext()) {
				// we've found one of this object's references, get the referenced value.
				MissingReference mr = it.next();
				PropertyImpl prop = (PropertyImpl) mr.getProperty();
				String referenceId = prop.getObjectReference().getObjectIdentity();

				// Required and settable-only-on-create references must already be creatable when
				// this object is created, so the target must be earlier in canProcess. Optional
				// references never block, because the object can be created with them null and
				// updated later.
				if (mr.isRequired() || mr.isSettableOnlyOnCreate()) {
					if (!canProcess.containsKey(referenceId)) {
						// if this missing reference is required or settable only on create and it's
						// not available to process, then we cannot process the entire obj
						canprocess = false;
						cantProcess.put(id, bo);
						break;
					}
				}

			}
			if (canprocess) {
				canProcess.put(id, bo);
			}

		}
		if (cantProcess.isEmpty() == false) {
			// check the cantProcess map against the current canProcess map. if any of the
			// objects in the cantProcess map are referencing the objects in the canProcess
			// map.
			// move from cantProcess to canProcess map.
			Iterator<String> iterS = cantProcess.keySet().iterator();
			while (iterS.hasNext()) {
				String id = iterS.next();
				BlockedObject bo = cantProcess.get(id);

				// get the list of this Object's missing references.
				ArrayList<MissingReference> referencedList = bo.getMissingReferences();
				canprocess = true;
				Iterator<MissingReference> it = referencedList.iterator();
				while (it.hasNext()) {
					// we've found one of this object's references, get the referenced value.
					MissingReference mr = it.next();
					PropertyImpl prop = (PropertyImpl) mr.getProperty();
					String referenceId = prop.getObjectReference().getObjectIdentity();

					// This second pass runs once, not until nothing changes. It needs every
					// reference, optional ones too, to be in canProcess. A promoted entry is
					// visible to the entries after it, but not to the ones before.
					if (canProcess.containsKey(referenceId)) {
						continue;
					} else { // it's cant work.
						canprocess = false;
						break;
					}

				}
				if (canprocess) {
					// it's can work. move to canProcess list.
					canProcess.put(id, bo);
					// remove from cantProcess list.
					iterS.remove();
				}

			}
		}

		if (cantProcess.size() > 0) { // this only happens on unresolved circular chains.
			// Anything still here must go. Objects that refer to it, directly or through others,
			// are pulled out of canProcess as well, before both groups are dropped from the
			// blocked map.
			findReferencesOfBlockedObjects(cantProcess, canProcess);
			removeObjectsFromBlockedMap(cantProcess);
			unResolvedCircularChainMessage(cantProcess);
		}

		// check needsUpdate and remove objects from the blockedMap since they can now
		// be removed and added.
		if (canProcess.size() > 0) {
			removeObjectsFromBlockedMap(canProcess);
			Iterator<String> iterS = canProcess.keySet().iterator();
			while (iterS.hasNext()) {
				String id = iterS.next();
				BlockedObject bo = canProcess.get(id);
				ArrayList referencedList = bo.getMissingReferences();
				// needsUpdate ends up true only when every remaining reference is optional. The
				// object is then created with those references null and updated afterwards. With
				// no references left, or with any required or settable-only-on-create one, it is
				// false.
				boolean needsUpdate = true; // but can be changed to false.
				if (referencedList.size() == 0) {
					bo.setNeedsUpdate(false);
					continue;
				}
				Iterator<MissingReference> it = referencedList.iterator();
				while (it.hasNext()) {
					MissingReference mr = it.next();
					if (mr.isRequired() || mr.isSettableOnlyOnCreate()) {
						// there is a missing reference that will make it impacted.
						needsUpdate = false;
						break;
					}
				}
				if (needsUpdate) {
					bo.setNeedsUpdate(true);
				} else {
					bo.setNeedsUpdate(false);
				}
			}

		}

		return canProcess;
	}

	/**
	 * Once a batch of objects have been committed to the server, find any objects
	 * waiting on these ipos and remove the reference from the object that was
	 * missing.
	 * 
	 * @param ub The batch that has been committed.
	 */
	protected void unBlockWaiting(UpdatingBatch ub) {
		List batchItems = ub.getBatchItemHandles(null);
		Iterator biter = batchItems.iterator();
		while (biter.hasNext()) {
			ArrayList referenced = null;
			BatchItemHandle item = (BatchItemHandle) biter.next();
			IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) item.getObject();
			String processedId = ipo.getObjectReference().getObjectIdentity();
			String processedPath = null;
			// for folders, also check the path.
			if (ipo instanceof Folder) {
				Property path = (Property) ((EngineObjectImpl) ipo).getInternalMembers().get("PathName");
				if (path != null) {
					processedPath = path.getStringValue();
					referenced = (ArrayList) importContext.blockedProcessed.get(processedPath);
				}
			}
			if (referenced == null) {
				referenced = (ArrayList) importContext.blockedProcessed.get(processedId);
			} else if (importContext.blockedProcessed.containsKey(processedId)) {
				// a folder may be waited for by its path and by its id
				referenced = new ArrayList(referenced);
				referenced.addAll((ArrayList) importContext.blockedProcessed.get(processedId));
			}
			if (referenced != null && referenced.size() > 0) {
				for (int i = 0; i < referenced.size(); i++) {
					String id = (String) referenced.get(i);
					BlockedObject bo;
					// Ids already taken out of the blocked map are skipped.
					if ((bo = (BlockedObject) importContext.blockedObjs.get(id)) != null) {

						// get the list of this object's references that were missing
						ArrayList referencedList = bo.getMissingReferences();
						Iterator iter = referencedList.iterator();
						while (iter.hasNext()) {
							MissingReference mr = (MissingReference) iter.next();
							PropertyImpl prop = (PropertyImpl) mr.getProperty();
							String referenceId = prop.getObjectReference().getObjectIdentity();

							// Case-insensitive match on the committed object's id. Matching
							// references are removed from the blocked object, and foundBlocked
							// reports that progress was made.
							if (referenceId.equalsIgnoreCase(processedId)) {
								// found a match, remove the reference.
								iter.remove();
								importContext.foundBlocked = true;
							}
							if (processedPath != null) {
								if (referenceId.equalsIgnoreCase(processedPath)) {
									// found a match, remove the reference.
									iter.remove();
									importContext.foundBlocked = true;
								}
							}

						}
					}

				}
				importContext.blockedProcessed.remove(processedId);
				if (processedPath != null)
					importContext.blockedProcessed.remove(processedPath);
			}
		}
	}

	/**
	 * Once a single object has been committed to the server, find any objects
	 * waiting on this ipo and remove the reference from the object that was missing.
	 * 
	 * @param ipo The object that has been committed.
	 */

	protected void unBlockWaiting(IndependentlyPersistableObject ipo) {
		String processedId = ipo.getObjectReference().getObjectIdentity();
		ArrayList referenced = null;
		String processedPath = null;
		// for folders, also check the path.
		if (ipo instanceof Folder) {
			Property path = (Property) ((EngineObjectImpl) ipo).getInternalMembers().get("PathName");
			if (path != null) {
				processedPath = path.getStringValue();
				referenced = (ArrayList) importContext.blockedProcessed.get(processedPath);
			}
		}
		if (referenced == null) {
			referenced = (ArrayList) importContext.blockedProcessed.get(processedId);
		} else if (importContext.blockedProcessed.containsKey(processedId)) {
			// a folder may be waited for by its path and by its id
			referenced = new ArrayList(referenced);
			referenced.addAll((ArrayList) importContext.blockedProcessed.get(processedId));
		}
		if (referenced != null && referenced.size() > 0) {
			for (int i = 0; i < referenced.size(); i++) {
				String id = (String) referenced.get(i);
				BlockedObject bo;
				if ((bo = (BlockedObject) importContext.blockedObjs.get(id)) != null) {

					// get the list of this object's references that were missing
					ArrayList referencedList = bo.getMissingReferences();
					Iterator iter = referencedList.iterator();
					while (iter.hasNext()) {
						MissingReference mr = (MissingReference) iter.next();
						PropertyImpl prop = (PropertyImpl) mr.getProperty();
						String referenceId = prop.getObjectReference().getObjectIdentity();

						if (referenceId.equalsIgnoreCase(processedId)) {
							// found a match, remove the reference.
							iter.remove();
							importContext.foundBlocked = true;
						}
						if (processedPath != null) {
							if (referenceId.equalsIgnoreCase(processedPath)) {
								// found a match, remove the reference.
								iter.remove();
								importContext.foundBlocked = true;
							}
						}

					}
				}

			}
			importContext.blockedProcessed.remove(processedId);
			if (processedPath != null)
				importContext.blockedProcessed.remove(processedPath);
		}
	}

	/**
	 * Create a copy of this blocked object that is in an updatable batch for the
	 * ImportContext as a possibly frozen object is in the blocked objects list.
	 * Just put in the OVPs, we'll check the rest later.
	 * 
	 * @param bo blocked object
	 * 
	 * @return EngineObjectImpl ipocopy
	 */
	protected EngineObjectImpl createCopyForUpdate(BlockedObject bo) {
		IndependentlyPersistableObject ipo = bo.getBlockedObject();

		EngineObjectImpl ipocopy = ObjectFactory.getInstance(ipo.getObjectReference(), ipo.getSuperClasses(),
				ipo.getConnection());

		// get the missing references and then we only need to refresh the OVPs that are
		// missing so we don't blank everything else.
		ArrayList referencedList = bo.getMissingReferences();

		Iterator it = referencedList.iterator();
		while (it.hasNext()) {
			MissingReference mr = (MissingReference) it.next();
			PropertyImpl prop = (PropertyImpl) mr.getProperty();
			// The new instance holds only the missing object-valued properties, so the update
			// writes just those and leaves the rest untouched.
			ipocopy.getPropertiesImpl().putValue(prop.getPropertyName(),
					(ObjectReferenceBase) prop.getObjectReference(), prop.getConnection());

		}
		return ipocopy;
	}

	/**
	 * Nullify the references on this object from the list of missing references.
	 * This is done on upload so that we are able to save the object and not raise
	 * any dependency issues. When this object comes up again to be updated later,
	 * the list of missing references will be restored since they will hopefully now
	 * be available.
	 * 
	 * @param bo blocked object
	 */
	protected EngineObjectImpl nullifyOVPForCreate(BlockedObject bo) {
		EngineObjectImpl ipo = (EngineObjectImpl) bo.getBlockedObject();
		// get the missing references and then we only need to update the OVPs that are
		// missing.
		ArrayList referencedList = bo.getMissingReferences();
		Iterator it = referencedList.iterator();
		while (it.hasNext()) {
			MissingReference mr = (MissingReference) it.next();
			PropertyImpl prop = (PropertyImpl) mr.getProperty();
			// Changes the blocked object in place. Its missing-reference list is kept, so
			// createCopyForUpdate can restore the references later.
			ipo.getPropertiesImpl().putValue(prop.getPropertyName(), (EngineObject) null);
		}

		return ipo;
	}

	/**
	 * Once objects have found all their references and updated successfully, we can
	 * remove them from the blocked map. Spin through the blockedObjs array, and if
	 * the Id is found, remove it from the blockedObjs Map.
	 * 
	 * @param removeList list of objects that should be removed from the map.
	 */
	protected void removeObjectsFromBlockedMap(Map removeList) {
		if (removeList.isEmpty() == false) {
			Set keys = removeList.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext()) {
				String id = (String) it.next();
				// Keys are object identities. Ids not in the map are ignored.
				if (importContext.blockedObjs.containsKey(id)) {
					importContext.blockedObjs.remove(id);
				}
			}
		}
	}

	/**
	 * Find the referencing objects so that we can indicate how many relationships
	 * need to be broken and where they are. This is passed the map of objects that
	 * we have been unable to process, cantProcess and the canProcess map of objects
	 * that can be processed.
	 * 
	 * Find objects in the blockedProcessed map that have the ids of any that we
	 * can't process. Any of those ids should also be added to the cantProcess list,
	 * and any of them removed from the canProcess map, then continue the for loop
	 * with this new cantProcess list the end loop just before we return to see if
	 * it made any adjustments, if not, we're done, we should have a complete list.
	 * 
	 * @param cantProcess objects that are still blocked, must be broken to
	 *                    imported.
	 * @param canProcess  objects that can be imported now.
	 */
	protected void findReferencesOfBlockedObjects(Map cantProcess, Map canProcess) {
		LinkedHashMap temp = new LinkedHashMap();
		boolean shouldContinue = true;
		ArrayList processed = new ArrayList();

		while (shouldContinue) {
			Iterator iter = cantProcess.keySet().iterator();
			BlockedObject bo = null;
			temp.clear();
			while (iter.hasNext()) {
				String id = (String) iter.next();
				if (processed.contains(id)) {
					continue;
				}
				processed.add(id);
				ArrayList referencing = (ArrayList) importContext.blockedProcessed.get(id);
				if (referencing == null) {
					continue;
				}
				Iterator it = referencing.iterator();
				while (it.hasNext()) {
					String ref = (String) it.next();
					if (cantProcess.containsKey(ref)) {
						continue;
					} else if (canProcess.containsKey(ref)) {
						canProcess.remove(ref);
					}
					// Only objects still in the blocked map are added. For an A-B cycle in
					// cantProcess, C referring to A is moved out of canProcess in the first round,
					// and D referring to C in the next round.
					if ((bo = (BlockedObject) importContext.blockedObjs.get(ref)) != null) {
						temp.put(ref, bo);
					}
				}
			}

			if (temp.size() > 0) {
				// The merge waits until the key-set walk is over, so cantProcess is never changed
				// while it is being iterated.
				cantProcess.putAll(temp);
			} else {
				// The loop ends on the first round that adds nothing. The processed list stops ids
				// from being expanded twice, and the blocked map is finite, so this always
				// happens.
				shouldContinue = false;
			}

		} // while continue

	}

	/**
	 * 
	 * For some reason, we are unable to find a referenced object. Perhaps it is
	 * available now after the transfer and perhaps it was caught in a transaction.
	 * We need to store this object until such time as the reference is now
	 * available.
	 * 
	 * In addition to stashing away the object, need to create a BlockedObject
	 * instance for it, and note which references within the xml content element
	 * need to be restored up on update. Store the exception, updage, and also add
	 * to the error report, in case we never find any reference.
	 * 
	 * This is used in several importers so it's abstracted to the ImporterBase
	 * 
	 * @param ere               exception thrown
	 * @param ipo               object we were trying to import
	 * @param processingBlocked True if we are processing a previously blocked object.
	 * 
	 */
	protected void handleObjectNotFound(EngineRuntimeException ere, IndependentlyPersistableObject ipo,
			boolean processingBlocked) {
		if (debugTrace.isDetailTraceEnabled()) {
			debugTrace.traceDetail(Exceptions.printStackTrace(ere));

		}
		// When processingBlocked is false, the object was not in the blocked map. A miss on an
		// object already taken from that map is treated as final.
		if (processingBlocked == false) { // don't use this part for any objects that we are currently working with
											// on the blockedObjs map.
			ArrayList OVPs = findOVPs(ipo);
			// check to see that we actually exported any FKs, if we didn't, then we have a
			// permanent error
			// that we cannot get rid of any OVPs and save.
			if (OVPs.isEmpty() == false) {
				ArrayList missingObjs = findMissingObjects(OVPs);
				if (missingObjs.isEmpty() == false) { // one or more of the OVPs was not found and it will be
														// uploaded later.
					// use the original exported xml. which will have a copy of the missing object
					// references.
					importContext.restoreContentElements(ipo);
					BlockedObject bo = createBlockedObjectInstance(ipo, missingObjs);
					if (debugTrace.isDetailTraceEnabled()) {
						debugTrace
								.traceDetail("Adding object " + ipo.getObjectReference().toString() + " to blocked object map.");
					}
					importContext.blockedObjs.put(ipo.getObjectReference().getObjectIdentity(), bo);
					importContext.foundBlocked = true;

					// remember the blocked version of this document's VersionSeries
					if (ipo instanceof Document) {
						Property vs = (Property) ((EngineObjectImpl) ipo).getInternalMembers().get("VersionSeries");
						if (vs != null) {
							String versionSeriesId = vs.getIdValue().toString();
							// Recorded only after the BlockedObject is built, so the document
							// never gets a dependency on itself. It links only to an earlier
							// blocked version.
							importContext.versionSer.put(versionSeriesId, ipo);
						}
					}

					if (MeasurementLogger.Import.isEnabled()) {
						Statistics.addMeasurementValue(MeasurementLogger.Import.TOTAL_BLOCKED_OBJECTS, 1.0);
					}
				} else { // None of the OVPs of this object are missing.
					// check if we're potentially dealing with a checked out document or a
					// part-uploaded blocked Object.
					boolean checkedOutDocumentFixed = false;
					// With no missing targets, the object may still be a version of a series that
					// is already blocked. If it is not, the miss is reported as an error without
					// the exception in the log.
					checkedOutDocumentFixed = foundBlockedObjectInstance(ipo);
					if (checkedOutDocumentFixed == false) {
						error(ipo, ere, LocalizableText.IMEX_IMPORT_MISSING_OBJECT,
								new Object[] { getObjectName(ipo), ipo.getObjectReference().getObjectIdentity(),
										ipo.getObjectReference().getClassIdentity(), getObjectClassId(ipo),
										ere.getLocalizedMessage() },
								false);
					}
				}
			} else { // we've got no OVPs.
				// check if we're potentially dealing with a checked out document or a
				// part-uploaded blocked Object.
				boolean checkedOutDocumentFixed = false;
				checkedOutDocumentFixed = foundBlockedObjectInstance(ipo);
				if (checkedOutDocumentFixed == false) {
					error(ipo, ere, LocalizableText.IMEX_IMPORT_MISSING_OBJECT,
							new Object[] { getObjectName(ipo), ipo.getObjectReference().getObjectIdentity(),
									ipo.getObjectReference().getClassIdentity(), getObjectClassId(ipo),
									ere.getLocalizedMessage() },
							false);
				}
			}
		} else { // processingBlocked, this is now a permanent failure. cannot do anything
					// else with it.
			error(ipo, ere, LocalizableText.IMEX_IMPORT_MISSING_OBJECT,
					new Object[] { getObjectName(ipo), ipo.getObjectReference().getObjectIdentity(),
							ipo.getObjectReference().getClassIdentity(), getObjectClassId(ipo),
							ere.getLocalizedMessage() },
					false);
		}
	}

	/**
	 * Logs an error message for the list of objects that cannot be processed
	 * because of unresolved circular reference chains.
	 * 
	 * @param cantProcess
	 */
	protected void unResolvedCircularChainMessage(Map cantProcess) {
		String msg = "";
		IndependentlyPersistableObject ipo;
		BlockedObject.MissingReference mr;
		Iterator it = cantProcess.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			BlockedObject bo = (BlockedObject) cantProcess.get(key);
			String relation = "";
			ArrayList referencedList = bo.getMissingReferences();
			for (int i = 0; i < referencedList.size(); i++) {
				mr = (BlockedObject.MissingReference) referencedList.get(i);
				PropertyImpl prop = (PropertyImpl) mr.getProperty();
				if (i == 0) {
					relation = "propertyName:" + prop.getPropertyName() + " objectReference:"
							+ prop.getObjectReference().toString() + " isRequired:" + mr.isRequired()
							+ " isSettableOnlyOnCreate:" + mr.isSettableOnlyOnCreate();
				} else {
					relation = relation + " ," + "propertyName:" + prop.getPropertyName() + " objectReference:"
							+ prop.getObjectReference().toString() + " isRequired:" + mr.isRequired()
							+ " isSettableOnlyOnCreate:" + mr.isSettableOnlyOnCreate();
				}
			}
			ipo = bo.getBlockedObject();
			// Each object left in the chain counts as one failure, and the whole import is marked
			// FAILURE.
			importContext.failures.incrementAndGet();
			// One line per object, for example "objectName=X,objectId=Y,relations=propertyName:P
			// objectReference:R isRequired:true isSettableOnlyOnCreate:false".
			msg += '\n' + "objectName=" + getObjectName(ipo) + ",objectId="
					+ ipo.getObjectReference().getObjectIdentity() + ",relations=" + relation;
		}
		importContext.importStatus = ImportStatus.FAILURE;
		importContext.logger.error(null, LocalizableText.IMEX_UNRESOLVED_CIRCULAR_REFERENCE_CHAIN, new Object[] { msg });
	}
	/**
	 * If it exists, return the checkout pending action
	 */
	private PendingAction getCheckoutAction(IndependentlyPersistableObject ipo) {
		PendingAction[] actions = ipo.getPendingActions();
		if (actions != null && actions.length >= 1) {
			for (int i = 0; i < actions.length; i++) {
				// The first Checkout among the pending actions is returned. With none, the result
				// is null.
				if (actions[i] instanceof Checkout) {
					return actions[i];
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * If this is a CheckOut document that has become a blocked object, then
	 * previous instances of this document may have already been uploaded and are
	 * already on the blocked object list, and in that case, this version needs to
	 * be added to this blocked object, we need to have this version on the doc
	 * version list so that when the entire document is blocked, the original one
	 * can be updated with this version series and the version including the
	 * checkedout one must be added on a subsequent upload.
	 * 
	 * @param ipo Independently persistable object
	 * 
	 * @return boolean - found a part uploaded blocked document
	 */
	private boolean foundBlockedObjectInstance(IndependentlyPersistableObject ipo) {
		boolean found = false;
		// Only documents whose version series already has a blocked version are handled here. In
		// every other case the caller reports the object as missing.
		if (ipo instanceof Document) {
			Property vs = (Property) ((EngineObjectImpl) ipo).getInternalMembers().get("VersionSeries");
			if (vs != null) {
				String versionSeriesId = vs.getIdValue().toString();
				if (importContext.versionSer.containsKey(versionSeriesId)) {
					// is this object a checked out document?
					Checkout co = (Checkout) getCheckoutAction(ipo);
					if (co != null) { // add this doc the the doc version map.
						if (debugTrace.isDetailTraceEnabled()) {
							debugTrace.traceDetail("Adding object " + ipo.getObjectReference().toString() + " to doc version map.");
						}
						// A checked-out document is not blocked. It is kept by reservation id in
						// docVersions instead.
						String reservationId = co.getReservationId();
						importContext.docVersions.put(reservationId, ipo);
						found = true;
					} else {
						// another version of this document's VersionSeries is already blocked.
						importContext.restoreContentElements(ipo);
						// Built before the versionSer entry below is replaced, so this version
						// depends on the version blocked before it. Each new version chains onto
						// the previous one.
						BlockedObject bo = createBlockedObjectInstance(ipo, versionSeriesId);
						// From here on, later versions of the series will wait on this one.
						importContext.versionSer.put(versionSeriesId, ipo);
						if (debugTrace.isDetailTraceEnabled()) {
							debugTrace.traceDetail("Adding object " + ipo.getObjectReference().toString() + " to blocked object map.");
						}
						importContext.blockedObjs.put(ipo.getObjectReference().getObjectIdentity(), bo);
						found = true;
					}
				}
			}
		}
		return found;
	}

}
