package com.fentanix.imex.impl.threads;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ExportStatus;
import com.fentanix.imex.impl.ExportContext;
import com.fentanix.imex.impl.GraphNode;
import com.fentanix.imex.impl.ImexVisitorImpl;
import com.fentanix.imex.impl.ObjectVisitor;
import com.fentanix.imex.manifest.ManifestObject;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The MAIN work controller for EXPORT.
 */
public class ExportManager
{
	private static BaseLogger debugTrace = BaseLogger.getBaseLogger(ExportManager.class, SubSystem.API);

	/**
	 * Default is 5*60*1000 = 300000.
	 */
	public final int idleThreadReclaimTime = ConfigValueLookup.getValueAsInt("com.fentanix.imex.idleThreadReclaimTime",5*60*1000);
	public final int batchFetchSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.batchFetchSize", 25);
	public final int maxConcurrentBatchFetch = ConfigValueLookup.getValueAsInt("com.fentanix.imex.maxConcurrentBatchFetch", 2);
	/**
	 * Percentage of a queue's capacity above which a timer trace is logged on each put; at 99 with
	 * a capacity of 400 the trace fires once more than 396 items are queued.
	 */
	public final int queueThresholdReporting = ConfigValueLookup.getValueAsInt("com.fentanix.imex.queueThresholdReporting", 99);
	
	/**
	 * Work queue
	 */
	final int maxWorkQueueSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.maxWorkQueueSize", 400);
	final int minWorkPoolSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.minWorkPoolSize", 3);
	final int maxWorkPoolSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.maxWorkPoolSize", 5);
	final int workPoolDrainSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.workPoolDrainSize", 25);
	/**
	 * Starts at minWorkPoolSize because start() submits that many work consumers without
	 * incrementing this counter.
	 */
	AtomicInteger actualWorkPoolSize = new AtomicInteger(minWorkPoolSize);
	ArrayBlockingQueue workQueue = new ArrayBlockingQueue(maxWorkQueueSize);
	public AtomicInteger workQueueInProgress = new AtomicInteger(0);
	
	/**
	 * Content queue
	 */
	final int maxContentQueueSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.maxContentQueueSize", 800);
	final int minContentPoolSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.minContentPoolSize", 1);
	final int maxContentPoolSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.maxContentPoolSize", 7);
	final int contentPoolDrainSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.contentPoolDrainSize", 25);
	ArrayBlockingQueue contentQueue = new ArrayBlockingQueue(maxContentQueueSize);
	/**
	 * Starts at minContentPoolSize because start() submits that many content consumers without
	 * incrementing this counter.
	 */
	AtomicInteger actualContentPoolSize = new AtomicInteger(minContentPoolSize);
	
	/**
	 * Export user provided manifest queue
	 */
	final int maxExportManifestQueueSize = ConfigValueLookup.getValueAsInt("com.fentanix.imex.maxExportManifestQueueSize", 400);
	public AtomicBoolean hasProcessedAllOfExportManifest = new AtomicBoolean(false);
	public AtomicBoolean hasConsumedAllOfExportManifest = new AtomicBoolean(false);
	/**
	 * Fair queue, so producers blocked in put() while it is full are let in first-come,
	 * first-served.
	 */
	ArrayBlockingQueue manifestQueue = new ArrayBlockingQueue(maxExportManifestQueueSize, true);
	Thread manifestConsumerThread;
	
	/**
	 * A cached pool sets no thread limit of its own; the only caps are the actual*PoolSize
	 * counters checked in the grow methods. Batch fetches run here too and are not counted.
	 */
	ExecutorService workThreadPool = Executors.newCachedThreadPool();
	ExportContext exportContext;
	
	public ExportManager(ExportContext ec)
	{
		exportContext = ec;
	}
	
	/**
	 * The manifest consumer gets a dedicated thread outside the pool so that stop() can join it on
	 * its own.
	 */
	public void start()
	{
		ActionExecutor ae = new ActionExecutor(new ExportManifestConsumer(exportContext));
		manifestConsumerThread = new Thread(ae, "ExportManifestConsumer");
		manifestConsumerThread.start();
		
		int lp = 0;
		for (lp=0; lp<this.minWorkPoolSize; lp++)
			workThreadPool.submit(new ActionExecutor(new ExportWorkConsumer(this.exportContext)));
		
		for (lp=0; lp<this.minContentPoolSize; lp++)
			workThreadPool.submit(new ActionExecutor(new ExportContentConsumer(this.exportContext)));
	}
	
	public void stop()
	{
		if (debugTrace.isSummaryTraceEnabled())
			debugTrace.traceSummary("ExportManager.stop in progress");
			
		// Order matters: the manifest consumer must finish before waitForWork can see the manifest
		// flags set, and the pool is shut down only after the queues drain, or queued work would
		// lose its consumers.
		try
		{
			//	...make sure the manifest queue consumer is finished first...
			manifestConsumerThread.join();
			
			//	..get all work & content done!
			waitForWork();

			//	..shutdown the thread pool
			workThreadPool.shutdown();
			// Waits at most 3600 s (one hour); the result is ignored, so stop() returns even if
			// tasks are still running.
			workThreadPool.awaitTermination(3600, TimeUnit.SECONDS);
		}
		catch(InterruptedException ex)
		{
			// Interruption during stop marks the export INTERRUPTED and clears every queue.
			interruptNow(ex);
		}
		finally
		{
			if (debugTrace.isSummaryTraceEnabled())
				debugTrace.traceSummary("ExportManager.stop is exiting");
		}
	}
	
	/*
	 * Watch for work in the queues..
	 */
	private void waitForWork()
	{
		// An empty queue alone does not mean done: workQueueInProgress counts items taken off the
		// work queue but not yet finished. Rechecked every 500 ms.
		while (	(!this.hasConsumedAllOfExportManifest.get()) ||
				(!this.hasProcessedAllOfExportManifest.get()) ||
				(this.workQueueInProgress.intValue() >= 1) || 
				(workQueue.size() >= 1) || 
				(contentQueue.size() >= 1))
		{
			// An interrupted export stops waiting without draining the queues.
			if (this.exportContext.exportStatus == ExportStatus.INTERRUPTED)
				break;
			
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException ie)
			{
				// A thread interrupt ends the wait early and marks the export interrupted. The flag
				// is kept, so stop() does not wait on the pool.
				ie.printStackTrace();
				interruptNow(null);
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
	
	/**
	 * Fetch objects in a batch on the work thread pool
	 * @param mos array of ManifestObjects or IndependentlyPersistableObjects
	 */
	public Future fetchObjects(ArrayList mos)
	{
		// The batch runs on the shared pool; the Future lets the caller wait for it.
		return this.workThreadPool.submit(new ActionExecutor(new ExportObjectFetch(this.exportContext, mos)));
	}
	
	/**
	 * FIND OUT IF WE NEED MORE WORKER THREADS...
	 * 
	 * work queue  actualWorkPoolSize   Should Grow
	 * ----------  ------------------   -------------
	 * greater than 10    < 1               yes
	 * greater than 10    >= 1              yes
	 * greater than  2    < 1             yes
	 * greater than  2    < 2             yes
	 * greater than  2    >= 2            no
	 */
	private synchronized void growWorkPoolIfNecessary()
	{
		int queueSize = this.workQueue.size();
		// Adds one thread per call when more than 10 items are queued, when no thread is counted,
		// or when more than 2 are queued with fewer than 2 threads, and only below
		// maxWorkPoolSize. Example: 11 queued, 3 threads, max 5, so it grows to 4.
		if (((queueSize > 1 * 10) || (this.actualWorkPoolSize.get() < 1) ||
			 ((queueSize > 1 * 2) && (this.actualWorkPoolSize.get() < 2))) && 
			 (this.actualWorkPoolSize.get() < this.maxWorkPoolSize) )
		{
			this.workThreadPool.submit(new ActionExecutor(new ExportWorkConsumer(this.exportContext)));
			this.actualWorkPoolSize.incrementAndGet();
			
			if(debugTrace.isTimerTraceEnabled())
				debugTrace.traceTimer("The Fixed Work thread pool was grown to:" + this.actualWorkPoolSize.get());
		}
	}
	
	/**
	 * Place the GraphNode object into the work queue. Rules for running out of space apply.
	 * 
	 * @param n the graph node object to put into the work queue
	 * @param collectorOnFullQueue a collector to place the GraphNode objects in, when
	 * the queue is full
	 */
	public void putInWorkQueue(GraphNode n, ArrayList collectorOnFullQueue)
	{
		try
		{
			if (debugTrace.isTimerTraceEnabled())
			{
				int workQueueSize = this.workQueue.size();
				double threshHold = (double) maxWorkQueueSize * ((double) queueThresholdReporting * .01);
				if (threshHold < workQueueSize)
					debugTrace.traceTimer("The work queue is at a size of:" + workQueueSize + " and the maximum size is " + maxWorkQueueSize);
			}
			
			// Growth is checked before insertion, so the size seen excludes n.
			growWorkPoolIfNecessary();
			// With no collector the caller blocks until there is space. With a collector the node
			// is handed back in it when the queue is full, and the caller is not blocked.
			if (collectorOnFullQueue == null)
				this.workQueue.put(n);
			else
			{
				if (!this.workQueue.offer(n))
					collectorOnFullQueue.add(n);
			}
		}
		catch(InterruptedException ex)
		{
			interruptNow(ex);
		}
	}
	
	/**
	 * Place the ManifestObject [users export manifest] objects
	 * into the manifest queue. Wait when we run out of space.
	 * 
	 * @param manifestObjects the array of objects to place in the queue
	 */
	public void putInManifestQueue(ArrayList manifestObjects)
	{
		// Consumes the caller's list from the front. On interrupt the unprocessed objects stay in
		// it.
		while (!manifestObjects.isEmpty())
		{
			// A fresh visitor is built on each pass only to read the current interrupted state.
			ObjectVisitor visitor = new ImexVisitorImpl(this.exportContext, null);
			if (visitor.isInterrupted())
				break;
			
			ManifestObject mo = (ManifestObject) manifestObjects.remove(0);
			IndependentlyPersistableObject io = mo.getIndependentObject();
			// Objects with no properties are dropped, not queued.
			if (io.getProperties().size() > 0)
			{
				try
				{
					if (debugTrace.isTimerTraceEnabled())
					{
						int queueSize = this.manifestQueue.size();
						double threshHold = (double) this.maxExportManifestQueueSize * ((double) queueThresholdReporting * .01);
						if (threshHold < queueSize)
							debugTrace.traceTimer("The export manifest queue is at a size of:" + queueSize + " and the maximum size is " + this.maxExportManifestQueueSize);
					}
					
					// Blocks while the queue is full, 400 entries by default.
					this.manifestQueue.put(mo);
				}
				catch(InterruptedException ie)
				{
					interruptNow(ie, io);
					break;
				}
			}
		}
	}
	
	public void putInContentQueue(ContentQueueItem cqi)
	{
		try
		{
			if (debugTrace.isTimerTraceEnabled())
			{
				int contentQueueSize = this.contentQueue.size();
				double threshHold = (double) this.maxContentQueueSize * ((double) queueThresholdReporting * .01);
				if (threshHold < contentQueueSize)
					debugTrace.traceTimer("The content queue is at a size of:" + contentQueueSize + " and the maximum size is " + this.maxContentQueueSize);
			}
			
			this.growContentPoolIfNecessary();
			this.contentQueue.put(cqi);
		}
		catch(InterruptedException ex)
		{
			interruptNow(ex, cqi);
		}
	}
	
	/**
	 * FIND OUT IF WE NEED MORE THREADS...
	 * 
	 * content queue  actualContentPool   Should Grow
	 * -------------  ------------------   -------------
	 * greater than 10    < 1               yes
	 * greater than 10    >= 1              yes
	 * greater than  2    < 1               yes
	 * greater than  2    < 2               yes
	 * greater than  2    >= 2              no
	 */
	private synchronized void growContentPoolIfNecessary()
	{
		/*	...if content picking up ..grow if threads below max.... */
		int queueSize = this.contentQueue.size();
		// Same growth rule as the work pool, capped by maxContentPoolSize, 7 by default.
		if (((queueSize > 1 * 10) || (this.actualContentPoolSize.get() < 1) ||
			((queueSize > 1 * 2) && (this.actualContentPoolSize.get() < 2))) && 
			 (this.actualContentPoolSize.get() < this.maxContentPoolSize) )
		{
			this.workThreadPool.submit(new ActionExecutor(new ExportContentConsumer(this.exportContext)));
			this.actualContentPoolSize.incrementAndGet();
			
			if(debugTrace.isTimerTraceEnabled())
				debugTrace.traceTimer("The Fixed Content thread pool was grown to:" + this.actualContentPoolSize.get());
		}
	}
	
	public EngineRuntimeException interruptNow(Throwable t)
	{
		return interruptNow(t, null);
	}
	
	/**
	 * Clears work off all queues and stops the export, and logs an error.
	 * 
	 * @param t the cause of the interruption
	 * @param obj the export work item to log along with the original error
	 */
	public EngineRuntimeException interruptNow(Throwable t, Object obj)
	{
		// Status is set first so consumers checking it stop taking work while the queues are
		// cleared.
		this.exportContext.exportStatus = ExportStatus.INTERRUPTED;
		
		EngineRuntimeException exception = null;
		// With a null cause nothing is logged, the queues are still cleared, and null is returned.
		if (t != null)
		{
			if (!(t instanceof EngineRuntimeException))
				exception = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
			else
				exception = (EngineRuntimeException) t;
			
			// Stays empty if the object is of another type or if reading its reference fails; that
			// failure is swallowed so it cannot replace the original error being logged.
			String strObjRef = "";
			try
			{
				if (obj instanceof ContentQueueItem)
					strObjRef = ((ContentQueueItem) obj).getObjectReference().toString();
				else if (obj instanceof IndependentlyPersistableObject)
					strObjRef = ((IndependentlyPersistableObject) obj).getObjectReference().toString();
				else if (obj instanceof ManifestObject)
					strObjRef = ((ManifestObject) obj).getObjectReference().toString();
			}
			catch(Exception e)
			{
				// ..eat it..
			}
			this.exportContext.logger.error(exception, LocalizableText.IMEX_EXPORT_STOP_ON_EXCEPTION, new Object[] {strObjRef});
		}
		
		// remove all work off all the queues...
		this.workQueue.clear();
		this.contentQueue.clear();
		this.manifestQueue.clear();
		// Both flags are forced true so waitForWork and the manifest consumer's exit test can
		// finish.
		this.hasConsumedAllOfExportManifest.set(true);
		this.hasProcessedAllOfExportManifest.set(true);
		
		// Handed back for the caller to throw if it chooses.
		return exception;
	}
}
