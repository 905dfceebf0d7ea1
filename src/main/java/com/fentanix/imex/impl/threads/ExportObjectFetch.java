/*
 * Fetches a batch of objects and their properties in one round trip, for
 * ExportManager.fetchObjects, which runs it on the work thread pool. run passes the context's
 * domain and the given list to fetchTheBatch. After the fetch, each per-item error is logged and
 * counted. The export controller then decides whether the export goes on or stops.
 */
package com.fentanix.imex.impl.threads;

import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ExportStatus;
import com.fentanix.imex.impl.ExportContext;
import com.fentanix.imex.impl.MeasurementLogger;
import com.fentanix.imex.manifest.ManifestObject;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches objects in batch
 */
public class ExportObjectFetch implements PrivilegedExceptionAction
{
	private static BaseLogger debugTrace = BaseLogger.getBaseLogger(ExportObjectFetch.class, SubSystem.API);
	private ExportContext exportContext;
	private ArrayList objects;
	
	public ExportObjectFetch(ExportContext ec, ArrayList objs)
	{
		this.exportContext = ec;
		this.objects = objs;
	}
	
	@Override
	public Object run()
	{
		try
		{
			// Any Throwable, including an item error the controller refuses, ends the export
			// through interruptNow, which marks it INTERRUPTED and clears all queues; run returns
			// null either way.
			fetchTheBatch(this.exportContext.domain, this.objects);
		}
		catch(Throwable t)
		{
			this.exportContext.executor.interruptNow(t);
		}
		return null;
	}
	
	private RetrievingBatch fetchTheBatch(Domain domain, ArrayList mos)
	{
		// fetch the objects & and their properties for the batch we've been given...
		RetrievingBatch rb = RetrievingBatch.createRetrievingBatchInstance(domain);
		Iterator iter = mos.iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			// Only these two types are added; other entries are skipped and never fetched. A
			// ManifestObject adds the object it wraps, with the same property filter.
			if (obj instanceof IndependentlyPersistableObject)
			{
				rb.add((IndependentlyPersistableObject) obj, this.exportContext.getPropertyFilter());
				continue;
			}
			
			if (obj instanceof ManifestObject)
			{
				ManifestObject mo = (ManifestObject) obj;
				rb.add(mo.getIndependentObject(), this.exportContext.getPropertyFilter());
			}
		}

		TimerMeasurement tm = new TimerMeasurement();
		// The count is recorded and the timer started only when export measurement is on; the same
		// check guards the stop below, so the timer is stopped only if it was started.
		if (MeasurementLogger.Export.isEnabled())
		{
			Statistics.addMeasurementValue(MeasurementLogger.Export.BATCH_FETCH_OBJECT_COUNT, mos.size());
			tm.start();
		}
		
		// ...fetch the batch
		rb.retrieveBatch();

		if (MeasurementLogger.Export.isEnabled())
		{
			tm.stop();
			Statistics.addMeasurementValue(MeasurementLogger.Export.BATCH_FETCH_TIME, tm);
		}
		
		List batchItems = rb.getBatchItemHandles(null);
		Iterator biter = batchItems.iterator();
		while (biter.hasNext())
		{
			BatchItemHandle item = (BatchItemHandle) biter.next();
			EngineRuntimeException ere = item.getException();
			IndependentObject io = item.getObject();
			
			// Items are checked only after the whole batch returns. A not-found error is logged
			// without its exception, its stack going to detail trace only.
			if (ere != null)
			{
				if ((ere).getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
				{
					if (debugTrace.isDetailTraceEnabled())
						debugTrace.traceDetail(Exceptions.printStackTrace(ere));
					
					this.exportContext.logger.error(null, LocalizableText.IMEX_EXPORT_CAN_NOT_FETCH, new Object[] {io.getObjectReference().toString()});
				}
				else
					this.exportContext.logger.error(ere, LocalizableText.IMEX_EXPORT_CAN_NOT_FETCH, new Object[] {io.getObjectReference().toString()});
				
				//	..track failures
				this.exportContext.exportStatus = ExportStatus.FAILURE;
				// Status becomes FAILURE and the count grows even when the controller lets the
				// export continue.
				this.exportContext.failures++;
				
				//	..let the controller decide whether to continue or stop
				if (!this.exportContext.controller.failure(io, ere))
					throw ere;
			}
		}
		
		return rb;
	}
}
