package com.fentanix.imex;

import com.fentanix.apiimpl.constants.ToInstance;
import com.fentanix.apiimpl.constants.ToString;

import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates a custom enumeration for status of the export.
 * @see Exporter#getStatus
 *
 *
 */
public class ExportStatus
{

    public int getValue() {
        return value;
    }

    /**
     * Converts an int, such as one from getValue, back to the single ExportStatus constant
     * registered for it.
     */
    public static ExportStatus getInstanceFromInt (int v)
    {
        return (ExportStatus) ToInstance.toInstance( instances, v);
    }

    /**
     * Static initializers run in textual order. This map must stay declared above the constants,
     * or their constructors would put into a null map while the class initializes.
     */
    private static Map instances = new HashMap ();

    private int value;

       private ExportStatus (int val )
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
     * This ExportStatus indicates the export is being prepared and has not been started.
     */
    public static final int NONE_AS_INT = 0;
    public static final ExportStatus NONE = new ExportStatus (NONE_AS_INT);
    /**
     * This ExportStatus indicates the export has completed successfully.
     */
    public static final int SUCCESS_AS_INT = 1;
    public static final ExportStatus SUCCESS = new ExportStatus (SUCCESS_AS_INT);
    /**
     * This ExportStatus indicates the export has failed to complete successfully.
     */
    public static final int FAILURE_AS_INT = 2;
    public static final ExportStatus FAILURE = new ExportStatus (FAILURE_AS_INT);
    /**
     * This ExportStatus indicates the export has been interrupted by a user.
     */
    public static final int INTERRUPTED_AS_INT = 3;
    public static final ExportStatus INTERRUPTED = new ExportStatus (INTERRUPTED_AS_INT);




}
