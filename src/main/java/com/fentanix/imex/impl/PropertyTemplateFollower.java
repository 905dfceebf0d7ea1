/*
 * Adds child graph nodes for object references held in three properties of the inspected object.
 * Each property is gated by its own include option and by a case-insensitive match between the
 * property description's symbolic name and the property name. Each child is a new ImexGraphNode
 * wrapping a QueuedReference with no super classes and the follower's own include options, so the
 * walker later processes the referenced object with those same options.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.meta.PropertyDescriptionObject;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.imex.manifest.IncludeOptions;

public class PropertyTemplateFollower extends RelationshipFollower {

    @Override
    public void resolve(PropertyDescriptionObject pdo) {
        if (this.incOpts.isSet(IncludeOptions.IncludeOption.CVLS) && pdo.get_SymbolicName().equalsIgnoreCase("ChoiceList") && io.getProperties().isPropertyPresent("ChoiceList")) {
            PropertyEngineObject peo = (PropertyEngineObject) io.getProperties().get("ChoiceList");
            // Only a property in the REFERENCE state yields a child; a property in any other state
            // adds nothing.
            if (peo.getState() == PropertyState.REFERENCE) {
                QueuedReference qf = new QueuedReference(peo.getObjectReference(), null, incOpts);
                ImexGraphNode gn = new ImexGraphNode(qf);
                relations.addChild(gn);
            }
        }

        if (this.incOpts.isSet(IncludeOptions.IncludeOption.USER_DEFINED_OBJECTS) && pdo.get_SymbolicName().equalsIgnoreCase("AuditAs") && io.getProperties().isPropertyPresent("AuditAs")) {
            PropertyEngineObject peo = (PropertyEngineObject) io.getProperties().get("AuditAs");
            if (peo.getState() == PropertyState.REFERENCE) {
                QueuedReference qf = new QueuedReference(peo.getObjectReference(), null, incOpts);
                ImexGraphNode gn = new ImexGraphNode(qf);
                relations.addChild(gn);
            }
        }

        if (this.incOpts.isSet(IncludeOptions.IncludeOption.MARKING_SET) && pdo.get_SymbolicName().equalsIgnoreCase("MarkingSet") && io.getProperties().isPropertyPresent("MarkingSet")) {
            PropertyEngineObject peo = (PropertyEngineObject) io.getProperties().get("MarkingSet");
            // Unlike the two checks above, this one tests for a non-null object reference rather
            // than the REFERENCE state.
            if (peo.getObjectReference() != null) {
                QueuedReference qf = new QueuedReference(peo.getObjectReference(), null, incOpts);
                ImexGraphNode gn = new ImexGraphNode(qf);
                relations.addChild(gn);
            }
        }

    }
}
