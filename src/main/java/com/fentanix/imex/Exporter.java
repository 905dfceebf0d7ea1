package com.fentanix.imex;

import com.fentanix.api.core.Domain;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.imex.ExportWriter;
import com.fentanix.apiimpl.imex.LoggingStream;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.impl.DerbyStartStop;
import com.fentanix.imex.impl.ExportContext;
import com.fentanix.imex.impl.ExporterBase;
import com.fentanix.imex.impl.IdBigMap;
import com.fentanix.imex.impl.ImexVisitorImpl;
import com.fentanix.imex.impl.MeasurementLogger;
import com.fentanix.imex.impl.ObjectVisitor;
import com.fentanix.imex.manifest.ExportManifestReader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.xml.stream.XMLStreamException;

/**
 * <p>
 * This class manages the export process: it reads the export manifest and fetches
 * the listed objects in batches for writing by the export writer.
 * </p>
 */
public class  Exporter extends ExporterBase
{

    /**
     * Configuration option key for the content directory.
     * The value for this configuration option can be set with
     * {@link com.fentanix.apiimpl.util.ConfigValueLookup#setValue(String, String)}.
     */
    public static final String  CONFIG_OPTION_CONTENT_DIRECTORY = "com.fentanix.imex.contentDirectory";
    
    /**
     * Configuration option key for the temporary directory.
     * The value for this configuration option can be set with
     * {@link com.fentanix.apiimpl.util.ConfigValueLookup#setValue(String, String)}.
     */
    public static final String  CONFIG_OPTION_TEMPORARY_DIRECTORY = "com.fentanix.imex.temporaryDirectory";
    
    /**
     * This factory creates an Exporter instance, the main interface to the export system.
     * @param domain The FileNet domain from which objects will be exported.
     * @param emr An export manifest reader.  See ExportManifestReader.java.
     * @param options The export options, see ExportOptions.java.<BR/>
     * @param ew An export writer.  See ExportWriter.java.
     * @param os A stream that will be written to with log message output.
     * @param exportController The controller that is called back during the export.
     * @param config Configuration options; each entry is set with ConfigValueLookup.setValue.
     * @return An Exporter instance.
	 */
public static Exporter createExporterInstance (Domain domain,
        ExportManifestReader emr,
        ExportOptions options,
        ExportWriter ew,
        OutputStream os,
        ExportController exportController,
        HashMap config)
{
        LoggingStream ls = new LoggingStream (os);
        ls.writeHeader();
        ls.info( LocalizableText.IMEX_EXPORT_PREPARING, new Object[0],  true, null);
        // A null or empty map skips configuration and only the preparing message is logged.
        if (config!=null && !config.isEmpty())
        {
            Set entries = config.entrySet();
            Iterator iter = entries.iterator();
            while (iter.hasNext()){
                Map.Entry ent = (Map.Entry) iter.next();
                // Keys and values are cast to String, so a non-String entry throws
                // ClassCastException here. The values are applied before the ExportContext below
                // is created.
                ConfigValueLookup.setValue((String)ent.getKey(), (String)ent.getValue());
                ls.info( LocalizableText.IMEX_EXPORT_CONFIG_OPTION, new Object[] {ent.getKey(), ent.getValue()},  true, null);
            }
        }
		ExportContext ec = new ExportContext (domain, options, ew, exportController, ls);
		return new Exporter (emr, ec);
}

    private static BaseLogger debugTrace = BaseLogger.getBaseLogger(Exporter.class, SubSystem.API);

    ExportManifestReader emr = null;
    
    /**
     * The constructor is private, so instances come only from createExporterInstance.
     */
    private Exporter(ExportManifestReader emr, ExportContext context) {
        super(context);
        this.emr = emr;
    }
    
    /**
     * Holds the next manifest batch between rounds of the fetch loop, and is refilled from
     * emr.next.
     */
    ArrayList work = null;
	/**
	 * This getter method returns the export status of the export as an ExportStatus value.
	 * @return ExportStatus enumeration for export.
	 */
    public ExportStatus getStatus ()
    {
        return exportContext.exportStatus;
    }
    
    public void runExport()
    {
        //Timer code
        TimerMeasurement tm = new TimerMeasurement();
        // The timer is started only when export measurement is enabled. The matching stop at the
        // end uses the same check.
        if(MeasurementLogger.Export.isEnabled())
        {
            tm.start();
        }
        DerbyStartStop dss = null;
        boolean executorStarted = false;
        EngineRuntimeException exception = null;
        exportContext.logger.info( LocalizableText.IMEX_EXPORT_RUN_START, new Object[0]);
        try {
            // Derby is started before the executor and the IdBigMap, because the map is built on
            // its connection.
            dss = new DerbyStartStop(); 
            dss.startupDerby();
            exportContext.executor.start();
            executorStarted = true;
            
            // Created only when absent. The finally block closes it and sets it back to null, so a
            // later run builds a fresh one.
            if (exportContext.processedObjects == null)
                exportContext.processedObjects = new IdBigMap(dss.getConnection());
            ExportStatus exportingStatus = ExportStatus.SUCCESS;
            // initialize work once
            if (work==null || work.isEmpty())
            {
                work = emr.next(exportContext.executor.batchFetchSize);
            }
            ObjectVisitor visitor = new ImexVisitorImpl( exportContext, null);
            // The loop ends when emr.next returns an empty batch or when the visitor reports an
            // interrupt.
            while ( (!work.isEmpty() && exportingStatus == ExportStatus.SUCCESS) )
            {
                ArrayList futures = new ArrayList();
                ArrayList workList = new ArrayList();
                // On interrupt before the first submit, futures is still empty, so break leaves
                // the outer loop with nothing to wait on.
                if ( !visitor.isInterrupted()) {
                    futures.add( exportContext.executor.fetchObjects (work));
                    workList.add(work);
                }
                else
                {
                    break;
                }
                // Up to maxConcurrentBatchFetch batches are in flight per round. For example, with
                // a value of 3, one batch is submitted above and up to two more here.
                for (int lp=1; lp < exportContext.executor.maxConcurrentBatchFetch; lp++)
                {
                    work = emr.next(exportContext.executor.batchFetchSize);
                    // An empty batch is not submitted. The loop keeps calling emr.next for the
                    // remaining slots.
                    if (work.isEmpty())
                            continue;
                     if ( !visitor.isInterrupted()) {
                        futures.add( exportContext.executor.fetchObjects (work));
                        workList.add(work);
                    }
                    else
                    {
                        // This break leaves only the inner loop. Batches already submitted are
                        // still awaited and queued below.
                        break;
                    }
                }
                // Reads the first batch of the next round. If the last read came back empty, work
                // stays empty and the outer loop ends.
                if (!work.isEmpty())
                    work = emr.next(exportContext.executor.batchFetchSize);
                // Futures are awaited in submission order, so batches reach the manifest queue in
                // manifest order. Each is queued only after its fetch has finished.
                for (int lp=0; lp < futures.size(); lp++)
                {
                    Future future = (Future)futures.get(lp);
                    ArrayList mos = (ArrayList)workList.get(lp);
                    // A failed fetch surfaces here as an exception from get and is handled by the
                    // Throwable catch below.
                    future.get(); // wait for objects to be fully fetched
                    exportContext.executor.putInManifestQueue(mos);
                }
            }
            // Set before stop, so the executor knows no further manifest entries will be queued.
            exportContext.executor.hasProcessedAllOfExportManifest.set(true);
            exportContext.executor.stop();
        }
        catch (XMLStreamException xe)
        {
            // Every failure is wrapped as an EngineRuntimeException, so the method rethrows one
            // exception type after cleanup.
            exception = new EngineRuntimeException(xe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            exportContext.logger.error( exception, LocalizableText.IMEX_EXPORT_STOP_ON_EXCEPTION, new Object[] {""  });
        }
        catch (EngineRuntimeException ere)
        {
            exportContext.logger.error( ere, LocalizableText.IMEX_EXPORT_STOP_ON_EXCEPTION, new Object[] {""  });
            exception = ere;
        }
        catch (Throwable t)
        {
            exception = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            exportContext.logger.error( exception, LocalizableText.IMEX_EXPORT_STOP_ON_EXCEPTION, new Object[] {""  });
        }
        finally {
            // A failed run stops the executor's threads before the map and Derby they use close.
            if (exception != null && executorStarted)
            {
                exportContext.executor.interruptNow(null);
                exportContext.executor.stop();
            }
            // The IdBigMap is closed before Derby shuts down because it uses Derby's connection. A
            // cleanup failure is kept only if no earlier exception exists, so the first cause is
            // the one rethrown.
            try
            {
                if (exportContext.processedObjects != null) {
                    exportContext.processedObjects.close();
                    exportContext.processedObjects = null;
                }
                if (dss != null)
                    dss.shutdownDerby();
            }
            catch (Exception ex)
            {
                EngineRuntimeException e = new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                exportContext.logger.error(e);
                if (exception == null)
                    exception = e;
            }
            // The reader is closed in its own try, so a Derby cleanup failure does not skip it.
            try
            {
                if (emr != null)
                    emr.close();
            }
            catch (IOException ioe)
            {
                EngineRuntimeException e = new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                exportContext.logger.error(e);
                if (exception == null)
                    exception = e;
            } 
            catch (XMLStreamException xe)
            {
               EngineRuntimeException e = new EngineRuntimeException(xe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                exportContext.logger.error(e);
                 if (exception == null)
                    exception = e;
            }
        }
        // On any exception the status becomes FAILURE and the exception is rethrown. In that case
        // the controller callback, timer and final messages are skipped. Otherwise only a status
        // still at NONE is changed to SUCCESS, and any other recorded status is kept.
        if (exception != null)
        {
            exportContext.exportStatus = ExportStatus.FAILURE ;
            throw exception;
        }
        else if (exportContext.exportStatus == ExportStatus.NONE)
            exportContext.exportStatus = ExportStatus.SUCCESS;
        // report the final processed count to the controller
        exportContext.controller.shouldStop( exportContext.itemsProcessed);

        if(MeasurementLogger.Export.isEnabled())
        {
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.Export.TOTAL_TIME, tm);
        }
        exportContext.logFinalExportMesssages();
    }
    
}
