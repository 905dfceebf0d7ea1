// Stand-in for the repository host's RetentionConstants: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

import java.time.Instant;
import java.util.Date;

/**
 * Special values of retention dates.
 */
public final class RetentionConstants {

    /**
     * Retention without end: a fixed, real date (9999-12-31T23:59:59Z), unlike an unset (null)
     * retention date. Compare with getTime(); do not modify the object.
     */
    public static final Date INDEFINITE = Date.from(Instant.parse("9999-12-31T23:59:59Z"));

    private RetentionConstants() {
    }
}
