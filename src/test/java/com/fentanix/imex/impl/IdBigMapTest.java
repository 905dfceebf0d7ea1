/*
 * Tests IdBigMap, a string-keyed map backed by a Derby connection owned by DerbyStartStop. The
 * test covers replacing values, lookups of both flushed and still-pending entries, misses, and
 * closing the map without closing Derby.
 */
package com.fentanix.imex.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdBigMapTest {

    /**
     * Each key is two braced GUIDs, 76 characters in all; B differs from A only in its first
     * group.
     */
    private static final String A = "{11111111-2222-3333-4444-555555555555}{AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE}";
    private static final String B = "{66666666-2222-3333-4444-555555555555}{AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE}";

    @Test
    public void keepsProcessedIdsInDerbyUntilShutdown() throws Exception {
        DerbyStartStop dss = new DerbyStartStop();
        dss.startupDerby();
        IdBigMap map = new IdBigMap(dss.getConnection());
        // put returns the value it replaces: null the first time, then "first".
        assertNull(map.put(A, "first"));
        assertEquals("first", map.put(A, "second"));
        // Puts are written to Derby in batches of 50: A and the first 99 are written, the last 21 wait.
        for (int i = 0; i < 120; i++) {
            // "%076d" zero-pads i to 76 digits, the same length as A, so 77 becomes 74 zeros
            // followed by "77".
            map.put(String.format("%076d", i), "v" + i);
        }
        assertEquals("second", map.get(A));
        // Key 77 was among the first 99 and has already been written to Derby.
        assertEquals("v77", map.get(String.format("%076d", 77)));
        // Key 119 is among the last 21, still waiting, and is still found.
        assertEquals("v119", map.get(String.format("%076d", 119)));
        assertNull(map.get(B));
        assertTrue(map.containsKey(A));
        assertFalse(map.containsKey(B));
        map.close();
        // Closing the map leaves Derby running for its owner.
        assertFalse(dss.getConnection().isClosed());
        // Shutting Derby down through its owner clears the connection it hands out.
        dss.shutdownDerby();
        assertNull(dss.getConnection());
    }
}
