package com.fentanix.imex.impl;

import java.sql.Connection;

/**
 * The export's map of processed object ids, kept in the Derby table of the connection that
 * DerbyStartStop opened. The export's threads share one instance, so each call holds the lock.
 * close() leaves Derby running; the owner of the connection shuts it down.
 */
public class IdBigMap extends DerbyBigMap {

    public IdBigMap(Connection conn) {
        super(conn);
    }

    public synchronized Object get(Object key) {
        return super.get(key);
    }

    public synchronized Object put(Object key, Object data) {
        return super.put(key, data);
    }

    public synchronized boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    public synchronized void close() {
        super.close();
    }
}
