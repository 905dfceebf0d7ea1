/*
 * Holds the state of one import run and the services its steps share: the import options, the log
 * stream, the controller, an optional storage policy, atomic counters, caches of fetched object
 * stores, maps for blocked objects and versions, audit maps, and a batch ImportManager built from
 * this context. The constructor fills in defaults for missing options and controller, logs every
 * setting, and only then creates the manager. Errors go through error(), which logs, marks the run
 * failed, counts the failure and asks the controller whether to go on. Content files are swapped
 * in by prepareContentElements, reverted by restoreContentElements and released by
 * closeAllContentStreams, all sharing contentMap and streamList.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.imex.ImportAuditFile;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.imex.LoggingStream;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ImportAuditRecord;
import com.fentanix.imex.ImportController;
import com.fentanix.imex.ImportOptions;
import com.fentanix.imex.ImportStatus;
import com.fentanix.imex.Importer;
import com.fentanix.imex.impl.threads.ImportManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Public fields are read and written directly rather than through accessors. The counters are
 * AtomicLong so concurrent increments are not lost, while the HashMap and ArrayList fields carry
 * no locking of their own.
 */
public class ImportContext
{
    /**
     * The batch size used for batched import processing, configurable through
     * com.fentanix.imex.batchImportSize.
     */
    public final int batchSize = ConfigValueLookup.getValueAsInt( "com.fentanix.imex.batchImportSize", 50 );

    /*
     * Allows the circular append case to be hit
     */
    public static final boolean EnableCircular = ConfigValueLookup.getValueAsBoolean( "com.fentanix.imex.EnableCircular", false );
    /* Default controller, used when the caller provides none */
    private final DefaultImportController defaultImportController = new DefaultImportController();

    /**
     * Used only for detail-level stack traces, in error() for read-only failures and in
     * closeAllContentStreams when a close fails, and only when detail tracing is enabled.
     */
    private static BaseLogger debugTrace = BaseLogger.getBaseLogger( ImportContext.class, SubSystem.API );
    public static final String dummyVersionDependency = "DependentOnVersion";

    /*
     * The domain to which the objectStores being imported belong.
     */
    public Domain domain = null;

    /**
     * Never null once the constructor has run, because a missing argument is replaced by an empty
     * option set.
     */
    public ImportOptions importOptions = null;

    /**
     * Must be non-null: the constructor logs through it right away, so a null logger ends in a
     * NullPointerException.
     */
    public LoggingStream logger = null;

    /**
     * Never null once the constructor has run; the default controller is put in when the caller
     * passes none.
     */
    public ImportController controller = null;

    /**
     * May stay null; the constructor logs its label only when one is given.
     */
    public StoragePolicy storagePolicy = null;

    /*
     * Most of these are counters for each item
     */
    public ImportStatus importStatus = ImportStatus.NONE;
    /**
     * Read here only as one of the five counters passed to controller.shouldStop.
     */
    public AtomicLong itemsProcessed = new AtomicLong( 0 );
    public AtomicLong updates = new AtomicLong( 0 );
    public AtomicLong creates = new AtomicLong( 0 );
    /**
     * Incremented by every error() call, including the ones where the controller lets the import
     * go on.
     */
    public AtomicLong failures = new AtomicLong( 0 );
    /**
     * Incremented by preProcess each time the controller declines an object.
     */
    public AtomicLong skipped = new AtomicLong( 0 );


    /*
     * Cache of objectStores that have been fetched. Used for checking
     * permissions as well as building instance scoped objects.
     */
    private HashMap objectStores;

    /*
     * Keeps track of blocked objects so that we can tell when they have all
     * been processed.
     */
    public HashMap blockedObjs;

    /*
     * Set to true when we encounter a "blocked" object. A blocked object is one
     * whose import relies on completion of some other object.
     */
    public boolean foundBlocked;

    /**
     * Created empty in the constructor together with blockedObjs. Like the other raw maps here it
     * has no synchronization, so callers on several threads must coordinate access to it
     * themselves.
     */
    public HashMap blockedProcessed;

    /*
     * Tracks the document versions being imported.
     */
    public HashMap docVersions;

    /*
     * Tracks the version series being imported.
     */
    public HashMap versionSer;

    /*
     * Import auditing attributes
     */
    private ImportAuditFile auditWriter;              // Audit File Writer
    /**
     * Allocated only when AUDIT_ONLY or AUDIT_WITH_IMPORT is set; with neither option it stays
     * null, so callers must check before use.
     */
    public ConcurrentHashMap<String, ImportAuditRecord> auditClasses; // Audit Classes
    /**
     * Same null rule as auditClasses. moveAuditRecord is the only method here that reads it, and
     * it checks for null first.
     */
    public ConcurrentHashMap<String, ImportAuditRecord> auditRecords; // Audit Records
    /**
     * Becomes REFRESH only when AUDIT_WITH_IMPORT is set. AUDIT_ONLY alone leaves NO_REFRESH.
     */
    public RefreshMode refreshMode = RefreshMode.NO_REFRESH; // Import Refresh Mode

    /*
     *  Shared import manager used for batch processing.
     */
    public ImportManager executor;

    /*
     * Constructor that sets up member variables and logs the import settings
     */
    public ImportContext( Domain domain,
                          ImportOptions importOptions,
                          LoggingStream logger,
                          ImportController controller,
                          StoragePolicy optionalStoragePolicy )
    {

        this.domain = domain;

        this.logger = logger;

        /*
         * Set up importOptions
         */
        if ( importOptions == null )
        {
            // An empty option array means no option is set, so each isSet check below takes its
            // not-set branch.
            this.importOptions = new ImportOptions( new ImportOptions.ImportOption[0] );
        }
        else
        {
            this.importOptions = importOptions;
        }
        // Points the parameter at the non-null field so the rest of the constructor can call
        // importOptions.isSet without null checks.
        importOptions = this.importOptions;

        logger.info( LocalizableText.IMEX_BUILD_VERSION, new Object[]
        { ConfigValueLookup.getValue( "BuildVersion", "" ) } );

        // Unset system properties show up as the text "null" through string concatenation.
        String javaInfo =
                "java.vm.vendor=" + System.getProperty( "java.vm.vendor" ) +
                        "java.vm.name=" + System.getProperty( "java.vm.name" ) +
                        "java.vm.version=" + System.getProperty( "java.vm.version" ) +
                        "java.runtime.name=" + System.getProperty( "java.runtime.name" ) +
                        "java.runtime.version=" + System.getProperty( "java.runtime.version" ) +
                        "java.vm.info=" + System.getProperty( "java.vm.info" );
        logger.info( LocalizableText.IMEX_JAVA_VERSION, new Object[]{javaInfo} );

        /*
         * Print import option info to the log file
         */
        if ( importOptions.isSet( ImportOptions.ImportOption.IMPORT_OBJECT_ID ) )
        {
            // Each of the nine options below is logged as either set or not set, so the log
            // records the full option state of the run whatever the caller passed.
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_SET, new Object[]{ImportOptions.ImportOption.IMPORT_OBJECT_ID.toString()}, true, null );
        }
        else
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_NOT_SET, new Object[]{ImportOptions.ImportOption.IMPORT_OBJECT_ID.toString()}, true,
                         null );
        }

        if ( importOptions.isSet( ImportOptions.ImportOption.IMPORT_PERMISSION_LIST ) )
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_SET,
                         new Object[]{ImportOptions.ImportOption.IMPORT_PERMISSION_LIST.toString()}, true, null );
        }
        else
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_NOT_SET, new Object[]{ImportOptions.ImportOption.IMPORT_PERMISSION_LIST.toString()}, true,
                         null );
        }

        if ( importOptions.isSet( ImportOptions.ImportOption.IMPORT_OWNER ) )
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_SET, new Object[]{ImportOptions.ImportOption.IMPORT_OWNER.toString()}, true, null );
        }
        else
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_NOT_SET, new Object[]{ImportOptions.ImportOption.IMPORT_OWNER.toString()}, true, null );
        }

        if ( importOptions.isSet( ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES ) )
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_SET,
                         new Object[]{ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES.toString()}, true, null );
        }
        else
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_NOT_SET, new Object[]{ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES.toString()},
                         true, null );
        }

        if ( importOptions.isSet( ImportOptions.ImportOption.IMPORT_STORAGE_POLICY ) )
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_SET, new Object[]{ImportOptions.ImportOption.IMPORT_STORAGE_POLICY.toString()}, true,
                         null );
        }
        else
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_NOT_SET, new Object[]{ImportOptions.ImportOption.IMPORT_STORAGE_POLICY.toString()}, true,
                         null );
        }

        if ( importOptions.isSet( ImportOptions.ImportOption.IMPORT_INSTANCE_RETENTION ) )
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_SET, new Object[]{ImportOptions.ImportOption.IMPORT_INSTANCE_RETENTION.toString()}, true,
                         null );
        }
        else
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_NOT_SET, new Object[]{ImportOptions.ImportOption.IMPORT_INSTANCE_RETENTION.toString()},
                         true, null );
        }

        if ( importOptions.isSet( ImportOptions.ImportOption.REMOVE_DELETED_PROPERTY_DEFINITIONS ) )
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_SET,
                         new Object[]{ImportOptions.ImportOption.REMOVE_DELETED_PROPERTY_DEFINITIONS.toString()}, true, null );
        }
        else
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_NOT_SET,
                         new Object[]{ImportOptions.ImportOption.REMOVE_DELETED_PROPERTY_DEFINITIONS.toString()}, true, null );
        }

        if ( importOptions.isSet( ImportOptions.ImportOption.AUDIT_ONLY ) )
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_SET,
                         new Object[]{ImportOptions.ImportOption.AUDIT_ONLY.toString()}, true, null );
        }
        else
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_NOT_SET,
                         new Object[]{ImportOptions.ImportOption.AUDIT_ONLY.toString()}, true, null );
        }

        if ( importOptions.isSet( ImportOptions.ImportOption.AUDIT_WITH_IMPORT ) )
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_SET,
                         new Object[]{ImportOptions.ImportOption.AUDIT_WITH_IMPORT.toString()}, true, null );
        }
        else
        {
            logger.info( LocalizableText.IMEX_IMPORT_OPTION_NOT_SET,
                         new Object[]{ImportOptions.ImportOption.AUDIT_WITH_IMPORT.toString()}, true, null );
        }
        /*
         * Logic for the importController. If the calling app did not provide one
         * we use our own defaultController.
         */
        if ( controller == null )
        {
            // The default controller accepts every object, never asks to stop, and lets the import
            // go on after any failure.
            this.controller = defaultImportController;
            logger.info( LocalizableText.IMEX_IMPORT_CONTROLLER, new Object[]
            { "defaultImportController" } );
        }
        else
        {
            this.controller = controller;
            // The log shows the runtime class of the supplied controller rather than a fixed
            // label.
            logger.info( LocalizableText.IMEX_IMPORT_CONTROLLER, new Object[]
            { controller.getClass() } );
        }

        /*
         * Check the update policy and print accordingly
         */
        if ( importOptions.getUpdateOption() != null )
        {
            // The update policy is logged only when the options carry one.
            logger.info( LocalizableText.IMEX_IMPORT_UPDATE, new Object[]
            { importOptions.getUpdateOption().toString() } );
        }

        /*
         * Save StoragePolicy
         */
        storagePolicy = optionalStoragePolicy;
        if ( storagePolicy != null )
        {
            // The label is the class identity, followed by "/" and the display name only when
            // DisplayName is present in the fetched properties; otherwise it is the class identity
            // alone.
            String storagePolicyString = storagePolicy.getObjectReference().getClassIdentity();
            if ( storagePolicy.getProperties().isPropertyPresent( "DisplayName" ) )
            {
                storagePolicyString = storagePolicyString + "/" + storagePolicy.get_DisplayName();
            }
            logger.info( LocalizableText.IMEX_IMPORT_OPTIONAL_STORAGE_POLICY, new Object[]
            { storagePolicyString } );
        }

        // All of these caches start empty for each new context.
        objectStores = new HashMap();
        blockedObjs = new HashMap();
        blockedProcessed = new HashMap();
        docVersions = new HashMap();
        versionSer = new HashMap();

        // Stays null until setAuditWriter is called.
        auditWriter = null;
        refreshMode = importOptions.isSet( ImportOptions.ImportOption.AUDIT_WITH_IMPORT ) ?
                RefreshMode.REFRESH : RefreshMode.NO_REFRESH;

        // Support for Import Auditing
        if ( importOptions.isSet( ImportOptions.ImportOption.AUDIT_ONLY ) ||
                importOptions.isSet( ImportOptions.ImportOption.AUDIT_WITH_IMPORT ) )
        {

            // Both audit maps are created together, so either both are present or both are null.
            auditClasses = new ConcurrentHashMap<String, ImportAuditRecord>();
            auditRecords = new ConcurrentHashMap<String, ImportAuditRecord>();
        }


        // Create ImportManager for batchProcessing
        executor = new ImportManager( this );
    }

    /**
     * An object given a new id takes its audit record along, so that the record is found under
     * the id the batch later looks it up by.
     */
    public void moveAuditRecord( String fromId, String toId )
    {
        // Safe to call with auditing off, since a null map yields no record. If fromId has no
        // record nothing happens, and a record already under toId is replaced. The remove and the
        // put are separate map calls.
        ImportAuditRecord auditRecord = ( auditRecords != null ) ? auditRecords.remove( fromId ) : null;
        if ( auditRecord != null )
        {
            auditRecords.put( toId, auditRecord );
        }
    }

    public ImportAuditFile getAuditWriter()
    {
        return this.auditWriter;
    }

    public void setAuditWriter( ImportAuditFile auditWriter )
    {
        // Accepts null; getAuditWriter then returns null again.
        this.auditWriter = auditWriter;
    }

    /*
     * Utility function for generating exceptions on Import. If ipo is not null
     * they are passed to failure(). Also, the errors are logged, importStatus
     * is set and failures are counted.
     */
    public void error(
            IndependentlyPersistableObject ipo,
            EngineRuntimeException ere,
            LocalizableText msg,
            Object[] args )
    {
        // Delegates with includeExceptionInLog set to true, so the exception is attached to the
        // log entry unless it is a read-only failure.
        error( ipo, ere, msg, args, true );
    }

    /*
     * Utility function for generating exceptions on Import. If ipo is not null
     * they are passed to failure(). Also, the errors are logged, importStatus
     * is set and failures are counted.
     */
    public void error(
            IndependentlyPersistableObject ipo,
            EngineRuntimeException ere,
            LocalizableText msg,
            Object[] args,
            boolean includeExceptionInLog )
    {
        // A read-only failure is logged as the formatted message plus the exception text, with no
        // stack. The stack goes to the detail trace only when that is enabled.
        if ( ere != null && ere.getExceptionCode() == ExceptionCode.E_READ_ONLY )
        {
            if ( debugTrace.isDetailTraceEnabled() )
            {
                debugTrace.traceDetail( Exceptions.printStackTrace( ere ) );
            }
            logger.error( null, LocalizableText.IMEX_NO_STACK, new Object[]
            { msg.toString( args ), ere.getMessage() } );
        }
        else
        {
            // For any other failure the exception is attached to the log entry only when
            // includeExceptionInLog is true.
            logger.error( includeExceptionInLog ? ere : null, msg, args );
        }

        // Every call marks the whole run as failed. Nothing in this class sets the status back.
        importStatus = ImportStatus.FAILURE;
        failures.incrementAndGet();

        // With a null ipo the failure is only logged and counted, and the controller is not asked.
        if ( ipo != null )
        {
            // Rethrow unless the controller lets the import go on
            if ( !failure( ipo, ere ) )
            {
                // Reached when the controller's failure hook returns false, which stops this
                // object's processing by passing the exception up.
                throw ere;
            }
        }
    }

    /**
     * Sticky flag: once set, shouldStop() returns true without asking the controller or
     * interrupting again.
     */
    boolean shouldStop = false;

    public boolean shouldStop()
    {
        TimerMeasurement tm = new TimerMeasurement();
        if ( MeasurementLogger.Import.isEnabled() )
        {
            tm.start();
        }
        try
        {
            if ( shouldStop )
            {
                // After the first stop decision the controller is not asked again.
                return shouldStop;
            }
            // Each counter is read on its own, so the five values may come from slightly different
            // moments while other threads update them.
            if ( !controller.shouldStop( itemsProcessed.get(), creates.get(), updates.get(), skipped.get(), failures.get() ) )
            {
                return false;
            }
            else
            {
                // Signal the batchExecutor to stop more perhaps unnecessary work
                executor.interruptNow( null );
            }
            // Set only after the executor has been interrupted, so the interrupt is sent once per
            // context.
            shouldStop = true;
            return shouldStop;
        }
        finally
        {
            // Recording in finally captures the timing on every return path.
            if ( MeasurementLogger.Import.isEnabled() )
            {
                tm.stop();
                Statistics.addMeasurementValue( MeasurementLogger.Import.CONTROLLER_SHOULDSTOP, tm );
            }
        }
    }

    public InstantiatingScope getInstantiatingScope( ObjectReference
                                                             or )
    {
        // Objects with a global identity are scoped to the domain; every other reference is scoped
        // to its object store, fetched through the cache.
        if ( or instanceof GlobalIdentity )
        {
            return domain;
        }

        return getObjectStore( or.getObjectStoreIdentity() );
    }

    public ObjectStore getObjectStore( String id )
    {
        ObjectStore os = (ObjectStore) objectStores.get( id );

        if ( os == null )
        {
            // The fetch asks for the Name property, which the warnings below print.
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeProperty( 0, null, Boolean.FALSE,
                                   "Name", null );

            os = Factory.ObjectStore.fetchInstance( domain, new Id( id ), pf );
            // The store is cached before the rights checks, so each warning below is logged at
            // most once per store for as long as the cache holds it.
            objectStores.put( id, os );

            if ( importOptions.isSet( ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES ) )
            {
                // A missing bit in the store's access mask only produces a warning; the store is
                // still returned and the import goes on.
                if ( ( os.getAccessAllowed().intValue() & 0x10000000 ) !=
                        0x10000000 )
                {
                    logger.warn( LocalizableText.IMEX_IMPORT_SYSTEM_PROP_NO_RIGHTS, new Object[]
                    { os.get_Name() } );
                }
            }

            if ( importOptions.isSet( ImportOptions.ImportOption.IMPORT_INSTANCE_RETENTION ) )
            {
                // The same kind of check as above, on a different access bit, applied when
                // instance retention is imported.
                if ( ( os.getAccessAllowed().intValue() & 0x20000000 ) !=
                        0x20000000 )
                {
                    logger.warn( LocalizableText.IMEX_IMPORT_RETENTION_NO_RIGHTS, new Object[]
                    { os.get_Name() } );
                }
            }
        }

        return os;
    }

    /*
     * Config property holding a directory that is combined with content
     * element names to find the content.
     */
    private final String contentDir = ConfigValueLookup.getValue( Importer.CONFIG_OPTION_CONTENT_DIRECTORY, null );

    /**
     * Maps an object reference to a Vector of content file names, indexed by the position of the
     * content element in the object's list.
     */
    ConcurrentHashMap contentMap = new ConcurrentHashMap();

    /**
     * Holds every FileInputStream opened by getInputStream until closeAllContentStreams closes
     * them.
     */
    ArrayList streamList = new ArrayList();

    public void closeAllContentStreams()
    {
        // close any open inputstreams
        Iterator iter = streamList.iterator();
        // A failed close is only traced, and the loop goes on to the remaining streams.
        while ( iter.hasNext() )
        {
            FileInputStream fis = (FileInputStream) iter.next();
            try
            {
                fis.close();
            }
            catch ( Exception e )
            {
                if ( debugTrace.isDetailTraceEnabled() )
                {
                    debugTrace.traceDetail( Exceptions.printStackTrace( e ) );
                }
            }
        }

        // Clearing contentMap drops the recorded file names. A later restoreContentElements for an
        // object then finds no names and leaves out its ContentTransfer elements that carry
        // Content, so restore must run before this.
        streamList.clear();
        contentMap.clear();
    }

    public void prepareContentElements( IndependentObject io )
    {
        // Objects without ContentElements in their fetched properties are left untouched.
        if ( io.getProperties().isPropertyPresent( "ContentElements" ) )
        {
            // Reuses names from an earlier call for the same reference, so a second prepare
            // reopens the same files instead of reading Content again.
            Vector elementData =
                    ( contentMap.get( io.getObjectReference() ) != null ) ? (
                            (
                                    Vector ) contentMap.get( io.getObjectReference() ) ) : new Vector();

            ContentElementList cel =
                    (ContentElementList) io.getProperties().get( "ContentElements" ).
                            getDependentObjectListValue();
            for ( int i = 0; i < cel.size(); i++ )
            {
                ContentElement ce = (ContentElement) cel.get( i );

                /*
                 * Save the old element sequence number
                 */
                Integer sequence = null;
                // The original sequence number is saved in the internal members only once; later
                // calls keep the first saved value, which restoreContentElements copies onto the
                // rebuilt element.
                if ( ( sequence = (Integer) ( (EngineObjectImpl) ce ).getInternalMembers().get( "ElementSequenceNumber" ) ) == null )
                {
                    sequence = ce.get_ElementSequenceNumber();
                    ( (EngineObjectImpl) ce ).getInternalMembers().put( "ElementSequenceNumber", sequence );
                }

                // Only ContentTransfer elements that carry a Content property get a file stream;
                // all other elements are left as they are.
                if ( ce instanceof ContentTransfer && ce.getProperties().isPropertyPresent( "Content" ) )
                {
                    ContentTransfer cet = (ContentTransfer) ce;
                    // A name already recorded at this position is opened again as the capture
                    // source.
                    if ( !elementData.isEmpty() && elementData.size() > i && elementData.get( i ) != null )
                    {
                        cet.setCaptureSource( getInputStream( (String) elementData.get( i ), io.getObjectReference() ) );
                    }
                    else
                    {
                        Property p = ce.getProperties().get( "Content" );
                        // First visit: the Content value is taken as a file name only when it is a
                        // string property holding a value.
                        if ( p instanceof PropertyString && p.getState() == PropertyState.VALUE )
                        {
                            // Grows the vector when earlier positions had no name. For example, if
                            // element 0 is not a transfer and element 1 is, at i=1 the size 0 is
                            // below 1, setSize(2) makes room, and the name lands at index 1.
                            if ( elementData.size() < i )
                                elementData.setSize( i + 1 );
                            elementData.add( i, p.getStringValue() );
                            // Drops the file-name value so that the element carries only the
                            // stream as its content source.
                            cet.getProperties().removeFromCache( "Content" );
                            cet.setCaptureSource( getInputStream( p.getStringValue(), io.getObjectReference() ) );
                        }
                    }
                }
            }

            // An entry is stored only when at least one name was recorded, so objects without file
            // content leave no mark in the map.
            if ( !elementData.isEmpty() )
            {
                contentMap.put( io.getObjectReference(), elementData );
            }
        }
    }

    public void restoreContentElements( IndependentObject io )
    {
        if ( io.getProperties().isPropertyPresent( "ContentElements" ) )
        {
            Vector elementData =
                    ( contentMap.get( io.getObjectReference() ) != null ) ? (
                            (
                                    Vector ) contentMap.get( io.getObjectReference() ) ) : new Vector();

            // A new list is built rather than changing the current one, which is then set back on
            // the object.
            ContentElementList ncel = Factory.ContentElement.createList();

            ContentElementList cel =
                    (ContentElementList) io.getProperties().get( "ContentElements" ).
                            getDependentObjectListValue();

            for ( int i = 0; i < cel.size(); i++ )
            {
                ContentElement ce = (ContentElement) cel.get( i );
                /*
                 * Reuse the old element sequence number
                 */
                Integer sequence =
                        (Integer) ( (EngineObjectImpl) ce ).getInternalMembers().get( "ElementSequenceNumber" );
                // Elements other than ContentTransfer with Content are carried over unchanged.
                if ( ce instanceof ContentTransfer && ce.getProperties().isPropertyPresent( "Content" ) )
                {
                    // A transfer is rebuilt only when a file name is recorded at its position;
                    // without one it is left out of the new list.
                    if ( !elementData.isEmpty() && elementData.size() > i && elementData.get( i ) != null )
                    {
                        // The rebuilt transfer gets the old content type when present, the saved
                        // sequence number, the file name as its Content string and the old
                        // retrieval name, which undoes what prepareContentElements did.
                        ContentTransfer nct = Factory.ContentTransfer.createInstance();
                        if ( ce.getProperties().isPropertyPresent( "ContentType" ) )
                            nct.set_ContentType( ce.get_ContentType() );
                        if ( sequence != null )
                        {
                            ( (EngineObjectImpl) nct ).getInternalMembers().put( "ElementSequenceNumber", sequence );
                        }
                        nct.getProperties().putValue( "Content", (String) elementData.get( i ) );
                        nct.set_RetrievalName( ce.getProperties().getStringValue( "RetrievalName" ) );
                        ncel.add( nct );
                    }
                }
                else
                    ncel.add( ce );
            }

            /*
             * Replace the content elements with the rebuilt list
             */
            io.getProperties().removeFromCache( "ContentElements" );
            // The new list is set only on a Document or an Annotation; for any other type
            // ContentElements is just removed from the cache.
            if ( io instanceof Document )
                ( (Document) io ).set_ContentElements( ncel );
            else if ( io instanceof Annotation )
                ( (Annotation) io ).set_ContentElements( ncel );

            // The names are stored again so a later prepareContentElements on the same object
            // finds them.
            if ( !elementData.isEmpty() )
            {
                contentMap.put( io.getObjectReference(), elementData );
            }
        }
    }


    public InputStream getInputStream( String fileName, ObjectReference or )
    {
        try
        {
            // On systems that use '/' as the separator, backslashes become slashes, so
            // "dir\file.bin" becomes "dir/file.bin".
            if ( File.separatorChar == '/' )
            {
                fileName = fileName.replace( '\\', '/' );
            }

            // With a content directory of "/data", the name "x/y.bin" becomes "/data/x/y.bin".
            if ( contentDir != null )
            {
                fileName = contentDir + File.separator + fileName;
            }

            File f = new File( fileName );
            // The containment check runs only when a content directory is configured. Canonical
            // paths resolve "..", so "/data/../etc/f" is refused because it resolves outside
            // "/data".
            if ( contentDir != null && !isWithinDirectory( new File( contentDir + File.separator ), f ) )
            {
                throw new EngineRuntimeException( ExceptionCode.IMEX_IMPORT_CAN_NOT_FIND_CONTENT,
                                                  new Object[]
                                                          { fileName, or.toString() } );
            }
            // A missing or unreadable file raises the same exception code as a path outside the
            // directory.
            if ( !f.canRead() )
            {
                throw new EngineRuntimeException( ExceptionCode.IMEX_IMPORT_CAN_NOT_FIND_CONTENT,
                                                  new Object[]
                                                          { fileName, or.toString() } );

            }
            FileInputStream fis = new FileInputStream( f );
            // Every opened stream is kept so that closeAllContentStreams can close it; the caller
            // does not own its closing.
            streamList.add( fis );
            return fis;
        }
        catch ( FileNotFoundException fnf )
        {
            // FileNotFoundException is caught before IOException because it is a subclass. The
            // IOException branch covers getCanonicalPath failures, and both are wrapped with the
            // same code.
            throw new EngineRuntimeException( fnf, ExceptionCode.IMEX_IMPORT_CAN_NOT_FIND_CONTENT,
                                              new Object[]
                                                      { fileName, or.toString() } );
        }
        catch ( IOException ioe )
        {
            throw new EngineRuntimeException( ioe, ExceptionCode.IMEX_IMPORT_CAN_NOT_FIND_CONTENT,
                                              new Object[]
                                                      { fileName, or.toString() } );
        }
    }

    private static boolean isWithinDirectory( File base, File f ) throws IOException
    {
        // A trailing separator is added so that a base of "/data" does not match "/database/x".
        String basePath = base.getCanonicalPath();
        if ( !basePath.endsWith( File.separator ) )
        {
            basePath = basePath + File.separator;
        }
        return f.getCanonicalPath().startsWith( basePath );
    }

    /*
     * calls ImportController.preProcess
     */
    public boolean preProcess( IndependentObject io )
    {
        TimerMeasurement tm = new TimerMeasurement();
        if ( MeasurementLogger.Import.isEnabled() )
        {
            tm.start();
        }
        try
        {
            // if the user returned true, don't increment skipped.
            if ( controller.preProcess( io ) )
            {
                return true;
            }
            skipped.incrementAndGet();
            logger.info( LocalizableText.IMEX_IMPORT_CONTROLLER_SKIP, new Object[]
            { io.getObjectReference() } );
            return false;
        }
        finally
        {
            if ( MeasurementLogger.Import.isEnabled() )
            {
                tm.stop();
                Statistics.addMeasurementValue( MeasurementLogger.Import.CONTROLLER_PREPROCESS, tm );
            }
        }
    }

    /*
     * calls ImportController.postProcess
     */
    public boolean postProcess( IndependentObject io )
    {
        TimerMeasurement tm = new TimerMeasurement();
        if ( MeasurementLogger.Import.isEnabled() )
        {
            tm.start();
        }
        try
        {
            // The controller's answer is returned as is, and no counter is changed.
            return controller.postProcess( io );
        }
        finally
        {
            if ( MeasurementLogger.Import.isEnabled() )
            {
                tm.stop();
                Statistics.addMeasurementValue( MeasurementLogger.Import.CONTROLLER_POSTPROCESS, tm );
            }
        }
    }

    /*
     * calls ImportController.failure
     */
    public boolean failure( IndependentObject io, EngineRuntimeException ere )
    {
        TimerMeasurement tm = new TimerMeasurement();
        if ( MeasurementLogger.Import.isEnabled() )
        {
            tm.start();
        }
        try
        {
            // The answer drives error(): true lets the import continue, false makes error()
            // rethrow the exception.
            return controller.failure( io, ere );
        }
        finally
        {
            if ( MeasurementLogger.Import.isEnabled() )
            {
                tm.stop();
                Statistics.addMeasurementValue( MeasurementLogger.Import.CONTROLLER_FAILURE, tm );
            }
        }
    }

    /**
     * The default controller used in the case that the caller doesn't provide
     * one.
     */
    private static class DefaultImportController implements ImportController
    {

        /**
         * preProcess and postProcess both return true, so every object is processed.
         */
        public boolean preProcess( IndependentObject io )
        {
            return true;
        }

        public boolean postProcess( IndependentObject io )
        {
            return true;
        }

        /*
         * never asks the import to stop
         */
        public boolean shouldStop( long itemsProcessed, long creates, long updates, long skipped, long failures )
        {
            // With this controller only the sticky flag or the executor can end the run early.
            return false;
        }

        public boolean failure( IndependentObject io, EngineRuntimeException ere )
        {
            // go on with the import
            return true;
        }
    }
}
