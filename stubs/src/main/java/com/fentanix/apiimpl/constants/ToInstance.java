// Stand-in for the repository host's ToInstance: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.constants;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.Map;

/**
 * Reverse lookup of enum-like constants by their int value.
 */
public final class ToInstance
{
    private ToInstance()
    {
    }

    /**
     * The constant registered under the value in the class's own map (Integer keys). An unknown
     * value is an E_BAD_PARAMETER error.
     */
    public static Object toInstance(Map instances, int value)
    {
        Object o = instances.get(Integer.valueOf(value));
        if (o == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                    new Object[] { "value", Integer.valueOf(value) });
        }
        return o;
    }
}
