package com.fentanix.imex.impl.threads;

import com.fentanix.imex.impl.ExportContext;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Worker body that downloads queued content until a stop is requested, it has idled too long, or
 * the manifest is done.
 */
public class ExportContentConsumer implements PrivilegedExceptionAction {
	
	private ExportContext exportContext;
	int idleTime = 0;		// number of ms thread has been idle
	/**
	 * Each empty poll adds pollTime to idleTime, so 10 empty polls make 5000 ms.
	 */
	int pollTime = 500;		// number of ms to wait for queue to have non-empty data
	
	public ExportContentConsumer(ExportContext ec) {
		exportContext = ec;
	}
	
	public Object run() {
		ContentQueueItem val = null;		
		try { 
			while(true) {
				ArrayList work = new ArrayList();
				val = null;
				val = (ContentQueueItem) exportContext.executor.contentQueue.poll(pollTime,TimeUnit.MILLISECONDS);
				// This is checked after every poll, so a stop request ends the thread within about
				// pollTime. An item just polled is then not downloaded.
				if(exportContext.shouldStop()) {
					return null;
				}
				
				if(val==null && shouldContentConsumerStop()) {
					// we shouldn't be getting more work, so we retire now
					exportContext.executor.actualContentPoolSize.decrementAndGet();
					return null;
				}
				if(val!=null) {
					idleTime = 0;
					val.downloadContent();
					// After one item, up to contentPoolDrainSize more are taken in a single batch.
					exportContext.executor.contentQueue.drainTo(work,exportContext.executor.contentPoolDrainSize);
					while(!work.isEmpty()) {
						val = (ContentQueueItem) work.remove(0);
						val.downloadContent();
						if(exportContext.shouldStop()) {
							break;
						}
					}					
				} else {
					idleTime += pollTime;				
					// A thread retires after idling past the reclaim time, but only while the pool
					// holds more than the minimum.
					if(idleTime>exportContext.executor.idleThreadReclaimTime && exportContext.executor.actualContentPoolSize.get()>exportContext.executor.minContentPoolSize) {
						exportContext.executor.actualContentPoolSize.decrementAndGet();
						return null; // condition met for retiring this thread
					}
				}
			}
		} catch (Throwable t) {
			// Any error ends this thread and is passed to the executor with the item in hand.
			exportContext.executor.interruptNow(t,val);
		}
		return null;
	}
	
	boolean shouldContentConsumerStop(){
		// stop once the manifest is fully consumed and processed and no work is queued or in progress
		if(exportContext.executor.hasConsumedAllOfExportManifest.get() && exportContext.executor.hasProcessedAllOfExportManifest.get() && 
				exportContext.executor.workQueue.size()<=0 && exportContext.executor.workQueueInProgress.intValue()<=0) {
			return true;
		}
		return false;
	}

}
