/*
 * Runs a worker loop that takes graph nodes off the export executor's shared work queue and walks
 * each one through the object graph for export. run polls the queue, drains a further batch and
 * passes each node to consumeAll, which also handles any nodes the visitor adds to a local list
 * while a node is being consumed. consume either walks a node directly or, when the node holds an
 * unevaluated property, expands it into child objects by fetching the property or running a
 * search, then walks each child. The executor's atomic counters and flags, shared by all
 * consumers, decide when a consumer may exit.
 */
package com.fentanix.imex.impl.threads;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.EventClassDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.core.CmThumbnail;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.SubscribedEvent;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.imex.impl.ExportContext;
import com.fentanix.imex.impl.ImexGraphNode;
import com.fentanix.imex.impl.ImexVisitorImpl;
import com.fentanix.imex.impl.MeasurementLogger;
import com.fentanix.imex.impl.ObjectGraphWalker;
import com.fentanix.imex.impl.ObjectVisitor;
import com.fentanix.imex.impl.QueuedReference;
import com.fentanix.imex.manifest.IncludeOptions;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

//consumes the work off the workQueue
public class ExportWorkConsumer implements PrivilegedExceptionAction {

	/**
	 * Shared export state: the executor's queue and counters, the domain, the processed-object set
	 * and the local object cache.
	 */
	private ExportContext exportContext;

	/** how long the thread has waited on no work before considering exit.*/
	int idleTime = 0;

	/**
	 * Milliseconds each poll blocks, and also the amount added to idleTime per empty poll, so with
	 * 500 an idle limit of L is exceeded after a little more than L/500 empty polls.
	 */
	int pollTime = 500;
	
	/**
	 * Fills the static template map shared by every consumer; each new instance puts the same five
	 * keys again with the same strings.
	 */
	public ExportWorkConsumer(ExportContext ec) {		

		// The OBJECTGUID placeholder is replaced with the parent object's id in
		// searchAndQueueReferences.
		searchTemplates.put(ExportContext.subscriptions, "Select * from Subscription WHERE SubscriptionTarget = Object('OBJECTGUID')");
		searchTemplates.put(ExportContext.documentComments, "Select * from ClbDocumentComment WHERE ClbCommentedDocument = Object('OBJECTGUID')");
		searchTemplates.put(ExportContext.followers, "Select * from ClbFollower WHERE ClbFollowedDocument = Object('OBJECTGUID')");
		searchTemplates.put(ExportContext.recommendations, "Select * from ClbRecommendation WHERE ClbRecommendedDocument = Object('OBJECTGUID')");
		searchTemplates.put(ExportContext.tags, "Select * from ClbTag WHERE ClbTaggedDocument = Object('OBJECTGUID')");

		this.exportContext = ec;
	}



	public Object run() {
		try {
			for (;;) {
				ArrayList work = new ArrayList();
				ImexGraphNode val = null;
				// poll returns null when nothing arrives within pollTime, which drives the exit
				// and idle checks below.
				val = (ImexGraphNode) 
						exportContext.executor.workQueue.poll(pollTime,
								TimeUnit.MILLISECONDS);
				//code to exit the execution.
				if (exportContext.shouldStop()) {
					// The stop check comes before processing, so a node polled just as the export
					// stops is dropped.
					return null;
				}
				// A consumer leaves on an empty poll only once the whole manifest is done and no
				// consumer holds a batch; it lowers the pool size on the way out.
				if (val == null && shouldWorkConsumerStop()) {
					//reduce the consumer count
					exportContext.executor.actualWorkPoolSize
					.decrementAndGet();
					return null;
				}

				if (val != null) {
					idleTime = 0;
					// Raised before draining, so shouldWorkConsumerStop in other consumers sees
					// work in progress while this batch may still queue new nodes.
					try {
						//blocks the exiting of work consumers to facilitate the list
						exportContext.executor.workQueueInProgress
						.addAndGet(1);
						//drain the rest of the queue for processing
						exportContext.executor.workQueue.drainTo(
								work, exportContext.executor.workPoolDrainSize);
						// The polled node is handled first, then the drained nodes in queue order.
						consumeAll(val);

						while (work.isEmpty() == false) {
							val = (ImexGraphNode) work.remove(0);
							consumeAll(val);
							// Remaining drained nodes are dropped once a stop is requested.
							if (exportContext.shouldStop()) {
								break;
							}
						}
					} finally {
						// Restored in finally even if consume throws; otherwise the count would
						// stay above zero and shouldWorkConsumerStop could never return true.
						exportContext.executor.workQueueInProgress
						.decrementAndGet();
					}
				}
				else {
					// Only consumers above minWorkPoolSize are reclaimed after a long idle spell;
					// the minimum keep polling.
					idleTime += pollTime;
					//check if idleThreadReclaimTime expired and currently
					//there are more than the minimum number of consumers
					if (idleTime > exportContext.executor.idleThreadReclaimTime
							&& exportContext.executor.actualWorkPoolSize
							.get() > exportContext.executor.minWorkPoolSize) {
						//reduce the consumer count
						exportContext.executor.actualWorkPoolSize
						.decrementAndGet();
						return null;
					}
				}
			}
		} catch (Throwable t) {
			// Any throwable, including errors, is handed to the executor to interrupt the whole
			// export rather than ending just this thread.
			exportContext.executor.interruptNow(t);
		}
		return null;
	}

	/**
	 * Maps a property name to a query that finds the objects pointing at the parent; consume
	 * checks it before fetching a property.
	 */
	private static final HashMap<String, String> searchTemplates = new HashMap<String, String>();
	
	/**
	 * consume may append nodes to the list; they are taken from the front in turn, so the loop
	 * ends only after a pass adds nothing new.
	 */
	void consumeAll(ImexGraphNode node) {
		ArrayList collectorOnFullQueue = new ArrayList();
		consume(node, collectorOnFullQueue);
		while(collectorOnFullQueue.isEmpty() == false) {
			ImexGraphNode subNode = (ImexGraphNode)collectorOnFullQueue.remove(0);
			consume(subNode, collectorOnFullQueue);
		}
	}
	
	/**
	 * An unevaluated property is expanded into its referenced objects, each walked as a new node;
	 * any other reference is walked as it is.
	 */
	void consume(ImexGraphNode node, ArrayList collectorOnFullQueue) {
		ObjectVisitor visitor = new ImexVisitorImpl(exportContext, collectorOnFullQueue);

		Object ref = node.getComponentReference();
		if (ref instanceof UnevaluatedPropertyValue) {

			UnevaluatedPropertyValue upv = (UnevaluatedPropertyValue)ref;
			String propName = upv.getPropertyName();
			
			// Measure the duration
			TimerMeasurement tm = new TimerMeasurement();
			// The timer runs only while export measurement is on, and the stop and record below
			// check the same flag.
			if (MeasurementLogger.Export.isEnabled()) {
				tm.start();
			}
			
			// Names with a template are resolved by search; an interrupted search returns early
			// and records no measurement.
			if (searchTemplates.containsKey(propName)) {
				boolean interrupted = searchAndQueueReferences(searchTemplates.get(propName), node, upv, visitor);
				if (interrupted) {
					return;
				}
			}
			else {
			
				// The parent is rebuilt from its reference so the property can be fetched with the
				// export's filter and page size.
				IndependentObject parent = (IndependentObject)ObjectFactory.getInstance(upv.getParentReference(),
						node.getSuperClasses(), exportContext.domain.getConnection());
				PropertyFilter propertyFilter = exportContext.getPropertyFilter();
				Property prop = parent.fetchProperty(propName,
						propertyFilter, ExportContext.enumPageSize);
				// Each object in an object-set value is walked only if shouldWrite accepts it
				// under the node's include options.
				if (prop instanceof PropertyIndependentObjectSet) {
	
					PropertyIndependentObjectSet propSet = (PropertyIndependentObjectSet) prop;
	
					Iterator<IndependentObject> iter = propSet.getIndependentObjectSetValue().iterator();
					while (iter.hasNext()) {
						if (visitor.isInterrupted()) {
							return;
						}
						IndependentObject io = iter.next();

						//make sure the object is marked for export before starting new Task
						if (this.shouldWrite(io, node.getIncludeOptions())) {

							QueuedReference qr = new QueuedReference(io.getObjectReference(),  io.getSuperClasses(), node.getIncludeOptions());
							ImexGraphNode gnode = new ImexGraphNode(qr);
							// The fetched object is cached under the new node's id before the walk
							// starts.
							exportContext.getLocalObjectCache().put(gnode.getId(), io);

							//walk the new-node, process tracking is done in walk
							new ObjectGraphWalker().walk(gnode, exportContext.processedObjects, visitor);
						}
					}
				} else if (prop instanceof PropertyDependentObjectList && parent instanceof Subscription) {
					if (((UnevaluatedPropertyValue) ref).getPropertyName().equalsIgnoreCase("SubscribedEvents")) {
						PropertyDependentObjectList propList = (PropertyDependentObjectList) prop;

						Iterator<SubscribedEvent> iter = propList
								.getDependentObjectListValue().iterator();
						while (iter.hasNext()) {
							if (visitor.isInterrupted()) {
								return;
							}
							SubscribedEvent event = iter.next();
							EventClassDefinition io = event.get_EventClass();

							//make sure the object is marked for export before starting new Task
							if (this.shouldWrite(io, node.getIncludeOptions())) {
								QueuedReference qr = new QueuedReference(
										io.getObjectReference(),
										io.getSuperClasses(),
										node.getIncludeOptions());
								ImexGraphNode gnode = new ImexGraphNode(qr);
								exportContext.getLocalObjectCache().put(gnode.getId(), io);

								//walk the new-node, process tracking is done in walk
								new ObjectGraphWalker().walk(gnode, exportContext.processedObjects,
										visitor);
							}
						}
					}
				}

			}
		
			// Add to CE-measurements
			if (MeasurementLogger.Export.isEnabled()) {
				tm.stop();
				// The key names the property, so a SubscribedEvents expansion is recorded as
				// "ExVisit.SubscribedEvents".
				com.fentanix.apiimpl.smm.Statistics.addMeasurementValue("ExVisit." + propName, tm);
			}
			
		} else {
			
			// Measure the duration
			TimerMeasurement tm = new TimerMeasurement();
			if (MeasurementLogger.Export.isEnabled()) {
				tm.start();
			}
			
			new ObjectGraphWalker().walk(node, exportContext.processedObjects, visitor);

			// Add to CE-measurements
			if (MeasurementLogger.Export.isEnabled()) {
				tm.stop();
				com.fentanix.apiimpl.smm.Statistics.addMeasurementValue(MeasurementLogger.Export.VISIT_PARENT, tm);
			}
		}
 
	}
	
	/**
	 * Returns true when the visitor was interrupted part way. Unlike property expansion, search
	 * results are not filtered by shouldWrite.
	 */
	private boolean searchAndQueueReferences(String queryString, ImexGraphNode node, UnevaluatedPropertyValue upv, ObjectVisitor visitor) {
		
		String guid = upv.getParentReference().getObjectIdentity();

		// For the tags template the query becomes "... ClbTaggedDocument = Object('<parent id>')".
		String sqlquery = queryString.replaceAll("OBJECTGUID", guid);
		SearchSQL sql = new SearchSQL(sqlquery);
		// The search runs in the parent's own object store.
		ObjectStore os = Factory.ObjectStore.getInstance(exportContext.domain,
				upv.getParentReference().getObjectStoreIdentity());
		SearchScope ss = new SearchScope(os);

		IndependentObjectSet ios = ss.fetchObjects(sql, ExportContext.enumPageSize, exportContext.getPropertyFilter(), Boolean.TRUE);
		Iterator<IndependentObject> iter = ios.iterator();
		while (iter.hasNext()) {
			if (visitor.isInterrupted()) {
				return true;
			}

			IndependentObject io = iter.next();

			QueuedReference qr = new QueuedReference(io.getObjectReference(),  io.getSuperClasses(), node.getIncludeOptions());
			ImexGraphNode gnode = new ImexGraphNode(qr);
			exportContext.getLocalObjectCache().put(gnode.getId(), io);

			//walk the new-node, process tracking is done in walk
			new ObjectGraphWalker().walk(gnode, exportContext.processedObjects, visitor);
		}

		return false;
	}

	
	/**
	 * True only when the manifest has been both consumed and processed and no consumer is
	 * mid-batch.
	 */
	private boolean shouldWorkConsumerStop() {
		if (exportContext.executor.hasConsumedAllOfExportManifest.get() &&
				exportContext.executor.hasProcessedAllOfExportManifest.get() &&
				exportContext.executor.workQueueInProgress.intValue() <= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * System-generated thumbnails are skipped. An event class definition is kept if it is
	 * user-owned and CLASSES is set, or system-owned, SYSTEM_CLASSES is set and isModified holds.
	 * Every other object is kept.
	 */
	private boolean shouldWrite(IndependentObject io, IncludeOptions incOpts) {

		// Check to see if we should export this object, based on a set of incopts
		if (io instanceof CmThumbnail) {
			Properties props = io.getProperties();
			boolean isSysDefined = props.getBooleanValue("IsSystemGenerated");
			if (isSysDefined == true) {
				return false;
			}

		} else if (io instanceof EventClassDefinition) {

			EventClassDefinition cd = (EventClassDefinition) io;

			if (cd.get_IsSystemOwned()) {
				if (incOpts.isSet(IncludeOptions.IncludeOption.SYSTEM_CLASSES)) {
					if (isModified(cd)) {
						return true;
					}
				}
			} else {
				if (incOpts.isSet(IncludeOptions.IncludeOption.CLASSES)) {
					return true;
				}
			}

			return false;
		}

		return true;
	}

	/**
	 * Returns true at the first property definition that is not system-owned; an empty list or one
	 * of only system-owned definitions gives false.
	 */
	protected boolean isModified(ClassDefinition cd) {

		PropertyDefinitionList pds = cd.get_PropertyDefinitions();

		// Decide whether we should write the object, based on the combination
		// of system-owned + system-owned-attributes
		Iterator<PropertyDefinition> iter = pds.iterator();
		while (iter.hasNext()) {

			PropertyDefinition pd = iter.next();
			if (pd.get_IsSystemOwned() == false) {
				return true; // If one of the attributes is not system-owned,
				// then it is a user-modified attribute
			}
		}

		return false;
	}

}
