// Stand-in for the repository host's SubSystem: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.util;

/**
 * Host subsystems. The name (toString) is the first part of the log4j logger names used by
 * BaseLogger and TransportLogger.
 */
public final class SubSystem
{
    public static final SubSystem API = new SubSystem("API");
    public static final SubSystem WSI = new SubSystem("WSI");

    private final String name;

    private SubSystem(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
