/*
 * Coordinates a multithreaded import: a cached thread pool runs a prefetch consumer and one
 * ImportPrefetch per submitted batch, and each batch is also put on a bounded, fair queue. stop
 * waits until reading and prefetching are done and the queue is empty, then resolves blocked
 * objects in repeated passes before shutting the pool down. interruptNow marks the import
 * interrupted, sets both done flags and clears the queue, which is how an error ends that wait.
 */
package com.fentanix.imex.impl.threads;

import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.imex.ReaderWriterObject;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ImportStatus;
import com.fentanix.imex.impl.ImportContext;
import com.fentanix.imex.impl.ImporterImpl;
import com.fentanix.imex.impl.MeasurementLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImportManager {

	private static BaseLogger debugTrace = BaseLogger.getBaseLogger(ImportManager.class, SubSystem.API);
	
	/**
	 * In milliseconds; the default 300000 is five minutes.
	 */
	public final int idleThreadReclaimTime = ConfigValueLookup.getValueAsInt("com.fentanix.imex.idleThreadReclaimTime", 300000);
    /**
     * Capacity of prefetchQueue, default 5; once full, submitPrefetch blocks on put until space
     * frees up.
     */
    final int maxPrefetchQueueSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.maxPrefetchQueueSize", 5);

	/**
	 * Fair ordering makes threads blocked on put or take go through in arrival order.
	 */
	ArrayBlockingQueue prefetchQueue = new ArrayBlockingQueue(maxPrefetchQueueSize, true);
	public AtomicBoolean doneReadingImportDataSet = new AtomicBoolean(false);
	public AtomicBoolean doneWithPrefetch = new AtomicBoolean(false);
	ImportContext importContext;
	/**
	 * Creates threads on demand, so the prefetch consumer and every submitted prefetch run at
	 * once.
	 */
	ExecutorService workThreadPool = Executors.newCachedThreadPool();

	public ImportManager(ImportContext importContext) {
		this.importContext = importContext;
	}

	public void start() {
		workThreadPool.submit(new ActionExecutor(new ImportPrefetchConsumer(
				importContext)));
	}

	public void stop() {

		if (debugTrace.isSummaryTraceEnabled()) {
			debugTrace.traceSummary("ImportManager.stop in progress");
		}
		try {
			waitForWork();

			// Blocked objects are skipped when an interrupt ended the wait.
			if (importContext.blockedObjs.size() > 0 && !Thread.currentThread().isInterrupted()) {

				ImporterImpl importer = new ImporterImpl(importContext);
				ArrayList workList;

				// Measure the duration
				TimerMeasurement tm = new TimerMeasurement();
				if (MeasurementLogger.Import.isEnabled()) {
					com.fentanix.apiimpl.smm.Statistics.addMeasurementValue(
							MeasurementLogger.Import.SIZEOF_BLOCKED_OBJECT_LIST,
							importContext.blockedObjs.size());
					tm.start();
				}

				workList = importer.createWorkList();
				// Each pass clears foundBlocked, processes what can be processed and builds a new
				// list; the loop ends once a built list is empty.
				do {
					importContext.foundBlocked = false;
					Map canProcessList = importer.processWorkList(workList);
					if (canProcessList.size() > 0) {
						importer.processBlockedObjects(canProcessList);
					}
					workList = importer.createWorkList();

				} while (workList.size() > 0);
				// Whatever is still blocked after the passes is committed here.
				importer.commitRemainingBlockedObjects();

				if (MeasurementLogger.Import.isEnabled()) {
					tm.stop();
					com.fentanix.apiimpl.smm.Statistics.addMeasurementValue(
							MeasurementLogger.Import.TIME_SPENT_BLOCKED_OBJECTS, tm);
				}

			}

			workThreadPool.shutdown();
			// Waits at most 3600 seconds; the boolean result is not checked.
			workThreadPool.awaitTermination(3600, TimeUnit.SECONDS);

		} catch (InterruptedException ex) {
			interruptNow(ex);
		} finally {
			if (debugTrace.isSummaryTraceEnabled()) {
				debugTrace.traceSummary("ImportManager.stop is exiting");
			}
		}
	}

	private void waitForWork() {
		// Keeps waiting, unless interrupted, while reading is unfinished, prefetching is
		// unfinished or any batch is still queued; all three must clear to leave.
		while (importContext.importStatus != ImportStatus.INTERRUPTED
				&& (doneReadingImportDataSet.get() == false
				|| doneWithPrefetch.get() == false || prefetchQueue.size() >= 1)) {
			try {
				//might be some spin up time.
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				// An interrupt ends the wait early and marks the import interrupted. The flag is
				// kept, so stop skips blocked-object handling and does not wait on the pool.
				interruptNow(null);
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/**
	 * All given objects form one batch, and a blocked put here holds up the caller while the queue
	 * is full.
	 */
	public void submitPrefetch(ReaderWriterObject[] objs) {
		RetrievingBatch rb = RetrievingBatch.createRetrievingBatchInstance(importContext.domain);
		ImportPrefetch ip = new ImportPrefetch(rb, importContext);
		for (int lp = 0; lp < objs.length; lp++) {
			ReaderWriterObject source = objs[lp];
			ip.addItem(source);
		}
		try {
			if(importContext.importStatus != ImportStatus.INTERRUPTED) {
				//only allow submissions when not interrupted
				Future fut = (Future) workThreadPool.submit(new ActionExecutor(ip));
				ip.setFuture(fut);
				prefetchQueue.put(ip);
			}
		} catch (InterruptedException ex) {
			interruptNow(ex);
		}
	}

	/**
	 * A throwable that is not an EngineRuntimeException is wrapped with E_UNEXPECTED_EXCEPTION and
	 * logged, and the wrapped exception is returned; a null argument just stops the import and
	 * returns null.
	 */
	public com.fentanix.api.exception.EngineRuntimeException interruptNow(
			Throwable t) {

		com.fentanix.api.exception.EngineRuntimeException exception = null;

		importContext.importStatus = com.fentanix.imex.ImportStatus.INTERRUPTED;
		if (t != null) {

			if (!(t instanceof com.fentanix.api.exception.EngineRuntimeException)) {
				exception = new com.fentanix.api.exception.EngineRuntimeException(
						t,
						com.fentanix.api.exception.ExceptionCode.E_UNEXPECTED_EXCEPTION,
						null);
			} else {
				exception = (com.fentanix.api.exception.EngineRuntimeException) t;
			}
			importContext.logger
					.error(
							exception,
							LocalizableText.IMEX_IMPORT_STOP_ON_EXCEPTION, null);
		}

		// there was an problem, drain the prefetchQueue and force wait on to
		// exit
		doneReadingImportDataSet.set(true);
		doneWithPrefetch.set(true);
		prefetchQueue.clear();

		return exception;
	}
}
