/*
 * Follows relationships from a document during export. When the VersionSeries property is reached
 * and version inclusion is set, resolve fetches the series' Versions collection and splits it at
 * the entry whose major and minor numbers match this document. Entries listed before the match are
 * added as parent nodes with the original options. Entries after it are added as child nodes with
 * DOCUMENT_VERSIONS cleared. Each queued document is stored in the local object cache under its
 * node id. shouldFollow gates particular properties by include options, never follows review
 * properties, and defers all other properties to the base class.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.constants.CompoundDocumentState;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.meta.PropertyDescriptionObject;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.imex.manifest.IncludeOptions;

import java.util.Iterator;

public class DocumentRelationshipFollower extends RelationshipFollower
{
    @Override
    public void resolve(PropertyDescriptionObject pdo)
    {
        if (pdo.get_SymbolicName().equalsIgnoreCase("VersionSeries")
                && (incOpts.isSet(IncludeOptions.IncludeOption.DOCUMENT_VERSIONS)))
        {
            Document doc = (Document) io;
            PropertyEngineObject pobj = (PropertyEngineObject) doc.getProperties().get("VersionSeries");
            // The Versions collection is read from the version-series object that the
            // VersionSeries property refers to, not from the document itself.
            UnevaluatedPropertyValue upv = new UnevaluatedPropertyValue((ObjectReferenceBase) pobj.getObjectReference(),
                    "Versions");
            // resolve References
            IndependentObject parent = (IndependentObject) ObjectFactory.getInstance(upv.getParentReference(),
                    doc.getSuperClasses(), exportContext.domain.getConnection());
            String propertyName = upv.getPropertyName();
            PropertyFilter propertyFilter = exportContext.getPropertyFilter();
            // Fetched with the export context's property filter and enumeration page size.
            PropertyIndependentObjectSet prop = (PropertyIndependentObjectSet) parent.fetchProperty(propertyName,
                    propertyFilter, ExportContext.enumPageSize);
            // Cloned so that clearing the flag for the child nodes leaves this follower's own
            // options unchanged.
            IncludeOptions newIncOpts = (IncludeOptions) incOpts.clone();
            newIncOpts.unSet(IncludeOptions.IncludeOption.DOCUMENT_VERSIONS);
            Iterator it = prop.getIndependentObjectSetValue().iterator();
            // Becomes true at the matching entry, which is itself never queued. For example, with
            // entries 3.0, 2.0, 1.0 and a current version of 2.0, entry 3.0 becomes a parent, 2.0
            // is skipped and 1.0 becomes a child.
            boolean seeSplitPoint = false;
            Document currentDoc = (Document) io;
            while (it.hasNext())
            {
                Document po = (Document) it.next();
                if (po.get_MajorVersionNumber().equals(currentDoc.get_MajorVersionNumber())
                        && po.get_MinorVersionNumber().equals(currentDoc.get_MinorVersionNumber()))
                {
                    seeSplitPoint = true;
                }
                else if (seeSplitPoint)
                {
                    QueuedReference qf = new QueuedReference(po.getObjectReference(), po.getSuperClasses(), newIncOpts);
                    ImexGraphNode gn = new ImexGraphNode(qf);
                    relations.addChild(gn);
                    // The document already fetched here is cached under the node's id.
                    exportContext.getLocalObjectCache().put(gn.getId(), po);
                }
                else
                {
                    QueuedReference qf = new QueuedReference(po.getObjectReference(), po.getSuperClasses(), incOpts);
                    ImexGraphNode gn = new ImexGraphNode(qf);
                    relations.addParent(gn);
                    exportContext.getLocalObjectCache().put(gn.getId(), po);
                }
            }
        }
        else
        {
            // Any other property, or VersionSeries without DOCUMENT_VERSIONS, takes the base-class
            // path.
            super.resolve(pdo);
        }
    }

    @Override
    protected boolean shouldFollow(PropertyDescriptionObject pdo)
    {
        String propSymName = pdo.get_SymbolicName();

        if (propSymName.equalsIgnoreCase("Annotations"))
        {
            return incOpts.isSet(IncludeOptions.IncludeOption.ANNOTATIONS);
        }
        // Review properties are never followed, whatever the include options.
        if (propSymName.equalsIgnoreCase("ClbReviews") || propSymName.equalsIgnoreCase("ClbActiveReview"))
        {
            return false;
        }

        if (propSymName.equalsIgnoreCase("CmThumbnails"))

        {
            return incOpts.isSet(IncludeOptions.IncludeOption.USER_THUMBNAILS);
        }
        if (propSymName.equalsIgnoreCase("DocumentLifecyclePolicy"))
        {
            return incOpts.isSet(IncludeOptions.IncludeOption.LIFE_CYCLE_POLICIES);
        }
        // All the conditions must hold. The presence check comes before get_CompoundDocumentState,
        // so that getter is read only when the property was fetched. If any condition fails, the
        // base-class rule decides.
        if (incOpts.isSet(IncludeOptions.IncludeOption.COMPOUND_DOCUMENTS)
                && (propSymName.equalsIgnoreCase("ParentRelationships") || propSymName.equalsIgnoreCase("ChildRelationships"))
                && io instanceof Document && io.getProperties().isPropertyPresent("CompoundDocumentState")
                && ((Document) io).get_CompoundDocumentState() == CompoundDocumentState.COMPOUND_DOCUMENT)
        {
            return true;
        }
        return super.shouldFollow(pdo);
    }
}
