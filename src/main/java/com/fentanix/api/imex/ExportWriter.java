/*
 * Appends one object at a time to an open ExportStream, each wrapped in an ExportedObject element
 * with an ObjectValue child, which is the layout ImportReader reads back.
 */
package com.fentanix.api.imex;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.wsi.serialization.Serializer;
import com.fentanix.imex.impl.MeasurementLogger;

public class ExportWriter extends ReaderWriterBase
{
    ExportStream exportStream;

    public ExportWriter(ExportStream exportStream)
    {
        this.exportStream = exportStream;
    }

    /**
     * Synchronized on this writer, so calls through one instance don't interleave their elements.
     * Elapsed time is recorded only when export measurement is enabled and the write succeeds.
     */
    public synchronized void writeObject(ReaderWriterObject rwo)
    {
        try
        {
            TimerMeasurement tm = new TimerMeasurement();
            if (MeasurementLogger.Export.isEnabled())
            {
                tm.start();
            }

            exportStream.sCtx.enterElement(ImportExportNames.EXPORTED_OBJECT);
            exportStream.sCtx.enterElement("ObjectValue");
            Serializer serializer = exportStream.sCtx.getSerializer("ObjectValue");
            serializer.serialize(rwo.getObject(), exportStream.sCtx);
            // A single leave follows serialization, and ImportReader likewise consumes one end
            // token after deserializing each object.
            exportStream.tokenWriter.leave();
            exportStream.tokenWriter.flush();

            // Resets the context's object state so the next object starts fresh.
            exportStream.sCtx.clearObjects();

            if (MeasurementLogger.Export.isEnabled())
            {
                tm.stop();
                Statistics.addMeasurementValue(MeasurementLogger.Export.WRITE_OBJECT_TIME, tm);
            }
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
    }
}
