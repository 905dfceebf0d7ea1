package com.fentanix.imex.impl.threads;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.imex.impl.ExportContext;
import com.fentanix.imex.impl.GraphNode;
import com.fentanix.imex.impl.ImexGraphNode;
import com.fentanix.imex.impl.ImexVisitorImpl;
import com.fentanix.imex.impl.ObjectGraphWalker;
import com.fentanix.imex.impl.ObjectVisitor;
import com.fentanix.imex.impl.QueuedReference;
import com.fentanix.imex.manifest.ManifestObject;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Reads Export Manifest items from the Export Manifest queue
 */
public class ExportManifestConsumer implements PrivilegedExceptionAction
{
	private ExportContext exportContext;
	
	public ExportManifestConsumer(ExportContext ec)
	{
		this.exportContext = ec;
	}
	
	/**
	 * Keeps draining the manifest queue until the EXPORT stops or the
	 * whole manifest has been processed
	 */
	@Override
	public Object run()
	{
		ManifestObject val = null;
		try
		{
			// Polls with a 500 ms timeout instead of blocking, so shouldStop() is rechecked at
			// least that often even when nothing arrives.
			while (true)
			{
				val = null;
				//	Waits for up to 500ms for work to arrive on the queue
				//	..check for status change here to make sure we don't deadlock
				if (!this.exportContext.shouldStop())
					val = (ManifestObject) this.exportContext.executor.manifestQueue.poll(500, TimeUnit.MILLISECONDS);
				
				// Exits when stop is requested, or when the queue is empty and the producer has
				// flagged the whole manifest as queued; the queue is checked again after the flag,
				// as the last items may have come after the poll.
				if ((this.exportContext.shouldStop()) || ((val == null) && this.exportContext.executor.hasProcessedAllOfExportManifest.get()
						&& this.exportContext.executor.manifestQueue.isEmpty()))
					break;	// no more work...
					
				if (val != null)
				{
					// ..work comes in batches; we process the first
					// ..and then the rest of the drained batch, each with
					// ..all of its children; then we come back and get the
					// ..next set; and repeat above process...
					ArrayList work = new ArrayList();
					// Takes everything already queued, up to the queue capacity, in one go, so the
					// batch is walked without polling again.
					this.exportContext.executor.manifestQueue.drainTo(work, this.exportContext.executor.maxExportManifestQueueSize);
					
					consume(val);
					while (!work.isEmpty())
					{
						val = (ManifestObject) work.remove(0);
						consume(val);
					}
				}
			}
		}
		catch(Throwable t)
		{
			// Any failure stops the whole export and logs the object being handled. The loop is
			// then left, and the consumed flag below is still set.
			this.exportContext.executor.interruptNow(t, val);
		}
		
		// ..signal we're done processing the export manifest queue
		this.exportContext.executor.hasConsumedAllOfExportManifest.set(true);
		return null;
	}
	
	/**
	 * This thread will process each object passed to it, and all of its children.
	 * 
	 * @param mo ManifestObject whose object and children are to be processed
	 */
	void consume(ManifestObject mo)
	{
		ObjectVisitor visitor = new ImexVisitorImpl(this.exportContext, null);
		if (visitor.isInterrupted())
			return;
			
		IndependentlyPersistableObject io = mo.getIndependentObject();
		QueuedReference ref = new QueuedReference(io.getObjectReference(), io.getSuperClasses(), mo.getIncludeOptions());
		GraphNode rootNode = new ImexGraphNode(ref);
		// The already-fetched object is cached under the root node's id before the walk begins
		// from that node.
		this.exportContext.getLocalObjectCache().put(rootNode.getId(), io);
		
		ObjectGraphWalker walker = new ObjectGraphWalker();
		walker.walk(rootNode, this.exportContext.processedObjects, visitor);
	}
}
