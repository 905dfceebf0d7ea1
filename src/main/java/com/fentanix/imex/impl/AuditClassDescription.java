/*
 * Presents an imported class as a ClassDescription built from two ClassDefinition objects: a final
 * definition, which must be non-null, and an optional original that is read when the final one
 * lacks a property. Only getSuperClasses, get_PropertyDescriptions, get_SymbolicName and get_Id
 * compute anything; every other member of the outer class returns null or does nothing. Property
 * descriptions are built lazily. get_PropertyDescriptions wraps the chosen PropertyDefinitionList,
 * and its iterator wraps each definition as an AuditPropertyDescription on next(). That object
 * reads cardinality, settability, the required flag and persistence from the definition, and
 * resolves the symbolic name through a property template when needed. The ImportContext is passed
 * down this chain for that template lookup.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.collection.AccessPermissionDescriptionList;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.Scope;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class AuditClassDescription implements ClassDescription
{
	
	/**
	 * Dereferenced without a null check by every computing getter, so it must be non-null.
	 */
	private ClassDefinition finalCDef;
	/**
	 * May be null; each getter that falls back to it checks for null first, and the recursive
	 * superclass lookup builds descriptions with no original.
	 */
	private ClassDefinition origCDef;
	private ImportContext importContext;
	
	AuditClassDescription(ClassDefinition finalCDef, ClassDefinition origCDef, ImportContext importContext)
	{
		super();
		this.finalCDef = finalCDef;
		this.origCDef = origCDef;
		this.importContext = importContext;
	}
	
	public String get_DisplayName()
	{
		return null;
	}
	
	public String get_DescriptiveText()
	{
		return null;
	}
	
	public IdList get_Ids()
	{
		return null;
	}
	
	public void refresh()
	{
	}
	
	public void refresh(String[] propertyNames)
	{
	}
	
	public void refresh(PropertyFilter filter)
	{
	}
	
	public void fetchProperties(String[] propertyNames)
	{
	}
	
	public void fetchProperties(PropertyFilter filter)
	{
	}
	
	public Property fetchProperty(String propertyName, PropertyFilter filter)
	{
		return null;
	}
	
	public Property fetchProperty(String propertyName, PropertyFilter filter, Integer pageSize)
	{
		return null;
	}
	
	public ObjectReference getObjectReference()
	{
		return null;
	}
	
	public ClassDescription get_ClassDescription()
	{
		return null;
	}
	
	public Connection getConnection()
	{
		return null;
	}
	
	public Properties getProperties()
	{
		return null;
	}
	
	public String getClassName()
	{
		return null;
	}
	
	/**
	 * Tries, in order, the final definition's own superclass list (any exception there is
	 * swallowed and treated as null), then the original's list. Only when both give null does it
	 * walk the SuperclassDefinition chain, building a description with no original for each step,
	 * so the nearest superclass comes first. Example: class C with superclass B, whose superclass
	 * is A, where no step returns a list directly and A has no SuperclassDefinition. A yields the
	 * one-element array holding its own reference's class identity X, B yields [A's symbolic name,
	 * X], and C yields [B's name, A's name, X].
	 */
	public String[] getSuperClasses()
	{
		String[] superClasses = null;
		try
		{
			superClasses = finalCDef.getSuperClasses();
		}
		catch (Exception e)
		{
		}
		if (superClasses == null && origCDef != null)
		{
			superClasses = origCDef.getSuperClasses();
		}
		if (superClasses == null)
		{
			ClassDefinition superClass = null;
			// Presence is checked before reading, so a definition whose SuperclassDefinition was
			// not retrieved falls through to the original or to the class-identity case instead of
			// being read.
			if (finalCDef.getProperties().isPropertyPresent("SuperclassDefinition"))
			{
				superClass = finalCDef.get_SuperclassDefinition();
			}
			else if (origCDef != null && origCDef.getProperties().isPropertyPresent("SuperclassDefinition"))
			{
				superClass = origCDef.get_SuperclassDefinition();
			}
			if (superClass != null)
			{
				AuditClassDescription superCD = new AuditClassDescription(superClass, null, importContext);
				superClasses = superCD.getSuperClasses();
				// Sized for the direct superclass plus the ancestors returned by the recursive
				// call.
				Vector<String> vectorSC = new Vector<String>(superClasses.length + 1);
				vectorSC.add(superCD.get_SymbolicName());
				for (String sc : superClasses)
				{
					vectorSC.add(sc);
				}
				// The array passed in is one element shorter than the vector, so toArray allocates
				// a new String array of the vector's size.
				superClasses = vectorSC.toArray(superClasses);
			}
			else
			{
				// End of the chain: the array holds the class identity of this definition's own
				// object reference, which is the topmost superclass in recursive calls, or this
				// class itself at top level.
				superClasses = new String[] { finalCDef.getObjectReference().getClassIdentity() };
			}
		}
		return superClasses;
	}
	
	public Integer get_SuperclassPropertyCount()
	{
		return null;
	}
	
	public Integer get_NamePropertyIndex()
	{
		return null;
	}
	
	/**
	 * Takes the final definition's list when present, otherwise the original's without a presence
	 * check; with no original the returned wrapper holds null.
	 */
	public PropertyDescriptionList get_PropertyDescriptions()
	{
		PropertyDefinitionList propDefs = null;
		if (finalCDef.getProperties().isPropertyPresent("PropertyDefinitions"))
		{
			propDefs = finalCDef.get_PropertyDefinitions();
		}
		else if (origCDef != null)
		{
			propDefs = origCDef.get_PropertyDefinitions();
		}
		return new AuditPropertyDescriptionList(propDefs, importContext);
	}
	
	public Boolean get_HasIncludeSubclasses()
	{
		return null;
	}
	
	public Boolean get_HasProperSubclassProperties()
	{
		return null;
	}
	
	public PropertyDescriptionList get_ProperSubclassPropertyDescriptions()
	{
		return null;
	}
	
	public Boolean get_AllowsInstances()
	{
		return null;
	}
	
	/**
	 * Uses the final definition's SymbolicName when present, else the original's; with no original
	 * and no present value the result is null.
	 */
	public String get_SymbolicName()
	{
		String symName = null;
		if (finalCDef.getProperties().isPropertyPresent("SymbolicName"))
		{
			symName = finalCDef.get_SymbolicName();
		}
		else if (origCDef != null)
		{
			symName = origCDef.get_SymbolicName();
		}
		return symName;
	}
	
	/**
	 * Same precedence as get_SymbolicName, applied to Id.
	 */
	public Id get_Id()
	{
		Id objId = null;
		if (finalCDef.getProperties().isPropertyPresent("Id"))
		{
			objId = finalCDef.get_Id();
		}
		else if (origCDef != null)
		{
			objId = origCDef.get_Id();
		}
		return objId;
	}
	
	public String get_Name()
	{
		return null;
	}
	
	public Boolean get_IsPersistent()
	{
		return null;
	}
	
	public Boolean get_IsHidden()
	{
		return null;
	}
	
	public Boolean get_IsSecurable()
	{
		return null;
	}
	
	public AccessPermissionDescriptionList get_PermissionDescriptions()
	{
		return null;
	}
	
	public AccessPermissionList get_DefaultInstancePermissions()
	{
		return null;
	}
	
	public String get_DefaultInstanceOwner()
	{
		return null;
	}
	
	public Boolean get_IsCBREnabled()
	{
		return null;
	}
	
	public Integer get_DefaultRetentionPeriod()
	{
		return null;
	}
	
	public Integer get_RetentionPeriodUnits()
	{
		return null;
	}
	
	public Boolean describedIsOfClass(String className)
	{
		return null;
	}
	
	public Scope getScope()
	{
		return null;
	}
	
	public ClassDescription get_SuperclassDescription()
	{
		return null;
	}
	
	public ClassDescriptionSet get_ImmediateSubclassDescriptions()
	{
		return null;
	}
	/**
	 * Read-only view that supports only isEmpty and iteration over the wrapped definitions; size
	 * reports 0 and get returns null even for a non-empty list, and the mutators change nothing,
	 * so callers must iterate.
	 */
	public static class AuditPropertyDescriptionList implements PropertyDescriptionList
	{
		
		private PropertyDefinitionList propDefs;
		private ImportContext importContext;
		
		AuditPropertyDescriptionList(PropertyDefinitionList propDefs, ImportContext importContext)
		{
			super();
			this.propDefs = propDefs;
			this.importContext = importContext;
		}
		
		/**
		 * Requires a non-null wrapped list.
		 */
		public boolean isEmpty()
		{
			return propDefs.isEmpty();
		}
		public Iterator<AuditPropertyDescription> iterator()
		{
			return new AuditPropertyDescriptionIterator(propDefs.iterator(), importContext);
		}
		
		public void add(int location, Object object)
		{
		}
		public boolean add(Object object)
		{
			return false;
		}
		public boolean addAll(int location, Collection collection)
		{
			return false;
		}
		public boolean addAll(Collection collection)
		{
			return false;
		}
		public void clear()
		{
		}
		public boolean contains(Object object)
		{
			return false;
		}
		public boolean containsAll(Collection collection)
		{
			return false;
		}
		
		public Object get(int location)
		{
			return null;
		}
		public int indexOf(Object object)
		{
			return 0;
		}
		public int lastIndexOf(Object object)
		{
			return 0;
		}
		public ListIterator listIterator()
		{
			return null;
		}
		public ListIterator listIterator(int location)
		{
			return null;
		}
		public Object remove(int location)
		{
			return null;
		}
		public boolean remove(Object object)
		{
			return false;
		}
		public boolean removeAll(Collection collection)
		{
			return false;
		}
		public boolean retainAll(Collection collection)
		{
			return false;
		}
		public Object set(int location, Object object)
		{
			return null;
		}
		public int size()
		{
			return 0;
		}
		public List subList(int start, int end)
		{
			return null;
		}
		public Object[] toArray()
		{
			return null;
		}
		public Object[] toArray(Object[] array)
		{
			return null;
		}
	}
	
	/**
	 * Each next() creates a fresh AuditPropertyDescription for the next definition, so repeated
	 * iterations give distinct wrappers with separate template caches; remove does nothing.
	 */
	public static class AuditPropertyDescriptionIterator implements Iterator<AuditPropertyDescription>
	{
		
		private Iterator<PropertyDefinition> propDefIter;
		private ImportContext importContext;
		
		AuditPropertyDescriptionIterator(Iterator<PropertyDefinition> propDefIter, ImportContext importContext)
		{
			super();
			this.propDefIter = propDefIter;
			this.importContext = importContext;
		}
		
		public boolean hasNext()
		{
			return propDefIter.hasNext();
		}
		public AuditPropertyDescription next()
		{
			PropertyDefinition propDef = propDefIter.next();
			return new AuditPropertyDescription(propDef, importContext);
		}
		public void remove()
		{
		}
	}
	
	/**
	 * Answers from the PropertyDefinition where it can and fetches a PropertyTemplate only when
	 * the symbolic name needs it; the other getters return null.
	 */
	public static class AuditPropertyDescription implements PropertyDescription
	{
		
		protected PropertyDefinition propDef;
		/**
		 * Starts null and is filled on first use by getPropertyTemplate.
		 */
		protected PropertyTemplate propTemp;
		protected ImportContext importContext;
		
		AuditPropertyDescription(PropertyDefinition propDef, ImportContext importContext)
		{
			super();
			this.propDef = propDef;
			this.propTemp = null;
			this.importContext = importContext;
		}
		
		/**
		 * Caches the first non-null result of Util.getPropertyTemplate; a null result is looked up
		 * again on the next call. The parameter shadows the field and is always given the field's
		 * value here.
		 */
		private PropertyTemplate getPropertyTemplate(ImportContext importContext)
		{
			if (propTemp == null)
			{
				propTemp  = Util.getPropertyTemplate(propDef, importContext);
			}
			return propTemp;
		}
		
		public String get_DisplayName()
		{
			return null;
		}
		
		public String get_DescriptiveText()
		{
			return null;
		}
		
		public IdList get_Ids()
		{
			return null;
		}
		
		public ClassDescription get_ClassDescription()
		{
			return null;
		}
		
		public Connection getConnection()
		{
			return null;
		}
		
		public Properties getProperties()
		{
			return null;
		}
		
		public String getClassName()
		{
			return null;
		}
		
		public String[] getSuperClasses()
		{
			return null;
		}
		
		public TypeID get_DataType()
		{
			return null;
		}
		
		public Cardinality get_Cardinality()
		{
		   return propDef.get_Cardinality();
		}
		
		public Boolean get_IsSelectable()
		{
			return null;
		}
		
		public Boolean get_IsSearchable()
		{
			return null;
		}
		
		public Boolean get_IsOrderable()
		{
			return null;
		}
		
		public Boolean get_IsSystemGenerated()
		{
			return null;
		}
		
		/**
		 * Reference comparison against the READ_ONLY constant; any other settability gives false.
		 */
		public Boolean get_IsReadOnly()
		{
			return (propDef.get_Settability() == PropertySettability.READ_ONLY);
		}
		
		public Boolean get_IsValueRequired()
		{
			return propDef.get_IsValueRequired();
		}
		
		public Boolean get_IsHidden()
		{
			return null;
		}
		
		/**
		 * Tries the definition first, treating API_PROPERTY_NOT_IN_CACHE as no value; a null name
		 * from the definition also takes the template path. On the template, the same code makes
		 * it fetch SymbolicName and read again. Any other exception code is rethrown from either
		 * step.
		 */
		public String get_SymbolicName()
		{
			String symName = null;
			try
			{
				symName = propDef.get_SymbolicName();
			}
			catch (EngineRuntimeException e)
			{
				if (e.getExceptionCode() == ExceptionCode.API_PROPERTY_NOT_IN_CACHE)
				{
					symName = null;
				}
				else
				{
					throw e;
				}
			}
			if (symName == null)
			{
				PropertyTemplate propTemplate = getPropertyTemplate(importContext);
				try
				{
					symName = propTemplate.get_SymbolicName();
				}
				catch (EngineRuntimeException e)
				{
					if (e.getExceptionCode() == ExceptionCode.API_PROPERTY_NOT_IN_CACHE)
					{
						// Loads just this property into the template so the second read finds it.
						propTemplate.fetchProperty("SymbolicName", null);
						symName = propTemplate.get_SymbolicName();
					}
					else
					{
						throw e;
					}
				}
			}
			return symName;
		}
		
		public Id get_Id()
		{
			return null;
		}
		
		public String get_Name()
		{
			return null;
		}
		
		public PropertyPersistence get_PersistenceType()
		{
			return propDef.get_PersistenceType();
		}
		
		public Boolean get_IsSystemOwned()
		{
			return null;
		}
		
		public PropertySettability get_Settability()
		{
			return propDef.get_Settability();
		}
		
		public PropertySettability get_PrivilegedSettability()
		{
			return null;
		}
		
		public ChoiceList get_ChoiceList()
		{
			return null;
		}
		
		public Boolean get_RequiresUniqueElements()
		{
			return null;
		}
		
		public PropertyTemplate get_AuditAs()
		{
			return null;
		}
		
		public Boolean get_CopyToReservation()
		{
			return null;
		}
		
		public Integer get_ModificationAccessRequired()
		{
			return null;
		}
	}
}
