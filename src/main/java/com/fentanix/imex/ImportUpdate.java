/*
 * Defines three shared update-mode constants, each carrying an int code and registering itself in
 * a static map on construction, so getInstanceFromInt can return the same instance for a code
 * through ToInstance.
 */
package com.fentanix.imex;

import com.fentanix.apiimpl.constants.ToInstance;
import com.fentanix.apiimpl.constants.ToString;

import java.util.HashMap;
import java.util.Map;

public class ImportUpdate
{
   public static final int ALWAYS_AS_INT = 1 ;
   public static final int IF_NEWER_AS_INT = 2 ;
   public static final int NEVER_AS_INT = 0 ;

   private static Map<Integer, ImportUpdate> instances = new HashMap<Integer,ImportUpdate>();

   public int getValue()
   {
      return value;
   }

   public static ImportUpdate getInstanceFromInt(int value)
   {
      return (ImportUpdate) ToInstance.toInstance(instances, value);
   }

   private ImportUpdate(int val)
   {
      value = val;
      instances.put(value, this);
   }

   private int value;

   private String string;

   public String toString()
   {
      if (string == null)
      {
         string = ToString.toString(this);
      }
      return string;
   }

   /**
    * Must stay below the map declaration: static initializers run in textual order, and each
    * constructor puts into that map.
    */
   public static final ImportUpdate
      NEVER = new ImportUpdate(NEVER_AS_INT), IF_NEWER = new ImportUpdate(IF_NEWER_AS_INT), ALWAYS = new ImportUpdate(ALWAYS_AS_INT);
}
