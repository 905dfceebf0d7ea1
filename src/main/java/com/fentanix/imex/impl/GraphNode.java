package com.fentanix.imex.impl;

/**
 * Interface a subclass must implement to be used with the graph routines.
 *
 */
public interface GraphNode
{
    /**
     * Return true if the given node has no children.
     * @return true if the given node has no children.
     */
    public boolean isLeafNode();
    
    /**
     * Set whether this node is a Leaf node.
     * @param value value to assign to the Leaf node state
     */
    public void setLeafNode(boolean value);
    
    /**
     * Determine if this node's relations have been resolved during the graph building.
     * @return true when relations have been resolved, false otherwise
     */
    public boolean isRelationsResolved();
    
    /**
     * Set whether this node's relations have been resolved during the graph building.
     * @param value value to assign to relations resolved state
     */
    public void setRelationsResolved(boolean value);
    
    /**
     * Return the object's identity.
     * @return the object's identity.
     */
    public String getId();
}
