package com.fentanix.imex;

import com.fentanix.apiimpl.constants.ToString;

import java.util.BitSet;

/**
 * <p>This class is a custom enumeration class that encapsulates options that can be set when exporting objects.
 * See {@link ExportOption} for the actual options.</p>
 */
public class ExportOptions
{

    /**
     * Constructor for ExportOptions.java
     * @param options Array of elements of type ExportOption.java.
     */
    public ExportOptions (ExportOption[] options)
    {
        // A null array leaves every bit clear, so isSet returns false for every option.
        if (options !=null)
        for (int lp = 0; lp < options.length; lp++)
        {
            // Each option sets its own bit index, so passing the same option twice has the same
            // effect as passing it once.
            value.set(options[lp].bitIndex);
        }
    }

    /**
     * This method indicates whether an option is set.
     * @param eo The export option to test.
     * @return true if the export option is set, otherwise false.
     */
    public boolean isSet ( ExportOption eo)
    {
        return value.get(eo.bitIndex);
    }

    /**
     * Field initializers run before the constructor body, so this BitSet already exists when the
     * constructor sets bits, even though it is declared below it.
     */
    private BitSet value = new BitSet ();

    private String string;

    public String toString ()
    {
        // Built once and cached. The bits are only set in the constructor, so the cached text
        // stays accurate.
        if (string == null)
            string = ToString.toString( this);


        return string;
    }

    public static class ExportOption
    {
        int bitIndex;

        private String string;

          public String toString ()
          {
              if (string == null)
                  string = ToString.toString( this);


              return string;
          }

        /**
         * The constructor is private, so the only options are the constants declared in this
         * class, each with its own bit.
         */
        private ExportOption ( int bitIndex)
        {
            this.bitIndex = bitIndex;
        }

	/**
	 * This ExportOption specifies that the permission list property will be exported.
	 */
	public static final int PERMISSIONS_AS_INT = 1;
	public static final ExportOption PERMISSIONS = new ExportOption (PERMISSIONS_AS_INT);

    }
}
