/*
 * Creates new repository objects from imported source objects and saves them in batches, with
 * fallbacks for objects that fail or are blocked. prepareObjectForCreate builds an unsaved copy of
 * the source's class, fills it through mapProperties, and queues a Create action and, for
 * checked-in versions, a Checkin action. performBatchByObject and postProcessBatch override
 * ImporterBase hooks: the first saves objects one at a time, and the second writes audit records
 * and runs post-processing. processBlockedObjects and commitRemainingBlockedObjects put held-back
 * objects into their own batches. All shared state lives in importContext: options, audit records,
 * blocked objects and document versions.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Create;
import com.fentanix.api.admin.Choice;
import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.imex.ImportAuditFile;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.sweep.CmAbstractSearchResult;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ImportAuditRecord;
import com.fentanix.imex.ImportOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImporterImpl extends ImporterBase
{
	/**
	 * Every detail trace call in this class is guarded by isDetailTraceEnabled, so trace messages
	 * are only built when detail tracing is on.
	 */
	private static BaseLogger debugTrace = BaseLogger.getBaseLogger(ImporterImpl.class, SubSystem.API);
	
	public ImporterImpl(ImportContext importContext)
	{
		super(importContext);
	}

	/**
	 * Returns the unsaved copy, or null when the controller's preProcess rejects the source or its
	 * class description cannot be found. The version series id given to Create is newly generated
	 * when object ids are not imported, and is otherwise read from the source's VersionSeries
	 * property. It stays null when the source has no such property.
	 */
	public IndependentlyPersistableObject prepareObjectForCreate(IndependentlyPersistableObject ipo)
	{
		Id versionSeriesId = null;
		// Without IMPORT_OBJECT_ID the source gets a new id, and its audit record is rekeyed from
		// the old identity to the new one, so postProcessBatch still finds it by the saved
		// object's identity.
		if (!importContext.importOptions.isSet(ImportOptions.ImportOption.IMPORT_OBJECT_ID))
		{
			String sourceId = ipo.getObjectReference().getObjectIdentity();
			((EngineObjectImpl)ipo).setObjectId(Id.createId());
			importContext.moveAuditRecord(sourceId, ipo.getObjectReference().getObjectIdentity());
			if (ipo.getProperties().isPropertyPresent("VersionSeries"))
				versionSeriesId = Id.createId();
		}
		else
		{
			if (ipo.getProperties().isPropertyPresent("VersionSeries"))
			{
				Property vs = ipo.getProperties().get("VersionSeries");
				versionSeriesId = vs.getIdValue();
			}
		}
			
		// Content elements are prepared only for objects that the controller accepts.
		if (!importContext.preProcess(ipo))
			return null;
		
		importContext.prepareContentElements(ipo);
		InstantiatingScope is = importContext.getInstantiatingScope(ipo.getObjectReference());
		ClassDescription cd = null;
		try
		{
			cd = Util.getClassDescription(is, ipo, importContext);
		}
		catch(EngineRuntimeException ere)
		{
			error(ipo, ere, LocalizableText.IMEX_CAN_NOT_FIND_CLASS_DESCRIPTION, new Object[] {ipo.getObjectReference().toString()});
			return null;
		}

        IndependentlyPersistableObject ipocopy = null;		
        // An audit class description is instantiated through the object factory. Any other class
        // is fetched from the scope by symbolic name. Both keep the source's identity.
        if(cd instanceof AuditClassDescription)
        {
            ipocopy = getInstanceOfUnsavedClass(is, cd, ipo);	                  
        }
        else{
            ipocopy = (IndependentlyPersistableObject)is.getObject(cd.get_SymbolicName(), ipo.getObjectReference().getObjectIdentity());
        }
	
		mapProperties(cd, is, (EngineObjectImpl)ipo, (EngineObjectImpl)ipocopy);
		ipocopy.addPendingAction(new Create(cd.get_SymbolicName(),ipo.getObjectReference().getObjectIdentity(), null, null, null, (versionSeriesId != null) ? versionSeriesId.toString() : null));
		
		// Carry the source's system values over as internal members of the copy.
		HashMap<String, Object> internalMembers = ((EngineObjectImpl)ipocopy).getInternalMembers();
		if (ipo.getProperties().isPropertyPresent("DateLastModified"))
		{
			internalMembers.put("DateLastModified", ipo.getProperties().getDateTimeValue("DateLastModified"));
			internalMembers.put("LastModifier", ipo.getProperties().getStringValue("LastModifier"));
		}
		if (ipo.getProperties().isPropertyPresent("Name"))
			internalMembers.put("Name", ipo.getProperties().getStringValue("Name"));
		
		if (ipo.getProperties().isPropertyPresent("MajorVersionNumber"))
			internalMembers.put("MajorVersionNumber", ipo.getProperties().getInteger32Value("MajorVersionNumber"));
		
		if (ipo.getProperties().isPropertyPresent("MinorVersionNumber"))
			internalMembers.put("MinorVersionNumber", ipo.getProperties().getInteger32Value("MinorVersionNumber"));
		
		if (ipo.getProperties().isPropertyPresent("IsReserved"))
			internalMembers.put("IsReserved", ipo.getProperties().getBooleanValue("IsReserved"));
		
		if (ipo.getProperties().isPropertyPresent("VersionStatus"))
		{
			internalMembers.put("VersionStatus", ipo.getProperties().getInteger32Value("VersionStatus"));
			internalMembers.put("DateCheckedIn", ipo.getProperties().getDateTimeValue("DateCheckedIn"));
			// The minor number is read back from the internal members filled just above, so the
			// MinorVersionNumber copy must stay ahead of this block. It is null when the source
			// had no such property.
			Integer minorVer = (Integer)internalMembers.get("MinorVersionNumber");
			// A source with VersionStatus is treated as a Document. A non-reservation gets a
			// Checkin whose second argument is false only for a minor number of exactly 0 (for
			// example 2.0), and true for 1.3 or for a missing minor number. A reservation gets no
			// Checkin, and its DateCheckedIn is dropped from the copy's cache.
			if (((Document)ipo).get_VersionStatus() != VersionStatus.RESERVATION)
			{
				if (minorVer != null && minorVer.intValue() == 0)
					ipocopy.addPendingAction(new Checkin(Boolean.FALSE, Boolean.FALSE));
				else
					ipocopy.addPendingAction(new Checkin(Boolean.FALSE, Boolean.TRUE));
			}
			else
				ipocopy.getProperties().removeFromCache("DateCheckedIn");
		}
		
		if (ipo.getProperties().isPropertyPresent("VersionSeries"))
			internalMembers.put("VersionSeries", ipo.getProperties().get("VersionSeries"));
		
		if (ipo.getProperties().isPropertyPresent("PathName"))
			internalMembers.put("PathName", ipo.getProperties().get("PathName"));
		
		return ipocopy;
	}

	/**
	 * Builds the instance with the object factory from the source's reference and the
	 * description's superclass names, instead of fetching it by symbolic name.
	 */
	@SuppressWarnings("unchecked")
	private IndependentlyPersistableObject getInstanceOfUnsavedClass(InstantiatingScope is, ClassDescription cd, IndependentlyPersistableObject ipo)
    {
        final String[] superClasses = cd.getSuperClasses();
        
        return (IndependentlyPersistableObject)ObjectFactory.getInstance(ipo.getObjectReference(), superClasses, null);
    }
    
	/**
	 * For each batch item, writes an audit record when AUDIT_ONLY or AUDIT_WITH_IMPORT is set,
	 * then runs the context's post-processing. The record is found by the object's identity. When
	 * none is found, a new record is finished and written instead, so each item still gets one
	 * record.
	 */
	@Override
	protected void postProcessBatch(UpdatingBatch ub)
	{
		List<BatchItemHandle> batchItems = ub.getBatchItemHandles(null);
		Iterator<BatchItemHandle> biter = batchItems.iterator();
		
		while(biter.hasNext())
		{
			BatchItemHandle item = biter.next();
			IndependentlyPersistableObject ipo = (IndependentlyPersistableObject)item.getObject();
			if (importContext.importOptions.isSet(ImportOptions.ImportOption.AUDIT_ONLY) || importContext.importOptions.isSet(ImportOptions.ImportOption.AUDIT_WITH_IMPORT))
			{
				ImportAuditFile writer = importContext.getAuditWriter();
				
				ImportAuditRecord auditRecord = importContext.auditRecords.get(ipo.getObjectReference().getObjectIdentity());
				if (auditRecord != null)
				{
					auditRecord.setFinished(ipo);
					writer.writeAuditRecord(auditRecord);
				}
				else
				{
					auditRecord = new ImportAuditRecord();
					auditRecord.setFinished(ipo);
					writer.writeAuditRecord(auditRecord);
				}
			}
			importContext.postProcess(ipo);
		}
	}
	
	/**
	 * Returns as soon as the context asks to stop, so later items stay unsaved. A successful save
	 * is post-processed and then releases the objects waiting on it through unBlockWaiting. A
	 * failure goes either to handleObjectNotFound, with processingBlocked passed on, or to a
	 * not-imported error.
	 */
	@Override
	protected void performBatchByObject(UpdatingBatch ub, boolean processingBlocked)
	{
		List<BatchItemHandle> batchItems = ub.getBatchItemHandles(null);
		Iterator<BatchItemHandle> biter = batchItems.iterator();
		
		while(biter.hasNext())
		{
			BatchItemHandle item = biter.next();
			IndependentlyPersistableObject ipo = (IndependentlyPersistableObject)item.getObject();
			if (importContext.shouldStop())
				return;
			
			try {
				
				if (debugTrace.isDetailTraceEnabled())
					debugTrace.traceDetail("performBatchByObject, trying object: " + ipo.getObjectReference().toString());
				
				importContext.prepareContentElements(ipo);
				ipo.save(importContext.refreshMode);
				importContext.postProcess(ipo);
				unBlockWaiting(ipo);
			}
			catch(EngineRuntimeException ere)
			{
				if (debugTrace.isDetailTraceEnabled())
					debugTrace.traceDetail(Exceptions.printStackTrace(ere));
				// Content elements are prepared again after a failed save, before the object
				// reaches either failure handler.
				importContext.prepareContentElements(ipo);
				// Object-not-found always counts as a missing object. A bad class id counts only
				// for the four kinds tested here.
				if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND ||
					(ere.getExceptionCode() == ExceptionCode.E_BAD_CLASSID &&
					(item.getObject() instanceof CmAbstractPersistable || 
					item.getObject() instanceof Factory.CmAbstractSequential ||
					item.getObject() instanceof CmAbstractQueueEntry ||
					item.getObject() instanceof CmAbstractSearchResult)))
					handleObjectNotFound(ere, ipo, processingBlocked);
				else
					error(ipo, ere, LocalizableText.IMEX_OBJECT_NOT_IMPORTED_FAILURE, new Object[] {ipo.getObjectReference().toString()});
			}
		}
	}
	
	/**
	 * Makes the target's content elements match the source's by ElementSequenceNumber, then stores
	 * that list as the source's ContentElements. Source numbers come from internal members and
	 * target numbers from the element property. Example: with source {0, 2} and target {0, 1},
	 * element 1 is removed, leaving {0}, then source element 2 is appended, giving {0, 2}.
	 */
	public void applyContentUpdates(EngineObject source, EngineObject target)
	{
		ContentElementList sourceCEL = (ContentElementList)source.getProperties().get("ContentElements").getDependentObjectListValue();
		ContentElementList targetCEL = (ContentElementList)target.getProperties().get("ContentElements").getDependentObjectListValue();
		ArrayList<Integer> seqNos = new ArrayList<Integer>();
		ObjectStore os = importContext.getObjectStore(((IndependentlyPersistableObject)source).getObjectReference().getObjectStoreIdentity());
		ClassDescription cd = null;
		
		Iterator<ContentElement> it = sourceCEL.iterator();
		while(it.hasNext())
		{
			ContentElement ce = it.next();
			Integer sequence = (Integer)((EngineObjectImpl)ce).getInternalMembers().get("ElementSequenceNumber");
			seqNos.add(sequence);
		}
		
		// Target elements that are absent from the source are removed through the iterator, which
		// is what allows removal during the walk.
		it = targetCEL.iterator();
		while(it.hasNext())
		{
			ContentElement ce = it.next();
			Integer sequence = ce.get_ElementSequenceNumber();
			if (!seqNos.contains(sequence))
				it.remove();
		}
		
		// The number list is rebuilt from the pruned target, so only source elements not already
		// present are appended.
		seqNos.clear();
		it = targetCEL.iterator();
		while(it.hasNext())
		{
			ContentElement ce = it.next();
			seqNos.add(ce.get_ElementSequenceNumber());
		}
		
		it = sourceCEL.iterator();
		while(it.hasNext())
		{
			ContentElement ce = it.next();
			Integer sequence = (Integer)((EngineObjectImpl)ce).getInternalMembers().get("ElementSequenceNumber");
			if (!seqNos.contains(sequence))
				targetCEL.add(ce);
		}
		
		// Each element now in the list copies its property sequence number into internal members,
		// where source elements keep theirs, and loses the read-only properties of its class.
		it = targetCEL.iterator();
		while(it.hasNext())
		{
			ContentElement ce = it.next();
			if (ce.getProperties().isPropertyPresent("ElementSequenceNumber"))
			{
				Integer sequence = ce.get_ElementSequenceNumber();
				((EngineObjectImpl)ce).getInternalMembers().put("ElementSequenceNumber", sequence);
			}
			
			// The class description is looked up again for an element of another class than the
			// one before. An empty list never looks one up.
			if (cd == null || !ce.getClassName().equals(cd.get_SymbolicName()))
				cd = Util.getClassDescription(os, ce, importContext);
			
			dropReadOnlyProperties(cd, ce);
		}
		
		((PropertiesImpl)source.getProperties()).put(target.getProperties().get("ContentElements"));
	}
	
	/**
	 * Copies each property that the target class describes and the source holds, with three
	 * exceptions. Read-only properties are skipped unless IMPORT_SYSTEM_PROPERTIES is set and Util
	 * names them updateable system properties. Names that canMap refuses are skipped.
	 * CmRetentionDate is skipped when the source has no value for it. The source's own Property
	 * object is marked dirty and put on the target. The security handler sees the target's
	 * properties after the loop.
	 */
	private void mapProperties(ClassDescription targetCD, InstantiatingScope is, EngineObjectImpl source, EngineObjectImpl target)
	{
		PropertyDescriptionList pdl = targetCD.get_PropertyDescriptions();
		Iterator<PropertyDescription> iter = pdl.iterator();
		
		while(iter.hasNext())
		{
			PropertyDescription pd = iter.next();
			
			if (!source.getProperties().isPropertyPresent(pd.get_SymbolicName()))
				continue;
	
			if (pd.get_IsReadOnly() && (!Util.isUpdateableSystemProperty(pd.get_SymbolicName()) || !importContext.importOptions.isSet(ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES)))
				continue;
			
			if (canMap(pd.get_SymbolicName()))
			{
				PropertyImpl nProp = (PropertyImpl)source.getProperties().get(pd.get_SymbolicName());
				
                // When the source does not have CmRetentionDate set, the property is not mapped.
                if (pd.get_SymbolicName().equals("CmRetentionDate") && (nProp == null || nProp.getState() == PropertyState.NO_VALUE))
                {
                    if (debugTrace.isDetailTraceEnabled())
                        debugTrace.traceDetail("source CmRetentionDate property isn't set, the property will be ignored");
                    continue;
                }
                
                nProp.setDirty(true);
				nProp.resetPropertyAccess((byte) 7);	// Get rid of read-only property
				((PropertiesImpl)target.getProperties()).put(nProp);
				
				/**
				 * Need to reset the parent reference for DisDepObj
				 */
				if (nProp instanceof PropertyDependentObjectList)
				{
					SubListImpl dol = (SubListImpl)(((PropertyDependentObjectList)nProp).getDependentObjectListValue());
					// Each dependent element is re-parented to the target and prepared against its
					// own class description. A null list value skips the loop.
					for(int lp=0; (dol != null && lp < dol.size()); lp++)
					{
						EngineObjectImpl eo = (EngineObjectImpl)dol.get(lp);
						DependentIdentity di = (DependentIdentity)eo.getObjectReference();
						di.setParentReference((ObjectReferenceBase)target.getObjectReference());
						ClassDescription cd = Util.getClassDescription(is, eo, importContext);
						Util.prepareProperties(importContext, is, importContext.logger, cd, eo, true, importContext.controller, null);
	
						//Handle Choices...
						if (eo instanceof Choice)
						{
							// A choice that carries both DisplayName and DisplayNames keeps only
							// DisplayNames.
							Properties props = eo.getProperties();
							if (props.isPropertyPresent("DisplayName"))
							{
								if (props.isPropertyPresent("DisplayNames"))
									props.removeFromCache("DisplayName");
							}
						}
					}
					
					// The list value is replaced by a new sub-list over dol, marked REPLACE; a null
					// list value stays as it is.
					if (dol != null)
					{
						SubListImpl nVal = new SubListImpl(dol.getContainedType(), new ArrayList(), dol, new ArrayList());
						nVal.setListMode(ListMode.REPLACE);
						nProp.setInstanceValue(nVal);
					}
				}
				else if (nProp.getPropertyName().equals("StoragePolicy"))
				{
					if (importContext.storagePolicy != null) // If storagePolicy is set, we will replace the one associated with the document.
						nProp.setInstanceValue(importContext.storagePolicy);
					else if (!importContext.importOptions.isSet(ImportOptions.ImportOption.IMPORT_STORAGE_POLICY))
						target.getProperties().removeFromCache("StoragePolicy"); // Don't bring in the storage policy if importing is not desired
				}
			}
		}
		SecurityPropertyHandler.getInstance().onImport(target.getProperties());
	}
	
	/**
	 * Each blocked entry takes one of three paths. With no missing references, it is added at
	 * once, after its docVersions entry if it has one. When it needs an update, the original with
	 * its OVP nulled is added at once and an update copy is held back. Otherwise it is held back
	 * together with its docVersions entry. Held entries are added after the loop, unchanged ones
	 * first and then the update copies, so each copy follows the original it was made from.
	 */
	public void processBlockedObjects(Map<String, BlockedObject> processList)
	{
		ArrayList<EngineObject> updateList = new ArrayList<EngineObject>();
		ArrayList<EngineObject> noUpdateList = new ArrayList<EngineObject>();
		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(importContext.domain, importContext.refreshMode);
		int itemsInBatch = 0;
		IndependentlyPersistableObject ipo = null;
	
		Iterator<String> it = processList.keySet().iterator();
		 while (it.hasNext())
		 {
			String id = it.next();
			BlockedObject bo = processList.get(id);
			IndependentlyPersistableObject doc = (IndependentlyPersistableObject)importContext.docVersions.get(id);
			
			/**
			 * Prepare the content elements of the blocked object before it is added
			 * to the batch, so that it is saved with its content elements set.
			 */
			if((ipo = bo.getBlockedObject())!=null){
			  importContext.prepareContentElements(ipo);
			}
			
			if (debugTrace.isDetailTraceEnabled())
				debugTrace.traceDetail("Adding BlockedObject : " + bo.getBlockedObject().getObjectReference().toString() + " to the batch.");
			
			if(bo.getMissingReferences().size() == 0)
			{
				if (doc != null)
				{
					if (debugTrace.isDetailTraceEnabled())
						debugTrace.traceDetail("Adding reservation object : " + doc.getObjectReference().getObjectIdentity() + " to the batch.");
					ub.add(doc, null);
				}
				ub.add(bo.getBlockedObject(),null);
			}else if (bo.needsUpdate()){
				EngineObjectImpl eocopy = createCopyForUpdate(bo);
				updateList.add(eocopy);	// Add the copy with updates for the update.
				EngineObjectImpl eo = nullifyOVPForCreate(bo);
				// Add the original with the ovp null for the save.
				ub.add((IndependentlyPersistableObject)eo,null);
			}
			else{
				if (doc != null)
				{
					if (debugTrace.isDetailTraceEnabled())
						debugTrace.traceDetail("Adding reservation object : " + doc.getObjectReference().getObjectIdentity() + " to the batch.");
					noUpdateList.add(doc);
				}
				noUpdateList.add(bo.getBlockedObject());
			}
			// The count is one per blocked entry, while the batch can hold extra docVersions
			// entries and update copies.
			itemsInBatch++;
		 }
		
		Iterator<EngineObject> it1 = noUpdateList.iterator();
		while(it1.hasNext())
			ub.add((IndependentlyPersistableObject)it1.next(),null);

		it1 = updateList.iterator();
		while(it1.hasNext())
			ub.add((IndependentlyPersistableObject)it1.next(),null);
		 
		processBatch(ub, itemsInBatch, true, false);
	}


	/**
	 * Adds every object still in blockedObjs to one final batch, whatever references it still
	 * lacks, and runs processBatch only when at least one was added.
	 */
	public void commitRemainingBlockedObjects()
	{
		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(importContext.domain, importContext.refreshMode);
		int itemsInBatch = 0;

		Set<String> keys = importContext.blockedObjs.keySet();
		Iterator<String> it = keys.iterator();
		
		 while (it.hasNext())
		 {
			String id = it.next();
			BlockedObject bo = (BlockedObject)importContext.blockedObjs.get(id);
			ub.add(bo.getBlockedObject(),null);
			itemsInBatch++;
		 }
		
		 if (debugTrace.isDetailTraceEnabled())
			 debugTrace.traceDetail("All the batches are done. Try committing remaining objects in the blockedobject map");
		 
		 if (itemsInBatch > 0)
			processBatch(ub, itemsInBatch, true, false);
	}

	/**
	 * Removes from the object's property cache each property that the class description marks
	 * read-only, so applyContentUpdates hands back content elements without them.
	 */
	private void dropReadOnlyProperties(ClassDescription cd, EngineObject eo)
	{
		PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
		Iterator<PropertyDescription> iter = pdl.iterator();
		
		while(iter.hasNext())
		{
			PropertyDescription pd = iter.next();
			
			if (pd.get_IsReadOnly())
			{
				eo.getProperties().removeFromCache(pd.get_SymbolicName());
				if (debugTrace.isDetailTraceEnabled())
					debugTrace.traceDetail("Property dropped for update " + cd.get_SymbolicName()+	","+pd.get_SymbolicName());
			}
		}
	}
}
