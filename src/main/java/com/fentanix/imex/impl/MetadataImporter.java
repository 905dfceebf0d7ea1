/*
 * Imports class definitions into a target object store in superclass-first order, either creating
 * new subclasses or merging into definitions that already exist there, and saves them through
 * updating batches. importMetadata walks the prefetched items and asks prepareObjectForCreate for
 * each target object. prepareObjectForCreate chooses create or update from the prefetch result and
 * uses mapProperties to copy properties and merge property definition lists. The shared map
 * unsavedClassDefs links the batches: importMetadata adds queued classes to it, and postProcess,
 * run for each batch handle through postProcessBatch, removes saved ones or marks failed ones
 * null. That lets importMetadata flush a batch before adding a subclass of a pending class, and
 * skip subclasses of failed ones.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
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
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.BatchItemHandleImpl;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.PropertyDefinitionImpl;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.meta.Cache;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ImportAuditRecord;
import com.fentanix.imex.ImportOptions.ImportOption;
import com.fentanix.imex.impl.threads.ImportPrefetch.ImportPrefetchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages the importing of class definitions.
 */
public class MetadataImporter extends ImporterBase {
	/**
	 * Static trace logger; every detail trace below is guarded by isDetailTraceEnabled, so the
	 * concatenated messages are built only when tracing is on.
	 */
	private static BaseLogger debugTrace = BaseLogger.getBaseLogger(MetadataImporter.class, SubSystem.API);

	/**
	 * Names of source properties that mapProperties skips, unless the name is also an updateable
	 * system property and IMPORT_SYSTEM_PROPERTIES is set; filled once by the static block.
	 */
	private static final ArrayList<String> readOnlyProperties = new ArrayList<String>();

	/**
	 * Keyed by class definition object identity. A non-null value means the class was queued in a
	 * batch and its save is not yet confirmed; a null value means it failed to save or was
	 * skipped, so its subclasses must be skipped too. Entries leave the map only when postProcess
	 * sees a successful save, and the state lasts across importMetadata calls on the same
	 * importer.
	 */
	private final HashMap<String, Object> unsavedClassDefs = new HashMap<String, Object>();

	static {
		// Matching is exact and case-sensitive, since isReadOnly uses ArrayList.contains, which
		// compares with String.equals.
		readOnlyProperties.add("AuditedEvents");
		readOnlyProperties.add("Id");
		readOnlyProperties.add("AllowsSubclasses");
		readOnlyProperties.add("ClassDescription");
		readOnlyProperties.add("DefaultInstancePermissionDescriptions");
		readOnlyProperties.add("Name");
		readOnlyProperties.add("ImmediateSubclassDefinitions");
		readOnlyProperties.add("WorkflowSubscriptions");

		readOnlyProperties.add("DisplayName");
		readOnlyProperties.add("IsSystemOwned");
		readOnlyProperties.add("TableDefinition");
		readOnlyProperties.add("DescriptiveText");
		readOnlyProperties.add("ProtectedPropertyCount");
		readOnlyProperties.add("AllowsPropertyAdditions");
		readOnlyProperties.add("SuperclassDefinition");
		readOnlyProperties.add("IsPersistent");
		readOnlyProperties.add("Creator");
		readOnlyProperties.add("DateCreated");
		readOnlyProperties.add("LastModifier");
		readOnlyProperties.add("DateLastModified");
		readOnlyProperties.add("InstalledByAddOn");
	}

	public MetadataImporter(ImportContext importContext) {
		super(importContext);
		
	}

	/**
	 * Create the objects in the batchProcessor batch.
	 */
	public void importMetadata(ArrayList<ImportPrefetchItem> ipoList) {
		// ub is the batch being filled and itemsInBatch its count, which processBatch receives;
		// both are reset whenever a dependency forces an early flush.
		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(importContext.domain, importContext.refreshMode);
		int itemsInBatch = 0;
		for (int i = 0; i < ipoList.size(); i++) {
			ImportPrefetchItem item = ipoList.get(i);
			IndependentlyPersistableObject ipo = item.source.getObject();
			ClassDefinition classDef = (ClassDefinition) ipo;
			String superClassId = null;
			boolean addClassDef = true;
			// Dependency checks are needed only when some class is pending or failed; with an
			// empty map every item goes straight to prepareObjectForCreate.
			if (!unsavedClassDefs.isEmpty()) {
				// Walks up the ancestor chain, testing at each level whether that class's
				// superclass id is in the map. Example: A and then B extends A are in one list. A
				// is queued and the map is {A: A}. For B the superclass id is A and its value is
				// non-null, so the batch holding A is flushed. If A saved, postProcess removed A
				// and B is added. If A failed, A now maps to null, containsKey is still true, and
				// B is skipped.
				do {
					superClassId = getSuperClassId(classDef);
					if (superClassId != null && unsavedClassDefs.containsKey(superClassId)) {
						if (unsavedClassDefs.get(superClassId) != null) {
							// Process the current batch
							processBatch(ub, itemsInBatch, false, true);

							// check whether the superclass is processed in earlier subbatch
							addClassDef = !unsavedClassDefs.containsKey(superClassId);
							ub = UpdatingBatch.createUpdatingBatchInstance(importContext.domain, importContext.refreshMode);
							itemsInBatch = 0;
						} else {
							// superclass is not imported
							addClassDef = false;
						}
						// Stops at the first ancestor found in the map; ancestors above it are not
						// examined.
						break;
					} else {
						// Moves one level up by fetching the superclass; getSuperClass returns
						// null at the root, which ends the loop.
						try {
							classDef = (ClassDefinition) getSuperClass(classDef);
						} catch (EngineRuntimeException ere) {
							// Not on the target: prepareObjectForCreate reports it.
							classDef = null;
						}
					}
				} while (classDef != null);
			}
			// Even when allowed, prepareObjectForCreate can return null (filtered by preProcess,
			// non-modifiable, or superclass not found), and then nothing is recorded in the map or
			// the batch.
			if (addClassDef) {
				IndependentlyPersistableObject ipocopy = prepareObjectForCreate(item);
				if (ipocopy != null) {
					// Recorded under the source object's identity, with the source object as the
					// non-null pending marker.
					unsavedClassDefs.put(ipo.getObjectReference().getObjectIdentity(), (ClassDefinition) ipo);
					if (debugTrace.isDetailTraceEnabled()) {
						debugTrace.traceDetail("Adding ClassDefinition "
								+ ipocopy.getObjectReference().toString() + " to the batch");
					}
					ub.add(ipocopy, null);
					itemsInBatch++;
				}
			} else {
				// superclass definition is not available
				String classId = ipo.getObjectReference().getObjectIdentity();
				// A null entry makes later subclasses of this class skipped as well, each counted
				// as a failure.
				unsavedClassDefs.put(classId, null);
				importContext.logger.warn(LocalizableText.IMEX_SKIP_IMPORT_SUPERCD_FAILED_TO_IMPORT, new Object[] {
						classId, superClassId });
				importContext.failures.getAndIncrement();
			}
		}
		// Flushes the final partial batch; hasPendingExecute is false when nothing was added since
		// the last flush.
		if (ub.hasPendingExecute()) {
			processBatch(ub, itemsInBatch, false, true);
		}
	}

	/**
	 * The passed IPO may be a target exemplar (the result of a
	 * fetchObject(using batch), a new empty and yet to be created instance of
	 * the object from Jar.
	 * 
	 * @param item
	 */
	public IndependentlyPersistableObject prepareObjectForCreate(ImportPrefetchItem item) {
		// Returns the object to add to the batch, or null when preProcess rejects the item,
		// skipCDImport applies, or a new class's superclass cannot be fetched.
		IndependentlyPersistableObject ipo = item.source.getObject();
		IndependentlyPersistableObject ipocopy = null;
		if (!importContext.preProcess(ipo)) {
			// Skip this object.
			return null;
		}
		// Check if the class definition is to be skipped.
		if (skipCDImport(ipo)) {
			return null;
		}
		ObjectStore os = importContext.getObjectStore(ipo.getObjectReference().getObjectStoreIdentity());

		// The prefetch handle decides the branch: no exception means the target fetch succeeded
		// and item.target is the existing definition to update; any exception is treated as
		// absence on the target, so a new subclass is created.
		EngineRuntimeException exception = item.bih.getException();

		if (exception == null) {
			// Already exists on target.
			importContext.updates.incrementAndGet();
			ipocopy = item.target;
			
			// Captured before mapProperties merges the lists, so prepareObjectForUpdate can tell
			// definitions that already existed from ones appended from the source.
			ArrayList<Id> origPropDefPrimIds = getPrimIdList(ipocopy);
			mapProperties(os, ipocopy, ipo);
			prepareObjectForUpdate(os, ipocopy, origPropDefPrimIds);

		} else {
			// Prepare for adding.
			ClassDefinition superCD = null;
			try {
				// Superclass lookup failure is logged as an error and returns null before the
				// creates counter is touched.
				superCD = (ClassDefinition) getSuperClass(ipo);
			} catch (EngineRuntimeException ere) {
				error(ipo, ere, LocalizableText.IMEX_CAN_NOT_FIND_SUPERCLASS, new Object[] { ipo.getObjectReference()
						.toString() });
				return null;
			}
			// With IMPORT_OBJECT_ID the new subclass keeps the source id. Otherwise it gets a new
			// id, and the audit record is moved from the source id to the new id so postProcess
			// finds it under the saved object's identity.
			if (importContext.importOptions.isSet(ImportOption.IMPORT_OBJECT_ID)) {
				// Pass along the current GUID.
				String id = ipo.getObjectReference().getObjectIdentity();
				ipocopy = superCD.createSubclass(new Id(id));
			} else {
				ipocopy = superCD.createSubclass();
				importContext.moveAuditRecord(ipo.getObjectReference().getObjectIdentity(), ipocopy.getObjectReference().getObjectIdentity());
			}
			// Counted as a create before mapping, just as the update branch counts an update
			// before mapping.
			importContext.creates.incrementAndGet();
			mapProperties(os, ipocopy, ipo);
		}

		return ipocopy;
	}

	/**
	 * Copy the mappable source properties onto the target, merging the
	 * property definitions.
	 */
	private void mapProperties(InstantiatingScope is, IndependentlyPersistableObject target,
			IndependentlyPersistableObject source) {
		// Each source property is either skipped, merged (PropertyDefinitions) or put on the
		// target; afterwards security properties and IsSystemOwned are handled on the target.
		PropertiesImpl props = (PropertiesImpl) source.getProperties();

		Iterator<?> iter = props.iterator();
		while (iter.hasNext()) {
			PropertyImpl sourceProp = (PropertyImpl) iter.next();
			String sourcePropName = sourceProp.getPropertyName();

			// Do not allow certain system properties set from the client.
			if (isReadOnly(sourcePropName)) {
				// A listed name passes only when both conditions hold; either one alone leaves the
				// property skipped.
				if (!(Util.isUpdateableSystemProperty(sourcePropName) && importContext.importOptions
						.isSet(ImportOption.IMPORT_SYSTEM_PROPERTIES))) {
					continue;
				}
			}
			// canMap comes from the base importer; properties it rejects are not touched at all,
			// not even marked dirty.
			if (canMap(sourcePropName)) {
				// Mark the property dirty and fully accessible so its value is
				// written.

				sourceProp.setDirty(true);
				sourceProp.resetPropertyAccess((byte) 0x7);

				// Merge ClassDefintion PropertyDefinitions.
				if (sourcePropName.equals("PropertyDefinitions")) {

					// The target list is made writable so user definitions can be removed and
					// re-appended in place.
					PropertyDefinitionList targetPDList = ((ClassDefinition) target).get_PropertyDefinitions();
					((SubListImpl) targetPDList).setReadOnly(false);

					HashMap<Id, PropertyDefinition> userPDs = new HashMap<Id, PropertyDefinition>();
					HashMap<Id, PropertyDefinition> protPDs = new HashMap<Id, PropertyDefinition>();

					// Put the protected property definitions in their own
					// hash.
					Properties targetProps = target.getProperties();
					// Protected definitions are taken to be the first ProtectedPropertyCount
					// entries; without that property every entry counts as protected and none is
					// removed. Example: 10 entries with a count of 7 puts indices 0 to 6 in
					// protPDs and moves 7 to 9 into userPDs.
					int protectedProps = targetPDList.size();
					if (targetProps.isPropertyPresent("ProtectedPropertyCount")) {
						protectedProps = targetProps.getInteger32Value("ProtectedPropertyCount");

					}

					for (int i = 0; i < protectedProps; i++) {
						PropertyDefinition targetPD = (PropertyDefinition) targetPDList.get(i);
						Id targetPId = targetPD.get_PrimaryId();
						protPDs.put(targetPId, targetPD);
					}

					// Now put the rest of the user-defined properties into the
					// hash.
					for (int i = targetPDList.size() - 1; i >= protectedProps; i--) {
						PropertyDefinition targetPD = (PropertyDefinition) targetPDList.get(i);
						Id targetPId = targetPD.get_PrimaryId();
						userPDs.put(targetPId, targetPD);
						targetPDList.remove(i);
					}

					// Now process the source PropertyDefinitions list.
					PropertyDefinitionList sourcePDList = ((ClassDefinition) source).get_PropertyDefinitions();
					// Rebuilds the list as: protected definitions in place first, then the
					// source's definitions in source order (reusing a matching user definition or
					// creating one from a template), then leftover user definitions. Matching is
					// by primary id, and every matched or new definition receives the source
					// values.
					for (int i = 0; i < sourcePDList.size(); i++) {
						PropertyDefinition sourcePD = (PropertyDefinition) sourcePDList.get(i);

						// Process the property default value if it is available
						processDefaultValueForSource(sourcePD);
						Id sourcePId = sourcePD.get_PrimaryId();
						// The class description of the source definition supplies the property
						// list that mapPropDefProperties walks.
						ClassDescription cd = Util.getClassDescription(is, sourcePD, importContext);
						PropertyDefinition targetPD = protPDs.get(sourcePId);
						if (targetPD == null) {
							targetPD = userPDs.get(sourcePId);
							if (targetPD == null) {
								PropertyTemplate pt = Util.getPropertyTemplate(sourcePD, importContext);
								targetPD = pt.createClassProperty();
							} else {
								// Remove this from the userdefined hash.
								userPDs.remove(sourcePId);
							}
							targetPDList.add(targetPD);
						} else {
							// Because a property definition was protected...
							// remove from protected hash.
							protPDs.remove(sourcePId);
						}
						// Also carries the source PrimaryId into the target's internal members,
						// which prepareObjectForUpdate later compares with the original ids.
						mapPropDefProperties(is, cd, sourcePD, targetPD);
					}

					// Are there property definitions which are protected in the
					// destination but missing
					// from the source property definition list?
					String cdName = ((ClassDefinition) source).get_SymbolicName();
					// Protected definitions absent from the source are always kept in the target
					// list; the option changes only the trace message.
					Iterator<Map.Entry<Id, PropertyDefinition>> it = protPDs.entrySet().iterator();
					while (it.hasNext()) {
						PropertyDefinition pdef = it.next().getValue();
						String pdId = pdef.get_PrimaryId().toString();
						if (importContext.importOptions.isSet(ImportOption.REMOVE_DELETED_PROPERTY_DEFINITIONS)) {
							if (debugTrace.isDetailTraceEnabled()) {
								debugTrace.traceDetail("Property definition \""
										+ pdId	+ "\" not removed from imported class definition \"" + cdName 
										+ "\" because it is protected in destination class definition.");
							}
						} else
							if (debugTrace.isDetailTraceEnabled()) {
								debugTrace
									.traceDetail("Imported class definition is missing a protected property definition that exists in the destination.  "
										+ "The property definition \""
										+ pdId
										+ "\" of class definition \""
										+ cdName
										+ "\" may have been removed in the source environment.");
						}
					}

					// Are there user-defined property definition which are
					// missing from the source?
					it = userPDs.entrySet().iterator();
					// Leftover user definitions were already removed from the list above; with
					// REMOVE_DELETED_PROPERTY_DEFINITIONS they stay removed, otherwise they are
					// re-appended after the source's definitions.
					while (it.hasNext()) {
						PropertyDefinition pdef = it.next().getValue();
						String pdId = pdef.get_PrimaryId().toString();
						if (importContext.importOptions.isSet(ImportOption.REMOVE_DELETED_PROPERTY_DEFINITIONS)) {
							if (debugTrace.isDetailTraceEnabled()) {
								debugTrace.traceDetail("Property definition \""
										+ pdId
										+ "\" removed from imported class definition \"" + cdName + "\" .");
							}
						} else {
							targetPDList.add(pdef);
							if (debugTrace.isDetailTraceEnabled()) {
								debugTrace
									.traceDetail("Imported class definition is missing a property definition that exists in the destination.  "
										+ "The property definition \""
										+ pdId
										+ "\" of class definition \""
										+ cdName
										+ "\" may have been deleted in the source environment.");
						}
					}
					}

				} else {
					((PropertiesImpl) target.getProperties()).put(sourceProp);

					// For a dependent object list, each element is re-parented to the target and
					// pruned with prepareProperties, keeping null values. The property's value is
					// then replaced by a new list in REPLACE mode built from the original list.
					if (sourceProp instanceof PropertyDependentObjectList) {
						SubListImpl dol = (SubListImpl) ((PropertyDependentObjectList) sourceProp)
								.getDependentObjectListValue();
						for (int lp = 0; dol != null && lp < dol.size(); lp++) {
							EngineObjectImpl eo = (EngineObjectImpl) dol.get(lp);
							DependentIdentity di = (DependentIdentity) eo.getObjectReference();
							di.setParentReference((ObjectReferenceBase) target.getObjectReference());
							ClassDescription cd = Util.getClassDescription(is, eo, importContext);
							prepareProperties(is, cd, eo, true /* keep null value */);
						}
						if (dol != null) {
							SubListImpl newList = new SubListImpl(dol.getContainedType(), new ArrayList<Object>(), dol,
									new ArrayList<String>());
							newList.setListMode(ListMode.REPLACE);
							sourceProp.setInstanceValue(newList);
						}
					}

				}
			}
		}
		// Runs once, after every property has been mapped, so it sees the complete target property
		// set.
		SecurityPropertyHandler.getInstance().onImport(target.getProperties());
		// Handle special internal property which doesn't have
		// an associated property definition.
		if (source.getProperties().isPropertyPresent("IsSystemOwned")) {
			((EngineObjectImpl) target).getInternalMembers().put("IsSystemOwned",
					source.getProperties().getBooleanValue("IsSystemOwned"));
		}
	}

	/**
	 * Process the Property Default Value for the sources based on the import
	 * option
	 * 
	 * @param pd
	 */
	private void processDefaultValueForSource(PropertyDefinition pd) {
		// Only definitions named StorageArea or StoragePolicy (any case) are changed, and only
		// when they carry PropertyDefaultObject. StorageArea: the default is dropped when a
		// storage policy was supplied or IMPORT_STORAGE_POLICY is not set. StoragePolicy: the
		// default becomes the supplied policy; with no supplied policy it is dropped unless the
		// option is set; with the option set it is kept.
		if (pd.get_SymbolicName().equalsIgnoreCase("StorageArea")) {

			// Drop the default storage area when a storage policy is supplied
			// or storage policies are not imported.
			if (pd.getProperties().isPropertyPresent("PropertyDefaultObject")) {
				if ((importContext.storagePolicy != null)
						|| !importContext.importOptions.isSet(ImportOption.IMPORT_STORAGE_POLICY)) {
					pd.getProperties().removeFromCache("PropertyDefaultObject");
					if (debugTrace.isDetailTraceEnabled()) {
						debugTrace.traceDetail("Property PropertyDefaultObject dropped from, " + pd.get_SymbolicName());
					}
				}
			}
		} else if (pd.get_SymbolicName().equalsIgnoreCase("StoragePolicy")) {

			if (pd.getProperties().isPropertyPresent("PropertyDefaultObject")) {
				PropertyImpl prop = (PropertyImpl) pd.getProperties().get("PropertyDefaultObject");

				// Use the supplied storage policy as the default value.
				// Otherwise drop the default value when storage policies are
				// not imported.
				if (importContext.storagePolicy != null)
				{
					prop.setInstanceValue(importContext.storagePolicy);
				}else if( !importContext.importOptions.isSet(ImportOption.IMPORT_STORAGE_POLICY) ){
					pd.getProperties().removeFromCache("PropertyDefaultObject");
					if (debugTrace.isDetailTraceEnabled()) {
						debugTrace.traceDetail("Property PropertyDefaultObject dropped from, " + pd.get_SymbolicName());
					}
				}
				
			}

		}

	}

	/**
	 * Drop the properties which can not be set on create.
	 * 
	 * @param cd
	 * @param eo
	 */
	private void prepareProperties(InstantiatingScope is, ClassDescription cd, EngineObject eo, boolean keepNullValue) {
		// Prunes eo for creation, using the property descriptions of cd and acting only on
		// properties present in eo; security properties are left as onImport produced them. ENUM
		// cardinality is always dropped, and so is anything non-persistent that is not required.
		// NO_VALUE is dropped unless keepNullValue is set. Read-only properties not settable on
		// create are dropped unless they are updateable system properties with the option set.
		// Everything else is kept, and nested dependent lists are pruned recursively.
		SecurityPropertyHandler.getInstance().onImport(eo.getProperties());

		PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
		Iterator<?> iter = pdl.iterator();
		while (iter.hasNext()) {
			PropertyDescription pd = (PropertyDescription) iter.next();
			if (!eo.getProperties().isPropertyPresent(pd.get_SymbolicName())) {
				continue;
			}
			if (SecurityPropertyHandler.getInstance().isSecurityProperty(pd.get_SymbolicName())) {
				continue;
			}
			if (pd.get_Cardinality() != Cardinality.ENUM) {

				if (pd.get_PersistenceType() != PropertyPersistence.NOT_PERSISTENT || pd.get_IsValueRequired()) {
					Property prop = eo.getProperties().get(pd.get_SymbolicName());
					if (!keepNullValue && prop.getState() == PropertyState.NO_VALUE) {
						eo.getProperties().removeFromCache(pd.get_SymbolicName());
						if (debugTrace.isDetailTraceEnabled()) {
							debugTrace
									.traceDetail("Property dropped for create " + cd.get_SymbolicName() + ","
											+ pd.get_SymbolicName());
						}
					} else {
						// Kept when the property is writable, or read-only but settable only on
						// create.
						if (!(pd.get_IsReadOnly() && pd.get_Settability() != PropertySettability.SETTABLE_ONLY_ON_CREATE)) {
							if (prop instanceof PropertyDependentObjectList) {
								SubListImpl dol = (SubListImpl) ((PropertyDependentObjectList) prop)
										.getDependentObjectListValue();
								for (int lp = 0; dol != null && lp < dol.size(); lp++) {
									EngineObjectImpl deo = (EngineObjectImpl) dol.get(lp);
									ClassDescription dcd = Util.getClassDescription(is, deo, importContext);
									prepareProperties(is, dcd, deo, keepNullValue);
								}
							}
						} else {
							// A null importOptions counts as allowing system properties here.
							if (!(Util.isUpdateableSystemProperty(pd.get_SymbolicName()) && (importContext.importOptions == null || importContext.importOptions
									.isSet(ImportOption.IMPORT_SYSTEM_PROPERTIES)))) {
								eo.getProperties().removeFromCache(pd.get_SymbolicName());
								if (debugTrace.isDetailTraceEnabled()) {
									debugTrace.traceDetail("Property dropped for create " + cd.get_SymbolicName()
											+ "," + pd.get_SymbolicName());
								}
							}
						}
					}
				} else {
					eo.getProperties().removeFromCache(pd.get_SymbolicName());
					if (debugTrace.isDetailTraceEnabled()) {
						debugTrace.traceDetail("Property dropped for create " + cd.get_SymbolicName() + ","
								+ pd.get_SymbolicName());
					}
				}
			} else {
				eo.getProperties().removeFromCache(pd.get_SymbolicName());
				if (debugTrace.isDetailTraceEnabled()) {
					debugTrace.traceDetail("Property dropped for create " + cd.get_SymbolicName() + ","
							+ pd.get_SymbolicName());
				}
			}
		}
	}

	/**
	 * Map properties onto the target property definitions.
	 * 
	 * @param cd
	 * @param source
	 * @param target
	 */
	private void mapPropDefProperties(InstantiatingScope is, ClassDescription cd, EngineObject source,
			EngineObject target) {
		// Carry over the PrimaryId of the source property definition.
		if (source.getProperties().isPropertyPresent("PrimaryId")) {
			((EngineObjectImpl) target).getInternalMembers().put("PrimaryId",
					source.getProperties().getIdValue("PrimaryId"));
		}

		// Flags of the source definition are read once and passed to isPropertyWriteable for each
		// of its properties.
		PropertyDefinitionImpl propDef = (PropertyDefinitionImpl) source;
		boolean isSystemProp = propDef.get_IsSystemOwned();
		boolean isInherited = propDef.getInheritedBool();
		boolean isPersistent = true;
		PropertyPersistence persistenceType = ((PropertyDefinition) source).get_PersistenceType();
		if (persistenceType == PropertyPersistence.NOT_PERSISTENT) {
			isPersistent = false;

		}
		Cardinality card = propDef.get_Cardinality();
		// The source primary id is what isPropertyWriteable compares against the special ids
		// Prop_This and Prop_SearchResults.
		Id pId = propDef.get_PrimaryId();
		PropertyDescriptionList pdl = cd.get_PropertyDescriptions();

		Iterator<?> iter = pdl.iterator();
		while (iter.hasNext()) {
			PropertyDescription pd = (PropertyDescription) iter.next();
			if (!source.getProperties().isPropertyPresent(pd.get_SymbolicName())) {
				continue;
			}
			// With AUDIT_ONLY every present property is copied, because the || joins it to the
			// whole && chain. Otherwise a property must be writable, not ENUM, persistent or
			// required, and accepted by isPropertyWriteable.
			PropertyImpl sourceProp = (PropertyImpl) source.getProperties().get(pd.get_SymbolicName());

			// audit: add to target without further checks if AUDIT_ONLY
			// option set. Otherwise only writeable, non-list properties are
			// put.
			if (importContext.importOptions.isSet(ImportOption.AUDIT_ONLY)
					|| !pd.get_IsReadOnly() && pd.get_Cardinality() != Cardinality.ENUM
					&& (pd.get_PersistenceType() != PropertyPersistence.NOT_PERSISTENT || pd.get_IsValueRequired())
					&& isPropertyWriteable(pId, sourceProp.getPropertyName(), isSystemProp, card, isPersistent,
							sourceProp.isSettable(), isInherited)) {
				((PropertiesImpl) target.getProperties()).put(sourceProp);
				// The same dependent-list handling as in mapProperties, re-parenting each element
				// to this property definition.
				if (sourceProp instanceof PropertyDependentObjectList) {
					SubListImpl dol = (SubListImpl) ((PropertyDependentObjectList) sourceProp)
							.getDependentObjectListValue();
					for (int lp = 0; dol != null && lp < dol.size(); lp++) {
						EngineObjectImpl eo = (EngineObjectImpl) dol.get(lp);
						DependentIdentity di = (DependentIdentity) eo.getObjectReference();
						di.setParentReference((ObjectReferenceBase) ((EngineObjectImpl) target)
								.getObjectReference());
						ClassDescription cd1 = Util.getClassDescription(is, eo, importContext);
						prepareProperties(is, cd1, eo, true /* keep null value */);
					}
					if (dol != null) {
						SubListImpl newList = new SubListImpl(dol.getContainedType(), new ArrayList<Object>(),
								dol, new ArrayList<String>());
						newList.setListMode(ListMode.REPLACE);
						sourceProp.setInstanceValue(newList);
					}
				}
			}
		}
	}

	/**
	 * Table of PropertyDefinition rules.
	 */
	private boolean isPropertyWriteable(Id pId, String propName, boolean systemProp, Cardinality card,
			boolean persistent, boolean isSettable, boolean isInherited) {
		// Everything is writable unless a listed rule denies it. For system-owned definitions,
		// RequiredClassId, ReflectivePropertyId and DeletionAction are allowed only on an
		// inherited persistent definition other than Prop_This, or RequiredClassId on
		// Prop_SearchResults. Default values are allowed only when settable, and all other
		// properties are denied. Example: a user definition with ENUM cardinality and
		// PropertyDefaultString gives isDefaultValueProp true and a non-SINGLE card, so it returns
		// false.
		boolean writeable = true;

		// System Properties.
		if (systemProp) {
			if (propName.equals("RequiredClassId") || propName.equals("ReflectivePropertyId")
					|| propName.equals("DeletionAction")) {
				if (isInherited && persistent && !pId.equals(Constants.Prop_This)) {
					// Inherited persistent property.
				} else if (pId.equals(Constants.Prop_SearchResults) && propName.equals("RequiredClassId")) {
					// Search results.
				} else {
					writeable = false;
				}
			} else if (isDefaultValueProp(propName) && isSettable) {
				// Property Default value*
			} else {
				writeable = false;
			}

		} else {

			// All user-defined properties.

			if (isDefaultValueProp(propName) && card != Cardinality.SINGLE) {
				writeable = false;
			}

			else if (propName.equals("ChoiceList") && card == Cardinality.ENUM) {
				writeable = false;
			} else if (propName.equals("Name") && card != Cardinality.SINGLE) {
				writeable = false;
			} else if (propName.equals("IsNameProperty") && card != Cardinality.SINGLE) {
				writeable = false;
			}
		}

		return writeable;
	}

	/**
	 * Exact, case-sensitive match against the eight typed default-value property names.
	 */
	private static boolean isDefaultValueProp(String propName) {
		boolean DefaultValue = false;
		if (propName.equals("PropertyDefaultBinary") || propName.equals("PropertyDefaultBoolean")
				|| propName.equals("PropertyDefaultDateTime") || propName.equals("PropertyDefaultFloat64")
				|| propName.equals("PropertyDefaultId") || propName.equals("PropertyDefaultInteger32")
				|| propName.equals("PropertyDefaultObject") || propName.equals("PropertyDefaultString")) {
			DefaultValue = true;
		}
		return DefaultValue;
	}

	/**
	 * Post-process each item of the processed batch.
	 * 
	 * @param ub
	 *            - updatingbatch containing the processed objects.
	 */
	@Override
	protected void postProcessBatch(UpdatingBatch ub) {
		// Hook from the base importer; it handles every handle in the batch, failed ones included,
		// so postProcess can record failures.
		List<?> batchItems = ub.getBatchItemHandles(null);
		Iterator<?> biter = batchItems.iterator();
		while (biter.hasNext()) {
			BatchItemHandle item = (BatchItemHandle) biter.next();
			postProcess(item);
		}

	}
		
	/**
	 * The last step performed per object.
	 * 
	 * @param item
	 *            - BatchItemHandle
	 */
	private void postProcess(BatchItemHandle item) {
		// The cached class description is evicted for every item, saved or not, so later lookups
		// read the store again.
		IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) item.getObject();

		ObjectReference or = ipo.getObjectReference();
		String classId = or.getObjectIdentity();

		// Evict the cached class description of the imported class.
		Cache cmc = Cache.getDefaultInstance(ipo);
		cmc.evictClassDescription(importContext.getObjectStore(or.getObjectStoreIdentity()), classId);

		// Forget class definitions which were saved.
		if (unsavedClassDefs.containsKey(classId)) {
			if (item.getException() == null) {
				unsavedClassDefs.remove(classId);
			} else {
				// Set to null so that derived class definitions are skipped.
				unsavedClassDefs.put(classId, null);
			}
		}

		// In either audit mode a record is written per item, using the one stored under the class
		// id when present, or a fresh record otherwise.
		if (importContext.importOptions.isSet(ImportOption.AUDIT_ONLY)
				|| importContext.importOptions.isSet(ImportOption.AUDIT_WITH_IMPORT)) {
			ImportAuditFile writer = importContext.getAuditWriter();
			ImportAuditRecord auditRecord = importContext.auditRecords.get(classId);
			if (auditRecord != null) {
				auditRecord.setFinished(ipo);
				writer.writeAuditRecord(auditRecord);
			} else {
				auditRecord = new ImportAuditRecord();
				auditRecord.setFinished(ipo);
				writer.writeAuditRecord(auditRecord);
			}
		}

		importContext.postProcess(ipo);
	}

	/**
	 * Saves the batch items one object at a time.
	 */
	@Override
	protected void performBatchByObject(UpdatingBatch ub, boolean processingBlocked) {
		// Saves items one at a time so one failure does not stop the rest. A per-object
		// EngineRuntimeException is logged and recorded on the handle; any other exception is
		// wrapped and rethrown, ending the loop. processingBlocked is only traced.
		if (debugTrace.isDetailTraceEnabled()) {
			debugTrace.traceDetail("performBatchByObject called with processingBlocked: " + processingBlocked);
		}

		List<?> batchItems = ub.getBatchItemHandles(null);
		Iterator<?> biter = batchItems.iterator();
		while (biter.hasNext()) {
			BatchItemHandle item = (BatchItemHandle) biter.next();
			IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) item.getObject();
			try {
				if (debugTrace.isDetailTraceEnabled()) {
					debugTrace.traceDetail("performBatchByObject, trying object: "
							+ ipo.getObjectReference().toString());
				}

				ipo.save(importContext.refreshMode);
				importContext.postProcess(ipo);
			} catch (EngineRuntimeException ere) {
				if (debugTrace.isDetailTraceEnabled()) {
					debugTrace.traceDetail(Exceptions.printStackTrace(ere));
				}

				// A missing object gets a detailed message without a stack trace; every other
				// engine failure gets the generic not-imported message.
				if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
					error(ipo, ere, LocalizableText.IMEX_IMPORT_MISSING_OBJECT,
							new Object[] { getObjectName(ipo), ipo.getObjectReference().getObjectIdentity(),
									ipo.getObjectReference().getClassIdentity(), getObjectClassId(ipo),
									ere.getLocalizedMessage() }, false /* showStack */);

				} else {
					error(ipo, ere, LocalizableText.IMEX_OBJECT_NOT_IMPORTED_FAILURE, new Object[] { ipo
							.getObjectReference().toString() });
				}
				// An exception already on the handle is kept rather than overwritten.
				if (!item.hasException()) {
					((BatchItemHandleImpl) item).setException(ere);
				}
			} catch (Exception t) {
				EngineRuntimeException exception = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION,
						null);
				error(ipo, exception, LocalizableText.IMEX_OBJECT_NOT_IMPORTED_FAILURE, new Object[] { ipo
						.getObjectReference().toString() });
				// Something is very wrong
				throw exception;
			}
		}

	}

	/**
	 * Called for updates of existing objects.
	 * 
	 * @param os
	 * @param targetUpdate
	 * @param origPDPrimIds
	 */
	private void prepareObjectForUpdate(ObjectStore os, IndependentlyPersistableObject targetUpdate,
			ArrayList<Id> origPDPrimIds) {
		// Prunes the class definition and then every property definition whose PrimaryId internal
		// member matches an id captured before merging. Newly appended definitions are left
		// unpruned, since they will be created rather than updated.
		ClassDescription cd = Util.getClassDescription(os, targetUpdate, importContext);
		dropPropertiesForUpdate(cd, targetUpdate);

		PropertyDefinitionList newPDList = ((ClassDefinition) targetUpdate).get_PropertyDefinitions();

		for (int j = 0; j < newPDList.size(); j++) {
			PropertyDefinition pd = (PropertyDefinition) newPDList.get(j);
			Id pdPrimId = (Id) ((EngineObjectImpl) pd).getInternalMembers().get("PrimaryId");
			// Skip the property definitions whose PrimId does not
			// exist in the original PD List.i.e the newly added
			// property definition from imported class jar file.
			if (origPDPrimIds.contains(pdPrimId)) {
				ClassDescription cd1 = Util.getClassDescription(os, pd, importContext);
				dropPropertiesForUpdate(cd1, pd);
			}
		}
		// Runs after all pruning, just before the object is returned to importMetadata for the
		// batch.
		targetUpdate.clearPendingActions();

		targetUpdate.setUpdateSequenceNumber(null);
	}

	/**
	 * Remove read-only values before update.
	 * 
	 * @param cd
	 *            - this should be the target class Definition (from destination
	 *            object store).
	 * @param eo
	 */
	private void dropPropertiesForUpdate(ClassDescription cd, EngineObject eo) {
		// For a ClassDefinition, the IsSystemOwned internal member must be present, since it is
		// unboxed directly; mapProperties puts it there when the source carries it.
		PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
		boolean isSystemOwned = false;
		boolean isClassDef = false;
		if (eo instanceof ClassDefinition) {
			isClassDef = true;
			isSystemOwned = ((Boolean) ((EngineObjectImpl) eo).getInternalMembers().get("IsSystemOwned"))
					.booleanValue();
		}
		Iterator<?> iter = pdl.iterator();
		while (iter.hasNext()) {
			PropertyDescription pd = (PropertyDescription) iter.next();
			String propName = pd.get_SymbolicName();

			// Read-only or create-only properties are dropped, except SymbolicName while either
			// audit mode is set. For system-owned class definitions, SymbolicName (outside audit
			// modes), AllowsInstances and IsHidden are also dropped, so the destination keeps its
			// values.
			if ((pd.get_IsReadOnly() || pd.get_Settability() == PropertySettability.SETTABLE_ONLY_ON_CREATE)
					&& // When audit is in the mode , symbolic_name should be replaced with the secondary value from jar.
					!(propName.equalsIgnoreCase("SymbolicName") && (importContext.importOptions.isSet(ImportOption.AUDIT_ONLY) || importContext.importOptions
							.isSet(ImportOption.AUDIT_WITH_IMPORT)))){
				
			
				
				eo.getProperties().removeFromCache(propName);
				if (debugTrace.isDetailTraceEnabled()) {
					debugTrace.traceDetail("Property dropped for update " + cd.get_SymbolicName() + "," + propName);
				}
			} else {
				if (isClassDef && isSystemOwned) {
					// Keep the destination's SymbolicName, AllowsInstances
					// and IsHidden for system-owned class definitions.
					if ((propName.equalsIgnoreCase("SymbolicName"))) {
						if (!importContext.importOptions.isSet(ImportOption.AUDIT_ONLY)
								&& !importContext.importOptions.isSet(ImportOption.AUDIT_WITH_IMPORT)) {
							eo.getProperties().removeFromCache(propName);
							if (debugTrace.isDetailTraceEnabled()) {
								debugTrace.traceDetail("Property dropped for update " + cd.get_SymbolicName() + ","
										+ propName);
							}
						}
					} else if ((propName.equalsIgnoreCase("AllowsInstances"))
							|| (propName.equalsIgnoreCase("IsHidden"))) {
						eo.getProperties().removeFromCache(propName);
						if (debugTrace.isDetailTraceEnabled()) {
							debugTrace.traceDetail("Property dropped for update " + cd.get_SymbolicName() + ","
									+ propName);
						}
					}
				}

			}

		}

	}

	/**
	 * Fetches the superclass definition of the given class definition, or
	 * null if it has none.
	 */
	private EngineObjectImpl getSuperClass(IndependentlyPersistableObject ipo) {

		// Returns null when SuperclassDefinition has no value. Otherwise it clones the reference
		// so the source's reference is not altered, sets its class identity to ClassDefinition,
		// builds the object on ipo's connection and refreshes it; fetch failures reach both
		// callers, which catch EngineRuntimeException.
		PropertyImpl superCDProp = (PropertyImpl) ipo.getProperties().get("SuperclassDefinition");

		// No superclass.
		if (superCDProp.getState() == PropertyState.NO_VALUE) {
			return null;
		}

		ObjectReference or = superCDProp.getObjectReference();

		// Get the superclass.
		Connection connection = ipo.getConnection();
		ObjectReferenceBase orb = (ObjectReferenceBase) or;
		orb = (ObjectReferenceBase) orb.clone();

		orb.setClassIdentity("ClassDefinition");
		EngineObjectImpl superCD = ObjectFactory.getInstance(orb, null, connection);
		((IndependentObject) superCD).refresh();

		return superCD;
	}

	/**
	 * Reads only the referenced identity without fetching anything; importMetadata uses it as the
	 * unsavedClassDefs key.
	 */
	private String getSuperClassId(ClassDefinition ipo) {
		PropertyImpl superCDProp = (PropertyImpl) ipo.getProperties().get("SuperclassDefinition");
		// No superclass.
		if (superCDProp.getState() == PropertyState.NO_VALUE) {
			return null;
		}
		return superCDProp.getObjectReference().getObjectIdentity();
	}

	private boolean isReadOnly(String propName) {
		if (readOnlyProperties.contains(propName)) {
			return true;
		}
		return false;
	}

	/**
	 * The two ClassDefinition properties that when set to a specific values,
	 * have the side effect of shutting off property definition updates for a
	 * class definition. These are IsSystemOwned and AllowsPropertyAdditions. If
	 * IsSystemOwned ==true and AllowsPropertyAdditions == false, we cannot
	 * import the class definition.
	 * 
	 * @param ipo
	 * @return true if the class definition is skipped
	 */
	private boolean skipCDImport(IndependentlyPersistableObject ipo) {

		boolean skip = false;

		// A class definition is skipped only when it is system-owned and does not allow property
		// additions; it is then counted as skipped and a warning names it.
		boolean allowPropAdd = ipo.getProperties().getBooleanValue("AllowsPropertyAdditions");
		boolean isSysOwn = ipo.getProperties().getBooleanValue("IsSystemOwned");
		if (isSysOwn && !allowPropAdd) {
			skip = true;
			String className = ipo.getProperties().getStringValue("SymbolicName");
			String classId = ipo.getProperties().getIdValue("Id").toString();

			importContext.logger.warn(LocalizableText.IMEX_SKIP_IMPORT_NON_MODIFIABLE_CD, new Object[] { className,
					classId });

			importContext.skipped.getAndIncrement();
		}

		return skip;
	}

	/**
	 * Snapshot of primary ids in list order, duplicates included; prepareObjectForUpdate searches
	 * it with a linear contains.
	 */
	private ArrayList<Id> getPrimIdList(IndependentlyPersistableObject ipo) {

		PropertyDefinitionList pdList = ((ClassDefinition) ipo).get_PropertyDefinitions();

		ArrayList<Id> origPDPrimIds = new ArrayList<Id>();
		for (int i = 0; i < pdList.size(); i++) {
			PropertyDefinition origPD = (PropertyDefinition) pdList.get(i);
			Id origPId = origPD.get_PrimaryId();
			origPDPrimIds.add(origPId);
		}

		return origPDPrimIds;
	}
}
