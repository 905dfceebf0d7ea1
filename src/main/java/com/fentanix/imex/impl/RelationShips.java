/*
 * Holds the child and parent node lists that a visitor's resolveRelations returns; the walker
 * pushes the children onto its stack and saves the parents to visit once the stack empties.
 */
package com.fentanix.imex.impl;

import java.util.ArrayList;
import java.util.List;

public class RelationShips {
    
    private List childRelations;
    
    private List parentRelations;
    
    public RelationShips() {
        this.childRelations = new ArrayList();
        this.parentRelations = new ArrayList();
    }

    /**
     * Returns the live list rather than a copy; the walker removes a self-reference from it in
     * place.
     */
    public List getChildRelations() {
        return childRelations;
    }
    
    public List getParentRelations() {
        return parentRelations;
    }

    public void setChildRelations(List children) {
        childRelations = children;
    }

    public void setParentRelations(List parents) {
        parentRelations = parents;
    }
    
    public void addChild(GraphNode child) {
        childRelations.add(child);
    }
    
    public void addParent(GraphNode parent) {
        parentRelations.add(parent);
    }

}
