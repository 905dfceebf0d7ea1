/*
 * Exports objects by visiting them as graph nodes. resolveRelations fetches a node's object and
 * lets the RelationshipFollower picked for that object fill a RelationShips result, once for the
 * object itself and once per object-valued property. getObject serves objects from the export
 * context's local cache by node id, fetching and caching them on a miss. write goes through
 * writeWork, which checks the controller's stop condition, prepares properties, asks the
 * controller's preWrite for prerequisite objects and walks those in a nested graph walk, then
 * writes content and the object record. Counters, status and the processed-object map are shared
 * through ExportContext.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.imex.ReaderWriterObject;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.meta.PropertyDescriptionObject;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.imex.LoggingStream;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.ExportStatus;
import com.fentanix.imex.manifest.IncludeOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImexVisitorImpl implements ObjectVisitor{

    /**
     * collectorOnFullQueue is not read here; it is handed to the executor on every visitParent
     * call.
     */
    public ImexVisitorImpl(ExportContext _exportContext, ArrayList<IndependentlyPersistableObject> _collectorOnFullQueue){
        exportContext = _exportContext;
        collectorOnFullQueue = _collectorOnFullQueue;
    }

    public RelationShips resolveRelations(GraphNode n){
        RelationShips relations = new RelationShips();
        ImexGraphNode node = (ImexGraphNode) n;
        IncludeOptions incOpts = node.getIncludeOptions();
        // Goes through getObject, so the object fetched here is cached and the later write of the
        // same node finds it in the cache.
        IndependentlyPersistableObject io = (IndependentlyPersistableObject) getObject(node);
        ClassDescription cd = exportContext.getClassDescription(io);
        RelationshipFollower follower = RelationshipFollower.getFollower(io);
        follower.setContext(exportContext, io, incOpts, relations, this);
        // The follower first resolves relations of the object as a whole, then the loop below lets
        // it resolve each object-valued property; all of them add into the same relations
        // instance.
        follower.resolve();
        PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
        Iterator<PropertyDescription> iter = pdl.iterator();
        while (iter.hasNext()){
            PropertyDescription pd = iter.next();
            // Only PropertyDescriptionObject entries are passed to the follower; other property
            // descriptions are skipped.
            if (pd instanceof PropertyDescriptionObject){
                PropertyDescriptionObject pdo = (PropertyDescriptionObject) pd;
                follower.resolve(pdo);
            }
        }
        return relations;
    }

    public void visitParent(GraphNode n, IdBigMap processedList){
        // Queuing goes to the executor's work queue.
        exportContext.executor.putInWorkQueue(n, collectorOnFullQueue);
    }

    public void write(GraphNode node){
        ReaderWriterObject rwo = new ReaderWriterObject();
        IndependentlyPersistableObject io = (IndependentlyPersistableObject) getObject(node);
        rwo.setObject(io);
        writeWork(rwo, ((ImexGraphNode) node).getIncludeOptions());
    }

    public Object getObject(GraphNode node){
        ImexGraphNode n = (ImexGraphNode) node;
        String id = n.getId();
        // The cache is keyed by the node id from ImexGraphNode.getId, which is the object
        // reference key.
        IndependentlyPersistableObject io = (IndependentlyPersistableObject) exportContext.getLocalObjectCache().get(id);
        if (io == null)
        {
            // Fetch time is measured only when export measurement is enabled, yet the cache-hit
            // statistic below is recorded either way.
            TimerMeasurement tm = new TimerMeasurement();
            if (MeasurementLogger.Export.isEnabled())
            {
                tm.start();
            }
            ObjectReference or = n.getComponentReference();
            InstantiatingScope is = exportContext.getInstantiatingScope(or);
            io = (IndependentlyPersistableObject) is.fetchObject(or.getClassIdentity(), or.getObjectIdentity(),
                    exportContext.getPropertyFilter());
            // Cached before returning so repeated calls for the same id, such as resolveRelations
            // followed by write, fetch from the server only once.
            exportContext.getLocalObjectCache().put(id, io);
            if (MeasurementLogger.Export.isEnabled())
            {
                tm.stop();
                Statistics.addMeasurementValue(MeasurementLogger.Export.SINGLE_FETCH_TIME, tm);
            }
        }
        else
        {
            Statistics.addMeasurementValue(MeasurementLogger.Export.SINGLE_OBJECT_CACHE_HIT, 1D);

        }
        return io;
    }

    /*
     * we check interrupted if we see the status has been updated to interrupted
     * or we call controller to interrupt
     * @see com.fentanix.imex.impl.ObjectVisitor#isInterrupted()
     */
    public boolean isInterrupted(){
        // The status is checked first, so once the export is interrupted the controller is not
        // asked again and the interruption is not logged again.
        if (exportContext.exportStatus == ExportStatus.INTERRUPTED)
            return true;
        // The controller decides from the running itemsProcessed count; on a stop it logs and
        // tells the executor to interrupt at once.
        if (exportContext.controller.shouldStop(exportContext.itemsProcessed)){
            exportContext.logger.info(LocalizableText.IMEX_EXPORT_INTERRUPTED, null);
            exportContext.executor.interruptNow(null);
            return true;
        }
        else
            return false;
    }

    public LoggingStream getLoggingStream(){
        return exportContext.logger;
    }

    private void writeWork(ReaderWriterObject rwo, IncludeOptions incOpts){
        // Same stop check as isInterrupted, but without first looking at exportStatus; on a stop
        // nothing is written for this object.
        if (exportContext.controller.shouldStop(exportContext.itemsProcessed)){
            exportContext.logger.info(LocalizableText.IMEX_EXPORT_INTERRUPTED, null);
            exportContext.executor.interruptNow(null);
            return;
        }
        if (!preProcess(rwo.getObject()))
            return;
        // Filled by the controller's preWrite with objects that must be exported along with this
        // one.
        ArrayList<IndependentlyPersistableObject> preObjects = new ArrayList<IndependentlyPersistableObject>();
        /*
         * We don't have permissions to read on objects that are specified in
         * controller prereq. For example, we can read a doc, but if we
         * need a document type, we may not have permissions to fetch that. This
         * should be caught here
         */
        if (exportContext.controller.preWrite(rwo.getObject(), preObjects, incOpts)){
            // Prerequisites are fetched and walked before this object's content and record are
            // written.
            handleControllerPreReq(preObjects, incOpts);
            IndependentlyPersistableObject ipo = rwo.getObject();
            exportContext.addObjectTypeToStats(ipo);
            exportContext.writeContent(ipo);
            exportContext.exportWriter.writeObject(rwo);
            /*
             * Done writing the object. The controller should complete any stuff
             * and maybe store some other data to dequeue
             */
            exportContext.controller.postWrite(rwo.getObject());
            // Counted only when preWrite accepted the object; a rejected object returns without
            // touching itemsProcessed.
            exportContext.itemsProcessed++;
            return;
        }
        else return;
    }

    /*
     * Process in a batch all the controller returned values and call the export
     * engine back to walk the graph to it's conclusion to determine the
     * includes. Make sure IncludeOption is not default
     */
    private void handleControllerPreReq(ArrayList<IndependentlyPersistableObject> preObjects, IncludeOptions incOpts){
        // Prerequisites are followed only when there are some and the include options ask for
        // USER_DEFINED_OBJECTS; otherwise they are dropped without fetching.
        if (preObjects.isEmpty())
            return;
        if (!incOpts.isSet(IncludeOptions.IncludeOption.USER_DEFINED_OBJECTS))
            return;
        RetrievingBatch rb = RetrievingBatch.createRetrievingBatchInstance(exportContext.domain);
        Iterator<IndependentlyPersistableObject> iter = preObjects.iterator();
        int batchSize = 0;
        while (iter.hasNext()){
            IndependentlyPersistableObject ipo = iter.next();
            String orId = Util.getObjectRefKey(ipo.getObjectReference());
            // Objects already in processedObjects are not re-added; batchSize counts only the
            // added ones, so with three prerequisites of which two are processed, one is fetched,
            // and with all three processed the batch is never retrieved.
            if (exportContext.processedObjects.get(orId) != null)
                continue;
            batchSize++;
            rb.add(ipo, exportContext.getPropertyFilter());
        }
        if (batchSize < 1)
            return;
        rb.retrieveBatch();
        // This returns all the items that were queued for retrieval in
        // the block that ended in retrieveBatch
        List<BatchItemHandle> batchItems = rb.getBatchItemHandles(null);
        Iterator<BatchItemHandle> biter = batchItems.iterator();
        while (biter.hasNext()){
            // Counted for every returned item, failed or not.
            exportContext.itemsProcessed++;
            BatchItemHandle item = biter.next();
            EngineRuntimeException ere = item.getException();
            IndependentObject io = item.getObject();
            // A failed item is logged, marks the whole export FAILURE and raises the failure
            // count; if the controller's failure handler returns false the exception is rethrown,
            // which stops handling the remaining items.
            if (ere != null){
                if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND){
                    // For a not-found object the stack trace goes only to detail tracing and the
                    // log entry carries no exception; other errors are logged with the exception.
                    if (debugTrace.isDetailTraceEnabled()){
                        debugTrace.traceDetail(Exceptions.printStackTrace(ere));
                    }
                    exportContext.logger.error(null, LocalizableText.IMEX_EXPORT_CAN_NOT_FETCH_CONTROLLER_PREREQ,
                            new Object[] { io.getObjectReference().toString() });
                }
                else{
                    exportContext.logger.error(ere, LocalizableText.IMEX_EXPORT_CAN_NOT_FETCH_CONTROLLER_PREREQ,
                            new Object[] { io.getObjectReference().toString() });
                }
                exportContext.exportStatus = ExportStatus.FAILURE;
                exportContext.failures++;
                if (!exportContext.controller.failure(io, ere)){
                    throw ere;
                }
            }
            else{
                // The prerequisite gets the include options of the object that required it.
                QueuedReference qr = new QueuedReference(io.getObjectReference(), io.getSuperClasses(), incOpts);
                ImexGraphNode gnode = new ImexGraphNode(qr);
                // Caching the already-retrieved object under the node id lets getObject during the
                // nested walk hit the cache instead of fetching again.
                exportContext.getLocalObjectCache().put(gnode.getId(), io);
                // The nested walk shares processedObjects and this visitor, so objects it reaches
                // count as processed for the outer export too.
                new ObjectGraphWalker().walk(gnode, exportContext.processedObjects, this);
            }
        }
    }

    private boolean preProcess(IndependentObject io){
        InstantiatingScope is = exportContext.getInstantiatingScope(io);
        ClassDescription cd = exportContext.getClassDescription(io, is);
        // Class definitions get their own property preparation; all other objects go through the
        // general prepareProperties.
        if (!(io instanceof ClassDefinition))
            Util.prepareProperties(null,is, exportContext.logger, cd, io, true, null, exportContext);
        else
            Util.prepareClassDefinitionPropertiesForExport(is, exportContext.logger, cd, io);
        // Returns true on every path, so writeWork always continues past this check.
        return true;
    }

    private ExportContext exportContext;

    private ArrayList<IndependentlyPersistableObject> collectorOnFullQueue;

    /**
     * Used only for detail tracing of not-found prerequisite failures.
     */
    private static BaseLogger debugTrace = BaseLogger.getBaseLogger(ImexVisitorImpl.class, SubSystem.API);
}
