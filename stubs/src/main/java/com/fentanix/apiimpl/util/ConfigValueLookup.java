// Stand-in for the repository host's ConfigValueLookup: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration values: a value set with setValue, else the Java system property of that name,
 * else the caller's default. Values set here are seen by later reads on any thread.
 */
public final class ConfigValueLookup
{
    private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

    private ConfigValueLookup()
    {
    }

    /**
     * A null value removes the value set earlier, so the system property or default applies again.
     */
    public static void setValue(String key, String value)
    {
        if (value == null)
        {
            values.remove(key);
        }
        else
        {
            values.put(key, value);
        }
    }

    public static String getValue(String key, String defaultValue)
    {
        String value = values.get(key);
        if (value == null)
        {
            value = System.getProperty(key);
        }
        return (value == null) ? defaultValue : value;
    }

    /**
     * "true"/"false" in any case; any other value gives the default.
     */
    public static boolean getValueAsBoolean(String key, boolean defaultValue)
    {
        String value = getValue(key, null);
        if (value != null)
        {
            value = value.trim();
            if (value.equalsIgnoreCase("true"))
            {
                return true;
            }
            if (value.equalsIgnoreCase("false"))
            {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * A value that is not an int gives the default.
     */
    public static int getValueAsInt(String key, int defaultValue)
    {
        String value = getValue(key, null);
        if (value != null)
        {
            try
            {
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e)
            {
                // fall through to the default
            }
        }
        return defaultValue;
    }
}
