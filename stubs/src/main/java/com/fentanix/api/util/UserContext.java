// Stand-in for the repository host's UserContext: written from the imex code's calls; not the real host.
package com.fentanix.api.util;

import javax.security.auth.Subject;

/**
 * User context. The stand-in has no login of its own, so getSubject returns null and callers
 * fall back to J2EEUtil.
 */
public class UserContext
{
    private static final UserContext instance = new UserContext();

    private UserContext()
    {
    }

    public static UserContext get()
    {
        return instance;
    }

    public Subject getSubject()
    {
        return null;
    }
}
