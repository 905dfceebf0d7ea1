package com.fentanix.imex.impl;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.CmSearchFunctionDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.ComponentRelationship;
import com.fentanix.api.core.Containable;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.Subscribable;
import com.fentanix.api.events.CmChangePreprocessorAction;
import com.fentanix.api.events.DocumentClassificationAction;
import com.fentanix.api.events.DocumentLifecycleAction;
import com.fentanix.api.events.DocumentLifecyclePolicy;
import com.fentanix.api.events.EventAction;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.meta.PropertyDescriptionObject;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepAction;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.apiimpl.core.EngineObjectUtil;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.meta.Cache;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.imex.manifest.IncludeOptions;

import java.util.Iterator;

/**
 * Base class for resolving relationships
 */
public class RelationshipFollower {

	/**
	 * ExportContext context
	 */
	ExportContext exportContext;

	/**
	 * Object whose relationships are resolved
	 */
	IndependentlyPersistableObject io;

	/**
	 * IncludeOptions object specified previously;
	 */
	IncludeOptions incOpts;

	/**
	 * RelationShips object to accumulate the parent and child realtionships
	 */
	RelationShips relations;

	/**
	 * ObjectVisitor to resolve various objects in the graph
	 */
	ObjectVisitor visitor;

	/**
	 * returns the relationshipfollower after discovering the type
	 * 
	 * @param io
	 *            object to set the context to
	 * @return RelationshipFollower to follow the object
	 */
	public static RelationshipFollower getFollower(IndependentlyPersistableObject io) {
		// Falls back to the generic follower for any other type. setContext must be called before
		// resolve, since every field starts as null.
		RelationshipFollower rf = null;
		if (io instanceof Document) {
			rf = new DocumentRelationshipFollower();
		} else if (io instanceof CustomObject) {
			rf = new CustomObjectRelationshipFollower();
		} else if (io instanceof ClassDefinition) {
			rf = new ClassDefinitionFollower();
		} else if (io instanceof PropertyTemplate) {
			rf = new PropertyTemplateFollower();
		} else if (io instanceof ComponentRelationship) {
			rf = new ComponentRelationshipFollower();
		} else {
			rf = new RelationshipFollower();
		}

		return rf;
	}

	/**
	 * sets the context for this object
	 * 
	 * @param exportContext
	 * @param io_
	 *            the object whose context is set into this visitor
	 * @param incOpts
	 *            IncludeOptions object used for this export
	 * @param relations_
	 *            RelationShips object containing relations that need to be
	 *            followed
	 * @param visitor_
	 *            ObjectVisitor to resolve various objects in the graph
	 */
	public void setContext(ExportContext exportContext, IndependentlyPersistableObject io_, IncludeOptions incOpts, RelationShips relations_,
			ObjectVisitor visitor_) {
		this.exportContext = exportContext;
		this.io = io_;
		this.incOpts = incOpts;
		this.relations = relations_;
		this.visitor = visitor_;
	}

	/**
	 * resolves the calling object by following the relationships
	 */
	public void resolve() {
		// handle the instantiation path (class definitions) first
		if ((incOpts.isSet(IncludeOptions.IncludeOption.CLASSES) || incOpts.isSet(IncludeOptions.IncludeOption.SYSTEM_CLASSES)) && !(io instanceof ClassDefinition)) {
			String superClasses[] = io.getSuperClasses();
			if (superClasses != null && superClasses.length > 0) {
				// The root is checked for system modifications and is then excluded from the
				// non-system pass.
				String root = EngineObjectUtil.findRoot(io.getObjectReference().getClassIdentity(), superClasses);

				resolveModifiedSystemClasses(root);
				resolveNonSystemClasses(root, superClasses);
			} else {
				// With no superclass path, the object's own class is treated as the root, and no
				// non-system classes are resolved.
				resolveModifiedSystemClasses(io.getObjectReference().getClassIdentity());
			}
		}

		// queue the object's subscriptions
		if (incOpts.isSet(IncludeOptions.IncludeOption.SUBSCRIPTIONS) && io instanceof Subscribable) {
			// The '@' name is wrapped as an unevaluated value on this object and is queued as a
			// parent relation.
			addQueuedReference(ExportContext.subscriptions);
		}

		// In case of social collaboration document add-on.
		if ((io instanceof Document)
				&& (incOpts.isSet(IncludeOptions.IncludeOption.DOCUMENT_COMMENTS)
						|| incOpts.isSet(IncludeOptions.IncludeOption.FOLLOWERS)
						|| incOpts.isSet(IncludeOptions.IncludeOption.RECOMMENDATIONS) || incOpts.isSet(IncludeOptions.IncludeOption.TAGS))
				&& exportContext.haveSocialCollaborationAddOn(io)) {
			// The add-on lookup is only reached after the type and option tests pass, because the
			// && operators short-circuit.
			if (incOpts.isSet(IncludeOptions.IncludeOption.DOCUMENT_COMMENTS)) {
				addQueuedReference(ExportContext.documentComments);
			}

			if (incOpts.isSet(IncludeOptions.IncludeOption.FOLLOWERS)) {
				addQueuedReference(ExportContext.followers);
			}

			if (incOpts.isSet(IncludeOptions.IncludeOption.RECOMMENDATIONS)) {
				addQueuedReference(ExportContext.recommendations);
			}

			if (incOpts.isSet(IncludeOptions.IncludeOption.TAGS)) {
				addQueuedReference(ExportContext.tags);
			}
		}
	}

	/**
	 * adds a relation to a queued references
	 * 
	 * @param type
	 *            to add
	 */
	private void addQueuedReference(String type) {
		UnevaluatedPropertyValue upv = new UnevaluatedPropertyValue((ObjectReferenceBase) io.getObjectReference(), type);
		QueuedReference qr = new QueuedReference(upv, io.getSuperClasses(), incOpts);

		relations.addParent(new ImexGraphNode(qr));
	}

	/***
	 * resolves relationship to non-system classes
	 * 
	 * @param root
	 *            class to throw away
	 * @param superClasses
	 *            instatiatign path
	 */
	private void resolveNonSystemClasses(String root, String superClasses[]) {
		// Only CLASSES enables this step. SYSTEM_CLASSES alone queues nothing here.
		if (superClasses != null && (superClasses.length >= 1 && incOpts.isSet(IncludeOptions.IncludeOption.CLASSES))) {

			InstantiatingScope is = exportContext.getInstantiatingScope(io);
			// add that specific class definitions to the queue for further
			// processing
			ClassDescription cd = Cache.getDefaultInstance(io).getClassDescription(is, io.getObjectReference().getClassIdentity());
			ObjectReferenceBase orb = (ObjectReferenceBase) cd.getObjectReference();
			// The reference is cloned so that the cached description's own reference keeps its
			// identity. The copy is retyped so it is queued as a ClassDefinition.
			orb = (ObjectReferenceBase) orb.clone();
			orb.setClassIdentity("ClassDefinition");
			QueuedReference qr = new QueuedReference(orb, null, incOpts);
			relations.addChild(new ImexGraphNode(qr));

			for (int lp = 0; lp < superClasses.length; lp++) {
				// The root was already handled by resolveModifiedSystemClasses. The comparison
				// ignores case, matching the name lookups elsewhere.
				if (!root.equalsIgnoreCase(superClasses[lp])) {
					// run the appropriate visitor to resolve the class
					// definition object

					cd = Cache.getDefaultInstance(io).getClassDescription(is, superClasses[lp]);
					orb = (ObjectReferenceBase) cd.getObjectReference();
					orb = (ObjectReferenceBase) orb.clone();
					orb.setClassIdentity("ClassDefinition");
					qr = new QueuedReference(orb, null, incOpts);
					ImexGraphNode node = new ImexGraphNode(qr);

					try {
						// A class that was already processed is not fetched again, but it is still
						// added as a child below.
						if (exportContext.processedObjects.get(node.getId()) == null) {
							visitor.getObject(node);
						}
					} catch (EngineRuntimeException ere) {
						// a missing class definition stops the resolution
						if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
							// Returning here skips the remaining superclasses. Classes already
							// added as children, including the object's own class, stay queued.
							// Any other engine error is rethrown.
							return;
						}
						throw ere;
					}

					// then add it as one to be processed once the
					// current item is resolved

					relations.addChild(node);
				}
			}
		}
	}

	/**
	 * Resolves that the system-owned classes that have been modified on this
	 * particular system
	 * 
	 * @param root
	 *            of the instantiation path
	 */
	private void resolveModifiedSystemClasses(String root) {
		// A null root, or SYSTEM_CLASSES being unset, makes this a no-op.
		if (root != null && incOpts.isSet(IncludeOptions.IncludeOption.SYSTEM_CLASSES)) {
			InstantiatingScope is = exportContext.getInstantiatingScope(io);
			// add that specific class definitions to the queue for further
			// processing
			ClassDescription cd = Cache.getDefaultInstance(io).getClassDescription(is, root);

			boolean foundModifiedProperty = false;
			PropertyDescriptionList pds = cd.get_PropertyDescriptions();
			Iterator<PropertyDescription> iter = pds.iterator();

			// The loop stops at the first property that is not system owned. A class with no such
			// property, or with no properties at all, is not queued.
			while (iter.hasNext() && !foundModifiedProperty) {
				PropertyDescription pd = iter.next();
				// system owned properties are ignored; any other property
				// marks the class as modified
				if (!pd.get_IsSystemOwned()) {
					foundModifiedProperty = true;
				}
			}

			if (foundModifiedProperty) {
				ObjectReferenceBase orb = (ObjectReferenceBase) cd.getObjectReference();
				orb = (ObjectReferenceBase) orb.clone();
				orb.setClassIdentity("ClassDefinition");
				QueuedReference qr = new QueuedReference(orb, null, incOpts);
				relations.addChild(new ImexGraphNode(qr));
			}

		}
	}

	/**
	 * all classes specific relationship followers, follow the properties on the
	 * class to get their relationships
	 * 
	 * this method calls the base relationship follower
	 * 
	 * @param pdo
	 *            the pdo being followed
	 */
	public void resolve(PropertyDescriptionObject pdo) {
		// Enum and single properties always go to their handlers. A list property is followed only
		// for a Subscription's SubscribedEvents. Every other cardinality is ignored.
		Cardinality card = pdo.get_Cardinality();

		if (card == Cardinality.ENUM) {
			defaultHandlerEnum(pdo);
		} else if (card == Cardinality.SINGLE) {
			defaultHandlerSingle(pdo);
		} else if (card == Cardinality.LIST) {
			// this is necessary when exporting subscriptions
			if (io instanceof Subscription && pdo.get_SymbolicName().equalsIgnoreCase("SubscribedEvents")) {
				defaultHandlerList(pdo);
			}
		}
	}

	/**
	 * default handling for single properties
	 * 
	 * @param pdo
	 *            to check
	 * @return true if the property was handled
	 */
	protected boolean defaultHandlerSingle(PropertyDescriptionObject pdo) {
		// call the default handler to add the new object
		String symbolicName = pdo.get_SymbolicName();

		// A property that is absent or holds no value is never followed, and the method returns
		// false.
		if (io.getProperties().isPropertyPresent(symbolicName) && io.getProperties().get(symbolicName).getState() != PropertyState.NO_VALUE) {
			if (shouldFollow(pdo)) {
				PropertyEngineObject peo = (PropertyEngineObject) io.getProperties().get(symbolicName);

				QueuedReference qr = null;
				ObjectReference or = peo.getObjectReference();

				// following a folder's parent: do not pull in its subfolders
				// or contents
				if ((incOpts.isSet(IncludeOptions.IncludeOption.PARENT_FOLDERS)) && (io instanceof Folder)
						&& (pdo.get_SymbolicName().equalsIgnoreCase("Parent"))) {
					// The options are cloned, so the narrowed set applies only to the parent while
					// this object keeps its own options.
					IncludeOptions nincOpts = (IncludeOptions) incOpts.clone();
					nincOpts.unSet(IncludeOptions.IncludeOption.SUB_FOLDERS);
					nincOpts.unSet(IncludeOptions.IncludeOption.CONTENT_OF_FOLDER);
					qr = new QueuedReference(or, exportContext.getSuperClassesForQueuedRef(pdo, (PropertyImpl) peo), nincOpts);
				} else if ((incOpts.isSet(IncludeOptions.IncludeOption.SUB_CLASSES)) && (io instanceof ClassDefinition)
						&& (pdo.get_SymbolicName().equalsIgnoreCase("SuperclassDefinition"))) {
					// Following a superclass with SUB_CLASSES unset keeps it from reaching back
					// down to its subclasses.
					IncludeOptions nincOpts = (IncludeOptions) incOpts.clone();
					nincOpts.unSet(IncludeOptions.IncludeOption.SUB_CLASSES);
					qr = new QueuedReference(or, exportContext.getSuperClassesForQueuedRef(pdo, (PropertyImpl) peo), nincOpts);
				} else {
					qr = new QueuedReference(or, exportContext.getSuperClassesForQueuedRef(pdo, (PropertyImpl) peo), incOpts);
				}

				relations.addChild(new ImexGraphNode(qr));

				return true;
			}
		}

		return false;
	}

	/**
	 * default handling for enum properties
	 * 
	 * @param pdo
	 *            to check
	 * @return true if the property was handled
	 */
	protected boolean defaultHandlerEnum(PropertyDescriptionObject pdo) {
		// call the default handler to add the new object
		String symbolicName = pdo.get_SymbolicName();
		if (shouldFollow(pdo)) {
			UnevaluatedPropertyValue upv = new UnevaluatedPropertyValue((ObjectReferenceBase) io.getObjectReference(), symbolicName);
			QueuedReference qr = null;
			// This narrowing matches the folder Parent case: containing folders are queued without
			// their subfolders or contents.
			if (incOpts.isSet(IncludeOptions.IncludeOption.PARENT_FOLDERS) && (io instanceof Containable)
					&& incOpts.isSet(IncludeOptions.IncludeOption.RELATIONSHIP_TO_CONTAINING_FOLDERS)
					&& (pdo.get_SymbolicName().equalsIgnoreCase("Containers"))) {
				IncludeOptions nincOpts = (IncludeOptions) incOpts.clone();
				nincOpts.unSet(IncludeOptions.IncludeOption.SUB_FOLDERS);
				nincOpts.unSet(IncludeOptions.IncludeOption.CONTENT_OF_FOLDER);
				qr = new QueuedReference(upv, io.getSuperClasses(), nincOpts);
			} else {
				qr = new QueuedReference(upv, io.getSuperClasses(), incOpts);
			}
			relations.addParent(new ImexGraphNode(qr));

			return true;
		}

		return false;
	}

	/**
	 * default handling for list properties
	 * 
	 * @param pdo
	 *            to check
	 * @return true if the property was handled
	 */
	protected boolean defaultHandlerList(PropertyDescriptionObject pdo) {
		// call the default handler to add the new object
		String symbolicName = pdo.get_SymbolicName();
		if (shouldFollow(pdo)) {
			UnevaluatedPropertyValue upv = new UnevaluatedPropertyValue((ObjectReferenceBase) io.getObjectReference(), symbolicName);
			QueuedReference qr = new QueuedReference(upv, io.getSuperClasses(), incOpts);
			relations.addParent(new ImexGraphNode(qr));

			return true;
		}

		return false;
	}

	/**
	 * common override used by default handlers which do not have to be followed
	 * for some reason or another
	 * 
	 * @param pdo
	 *            being checked
	 * @return true if property should be followed
	 */
	protected boolean shouldFollow(PropertyDescriptionObject pdo) {
		// Type-specific rules return only when a name matches. Unmatched names fall through to the
		// general rules below.
		String propSymName = pdo.get_SymbolicName();

		// This check runs before the type-specific rules so that it also applies to folders and
		// containment relationships.
		if (propSymName.equalsIgnoreCase("Parent") || propSymName.equalsIgnoreCase("Tail")) {
			// make certain that we are not trying to follow the root id as its
			// parent
			PropertyEngineObject peo = (PropertyEngineObject) io.getProperties().get(propSymName);
			ObjectReference or = peo.getObjectReference();
			// A Parent or Tail that points at this fixed identity is never followed, whatever the
			// options say. The check reads the property's value, so callers must make sure the
			// property is present first, as defaultHandlerSingle does.
			if (ExportContext.fnStr_RootFolder.equalsIgnoreCase(or.getObjectIdentity())) {
				return false;
			}
		}

		if (io instanceof Folder) {
			if (propSymName.equalsIgnoreCase("Containees")) {
				return incOpts.isSet(IncludeOptions.IncludeOption.CONTENT_OF_FOLDER);
			} else if (propSymName.equalsIgnoreCase("SubFolders")) {
				return incOpts.isSet(IncludeOptions.IncludeOption.SUB_FOLDERS);
			} else if (propSymName.equalsIgnoreCase("Annotations")) {
				return incOpts.isSet(IncludeOptions.IncludeOption.ANNOTATIONS);
			} else if (propSymName.equalsIgnoreCase("Parent")) {
				return incOpts.isSet(IncludeOptions.IncludeOption.PARENT_FOLDERS);
			} else if (propSymName.equalsIgnoreCase("ClbReviews")) {
				// ClbReviews on a folder is never followed, even with USER_DEFINED_OBJECTS set.
				return false;
			}
		} else if (io instanceof ReferentialContainmentRelationship) {
			if (incOpts.isSet(IncludeOptions.IncludeOption.CONTENT_OF_FOLDER) && propSymName.equalsIgnoreCase("Head")) {
				return true;
			} else if (incOpts.isSet(IncludeOptions.IncludeOption.PARENT_FOLDERS)
					&& incOpts.isSet(IncludeOptions.IncludeOption.RELATIONSHIP_TO_CONTAINING_FOLDERS) && propSymName.equalsIgnoreCase("Tail")) {
				return true;
			}
		} else if (io instanceof Subscription) {
			if (propSymName.equalsIgnoreCase("EventAction") || propSymName.equalsIgnoreCase("SubscribedEvents")
					|| propSymName.equalsIgnoreCase("SubscriptionTarget")) {
				return true;
			}
		} else if (io instanceof EventAction || io instanceof DocumentLifecycleAction || io instanceof DocumentClassificationAction
				|| io instanceof CmChangePreprocessorAction || io instanceof CmSweepAction || io instanceof CmSearchFunctionDefinition) {
			if (propSymName.equalsIgnoreCase("CodeModule")) {
				return true;
			}
		} else if (io instanceof DocumentLifecyclePolicy) {
			if (propSymName.equalsIgnoreCase("DocumentLifecycleAction")) {
				return true;
			}
		} else if (io instanceof CmSweep || io instanceof CmSweepPolicy) {
			if (propSymName.equalsIgnoreCase("SweepTarget")) {
				// For sweeps, these two properties are governed by their own options, not by
				// ownership.
				return incOpts.isSet(IncludeOptions.IncludeOption.USER_DEFINED_OBJECTS);
			} else if (propSymName.equalsIgnoreCase("SweepAction")) {
				return incOpts.isSet(IncludeOptions.IncludeOption.EVENT_ACTIONS);
			}
		}

		// This applies to any containable object after the type rules, so linking containing
		// folders does not depend on ownership.
		if (io instanceof Containable && incOpts.isSet(IncludeOptions.IncludeOption.RELATIONSHIP_TO_CONTAINING_FOLDERS)
				&& propSymName.equalsIgnoreCase("Containers")) {
			return true;
		}

		// Non-system-owned properties are followed when user-defined objects are included. The
		// excluded Clb names are the one exception, and only for CmAbstractPersistable objects.
		if (incOpts.isSet(IncludeOptions.IncludeOption.USER_DEFINED_OBJECTS) && !pdo.get_IsSystemOwned()) {
			// we are making sure have the cmpersistible objects
			if (io instanceof CmAbstractPersistable) {
				// summary data and version series properties are excluded
				if (!propSymName.equalsIgnoreCase("ClbSummaryData") && !propSymName.equalsIgnoreCase("ClbCommentedVersionSeries")
						&& !propSymName.equalsIgnoreCase("ClbDownloadVersionSeries")
						&& !propSymName.equalsIgnoreCase("ClbFollowedVersionSeries")
						&& !propSymName.equalsIgnoreCase("ClbRecommendedVersionSeries")
						&& !propSymName.equalsIgnoreCase("ClbTaggedVersionSeries")) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} else if (incOpts.isSet(IncludeOptions.IncludeOption.SECURITY_OBJECTS)
				&& (propSymName.equalsIgnoreCase("SecurityPolicy") || propSymName.equalsIgnoreCase("SecurityFolder")
						|| propSymName.equalsIgnoreCase("ClbSecurityAdapter") || propSymName.equalsIgnoreCase("ClbRole1")
						|| propSymName.equalsIgnoreCase("ClbRole2") || propSymName.equalsIgnoreCase("ClbRole3")
						|| propSymName.equalsIgnoreCase("ClbRole4") || propSymName.equalsIgnoreCase("ClbRole5"))) {
			return true;
		}

		return false;
	}

}
