package com.fentanix.imex.impl;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.CmTimeslot;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RetentionConstants;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentReference;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.meta.PropertyDescriptionObject;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectByPath;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.imex.LoggingStream;
import com.fentanix.apiimpl.meta.Cache;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ExportController;
import com.fentanix.imex.ImportAuditRecord;
import com.fentanix.imex.ImportController;
import com.fentanix.imex.ImportOptions;

import java.util.Date;
import java.util.Iterator;

/** Util, a class to manipulate some of the Impex internal data
 *  structures. */
public class Util {

	private static BaseLogger debugTrace = 	BaseLogger.getBaseLogger(Util.class, SubSystem.API);

    /** isUpdateableSystemProperty.
     *
     *  a method that determines the subset of read-only system properties
     *  that can be updated for import.
     *
     * @param    propName  the property name to look up
     *
     * @return   true if the property can be updated; otherwise, false.
     */
	public static boolean isUpdateableSystemProperty(String propName) {
		// a subset of the read-only system properties that can be updated for import
		// as all other read-only system properties are set by the system
		if (propName.equals("Creator") ||
			propName.equals("DateCreated") ||
			propName.equals("LastModifier") ||
			propName.equals("DateLastModified") ||
			propName.equals("DateCheckedIn")) {
				return true;
		}
		return false;
	}

    /** dropPropertiesForUpdate.
     *
     *  drop all read-only properties that are not settable for update
     *
     * @param    cd    Class description
     * @param    eo    Engine object
     * @param    droppedProperties    receives the properties dropped
     * @param    updateContent    Flag if updating content is allowed
     */
	public static void dropPropertiesForUpdate(ClassDescription cd, EngineObject eo, PropertiesImpl droppedProperties, boolean updateContent,
			IndependentlyPersistableObject exportedSource, IndependentlyPersistableObject preLoadedTarget, LoggingStream logger) {
        // remove any read only properties or properties that can only be set on create from existing
        // independently persistable object for update
		PropertyDescriptionList pdl = cd.get_PropertyDescriptions();

		Iterator<PropertyDescription> iter = pdl.iterator();
		while ( iter.hasNext() )
		{
			PropertyDescription pd = iter.next();

			PropertySettability ps = pd.get_Settability();

			String propName = pd.get_SymbolicName();

			// dont drop content elements if importing /updating document non-content only
			if (updateContent && propName.equalsIgnoreCase("ContentElements"))
				continue;

			// check whether to handle the CmRetentionDate issue.. .
			boolean dropCmRetentionDate = false;
			// The retention comparison runs only when both the exported source and the pre-loaded
			// target are given. Otherwise CmRetentionDate is dropped only if its settability says
			// so.
			if (pd.get_SymbolicName().equals("CmRetentionDate") && exportedSource != null && preLoadedTarget != null) {
				dropCmRetentionDate = handleCmRetentionDate(exportedSource, preLoadedTarget, logger);
			}

			if (dropCmRetentionDate || ps == PropertySettability.SETTABLE_ONLY_ON_CREATE
				|| ps == PropertySettability.SETTABLE_ONLY_BEFORE_CHECKIN
				|| propName.equalsIgnoreCase("ContentElements")
				|| propName.equalsIgnoreCase("Creator")
				|| propName.equalsIgnoreCase("DateCreated")) {
				if( debugTrace.isDetailTraceEnabled( )) {
					debugTrace.traceDetail ( "Property dropped for update " + cd.get_SymbolicName() + "," + propName + "-" + ps.toString());
				}
				// The property is captured into droppedProperties before it is removed from the
				// cache. droppedProperties may be null, in which case the property is simply
				// discarded.
				if( eo.getProperties().isPropertyPresent(propName) )
				{
					if (droppedProperties != null)
						droppedProperties.put( eo.getProperties().get( propName ));
					eo.getProperties().removeFromCache( propName );
				}
			}
		}
	}

    /** prepareProperties.
     *
     *
     * @param    is    Instantiating scope
     * @param    ls    Logging stream
     * @param    cd    Class description
     * @param    eo    Engine object
     * @param    keepNullValue    Flag to retain null values
     */
	public static void prepareProperties(ImportContext importContext, InstantiatingScope is, LoggingStream ls, ClassDescription cd,
			EngineObject eo, boolean keepNullValue, ImportController importController, ExportContext exportContext) {
		// remove any read only properties, properties that cant be set /
		// cardinality constrained / are derived, or computed by the
		// server on either create or checkin

		boolean isImport = importController != null;

		// The cast assumes an EngineObjectImpl. The same assumption holds for every engine object
		// passed to this class.
		boolean isGCDobject = ((EngineObjectImpl)eo).getScope() instanceof Domain;

        ExportController exportController = null;

        LRUObjectCache<String, ObjectByPath> folderPathCache = null;
        if( isImport ) {
            SecurityPropertyHandler.getInstance( ).onImport( eo.getProperties( ));
        }
        else {
            SecurityPropertyHandler.getInstance( ).onExport( eo.getConnection( ), eo.getProperties( ));
            // On export the export context is dereferenced, so it must be non-null whenever no
            // import controller is given.
            exportController = exportContext.controller;
            // cache used by folder references
            folderPathCache = exportContext.getFolderPathCache();
        }

        PropertyDescriptionList pdl = cd.get_PropertyDescriptions();

		Iterator<PropertyDescription> iter = pdl.iterator();
		while ( iter.hasNext() ) {
			PropertyDescription pd = iter.next();

            PropertyImpl prop = eo.getProperties().isPropertyPresent( pd.get_SymbolicName( ))
                ? (PropertyImpl)eo.getProperties().get( pd.get_SymbolicName( )) : null;

            if ( prop != null )
                prop.resetPropertyAccess( (byte)7 );

            // The export controller can veto any described property, even one not present on the
            // object. Its veto is checked before the security and keep-on-export rules, so it
            // overrides them.
            if ( exportController != null && !exportController.preProcessProperty( eo, cd, pd )) {
                eo.getProperties().removeFromCache( pd.get_SymbolicName( ));
                if( debugTrace.isDetailTraceEnabled( )) {
                    debugTrace.traceDetail ( "Property dropped becuase of a return value from the export controller "
                            + cd.get_SymbolicName() + "," + pd.get_SymbolicName());
                }
                continue;
            }

            // From here on, order matters. Security and keep-on-export properties are skipped
            // before the ENUM, non-persistent, null-value and read-only drop rules can remove
            // them.
            if (prop != null) {
            	// security properties, and read-only properties kept on export, are left untouched
            	if( SecurityPropertyHandler.getInstance( ).isSecurityProperty(pd.get_SymbolicName()) ||
            			   (!isImport && isReadOnlyPropertyToKeep( pd.get_SymbolicName( )))
            	) {
                    continue;
            	}

                // The non-persistent drop applies only to objects whose scope is not a Domain.
                // Objects in Domain scope keep their optional non-persistent properties.
                if( (pd.get_Cardinality() == Cardinality.ENUM) ||
            		(!isGCDobject && pd.get_PersistenceType() == PropertyPersistence.NOT_PERSISTENT
                     && !pd.get_IsValueRequired()) ) {
                    eo.getProperties().removeFromCache( pd.get_SymbolicName( ));
                    if( debugTrace.isDetailTraceEnabled( )) {
                        debugTrace.traceDetail ( "Property dropped for create "
                                                + cd.get_SymbolicName() + "," + pd.get_SymbolicName());
                    }
                    continue;
                }

                // When null values are not kept, a NO_VALUE property is dropped here, before the
                // read-only rules below look at it.
                if (!keepNullValue)
                	if (prop.getState() == PropertyState.NO_VALUE) {
                		eo.getProperties().removeFromCache( pd.get_SymbolicName( ));
                		if( debugTrace.isDetailTraceEnabled( )) {
                			debugTrace.traceDetail ( "Property dropped for create "
                					+ cd.get_SymbolicName() + "," + pd.get_SymbolicName());
                		}
                		continue;
                	}

                // If its a read only property and not one of the updateable properties,
                //    then we need to either drop the property or play with it:
                if( pd.get_IsReadOnly() && pd.get_Settability() != PropertySettability.SETTABLE_ONLY_ON_CREATE) {
                    // An updateable system property is kept when there is no import context, no
                    // import options, or when IMPORT_SYSTEM_PROPERTIES is set. Otherwise it is
                    // dropped like any other read-only property.
                    if (isUpdateableSystemProperty (pd.get_SymbolicName()) &&
                            (importContext == null
                             || importContext.importOptions == null || ( importContext.importOptions.isSet( ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES)))) {
                        // we can update an updateable system property only if explicitly allowed..
                        continue;
                    }
                    eo.getProperties().removeFromCache( pd.get_SymbolicName( ));
                    if( debugTrace.isDetailTraceEnabled( ))
                        debugTrace.traceDetail ( "Property dropped for create "
                                            + cd.get_SymbolicName() + "," + pd.get_SymbolicName());
                    continue;
                }

                // Each dependent object is prepared recursively with the same flags. Its class
                // description comes from the audit-aware lookup. This happens before the
                // ReplicationGroup check below.
                if( prop instanceof PropertyDependentObjectList )
                {
                    SubListImpl dol = (SubListImpl)(( PropertyDependentObjectList )prop).getDependentObjectListValue( );

                    for( int lp = 0; dol != null && lp < dol.size( ); ++lp )
                    {
                        EngineObjectImpl deo = (EngineObjectImpl)dol.get( lp );
                        ClassDescription dcd = getClassDescription( is, deo, importContext );
                    	prepareProperties (importContext, is, ls, dcd, deo, keepNullValue, importController, exportContext);
                    }
                }

                // ReplicationGroup is always dropped
                if( prop.getPropertyName().equalsIgnoreCase( "ReplicationGroup" ))
                {
                    eo.getProperties().removeFromCache( pd.get_SymbolicName( ));
                    if( debugTrace.isDetailTraceEnabled( )) {
                        debugTrace.traceDetail ( "Property dropped for create "
                                                + cd.get_SymbolicName() + "," + pd.get_SymbolicName());
                    }
                    continue;
                }

            	// The folder rewrite happens only on export, and only for single-valued object
            	// properties that hold a reference or a value.
            	if (!isImport && pd instanceof PropertyDescriptionObject
            			&& pd.get_Cardinality() == Cardinality.SINGLE
            			&& (prop.getState() == PropertyState.REFERENCE || prop.getState() == PropertyState.VALUE)) {

                    // On export, Folder object will be identified by folder path instead of Id
            		handleFolderReferenceOnExport((PropertyDescriptionObject)pd, prop, folderPathCache);
            	}
            }
		}
	}

    // Need to check the RequiredClass property of a PropertyDefinitionObject. If it is a Folder,
    // we need to handle the Folder ID (GUID)
    private static void handleFolderReferenceOnExport(PropertyDescriptionObject pd, PropertyImpl prop, LRUObjectCache<String, ObjectByPath> folderPathCache) {
    	ObjectReferenceBase or = (ObjectReferenceBase)prop.getObjectReference();

    	// Must be ObjectReference or global type (which is for dynamic references)..
		if ((Object) or instanceof GlobalIdentity
				|| or.getObjectIdentity().equals(ExportContext.fnStr_RootFolder))
			return;

		// Try to see if the RequiredClass property has value, which denotes the class of the reference
		// if it has the reference type value .. if it has none, the process can only assume it could be any class type
		PropertyEngineObject peo = (PropertyEngineObject)pd.getProperties().get("RequiredClass");
		// Without a RequiredClass value the reference may be of any class, so it keeps its Id.
		if (peo.getObjectReference() == null)
			return;
		String classIdentity = peo.getObjectReference().getObjectIdentity();

		// might need the object store to get class definition..
		InstantiatingScope is = null;

		Domain domain = Factory.Domain.getInstance(pd.getConnection(),null);

		if ((Object) or instanceof GlobalIdentity)
			is = domain;
		else
			is = Factory.ObjectStore.getInstance(domain, or.getObjectStoreIdentity());

		ClassDescription reqClass = Cache.getDefaultInstance(domain).getClassDescription(is, classIdentity);

		// Only references whose required class is Folder or a subclass are rewritten. Every other
		// object-valued property keeps its Id.
		if (!reqClass.describedIsOfClass("Folder"))
			return;

		// The cache key includes the object store identity, so the same folder Id in two stores
		// gets two entries.
		String objKey = Util.getObjectRefKey(or);

		// get this from map or generate one and insert into map
    	ObjectByPath pathRef = folderPathCache.get(objKey);
    	// A folder whose path comes back null is not cached. A later reference to the same folder
    	// fetches it again.
    	if (pathRef == null) {
    		String path = getFolderPath(or, reqClass.getConnection());
    		if (path != null) {
    			pathRef = new ObjectByPath("Folder", or.getObjectStoreReference(), path);
    			folderPathCache.put(objKey, pathRef);
    		}
    	}

    	if (pathRef != null) {
    		// The Id-based value is replaced by an ObjectByPath, so the exported property names
    		// the folder by its path in the same object store.
    		prop.setInstanceValue(pathRef);
    	}
	}

    private static String getFolderPath(ObjectReferenceBase or, Connection conn) {
		PropertyFilter pf = new PropertyFilter();
		// Only PathName is fetched, so each uncached folder costs one small round trip.
		pf.addIncludeProperty(0, null, null, "PathName", null);
		ObjectStore os = (ObjectStore)ObjectFactory.getInstance(or.getObjectStoreReference(), null, conn);
		Folder fldr = Factory.Folder.fetchInstance(os, or.getObjectIdentity(), pf);

		return fldr.get_PathName();
	}

	public static void prepareClassDefinitionPropertiesForExport(InstantiatingScope is, LoggingStream ls, ClassDescription cd, EngineObject eo)
	{
		//  remove ReplicationGroup objects
		if (eo.getProperties().isPropertyPresent("ReplicationGroup"))
			eo.getProperties().removeFromCache("ReplicationGroup");

        SecurityPropertyHandler.getInstance( ).onExport( eo.getConnection( ), eo.getProperties( ));

        PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
            Iterator<PropertyDescription> iter = pdl.iterator();
            while ( iter.hasNext() ) {
                PropertyDescription pd = iter.next();

            if( eo.getProperties().isPropertyPresent( pd.get_SymbolicName( )))
            {
                Property prop = eo.getProperties().get( pd.get_SymbolicName( ));

                if (prop.getPropertyName().equalsIgnoreCase("SymbolicName") &&
                	prop.getState() == PropertyState.VALUE &&
                    prop.getStringValue().equalsIgnoreCase("ReplicationGroup"))
                {
                    // For a nested definition whose SymbolicName is ReplicationGroup, its
                    // PropertyDefaultObject is removed. The loop then continues with that object's
                    // remaining properties.
                    eo.getProperties().removeFromCache( "PropertyDefaultObject" );
                    if( debugTrace.isDetailTraceEnabled( )) {
                        debugTrace.traceDetail ( "Property dropped for create "
                                + cd.get_SymbolicName() + "," + pd.get_SymbolicName());
                    }
                    continue;
                }

                if ( prop instanceof PropertyDependentObjectList )
                {
                    SubListImpl dol = (SubListImpl)(( PropertyDependentObjectList )prop).getDependentObjectListValue( );

                    for( int lp = 0; dol != null && lp < dol.size( ); ++lp )
                    {
                        EngineObjectImpl deo = (EngineObjectImpl)dol.get( lp );
                        // The recursion uses the lookup without an import context, so audit-only
                        // predicted classes are never used on this path.
                        ClassDescription dcd = getClassDescription( is, deo );
                        prepareClassDefinitionPropertiesForExport (is, ls, dcd, deo);
                    }
                }
            }
        }
	}

	private static boolean isReadOnlyPropertyToKeep( String propName ) {
		// These names are compared case-sensitively, and they are only consulted on export.
		if (propName.equals( "VersionSeries" ) ||
			propName.equals( "IsReserved" ) ||
			propName.equals( "MinorVersionNumber" ) ||
			propName.equals( "MajorVersionNumber" ) ||
			propName.equals( "VersionStatus" ) ||
			propName.equals( "Owner" ) ||
			propName.equals( "ClassDescription" ) ||
			propName.equals( "Name" ) ||
			propName.equals( "ElementSequenceNumber" ) ||
			propName.equals( "InstalledByAddOn" ) ||
			// Needed to fetch the pathname for import to create the folder if folders only
			// were exported
			propName.equals( "PathName" ))
			return true;
		return false;
	}

	private static String getClassIdentity(EngineObject eo) {
        String classIdentity = null;
        // The Id held in the ClassDescription property is preferred. The class identity of the
        // object reference is used only when that Id is absent or null.
        if (eo.getProperties().isPropertyPresent ("ClassDescription"))
        {
            Property cdprop = eo.getProperties().get ("ClassDescription");
            Id cdId = cdprop.getIdValue();
            if (cdId != null)
            	classIdentity = cdId.toString();
        }
        if (classIdentity == null)
        	classIdentity = ((EngineObjectImpl)eo).getObjectReference().getClassIdentity();
        return classIdentity;
	}

    /**  If the AuditOnly switch is on, will attempt to return PredictedProperty Template
     * .. if the Predicted thing is null, will revert back
     * to the current property template.
     * In other words, the SOURCE property template instance.
     * @param    propDef    the property def to look up
     * @param    ic   the import context
     * @return property template for prop def */
    public static PropertyTemplate getPropertyTemplate(PropertyDefinition propDef, ImportContext ic) {
        PropertyTemplate propTemp = null;
        if (ic != null && ic.importOptions != null &&
        		ic.auditRecords != null &&
        		ic.importOptions.isSet( ImportOptions.ImportOption.AUDIT_ONLY )) {
        	String propId = propDef.get_PrimaryId().toString();

        	if (propId != null && ic.auditRecords.containsKey(propId)) {
            	ImportAuditRecord auditRec = ic.auditRecords.get(propId);
            	// In audit-only mode, the finished template is preferred and the original is the
            	// fallback. When neither exists, the live lookup below is used.
            	propTemp = (PropertyTemplate)auditRec.getFinished();
            	if (propTemp == null)
            		propTemp = (PropertyTemplate)auditRec.getOriginal();
            }
        }

        if (propTemp == null)
        	propTemp = getPropertyTemplate(propDef);
        return propTemp;
     }
    /**
     * Gets the property template.
     * @param propDef the prop def
     * @return the property template
     */
    public static PropertyTemplate getPropertyTemplate(PropertyDefinition propDef) {
        PropertyTemplate propTemp = null;
        // Try to get the Property Template from the Property Definition object and use it
        PropertyImpl ptProp = null;
        // Failures reading the PropertyTemplate property are ignored. A null result just moves on
        // to the next way of finding the template.
        try { 	// this may fail..
        	ptProp = (PropertyImpl)propDef.getProperties().get( "PropertyTemplate" );
        }
        catch (Exception e){ }
        ObjectReference or = null;
        // A property that is present but has NO_VALUE is treated as absent, and the getter is
        // tried instead.
        if (ptProp != null && ptProp.getState() != PropertyState.NO_VALUE) {
        	or = ptProp.getObjectReference();
        }
        else {
        	try { 	// this may fail..
        		or = propDef.get_PropertyTemplate().getObjectReference();
        	}
        	catch (Exception e){ }
        }
        // if the OR is != null, then we always try to get the IPR use the underlying
        // data... or a fetch..
        if( or != null ) {
            Connection connection = propDef.getConnection( );
            propTemp = ( PropertyTemplate )ObjectFactory.getInstance( or, null, connection );
        }
        else {
        	// otherwise, just do the fetch on the object store..
        	ObjectStore os = propDef.getObjectStore();
        	if( os != null) {
        		propTemp = (PropertyTemplate) os.fetchObject( "PropertyTemplate", propDef.get_PrimaryId(), null );
        	}
        }
        return propTemp;
    }
    /**  If the AuditOnly switch is on, will attempt to return Predicted classDescription
     * .. if the Predicted thing is null, will revert back
     * to the current classDescription.
     * In other words, the SOURCE classDescrition instance.
     * @param    is   the instantiating scope
     * @param    eo    the engine object to look up
     * @param    ic   the import context
     * @return class description for the engine object */
    public static ClassDescription getClassDescription(InstantiatingScope is, EngineObject eo, ImportContext ic) {
        ClassDescription classDesc = null;
        if (ic != null && ic.importOptions != null &&
        		ic.auditClasses != null &&
        		ic.importOptions.isSet( ImportOptions.ImportOption.AUDIT_ONLY )) {
        	// classId will be set
        	String classId = ((EngineObjectImpl)eo).getObjectReference().getClassIdentity();
			if (ic.auditClasses.containsKey(classId)) {
				ImportAuditRecord auditRec = ic.auditClasses.get(classId);
				ClassDefinition finalCDef = (ClassDefinition) auditRec.getFinished();
				ClassDefinition origCDef = (ClassDefinition) auditRec.getOriginal();
				// An audit class description is built only when a finished definition exists. The
				// original definition may be null when it is passed along.
				if (finalCDef != null)
					classDesc = new AuditClassDescription (finalCDef, origCDef, ic);
			}
        }
        if (classDesc == null)
        	classDesc = getClassDescription(is, eo );
        return classDesc;
    }
    /**
     * Gets the class description from the class ID and the scope or filter
     * @param is the is
     * @param eo the eo
     * @return the class description
     */
    public static ClassDescription getClassDescription( InstantiatingScope is, EngineObject eo )
    {
    	// A CmTimeslot supplies its ClassDescription object directly, with no cache lookup.
    	if( eo instanceof CmTimeslot ) {
    		return (ClassDescription)eo.getProperties().getObjectValue("ClassDescription");
    	}
    	String classIdentity = Util.getClassIdentity (eo);
    	try {
    		if( eo instanceof ContentElement )
    		{
    			// Content transfer and content reference elements always use the fixed class GUID
    			// constants, whatever identity the object carries.
    			if( eo instanceof ContentTransfer )
    				classIdentity = GuidConstants.Class_ContentTransfer.toString() ;
    			else if( eo instanceof ContentReference )
    				classIdentity = GuidConstants.Class_ContentReference.toString() ;
    		}

    		return Cache.getDefaultInstance(eo).getClassDescription( is, classIdentity );
    	}
    	catch( EngineRuntimeException ere )
    	{
    		// Only a not-found error for an Id-shaped identity is retried, using the class
    		// identity from the object reference. If that retry fails, its error propagates. All
    		// other errors are rethrown.
    		if( ere.getExceptionCode( ) == ExceptionCode.E_OBJECT_NOT_FOUND && Id.isId( classIdentity )) {
    			// Get it from the object reference instead..
    			classIdentity = ((EngineObjectImpl)eo).getObjectReference().getClassIdentity();
    			return Cache.getDefaultInstance(eo).getClassDescription( is, classIdentity );
    		}
    		else
    			throw ere;
    	}
    }

    /**
     * Gets the object ref key.
     * @param or the or
     * @return the object ref key
     */
    static public String getObjectRefKey( ObjectReference or )
    {
        return getObjectRefKey( or, true );
    }

    /**
     * Gets the object ref key.
     * @param or the or
     * @param includeObjectStoreId the include object store id
     * @return the object ref key
     */
    static public String getObjectRefKey( ObjectReference or, boolean includeObjectStoreId )
    {
    	if( includeObjectStoreId )
        {
    		// The two identities are joined with no separator. For example, object "{A}" in store
    		// "{B}" gives "{A}{B}". With no store identity the key is just "{A}".
    		return or.getObjectStoreIdentity( ) != null
                ? or.getObjectIdentity( ) + or.getObjectStoreIdentity( ) : or.getObjectIdentity( );
        }
    	else
    		return or.getObjectIdentity( );
    }

    // returns true when the source retention date is earlier than the pre-loaded target's,
    // in which case a warning is logged and the property should be dropped
    private static boolean handleCmRetentionDate(IndependentlyPersistableObject exportedSource, IndependentlyPersistableObject preLoadedTarget, LoggingStream logger) {
    	EngineObjectImpl source = (EngineObjectImpl)exportedSource;
    	EngineObjectImpl target = (EngineObjectImpl)preLoadedTarget;
    	if( debugTrace.isDetailTraceEnabled( ))
    		debugTrace.traceDetail("handleCmRetentionDate source-object-id: " + source.getObjectId() + ", target-object-id: " + target.getObjectId());

    	if (!(source.getProperties().isPropertyPresent("CmRetentionDate")))
		return false;

	if (!(preLoadedTarget.getProperties().isPropertyPresent("CmRetentionDate")))
		return false;

	//  obtain the source and target CmRetentionDate..
	// if the source has not been set, or is null, dont do anything..
    	PropertyImpl nProp = (PropertyImpl)source.getProperties().get( "CmRetentionDate" );
    	// A source with no value, or no source property at all, leaves the target untouched, and
    	// nothing is dropped.
    	if (nProp == null || nProp.getState() == PropertyState.NO_VALUE) {
    		if( debugTrace.isDetailTraceEnabled( )) {
				debugTrace.traceDetail ( "source CmRetentionDate property doesn't exist/not set - ignored" );
        	}
    		return false;
    	}

    	Date srcRetentionDate = nProp.getDateTimeValue();

    	if( debugTrace.isDetailTraceEnabled( ))
    		debugTrace.traceDetail("obtained the source CmRetentionDate=" + srcRetentionDate);

    	Date targetRetentionDate = null;
        // obtain the preloaded Retention date.. if the target has been set as indefinite..
    	// dont bother..
    	// otherwise, go ahead and compare..
    	PropertyImpl targetProp = (PropertyImpl)target.getProperties().get( "CmRetentionDate" );
    	if (targetProp != null && targetProp.getState() == PropertyState.VALUE) {
    		 targetRetentionDate = targetProp.getDateTimeValue();
    	}

    	if( debugTrace.isDetailTraceEnabled( ))
    		debugTrace.traceDetail("obtained the pre-loaded target CmRetentionDate=" + targetRetentionDate);

    	// A missing date on either side counts as 0 ms, so an unset target never triggers a drop.
    	// For example, source 1000 and target 2000 gives 1000 < 2000, so the warning is logged and
    	// true is returned. Source 3000 and target 2000 returns false, and the source value is
    	// kept.
    	long sms = srcRetentionDate == null ? 0 : srcRetentionDate.getTime();
        long tms = targetRetentionDate == null ? 0 : targetRetentionDate.getTime();

    	Date rdI = RetentionConstants.INDEFINITE; // <- not the same as null!
        // A target at RetentionConstants.INDEFINITE is never compared, so the source value is kept
        // whatever it is. INDEFINITE is a real date, unlike an unset value, which counts as 0 ms.
        if (tms != rdI.getTime() &&  sms < tms) {
        	if( debugTrace.isDetailTraceEnabled( )) {
				debugTrace.traceDetail ( "source CmRetentionDate is LT traget, issue warning and drop the property: "
        				+ sms + " milliseconds VS " + tms + " milliseconds");
        	}
        	logger.warn(LocalizableText.IMEX_IMPORT_OBJECT_RETENTION_EARLIER, new Object[] {
        			source.getObjectReference().getObjectIdentity(),
        			source.getObjectReference().getClass().getName(),
        			source.getObjectReference().getClassIdentity(),
        			srcRetentionDate,
        			targetRetentionDate});

        	return true;
        }

        return false;
 	}
}
