/*
 * Reads and writes audit files made of an AuditData element that holds optional Configuration and
 * Summary text and a series of AuditedObject records, each with an OriginalValue, a FinalValue, or
 * both. Subclasses call one of the init methods to open the file for reading or for writing, then
 * call readObjects or writeAuditRecord, then close. The two stream fields record which mode was
 * chosen. Reading walks tokens as a small state machine that builds one ImportAuditRecord at a
 * time, and writing emits the same nesting through the shared ExportStream.
 */
package com.fentanix.api.imex;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.wsi.serialization.Deserializer;
import com.fentanix.apiimpl.wsi.serialization.Serializer;
import com.fentanix.apiimpl.wsi.serialization.TokenReader;
import com.fentanix.apiimpl.wsi.serialization.property.PropertyDeserializerCall;
import com.fentanix.imex.ImportAuditRecord;
import com.fentanix.imex.impl.MeasurementLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;

public class ImportAuditFile
{
    /**
     * Set only by the matching init; close finishes whichever ones are non-null.
     */
    protected ExportStream exportStream = null;
    protected ImportStream importStream = null;

    /**
     * Filled from the Configuration and Summary elements while reading; these are not counted as
     * records.
     */
    protected String auditConfig = null;
    protected String auditSummary = null;

    protected void init(InputStream fileStream) throws XMLStreamException
    {
        importStream = new ImportStream(fileStream, ImportExportNames.AUDIT_DATA);
    }

    protected void init(OutputStream fileStream)
    {
        exportStream = new ExportStream(fileStream, ImportExportNames.AUDIT_DATA);
        // Opens the AuditedObjects container inside AuditData; close issues the extra leave that
        // ends it before the stream ends AuditData.
        exportStream.sCtx.enterElement(ImportExportNames.AUDITED_OBJECTS);
    }

    protected void close() throws XMLStreamException, IOException
    {
        if (importStream != null)
        {
            importStream.close();
        }
        if (exportStream != null)
        {
            // Ends AuditedObjects, leaving the AuditData element for ExportStream.close.
            exportStream.tokenWriter.leave();
            exportStream.close();
        }
    }

    // for import
    protected ImportAuditRecord[] readObjects(int size)
    {
        // Calling this without init(InputStream) fails at once.
        if (importStream == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        ImportAuditRecord iar = null;
        ArrayList<ImportAuditRecord> result = new ArrayList<ImportAuditRecord>();
        Deserializer deserializer = importStream.dsCtx.getDeserializer("ObjectValue");

        // only completed records count towards size; anything unexpected stops reading
        int lp = 0;
        // A size of zero or less returns an empty array without touching the stream.
        while (lp < size)
        {
            try
            {
                TokenReader.State currentState = nextTokenSkipContent();
                // Example: AuditedObject, then OriginalValue, then the AuditedObject end tag.
                // After the original is loaded, the next token is that end tag and iar holds the
                // original, so the record is added without a final value. An end tag when no
                // record with an original is pending instead stops reading at the next check.
                if ((currentState == TokenReader.State.END_TOKEN) && (iar != null) && (iar.getOriginal() != null))
                {
                    // the end of a record written without FinalValue
                    result.add(iar);
                    lp++;
                    iar = null;
                    continue;
                }
                if (currentState != TokenReader.State.START_TOKEN)
                {
                    break;
                }

                // Unknown element names fall out of this chain to the break after the try, which
                // ends the read.
                String name = importStream.dsCtx.getLocalName();
                if (name.equals(ImportExportNames.AUDIT_CONFIG))
                {
                    loadConfig();
                    continue;
                }
                else if (name.equals(ImportExportNames.AUDIT_SUMMARY))
                {
                    loadSummary();
                    continue;
                }
                else if (name.equals(ImportExportNames.AUDITED_OBJECTS) || name.equals(ImportExportNames.AUDITED_OBJECT))
                {
                    // a new record: one written without OriginalValue has no original
                    iar = new ImportAuditRecord();
                    continue;
                }
                else if (name.equals(ImportExportNames.ORIGINAL_VALUE))
                {
                    // loadAuditedObject consumes the ObjectValue and the OriginalValue end tag; a
                    // null result (no start tag inside) falls through and ends the read.
                    IndependentlyPersistableObject ipo = loadAuditedObject(deserializer);
                    if (ipo != null)
                    {
                        iar = new ImportAuditRecord(null, ipo);
                        continue;
                    }
                }
                else if (name.equals(ImportExportNames.FINAL_VALUE))
                {
                    IndependentlyPersistableObject ipo = loadAuditedObject(deserializer);
                    if (ipo != null)
                    {
                        // FinalValue completes the pending record and counts it toward size.
                        iar.setFinished(ipo);
                        result.add(iar);
                        lp++;
                        iar = null;
                        // Consumes the AuditedObject end tag, so the next pass starts at the
                        // following record.
                        importStream.dsCtx.nextToken();
                        continue;
                    }
                }

            }
            catch (EngineRuntimeException ere)
            {
                ere.printStackTrace();
                throw ere;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
            // Reached by any start element not handled above, or by a value that failed to load.
            break;
        }

        return result.toArray(new ImportAuditRecord[0]);
    }

    private IndependentlyPersistableObject loadAuditedObject(Deserializer deserializer)
    {
        TokenReader.State currentState = nextTokenSkipContent();
        if (currentState != TokenReader.State.START_TOKEN)
        {
            return null;
        }

        // Resets the context's object state before each value is read.
        importStream.dsCtx.clearObjects();

        // TODO: this may be a "this" pointer instead of a null
        PropertyDeserializerCall call = new PropertyDeserializerCall((ObjectReferenceBase) null);
        IndependentlyPersistableObject ipo = null;
        try
        {
            ipo = (IndependentlyPersistableObject) deserializer.deserialize(call, importStream.dsCtx);
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        importStream.dsCtx.nextToken(); // end token for Original/FinalValue
        return ipo;
    }

    private void loadConfig()
    {
        auditConfig = importStream.dsCtx.readElement();
    }

    private void loadSummary()
    {
        auditSummary = importStream.dsCtx.readElement();
    }

    private TokenReader.State nextTokenSkipContent()
    {
        // Returns the first state after the current one that is not CONTENT, so callers never see
        // the text between elements.
        TokenReader.State currentState = importStream.dsCtx.nextToken();
        while (currentState == TokenReader.State.CONTENT)
        {
            currentState = importStream.dsCtx.nextToken();
        }
        return currentState;
    }

    // for export
    public synchronized void writeAuditRecord(ImportAuditRecord auditRecord)
    {
        // A missing export stream, a null record, or a record with neither value throws rather
        // than writing an empty AuditedObject.
        if ((exportStream == null) || (auditRecord == null))
        {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        TimerMeasurement tm = null;
        try
        {
            tm = new TimerMeasurement();
            if (MeasurementLogger.Export.isEnabled())
            {
                tm.start();
            }

            IndependentlyPersistableObject original = auditRecord.getOriginal();
            IndependentlyPersistableObject finished = auditRecord.getFinished();
            if ((original == null) && (finished == null))
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
            if ((original == null) && (finished == null))
            {
                return;
            }

            // Layout is AuditedObject containing OriginalValue and then FinalValue, each present
            // only when that value is non-null, matching what readObjects expects.
            exportStream.sCtx.enterElement(ImportExportNames.AUDITED_OBJECT);

            if (original != null)
            {
                exportStream.sCtx.enterElement(ImportExportNames.ORIGINAL_VALUE);
                exportStream.sCtx.enterElement("ObjectValue");
                Serializer serializer = exportStream.sCtx.getSerializer("ObjectValue");
                serializer.serialize(original, exportStream.sCtx);
                // One leave per value, matching the single end token that loadAuditedObject
                // consumes after deserializing.
                exportStream.tokenWriter.leave();
                exportStream.tokenWriter.flush();
              
                exportStream.sCtx.clearObjects();
            }

            if (finished != null)
            {
                exportStream.sCtx.enterElement(ImportExportNames.FINAL_VALUE);
                exportStream.sCtx.enterElement("ObjectValue");
                Serializer serializer = exportStream.sCtx.getSerializer("ObjectValue");
                serializer.serialize(finished, exportStream.sCtx);
                exportStream.tokenWriter.leave();
                exportStream.tokenWriter.flush();

                exportStream.sCtx.clearObjects();
            }

            // Ends AuditedObject and flushes, so each record reaches the stream as soon as it is
            // written.
            exportStream.tokenWriter.leave();
            exportStream.tokenWriter.flush();
        }
        catch (EngineRuntimeException e)
        {
            e.printStackTrace();
            throw e;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]
            { "GetObjectsResponse" });
        }
        finally
        {
            // Recorded in finally, so the time is logged even when writing fails, provided
            // measurement is enabled.
            if ((tm != null) && MeasurementLogger.Export.isEnabled())
            {
                tm.stop();
                Statistics.addMeasurementValue(MeasurementLogger.Export.WRITE_OBJECT_TIME, tm);
            }
        }

    }
}
