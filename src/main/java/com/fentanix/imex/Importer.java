package com.fentanix.imex;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.imex.ImportAuditFile;
import com.fentanix.api.imex.ImportReader;
import com.fentanix.api.imex.ReaderWriterObject;
import com.fentanix.apiimpl.imex.LoggingStream;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.imex.impl.ImportContext;
import com.fentanix.imex.impl.ImporterImpl;
import com.fentanix.imex.impl.MeasurementLogger;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Using the Importer class
 * Create an Importer instance with {@link #createImporterInstance(ImportReader importReader, ImportOptions importOptions, ImportUpdate importUpdate, OutputStream loggingStream, ImportController controller, StoragePolicy optionalStoragePolicy, HashMap<String,String> configOptions)}
 * and call runImport() to fill a repository from exported data.
 * You can get the status of an import while it is running as follows
 * 
 * createImporterInstance()
 * new Thread()
 * {
 *    public void run()
 *    {
 *        runImport()
 *    }
 * }
 *  while (running)
 *  {
 *     getObjectsProcessed(), getObjectsCreated() , getObjectsUpdated(), getObjectsSkipped, getObjectsFailed(), getStatus()
 *   }
 *  getAuditRecords()
 */
public class Importer
{
   /**
    * Configuration Option that names the local directory containing the content files to be imported into the target repository.
    */
   public static final String CONFIG_OPTION_CONTENT_DIRECTORY = "com.fentanix.imex.contentDirectory";

   /**
    * Internal constructor.
    */
   private Importer(ImportReader importReader, ImportContext importContext)
   {
      this.importReader = importReader;
      // The ImporterImpl owns the ImportContext; every getter and runImport reach shared state
      // through importer.importContext.
      importer = new com.fentanix.imex.impl.ImporterImpl(importContext);
   }

   /**
    * Creates an instance of an Importer used to import an exported folder or file into a target domain.
    * @param importReader an <code>ImportReader</code> object to read the exported items
    * @param importOptions an <code>ImportOptions</code>object
    * @param importUpdate the <code>ImportUpdate</code> object
    * @param loggingStream an <code>OutputStream</code> for the log file
    * @param controller an <code>ImportController</code> object
    * @param optionalStoragePolicy an optional <code>StoragePolicy</code> to apply when content ContentElements (DocumentContentTransfer) were omitted from the original export
    * @param configOptions the configOptions for example the content file path
    * @return an instance of the <code>Importer</code> class.
    */
   public static Importer createImporterInstance(ImportReader importReader, ImportOptions importOptions, ImportUpdate importUpdate,
                                                 OutputStream loggingStream, ImportController controller, StoragePolicy optionalStoragePolicy, HashMap<String, String> configOptions)
   {
      // Writes the update choice into the caller's ImportOptions object, then delegates with no
      // audit writer.
      importOptions.setUpdateOption(importUpdate);
      return createImporterInstance(importReader, importOptions, loggingStream, controller, optionalStoragePolicy, configOptions, null);
   }
   
   /**
    * Creates an instance of an Importer used to import an exported folder or file into a target domain.
    * @param importReader an <code>ImportReader</code> object to read the exported items
    * @param importOptions an <code>ImportOptions</code>object
    * @param loggingStream an <code>OutputStream</code> for the log file
    * @param controller an <code>ImportController</code> object
    * @param optionalStoragePolicy an optional <code>StoragePolicy</code> to apply when content ContentElements (DocumentContentTransfer) were omitted from the original export
    * @param configOptions the configOptions for example the content file path
    * @param auditWriter an <code>ImportAuditFile</code> object to persist ImportAuditRecords to a file.
    * @return an instance of the <code>Importer</code> class.
    */
   public static Importer createImporterInstance(ImportReader importReader, ImportOptions importOptions,
                                                 OutputStream loggingStream, ImportController controller,
                                                 StoragePolicy optionalStoragePolicy, HashMap<String, String> configOptions, ImportAuditFile auditWriter)
   {
      LoggingStream logger = new LoggingStream(loggingStream);
      // The header and the preparing message are written before any config option is echoed, so
      // the log opens with them.
      logger.writeHeader();
      logger.info(LocalizableText.IMEX_IMPORT_PREPARING, new Object[0], true, null);
      // A null or empty map skips option handling entirely. Each option is passed to
      // ConfigValueLookup and logged before the ImportContext is built.
      if (configOptions != null && !configOptions.isEmpty())
      {
         Set<Map.Entry<String, String>> entries = configOptions.entrySet();
         for (Iterator<Map.Entry<String, String>> iter = entries.iterator(); iter.hasNext();)
         {
            Map.Entry<String, String> ent = iter.next();
            ConfigValueLookup.setValue(ent.getKey(), ent.getValue());
            logger.info(LocalizableText.IMEX_IMPORT_CONFIG_OPTION, new Object[] { ent.getKey(), ent.getValue() }, true, null);
         }
      }
      // importReader must not be null; its domain is handed to the context.
      ImportContext ic = new ImportContext(importReader.getDomain(), importOptions, logger, controller, optionalStoragePolicy);
      ic.setAuditWriter(auditWriter);
      return new Importer(importReader, ic);
   }

   /**
    * Gets the current status of the Importer object
    * @return the ImportStatus enum value
    */
   public ImportStatus getStatus()
   {
      // These getters read live values from the context and are meant to be polled from another
      // thread while runImport runs.
      return importer.importContext.importStatus;
   }

   /**
    * Gets the number of objects processed by the Importer
    * @return the number of objects processed
    */
   public long getObjectsProcessed()
   {
      return importer.importContext.itemsProcessed.longValue();
   }

   /**
    * Gets the number of objects created by the Importer
    * @return the number of objects created
    */
   public long getObjectsCreated()
   {
      return importer.importContext.creates.longValue();
   }

   /**
    * Gets the number of objects updated by the Importer.
    * @return the number of objects updated
    */
   public long getObjectsUpdated()
   {
      return importer.importContext.updates.longValue();
   }

   /**
    * Gets the number of objects skipped by the Importer.
    * @return the number of objects skipped
    */
   public long getObjectsSkipped()
   {
      return importer.importContext.skipped.longValue();
   }

   /**
    * Gets the number of objects that failed to import.
    * @return the number of objects failed
    */
   public long getObjectsFailed()
   {
      return importer.importContext.failures.longValue();
   }

   /**
    * Gets the audit records collected during the import.
    * @return a copy of the audit records
    */
   public HashMap<String, ImportAuditRecord> getAuditRecords()
   {
      // A new map holding the entries present now; records added to the context later do not
      // appear in it, but the record objects themselves are shared.
      HashMap<String, ImportAuditRecord> result = new HashMap<String, ImportAuditRecord>();
      result.putAll(importer.importContext.auditRecords);
      return result;
   }

   /**
    * Run the import, this is a blocking call that will not return until the import 
    * completes. To monitor progress, call this method on a seperate thread
    * and poll the getter methods of this object
   */
   public void runImport()
   {
      // The timer is always created but only started when import measurement is enabled; the
      // finally block checks the same flag before stopping it.
      TimerMeasurement tm = new TimerMeasurement();
      if (MeasurementLogger.Import.isEnabled())
      {
         tm.start();
      }

      importer.importContext.logger.info(LocalizableText.IMEX_IMPORT_RUN_START, new Object[0]);
      try
      {
         importer.importContext.executor.start();

         // A status left INTERRUPTED by an earlier failed run is reset, because only NONE is
         // turned into SUCCESS after the read loop.
         if (importer.importContext.importStatus == ImportStatus.INTERRUPTED)
         {
            importer.importContext.importStatus = ImportStatus.NONE;
         }

         ReaderWriterObject[] objs = importReader.readObjects(importer.importContext.batchSize);
         // Reading ends on a null or empty batch.
         while (objs != null && objs.length > 0)
         {
            if (importer.importContext.shouldStop())
            {
               // Returning here skips the done flag, executor.stop() and the SUCCESS step; the
               // finally block still logs the summary and closes content streams.
               return;
            }

            importer.importContext.executor.submitPrefetch(objs);

            objs = importReader.readObjects(importer.importContext.batchSize);
         }
         // Reached only after the reader is exhausted; the done flag is raised before stop() is
         // called.
         importer.importContext.executor.doneReadingImportDataSet.set(true);
         importer.importContext.executor.stop();
         // Any other status set during the run is left as it is.
         if (importer.importContext.importStatus == ImportStatus.NONE)
         {
            importer.importContext.importStatus = ImportStatus.SUCCESS;
         }

      }
      catch (EngineRuntimeException ert)
      {
         // Engine exceptions are rethrown unchanged; others are wrapped with
         // E_UNEXPECTED_EXCEPTION. Both leave the status INTERRUPTED, which the next runImport
         // resets.
         importer.importContext.importStatus = ImportStatus.INTERRUPTED;
         importer.importContext.logger.error(ert, LocalizableText.IMEX_IMPORT_STOP_ON_EXCEPTION, null);
         throw ert;
      }
      catch (Exception e)
      {
         importer.importContext.importStatus = ImportStatus.INTERRUPTED;
         EngineRuntimeException ere = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
         importer.importContext.logger.error(ere, LocalizableText.IMEX_IMPORT_STOP_ON_EXCEPTION, null);
         throw ere;
      }
      finally
      {
         // Runs on every exit path. Argument order is status, processed, updates, creates,
         // failures, skipped; updates comes before creates.
         importer.importContext.logger.info(LocalizableText.IMEX_IMPORT_RUN_COMPLETE, new Object[] {
            importer.importContext.importStatus.toString(), importer.importContext.itemsProcessed.longValue(),
            importer.importContext.updates.longValue(), importer.importContext.creates.longValue(),
            importer.importContext.failures.longValue(), importer.importContext.skipped.longValue() }, true, null);

         importer.importContext.closeAllContentStreams();

         importer.importContext.shouldStop();

         if (MeasurementLogger.Import.isEnabled())
         {
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.Import.TOTAL_TIME, tm);
            MeasurementLogger.flushMeasurements();
         }

      }
   }

   // Fields
   ImportReader importReader = null;
   ImporterImpl importer = null;
}
