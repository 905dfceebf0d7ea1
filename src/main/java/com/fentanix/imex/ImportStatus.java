package com.fentanix.imex;

import com.fentanix.apiimpl.constants.ToInstance;
import com.fentanix.apiimpl.constants.ToString;

import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates a custom enumeration for status of the import.
 * @see Importer#getStatus
 *
 *
 */
public class ImportStatus
{

    public int getValue() {
        return value;
    }

    /**
     * Converts an int, such as one from getValue, back to the single ImportStatus constant
     * registered for it.
     */
    public static ImportStatus getInstanceFromInt (int v)
    {
        return (ImportStatus) ToInstance.toInstance( instances, v);
    }

    /**
     * Static initializers run in textual order. This map must stay declared above the constants,
     * or their constructors would put into a null map while the class initializes.
     */
    private static Map instances = new HashMap ();

    private int value;

       private ImportStatus (int val )
        {
            value = val;
            // Registers each constant under its int value so getInstanceFromInt can map a stored
            // int back to the shared instance.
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
     * This ImportStatus indicates the import is being prepared and has not been started.
     */
    public static final int NONE_AS_INT = 0;
    public static final ImportStatus NONE = new ImportStatus (NONE_AS_INT);
    /**
     * This ImportStatus indicates the import has completed successfully.
     */
    public static final int SUCCESS_AS_INT = 1;
    public static final ImportStatus SUCCESS = new ImportStatus (SUCCESS_AS_INT);
    /**
     * This ImportStatus indicates the import has failed to complete successfully.
     */
    public static final int FAILURE_AS_INT = 2;
    public static final ImportStatus FAILURE = new ImportStatus (FAILURE_AS_INT);
    /**
     * This ImportStatus indicates the import has been interrupted by a user.
     */
    public static final int INTERRUPTED_AS_INT = 3;
    public static final ImportStatus INTERRUPTED = new ImportStatus (INTERRUPTED_AS_INT);




}
