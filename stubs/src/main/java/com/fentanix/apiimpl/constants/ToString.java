// Stand-in for the repository host's ToString: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names of enum-like constants.
 */
public final class ToString
{
    private ToString()
    {
    }

    /**
     * The name of the public static final field of the object's class that holds this very
     * object (found by identity, so constants sharing an int value keep their own names). An
     * object that is no such constant gives its class's simple name.
     */
    public static String toString(Object o)
    {
        if (o == null)
        {
            return "null";
        }
        Class clazz = o.getClass();
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field f = fields[i];
            int mod = f.getModifiers();
            if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod)
                    && !f.getType().isPrimitive())
            {
                try
                {
                    f.setAccessible(true);
                    if (f.get(null) == o)
                    {
                        return f.getName();
                    }
                }
                catch (Exception e)
                {
                    // not readable: try the next field
                }
            }
        }
        return clazz.getSimpleName();
    }
}
