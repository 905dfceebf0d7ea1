package com.fentanix.imex;

import com.fentanix.apiimpl.constants.ToInstance;
import com.fentanix.apiimpl.constants.ToString;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a collection of options used when importing objects.
 */


public class ImportOptions {
	
	/**
	 * Bits 1 to 9 hold the ImportOption flags. Bit 0 is never set by any option.
	 */
	private BitSet value = new BitSet();
	private String string;
	
	private ImportCreate createOption;
	private ImportUpdate updateOption;
	
	/**
	 * This constructor creates an ImportOptions object to contain the given options
	 * 
	 * @param options array of {@link ImportOption} values for the import options.
	 */
	public ImportOptions(ImportOption[] options) {
		// Defaults to updating with ImportUpdate.IF_NEWER and creating with ImportCreate.ALWAYS.
		this(options, ImportUpdate.IF_NEWER,ImportCreate.ALWAYS);
	}
	
	/**
	 * This constructor creates an ImportOptions object to contain the given options
	 * 
	 * @param options array of {@link ImportOption} values for the import options.
	 * @param updateOption {@link ImportUpdate} value for update mode.
	 * @param createOption {@link ImportCreate} value for creation mode.
	 */
	public ImportOptions(ImportOption[] options, ImportUpdate updateOption, ImportCreate createOption) {
		// A null array leaves every flag clear. The update and create options are stored exactly
		// as passed, with no null check.
		if (options !=null)
			for (int lp = 0; lp < options.length; lp++)
			{
				// Each option owns its own bit, so repeating an option in the array has no further
				// effect.
				value.set(options[lp].bitIndex);
			}
		this.updateOption = updateOption;
		this.createOption = createOption;
	}
	
	/**
	 * This method is used to determine what options are contained in this option object.
	 * Returns true if the option is included. See {@link ImportOptions.ImportOption}
	 * 
	 * @param eo The import option to test.
	 * @return boolean true if option set.
	 */
	public boolean isSet(ImportOption eo) {
		// Tests only the flag bits. The create and update modes are read through their own
		// getters.
		return value.get(eo.bitIndex);
	}
	
	/**
     * This method sets the create option included in this options object.
     * 
     * @param createOption may be set to {@link ImportCreate}.ALWAYS or  {@link ImportCreate}.NEVER.
     */
	public void setCreateOption(ImportCreate createOption) {
		// Replaces the create mode with no validation, so null is accepted and later returned by
		// getCreateOption.
		this.createOption = createOption;
	}
	
	/**
     * Returns the create options value being used.
     * 
     * @return The create options passed in.
     */
	public ImportCreate getCreateOption() {
		return createOption;
	}
	
	/**
     * This method sets the update option included in this options object.
     * 
     * @param updateOption the {@link ImportUpdate} value for update mode.
     */
	public void setUpdateOption(ImportUpdate updateOption) {
		// Replaces the update mode with no validation, so null is accepted and later returned by
		// getUpdateOption.
		this.updateOption = updateOption;
	}
	
	/**
     * Returns the update option being used.
     * 
     * @return The update options passed in.
     */
	public ImportUpdate getUpdateOption() {
		return updateOption;
	}
	
	public static class ImportCreate {
		private int value;

	    public int getValue() {
	        return value;
	    }

	    /**
	     * Must stay declared above NEVER and ALWAYS. Static initializers run in textual order, and
	     * the constructor puts each constant into this map.
	     */
	    private static Map<Integer, ImportCreate> instances = new HashMap<Integer, ImportCreate>();
	    public static ImportCreate getInstanceFromInt (int v)
	    {
	        // Maps a stored int back to the shared NEVER or ALWAYS instance registered under it.
	        return (ImportCreate) ToInstance.toInstance( instances, v);
	    }

	       private ImportCreate (int val )
	        {
	            value = val;
	            // Registers the constant under its int value for getInstanceFromInt.
	            instances.put (value, this);
	        }

	        private String string;

	        public String toString ()
	        {
	            if (string == null)
	                string = ToString.toString( this);


	            return string;
	        }
	        
	        /**
	         * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>NEVER</td><td>Do not create.</td></tr></table>
	         */
	        public static final int NEVER_AS_INT = 0;
	        public static final ImportCreate NEVER = new ImportCreate (NEVER_AS_INT);
	        
	        /**
	         * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>ALWAYS</td><td>Always create objects.</td></tr></table>
	         */
	        public static final int ALWAYS_AS_INT = 1;
	        public static final ImportCreate ALWAYS = new ImportCreate (ALWAYS_AS_INT);
	}
	
	/**
	 * This is an enumeration containing options for importing objects.
	 */
	public static class ImportOption {
		/**
		 * This field is package-private so ImportOptions can read it. Every constant below uses a
		 * distinct index, so flags never overlap.
		 */
		int bitIndex;

		private String string;
		
		/**
		 * The constructor is private, so the only options are the constants declared below.
		 */
		private ImportOption ( int bitIndex)
		{
			this.bitIndex = bitIndex;
		}
		
		/**
		 * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>IMPORT_OBJECT_ID</td><td>Imports the target object's object identity.</td></tr></table>
		 */
		public static final int IMPORT_OBJECT_ID_AS_INT = 1;
		public static final ImportOption IMPORT_OBJECT_ID = new ImportOption(
				IMPORT_OBJECT_ID_AS_INT);
		
		/**
		 * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>IMPORT_PERMISSION_LIST</td><td>Imports the target object's permission list.</td></tr></table>
		 */
		public static final int IMPORT_PERMISSION_LIST_AS_INT = 2;
		public static final ImportOption IMPORT_PERMISSION_LIST = new ImportOption(
				IMPORT_PERMISSION_LIST_AS_INT);
		
		/**
		 * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>IMPORT_OWNER</td><td>Imports the target object's owner.</td></tr></table>
		 */
		public static final int IMPORT_OWNER_AS_INT = 3;
		public static final ImportOption IMPORT_OWNER = new ImportOption(
				IMPORT_OWNER_AS_INT);
		
		/**
		 * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>IMPORT_SYSTEM_PROPERTIES</td><td>Imports the target object's system properties, see {@link com.fentanix.api.meta.ClassDescription}. </td></tr></table>
		 */
		public static final int IMPORT_SYSTEM_PROPERTIES_AS_INT = 4;
		public static final ImportOption IMPORT_SYSTEM_PROPERTIES = new ImportOption(
				IMPORT_SYSTEM_PROPERTIES_AS_INT);
		
		/**
		 * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>IMPORT_STORAGE_POLICY</td><td>Imports the target object's storage policy.</td></tr></table>
		 */
		public static final int IMPORT_STORAGE_POLICY_AS_INT = 5;
		public static final ImportOption IMPORT_STORAGE_POLICY = new ImportOption(
				IMPORT_STORAGE_POLICY_AS_INT);
		
		/**
		 * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>IMPORT_INSTANCE_RETENTION</td><td>Imports the target object's RetentionPeriod.</td></tr></table>
		 */
		public static final int IMPORT_INSTANCE_RETENTION_AS_INT = 6;
		public static final ImportOption IMPORT_INSTANCE_RETENTION = new ImportOption(
				IMPORT_INSTANCE_RETENTION_AS_INT);
		
		/**
		 * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>REMOVE_DELETED_PROPERTY_DEFINITIONS</td><td>Removes deleted property definitions during import.</td></tr></table>
		 */
		public static final int REMOVE_DELETED_PROPERTY_DEFINITIONS_AS_INT = 7;
		public static final ImportOption REMOVE_DELETED_PROPERTY_DEFINITIONS = new ImportOption(
				REMOVE_DELETED_PROPERTY_DEFINITIONS_AS_INT);
		
		/**
		 * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>AUDIT_ONLY</td><td>"Don't import" mode.  Only produces a audit record of the run. See {@link com.fentanix.imex.ImportAuditRecord}.</td></tr></table>
		 */
		public static final int AUDIT_ONLY_AS_INT = 8;
		/**
		 * AUDIT_ONLY and AUDIT_WITH_IMPORT are separate bits. This class does not check them
		 * against each other, so both can be set at once.
		 */
		public static final ImportOption AUDIT_ONLY = new ImportOption(
				AUDIT_ONLY_AS_INT);
		
		/**
		 * <table BORDER CELLSPACING=0 CELLPADDING=1><tr><td>AUDIT_WITH_IMPORT</td><td>"Do import" mode. Produces a audit record and imports the data. See {@link com.fentanix.imex.ImportAuditRecord}.</td></tr></table>
		 */
		public static final int AUDIT_WITH_IMPORT_AS_INT = 9;
		public static final ImportOption AUDIT_WITH_IMPORT = new ImportOption(
				AUDIT_WITH_IMPORT_AS_INT);

		/**
		 * This method is used to return the stringized version of the ImportOption object. 
		 */
		public String toString ()
		{
			if (string == null)
				string = ToString.toString( this);


			return string;
		}	
		
	}
	
	/**
	 * This method returns the string representation of an ImportOptions object.
	 */
	public String toString () {
		// Built on the first call and cached for later calls.
		if (string == null)
			string = ToString.toString( this);
		return string;
	}
}
