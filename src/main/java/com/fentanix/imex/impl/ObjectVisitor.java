/*
 * Callbacks the walker uses to resolve a node's relations, write it once, visit saved parents and
 * check for interruption.
 */
package com.fentanix.imex.impl;

import com.fentanix.apiimpl.imex.LoggingStream;

public interface ObjectVisitor {

    void write(GraphNode n);

    Object getObject(GraphNode n);

    RelationShips resolveRelations(GraphNode n);

    void visitParent(GraphNode parent, IdBigMap processedList);

    boolean isInterrupted();

    LoggingStream getLoggingStream();
}
