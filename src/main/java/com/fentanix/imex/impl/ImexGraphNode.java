package com.fentanix.imex.impl;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.imex.manifest.IncludeOptions;

/**
 * Graph node for one queued object reference. Its identity is the reference key, compared without
 * regard to case, so two references that differ only in case are the same node.
 */
public class ImexGraphNode implements GraphNode{
    public ImexGraphNode(QueuedReference _reference){
        reference = _reference;
    }

    /**
     * Returns the id part of the queuedreference, e.g. a guid. How the real
     * object associated with this node gets resolved is worked in other
     * classes.
     *
     * @return mapID
     */
    public String getId(){
        return Util.getObjectRefKey(reference.getObjectReference());
    }

    public boolean isLeafNode(){
        return isLeafNode;
    }

    public void setLeafNode(boolean b){
        isLeafNode = b;
    }

    public ObjectReference getComponentReference(){
        return reference.getObjectReference();
    }

    public String[] getSuperClasses(){
        return reference.getSuperClasses();
    }

    public IncludeOptions getIncludeOptions(){
        return reference.getIncludeOptions();
    }

    /**
     * This changes the options on the wrapped QueuedReference, so later getIncludeOptions calls on
     * this node return them.
     */
    public void setIncludeOptions(IncludeOptions incOpts){
        reference.setIncludeOptions(incOpts);
    }

    public boolean isRelationsResolved(){
        return relationsResolved;
    }

    public void setRelationsResolved(boolean relationsResolved){
        this.relationsResolved = relationsResolved;
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj)
            return true;
        // The exact class is compared, so an instance of a subclass never equals an ImexGraphNode.
        if (obj == null || obj.getClass() != this.getClass()){
            return false;
        }
        else{
            ImexGraphNode n = (ImexGraphNode) obj;
            if (n.getId().equalsIgnoreCase(getId())){
                return true;
            }
            else
                return false;
        }

    }

    /**
     * We override hashCode to handle case sensitivity of GUIDs
     *
     * @return hashCode for this object; the hashcode is case insensitive
     */
    @Override
    public int hashCode(){
        int hash = 17;
        // Lower-casing keeps the hash consistent with equalsIgnoreCase in equals. A null id hashes
        // to 629 (37 * 17).
        hash = 37 * hash + (null == getId() ? 0 : getId().toLowerCase().hashCode());
        return hash;
    }

    QueuedReference reference;

    private boolean relationsResolved;

    private boolean isLeafNode;
}
