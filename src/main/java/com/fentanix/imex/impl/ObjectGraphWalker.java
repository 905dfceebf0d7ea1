package com.fentanix.imex.impl;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.manifest.IncludeOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Walks an object graph depth-first without recursion and writes each node only after its
 * children, so referenced objects are written before the objects that refer to them.
 */
public class ObjectGraphWalker {

    /**
     * Parent nodes collected while resolving relations; they are only visited once processingList
     * has drained.
     */
    private List referencingList;

    /**
     * Used as a stack, with the last element as the top.
     */
    private List processingList = new ArrayList();

    private static BaseLogger debugTrace = BaseLogger.getBaseLogger(ObjectGraphWalker.class, SubSystem.API);

    public ObjectGraphWalker() {
        referencingList = new ArrayList();
    }

    /**
     * Static, so the processedList update and the write are serialized across all walker
     * instances, not just this one.
     */
    static Object syncNodeWrite = new Object();

    /**
     * processedList maps an object id to the include options string it was already processed with.
     */
    public void walk(GraphNode fnode, IdBigMap processedList, ObjectVisitor visitor) {

        processingList.add(fnode);

        while (!processingList.isEmpty()) {
            if (visitor.isInterrupted()) {
                return;
            }

            // process the child. depth-first search child
            ImexGraphNode currentNode = (ImexGraphNode) processingList.remove(processingList.size() - 1);
            String currentNodeId = currentNode.getId();

            // check if we export this object already
            boolean currentNodeNeedFutherProcessing = false;
            String oldIncs = (String) processedList.get(currentNode.getId());
            IncludeOptions newIncs = null;
            if (oldIncs != null) {

                // figure out which include options are needed to process with
                newIncs = currentNode.getIncludeOptions().andNot(IncludeOptions.valueOf(oldIncs));

                // if the list is empty, this object was processed, so skip it
                if (newIncs.cardinality() == 0) {
                    if (debugTrace.isDetailTraceEnabled()) {
                        debugTrace.traceDetail("Duplicated object" + currentNode.getId());
                    }
                    continue;
                }

                if (debugTrace.isDetailTraceEnabled()) {
                    StringBuffer buf = new StringBuffer("New includeOption for object: ");
                    buf.append(currentNode.getId());
                    buf.append(" new includeOption:").append(
                            currentNode.getIncludeOptions().stringValue());
                    buf.append(" old includeOption:").append(oldIncs);
                    buf.append(" proceed with includeOption:").append(
                            newIncs.stringValue());
                    debugTrace.traceDetail(buf.toString());
                }

                // this object was previously processed, but with new include options
                // need to be checked again
                // adjust the current include option set to only contain the options
                // that were not processed for this object yet
                currentNode.setIncludeOptions(newIncs);
                // remember that this object is being reprocessed
                currentNodeNeedFutherProcessing = true;
            }

            // children added count and flag
            int numberOfChildAdded = 0;
            // did it push current node to the stack already?
            boolean currentNodeInProcessing = false;

            // Relations are resolved once per node. When the node is popped again after its
            // children, this block is skipped, no children are added, and it falls through to be
            // written.
            if (!currentNode.isRelationsResolved()) {
                // lookup of the children and parents
                RelationShips relations = visitor.resolveRelations(currentNode);

                List referencedList = relations.getChildRelations();

                // Without removing it, the node would be pushed as its own child.
                if (referencedList.contains(currentNode)) {
                    if (debugTrace.isDetailTraceEnabled()) {
                        debugTrace.traceDetail("object has some property pointing to itself! objectId="
                                        + currentNode.getId());
                    }
                    // remove it
                    referencedList.remove(currentNode);
                }

                // push the children to processing list if they are not
                // written to the target yet
                for (Iterator it = referencedList.iterator(); it.hasNext();) {
                    GraphNode n = (GraphNode) it.next();
                    // A child with any processedList entry is skipped, whatever include options it
                    // now carries.
                    if (processedList.get(n.getId()) != null) {
                        // this node has already been processed, skip
                        if (debugTrace.isDetailTraceEnabled()) {
                            debugTrace.traceDetail("skipping object because it has already been processed: "
                                    + n.getId());
                        }
                        continue;
                    }

                    // a child already waiting in the processingList as a leaf is moved
                    // to the top; a child that is itself still being processed means
                    // a circular reference and is not pushed again
                    int index = processingList.indexOf(n);
                    if (index > -1) {
                        GraphNode old = (GraphNode) processingList.get(index);
                        // child node is still being processed, hence the circular references
                        if (!old.isLeafNode()) {
                            if (debugTrace.isDetailTraceEnabled()) {
                                debugTrace.traceDetail("circular references: "
                                        + currentNode.getId() + "<--->" + old.getId());
                            }

                            continue;
                        } else {
                            // remove previous one
                            processingList.remove(old);
                            // set the flag back
                            n.setLeafNode(true);

                            // The current node goes back on the stack only once and always below
                            // its children, so it is popped after they are written.
                            if (!currentNodeInProcessing) {
                                // push the current node back below its children
                                processingList.add(currentNode);
                                currentNodeInProcessing = true;
                            }

                            // add the new one
                            processingList.add(n);
                            numberOfChildAdded++;
                            continue;
                        }
                    }

                    // push the current node back once, before its first child
                    if (numberOfChildAdded == 0 && !currentNodeInProcessing) {
                        processingList.add(currentNode);
                        currentNodeInProcessing = true;
                    }
                    // mark the child as leaf node until its own children are resolved
                    n.setLeafNode(true);
                    processingList.add(n);
                    numberOfChildAdded++;
                }

                // save up the parent nodes
                List refList = relations.getParentRelations();
                if (!refList.isEmpty()) {
                    referencingList.addAll(refList);
                }

                currentNode.setRelationsResolved(true);
            }

            // The node stays in the stack under its children and is handled again once they are
            // done.
            if (numberOfChildAdded > 0) {
                // mark the node as non-leaf;
                currentNode.setLeafNode(false);

                // warn user
                if (currentNodeNeedFutherProcessing) {
                    visitor.getLoggingStream().warn(
                            LocalizableText.IMEX_EXPORT_OBJECT_REPROCESSED,
                            new Object[] { currentNode.getId() });
                }

                continue;
            }

            // no children added
            // mark it as processed and write it out
            synchronized (syncNodeWrite) {
                Object preVal = null;
                if (currentNodeNeedFutherProcessing) {
                    // put it in the list so that any child processing can check to see
                    // if this object was processed or not, this is important so that
                    // we won't get into infinite loop
                    // first build the aggregate, this is for operations after the current one
                    IncludeOptions updatedIncOpts = currentNode.getIncludeOptions().or(IncludeOptions.valueOf(oldIncs));
                    // update the include option before replacing it
                    preVal = processedList.put(currentNode.getId(), updatedIncOpts.stringValue());
                } else {
                    preVal = processedList.put(currentNode.getId(), currentNode.getIncludeOptions().stringValue());
                }
                // Write only on the first processing. A reprocessed node updates processedList but
                // is not written again.
                if (!currentNodeNeedFutherProcessing && preVal == null) {
                    // write the object only on its first processing
                    visitor.write(currentNode);
                }
            }

            // reference check
            if (processingList.isEmpty()) {
                while (!referencingList.isEmpty()) {
                    if (visitor.isInterrupted()) {
                        return;
                    }

                    GraphNode node = (GraphNode) referencingList.remove(referencingList.size() - 1);

                    visitor.visitParent(node, processedList);
                }
            }
        }
    }

}
