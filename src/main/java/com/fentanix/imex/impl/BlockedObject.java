/*
 * Holds an IndependentlyPersistableObject together with a growing list of MissingReference entries
 * and a needsUpdate flag that starts false and changes only through setNeedsUpdate. Each entry
 * pairs a Property with its required and settable-only-on-create flags.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Property;

import java.util.ArrayList;

public class BlockedObject
{
   private IndependentlyPersistableObject blockedObject;
   private ArrayList missingReferences;   
   private boolean needsUpdate;
   
   public BlockedObject(IndependentlyPersistableObject ipo)
   {
      this.blockedObject = ipo;
      needsUpdate = false;
      missingReferences = new ArrayList();
   }

   public IndependentlyPersistableObject getBlockedObject()
   {
      return blockedObject;
   }

   /**
    * Returns the live list, not a copy, so entries added later through addMissingReference are
    * visible to earlier callers.
    */
   public ArrayList getMissingReferences()
   {
      return missingReferences;
   }

   public void addMissingReference(Property prop, boolean isRequired, boolean isSettableOnlyOnCreate)
   {
      MissingReference ms = new MissingReference(prop, isRequired, isSettableOnlyOnCreate);
      missingReferences.add(ms);
   }

   public boolean needsUpdate()
   {
      return needsUpdate;
   }

   public void setNeedsUpdate(boolean needsUpdate)
   {
      this.needsUpdate = needsUpdate;
   }

   /**
    * Inner class, so each entry keeps a reference to the BlockedObject that created it; outside
    * code needs an outer instance to construct one.
    */
   public class MissingReference
   {
      private Property property;
      private boolean isRequired;
      private boolean isSettableOnlyOnCreate;

      public MissingReference(Property prop, boolean isRequired, boolean isSettableOnlyOnCreate)
      {
         this.property = prop;
         this.isRequired = isRequired;
         this.isSettableOnlyOnCreate = isSettableOnlyOnCreate;
      }

      public Property getProperty()
      {
         return property;
      }

      public boolean isRequired()
      {
         return isRequired;
      }

      public boolean isSettableOnlyOnCreate()
      {
         return isSettableOnlyOnCreate;
      }
   }
}
