package com.fentanix.imex.impl;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.CmChangePreprocessorDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyDefinitionObject;
import com.fentanix.api.admin.PropertyDefinitionString;
import com.fentanix.api.collection.CmChangePreprocessorDefinitionList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.events.CmChangePreprocessorAction;
import com.fentanix.api.meta.PropertyDescriptionObject;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.imex.manifest.IncludeOptions;

import java.util.Iterator;

/**
 * Implements specific following behaviors for ClassDefinition and its
 * sub-classes.
 */
public class ClassDefinitionFollower extends RelationshipFollower {

	/**
	 * Base relationships resolve first. Property-definition references come next, then change
	 * preprocessor actions if that option is set. Every reference found becomes a child node of
	 * relations.
	 */
	@Override
	public void resolve() {
		// first, resolve the base relationships
		super.resolve();

		// then, the other relationships
		resolveFromPropertyDefinitions();
		if (incOpts
				.isSet(IncludeOptions.IncludeOption.CHANGE_PREPROCESSOR_ACTIONS)) {
			ClassDefinition cd = (ClassDefinition) io;
			// The list is read only when the fetched properties include it. A class fetched
			// without that property adds no preprocessor children.
			if (cd.getProperties().isPropertyPresent(
					"ChangePreprocessorDefinitions")) {
				CmChangePreprocessorDefinitionList cpds = (CmChangePreprocessorDefinitionList) cd.getProperties()
						.getDependentObjectListValue(
								"ChangePreprocessorDefinitions");
				Iterator<CmChangePreprocessorDefinition> itCpds = cpds
						.iterator();
				while (itCpds.hasNext()) {
					CmChangePreprocessorAction cpa = itCpds.next()
							.get_ChangePreprocessorAction();
					// Preprocessor actions are queued with no superclass list.
					QueuedReference qr = new QueuedReference(
							cpa.getObjectReference(), null, incOpts);
					relations.addChild(new ImexGraphNode(qr));
				}
			}
		}
	}

	/**
	 * get additional objects referenced by PropertyDefinitions.
	 */
	private void resolveFromPropertyDefinitions() {
		// Each property definition goes through four independent checks, so one definition can add
		// up to four child nodes.
		ClassDefinition cd = (ClassDefinition) io;
		PropertyDefinitionList pds = cd.get_PropertyDefinitions();
		Iterator<PropertyDefinition> iter = pds.iterator();
		while (iter.hasNext()) {
			PropertyDefinition pd = iter.next();
			//
			// Default Object
			//
			if (incOpts
					.isSet(com.fentanix.imex.manifest.IncludeOptions.IncludeOption.USER_DEFINED_OBJECTS)
					&& pd instanceof PropertyDefinitionObject
					&& pd.getProperties().isPropertyPresent(
							"PropertyDefaultObject")) {
				//
				// the default objects of these storage-related properties
				// are not followed
				//
				if (!pd.get_SymbolicName().equalsIgnoreCase("StoragePolicy")
						&& !pd.get_SymbolicName().equalsIgnoreCase(
								"ReplicationGroup")
						&& !pd.get_SymbolicName()
								.equalsIgnoreCase("StorageArea")) {
					// Only object-valued definitions other than StoragePolicy, ReplicationGroup
					// and StorageArea reach this point. The names are compared case-insensitively.
					Property prop = pd.getProperties().get("PropertyDefaultObject");
					ObjectReference or = ((PropertyEngineObject) prop)
							.getObjectReference();
					// A default-object property that is present but empty adds no node.
					if (or != null) {
						// Only this reference carries superclass information from the export
						// context. Choice lists and marking sets are queued with null.
						QueuedReference qf = new QueuedReference(or,
								exportContext
										.getSuperClassesForQueuedRef(
												(PropertyDefinitionObject) pd,
												(PropertyImpl) prop), incOpts);
						ImexGraphNode gn = new ImexGraphNode(qf);
						relations.addChild(gn);
					}
				}
			}
			//
			// Choice List(s)
			//
			if (pd.getProperties().isPropertyPresent("ChoiceList")
					&& incOpts
							.isSet(com.fentanix.imex.manifest.IncludeOptions.IncludeOption.CVLS)) {
				Property prop = pd.getProperties().get("ChoiceList");
				ObjectReference or = ((PropertyEngineObject) prop)
						.getObjectReference();
				if (or != null) {
					QueuedReference qf = new QueuedReference(or, null, incOpts);
					ImexGraphNode gn = new ImexGraphNode(qf);
					relations.addChild(gn);
				}
			}
			//
			// Property Templates
			//
			if (incOpts
					.isSet(com.fentanix.imex.manifest.IncludeOptions.IncludeOption.PROPERTY_TEMPLATES)
					&& !pd.get_IsSystemOwned()) {
				// The template reference is built from the definition's primary id and the class's
				// object store rather than fetched. It applies only to definitions that are not
				// system-owned.
				Id primaryId = pd.get_PrimaryId();
				GlobalIdentity osReference = ((EngineObjectImpl) cd)
						.getObjectStoreReference();
				RepositoryIdentity ri = new RepositoryIdentity(
						"PropertyTemplate", osReference, primaryId);
				QueuedReference qf = new QueuedReference(ri, null, incOpts);
				ImexGraphNode gn = new ImexGraphNode(qf);
				relations.addChild(gn);
			}
			//
			// Marking Sets
			//
			if (pd instanceof PropertyDefinitionString
					&& incOpts
							.isSet(com.fentanix.imex.manifest.IncludeOptions.IncludeOption.MARKING_SET)
					&& pd.getProperties().isPropertyPresent("MarkingSet")) {
				Property prop = pd.getProperties().get("MarkingSet");
				ObjectReference or = ((PropertyEngineObject) prop)
						.getObjectReference();
				if (or != null) {
					QueuedReference qf = new QueuedReference(or, null, incOpts);
					ImexGraphNode gn = new ImexGraphNode(qf);
					relations.addChild(gn);
				}
			}
		}
	}

	/**
	 * For class definitions, candidates are the superclass definition and
	 * the immediate subclasses.
	 * 
	 * @param pdo
	 *            {@inheritDoc}
	 */
	@Override
	protected boolean shouldFollow(PropertyDescriptionObject pdo) {
		// don't necessarily do all the references
		if (incOpts
				.isSet(com.fentanix.imex.manifest.IncludeOptions.IncludeOption.SUB_CLASSES)
				&& pdo.get_SymbolicName().equalsIgnoreCase(
						"ImmediateSubclassDefinitions")) {
			return true;
		}
		// am I representing a system object modified from the out-of-box
		// version? or a user-defined object
		if (pdo.get_SymbolicName().equalsIgnoreCase("SuperclassDefinition")) {
			// The superclass is fetched through the visitor so its ownership can be tested. A
			// system-owned superclass needs SYSTEM_CLASSES and at least one non-system property. A
			// user-defined one needs CLASSES.
			ClassDefinition cd = getSuperClass(this.io);
			if (cd.get_IsSystemOwned()) {
				if (incOpts
						.isSet(com.fentanix.imex.manifest.IncludeOptions.IncludeOption.SYSTEM_CLASSES)) {
					// a system class is followed only if it has
					// user-defined properties
					if (isModified(cd)) {
						return true;
					}
				}
			} else if (incOpts
					.isSet(com.fentanix.imex.manifest.IncludeOptions.IncludeOption.CLASSES)) {
				return true;
			}
			// SuperclassDefinition never falls through to the base rule; when the options do not
			// match it is not followed.
			return false;
		}
		return super.shouldFollow(pdo);
	}

	/**
	 * Convenience method for getting the class definition referenced by the
	 * SuperclassDefinition property of the given object.
	 * 
	 * @param io
	 *            The object from which to get the super class.
	 * @return The super class definition
	 */
	protected ClassDefinition getSuperClass (IndependentlyPersistableObject io) {
		// The casts assume io has SuperclassDefinition in its properties and that the property is
		// object-valued. The reference is queued with no include options.
		PropertyEngineObject peo = (PropertyEngineObject) io.getProperties()
				.get("SuperclassDefinition");
		ObjectReference or = peo.getObjectReference();
		QueuedReference qr = new QueuedReference(or, io.getSuperClasses(), null);		
		return (ClassDefinition) visitor.getObject(new ImexGraphNode(qr));
	}

	/**
	 * Determine if the class definition has any "custom" properties. Exits on
	 * first true result.
	 * 
	 * @param cd
	 *            The class definition to iterate through.
	 * @return True if at least one property that was added to the class is
	 *         found.
	 */
	protected boolean isModified(ClassDefinition cd) {
		// An empty property definition list yields false.
		PropertyDefinitionList pds = cd.get_PropertyDefinitions();
		Iterator<PropertyDefinition> iter = pds.iterator();
		while (iter.hasNext()) {
			PropertyDefinition pd = iter.next();
			if (!pd.get_IsSystemOwned()) {
				return true;
			}
		}
		return false;
	}
}
