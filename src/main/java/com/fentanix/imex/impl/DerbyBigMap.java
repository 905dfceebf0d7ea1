/*
 * Stores String keys and String values in rows of the Derby table p8bigmap (hashcode, mapkey,
 * mapdata) instead of in memory, behind the java.util.Map interface. put() adds INSERT or UPDATE
 * statements to JDBC batches and also records each key in in-memory queue arrays, so get() and
 * containsKey() can answer for rows not yet written. finishBatch() runs the pending batches and
 * commits whenever the queue fills or close() is called. close() must be called at the end, or
 * puts still queued never reach the table. Only put, putAll, get, containsKey, size and isEmpty
 * work; the other Map operations throw UnsupportedOperationException.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DerbyBigMap implements Map {

    //
    // static variables
    //

    /** diagnostics for problem determination */
    private static BaseLogger debugTrace = 
        BaseLogger.getBaseLogger(DerbyBigMap.class, SubSystem.API);

    //
    // connection variables
    //
    /** JDBC connection we are using to do our work */
    private Connection conn = null;
    /**
     * Set only when this map starts Derby itself; close() uses it to decide whether to shut Derby
     * down.
     */
    private DerbyStartStop derbyStartStop = null;

    /** holds the results of the last SELECT */
    private ResultSet rs = null;
    private PreparedStatement psInsert = null;
    private PreparedStatement psUpdate = null;
    private PreparedStatement psGet = null;
    private PreparedStatement psContains = null;

    /** default maximum size for the VarChar field used for the key */
    public static final int DEFAULT_KEY_SIZE = 76; 
    /**
     * Longest key accepted by put(); longer keys are rejected before any SQL runs.
     */
    private int varcharKeySize;

    /** maximum size of a Derby VarChar, the default size for the data field */
    public static final int MAX_DERBY_VARCHAR = 32672;
    /**
     * Longest value accepted by put(); the default is MAX_DERBY_VARCHAR.
     */
    private int varcharDataSize;

    /** default size for put batching */
    private static final int DEFAULT_BATCH_SIZE = 50;
    /**
     * Queue capacity; reaching it in put() triggers finishBatch().
     */
    private int batchMaxSize;
    /**
     * Number of filled slots in the three queue arrays; indexes 0 to currentBatchSize - 1 are
     * valid, and finishBatch() resets it to 0 so the arrays are reused.
     */
    private int currentBatchSize;

    /** arrays to hold elements being added by put() until 
     *  SQL statement is executed */
    private int[] hashCodeQueue;
    /**
     * Parallel to hashCodeQueue and dataQueue: slot i holds one pending key, its String.hashCode()
     * and its latest value.
     */
    private String[] keyQueue;
    private String[] dataQueue;
    
    /**
     * Track whether each prepared statement has rows added since the last flush, so finishBatch()
     * runs only non-empty batches.
     */
    private boolean isInsertBatched;
    private boolean isUpdateBatched;
    /**
     * Counts only keys this instance inserted; rows already in the table of a supplied connection
     * are not counted.
     */
    int size;
    
    public DerbyBigMap() {
    	this(null, DEFAULT_KEY_SIZE, MAX_DERBY_VARCHAR, DEFAULT_BATCH_SIZE);
    }

    public DerbyBigMap(Connection connInit) {
        this(connInit, DEFAULT_KEY_SIZE, MAX_DERBY_VARCHAR, DEFAULT_BATCH_SIZE);
    }

    public DerbyBigMap(int varcharKeySizeInit, int varcharDataSizeInit, 
        int batchSizeInit) {
        this(null, varcharKeySizeInit, varcharDataSizeInit, batchSizeInit);
    }

    /**
     * All other constructors delegate here; with a null connection, Derby is started through
     * DerbyStartStop and its connection is used.
     */
    public DerbyBigMap(Connection connInit, int varcharKeySizeInit, 
        int varcharDataSizeInit, int batchSizeInit) 
    {
        TimerMeasurement tm = new TimerMeasurement();
        if (MeasurementLogger.DB.isEnabled()) {
            tm.start(); 
        }    

        // Names the step in progress, so a SQLException is reported with the step that failed, for
        // example "prepare psGet".
        String sql = null;
        if (debugTrace.isDetailTraceEnabled()) { 
            debugTrace.traceDetail("DerbyBigMap - beginning initialization"); 
        }

        try {
            if (connInit == null) {
                sql = "DerbyStartStop.<init>";
                derbyStartStop = new DerbyStartStop(varcharKeySizeInit, varcharDataSizeInit); 

                sql = "DerbyStartStop.startupDerby";
                derbyStartStop.startupDerby();

                sql = "DerbyStartStop.getConnection";
                conn = derbyStartStop.getConnection();
            } else {
                conn = connInit;
            }

            varcharKeySize = varcharKeySizeInit;
            varcharDataSize = varcharDataSizeInit;
            batchMaxSize = batchSizeInit;

            // The queues are sized once; batchSizeInit must be at least 1, because put() writes a
            // slot before checking whether the queue is full.
            hashCodeQueue = new int [batchMaxSize];
            keyQueue = new String [batchMaxSize];
            dataQueue = new String [batchMaxSize];
            currentBatchSize = 0;

            isInsertBatched = false;
            isUpdateBatched = false;

            size = 0;

            // The key's hash is stored in its own column and used with the key in every WHERE
            // clause.
            sql = "prepare psInsert";
            psInsert = conn.prepareStatement("insert into p8bigmap values (?, ?, ?)");

            sql = "prepare psUpdate";
            psUpdate = conn.prepareStatement(
                "update p8bigmap set mapdata=? where hashcode=? and mapkey=?");
            
            sql = "prepare psGet";
            psGet = conn.prepareStatement(
                "select mapdata FROM p8bigmap where hashcode=? and mapkey=?"); 

            sql = "prepare psContains";
            psContains = conn.prepareStatement(
                "select hashcode FROM p8bigmap where hashcode=? and mapkey=?"); 
        } catch (SQLException se) {

            throw new EngineRuntimeException(
                se, ExceptionCode.IMEX_EXPORT_DERBY_SQL_EXCEPTION, 
                    new Object[] {
                    se.getMessage(), sql
                    }, 
                    ExceptionContext.IMEX_DB_ERROR_SQL_STATEMENT, 
                    new Object[] { sql });

        }

        if (debugTrace.isDetailTraceEnabled()) { 
            debugTrace.traceDetail("DerbyBigMap - initialization finished"); 
        }

        if (MeasurementLogger.DB.isEnabled()) {
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.DB.LOCAL_DB_STARTUP_TIME, tm);
        }
    }

    /** 
     * Sets the location of the Derby database, "derby.system.home".
     * A trailing separator is appended when missing.
     *
     * @param loc the new default database location.
     */
    public static void setDefaultDatabaseLocation(String loc) {
        // A null location is ignored. Otherwise a missing separator is added, so "work" becomes
        // "work/"; "work/" and "work\" are kept unchanged.
        if (loc != null) { 
            if (!loc.endsWith("\\") && !loc.endsWith("/")) { loc = loc + "/"; }
            System.setProperty("derby.system.home", loc);
            if (debugTrace.isDetailTraceEnabled()) { 
                debugTrace.traceDetail("Derby temp directory set to: " + loc); 
            }
        }
    }

    /**
     * Inserts run before updates, so an update batched for a key whose insert is in the same batch
     * finds the row. For example, put("a","1") then put("a","2") writes a=1 and then changes it to
     * a=2.
     */
    private void finishBatch() throws SQLException {
        TimerMeasurement tm = new TimerMeasurement();
        if (MeasurementLogger.DB.isEnabled()) {
            tm.start(); 
        }    

        if (isInsertBatched) {
            psInsert.executeBatch();
            isInsertBatched = false;
        }

        if (isUpdateBatched) {
            psUpdate.executeBatch();	
            isUpdateBatched = false;
        }

        // The commit ends the transaction that holds the batched statements; then the queue is
        // emptied, since its keys are now found by queries.
        if (conn != null) {
            conn.commit();
        }

        currentBatchSize = 0;

        if (MeasurementLogger.DB.isEnabled()) {
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.DB.LOCAL_DB_BATCH_TIME, tm);
        }
    }

    @Override
    public Object put(Object key, Object data) {

        Object retval = null;

        // Only String keys and values are accepted; a null value is also rejected with
        // ClassCastException.
        if (!(key instanceof String)) {
            throw new ClassCastException("DerbyBigMap.put expected String parameter, got " + 
                key.getClass());
        }

        if (!(data instanceof String)) {
            throw new ClassCastException("DerbyBigMap.put expected String parameter, got " + 
                (data == null ? null : data.getClass()));
        }

        String skey = (String)key;
        String sdata = (String)data;

        // With the default key size of 76, a 77-character key throws IllegalArgumentException.
        if (skey.length() > varcharKeySize) {
            throw new IllegalArgumentException("key length > max data length " + 
                varcharKeySize);
        }

        if (sdata.length() > varcharDataSize) {
            throw new IllegalArgumentException("data length > max data length " + 
                varcharDataSize);
        }

        String sql = null;

        try {

            //
            // search queue for items that are pending for this key if key is 
            // being put into the queue twice
            //
            int hc = skey.hashCode();

            boolean isInQueue = false;

            // A key already pending in the queue gets its queued value replaced in place; the old
            // queued value becomes the return value, and the key takes no new slot.
            for (int i = 0; i < currentBatchSize; i++) {

                if (hc == hashCodeQueue[i] && 
                    keyQueue[i].equals(key)) 
                {
                    retval = dataQueue[i];
                    dataQueue[i] = sdata;
                    isInQueue = true;
                }
            }

            //
            // If the key is already present, batch an UPDATE and return the
            // old value; otherwise batch an INSERT
            // 
            if (retval == null && !containsKey(skey)) { 

                sql = "insert";
                psInsert.setInt(1, skey.hashCode());
                psInsert.setString(2, skey);
                psInsert.setString(3, sdata);
                psInsert.addBatch();

                isInsertBatched = true;
                size++;

            } else {

                // The key is in the table but not in the queue, so the previous value is read from
                // the database to be returned, as Map.put requires.
                if (retval == null) {
                    retval = get(skey);
                }

                sql = "update";
                psUpdate.setString(1, sdata);
                psUpdate.setInt(2, skey.hashCode());
                psUpdate.setString(3, skey);
                psUpdate.addBatch();

                isUpdateBatched = true;
            }

            //
            // add the key into the arrays
            //
            if (!isInQueue) {

                hashCodeQueue[currentBatchSize] = hc;
                keyQueue[currentBatchSize] = skey;
                dataQueue[currentBatchSize] = sdata;
                currentBatchSize++;

                if (currentBatchSize >= batchMaxSize) {
                    finishBatch();
                }
            }

            return retval;

        } catch (SQLException se) {
            // Wraps the failure with the last SQL step set in this method; a failure in
            // finishBatch() is reported under "insert" or "update".
            throw new EngineRuntimeException(
                se, 
                ExceptionCode.IMEX_EXPORT_DERBY_SQL_EXCEPTION, 
                new Object[] {
                se.getMessage(), sql
                }, 
                ExceptionContext.IMEX_DB_ERROR_SQL_STATEMENT, 
                new Object[] { sql });
        }
    }

    @Override
    public Object get(Object key) {

        TimerMeasurement tm = new TimerMeasurement();
        if (MeasurementLogger.DB.isEnabled()) {  tm.start(); }    

        if (!(key instanceof String)) {
            throw new ClassCastException("DerbyBigMap.get expected String parameter, got " + 
                key.getClass());
        }

        // 
        // If item is still in a batch, we can find it without a query.
        //
        for (int i = 0; i < currentBatchSize; i++) {
            int hc = key.hashCode();
            if (hashCodeQueue[i] == hc && 
                keyQueue[i].equals(key)) 
            {
                return dataQueue[i];
            }
        }

        String retval = null;

        try {

            String retkey = null;

            psGet.setInt(1, key.hashCode());
            psGet.setString(2, (String)key);

            rs = psGet.executeQuery();

            // A missing key gives null. Every value stored is a non-null String, so null always
            // means the key is absent.
            if (rs.next()) {
                retval = rs.getString(1);
            }

            rs.close();
            rs = null;

        } catch (SQLException se) {

            throw new EngineRuntimeException(
                se, 
                ExceptionCode.IMEX_EXPORT_DERBY_SQL_EXCEPTION, 
                new Object[] {
                se.getMessage(), "get"
                }, 
                ExceptionContext.IMEX_DB_ERROR_SQL_STATEMENT, 
                new Object[] { "get" }); 
        }

        if (MeasurementLogger.DB.isEnabled()) {
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.DB.LOCAL_DB_GET_TIME, tm);
        }    

        return retval;
    }

    @Override
    public boolean containsKey(Object key) {

        TimerMeasurement tm = new TimerMeasurement();
        if (MeasurementLogger.DB.isEnabled()) {  tm.start(); }    

        if (!(key instanceof String)) {
            throw new ClassCastException("DerbyBigMap.containsKey expected String parameter, got " + 
                key.getClass());
        }

        //
        // if item is still in a batch, we can find it without a query
        //
        for (int i = 0; i < currentBatchSize; i++) {

            int hc = key.hashCode();
            if (hashCodeQueue[i] == hc && 
                keyQueue[i].equals(key)) 
            {

                return true;
            }
        }

        try {

            String retkey = null;

            psContains.setInt(1, key.hashCode());
            psContains.setString(2, (String)key);

            rs = psContains.executeQuery();

            // The result set is closed on both branches before returning, so the shared rs field
            // is left null.
            if (rs.next()) {
                rs.close();
                rs = null;
                return true;
            } else {
                rs.close();
                rs = null;
            }

        } catch (SQLException se) {

            throw new EngineRuntimeException(
                se, 
                ExceptionCode.IMEX_EXPORT_DERBY_SQL_EXCEPTION, 
                new Object[] {
                se.getMessage(), "containsKey"
                }, 
                ExceptionContext.IMEX_DB_ERROR_SQL_STATEMENT, 
                new Object[] { "containsKey" });
        }

        if (MeasurementLogger.DB.isEnabled()) {
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.DB.LOCAL_DB_CONTAINS_TIME, tm);
        }    

        return false;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * The order matters: an open result set is released first, pending puts are flushed and
     * committed, the statements are closed, and Derby is shut down last. A connection passed to
     * the constructor is left open.
     */
    public void close() {

        String sql = null;
        if (debugTrace.isDetailTraceEnabled()) { 
            debugTrace.traceDetail("DerbyBigMap - beginning shutdown"); 
        }

        try {

            if (rs != null) {
                sql = "rs.close";
                rs.close();
                rs = null;
            }

            sql = "finishBatch";
            finishBatch();

            sql = "stmt.close";

            if (psInsert != null) psInsert.close(); 
            if (psUpdate != null) psUpdate.close(); 
            if (psGet != null) psGet.close(); 
            if (psContains != null) psContains.close(); 
            
            psInsert= null;
            psUpdate= null;
            psGet= null;
            psContains= null;

            // Only a map that started Derby shuts it down; derbyStartStop is cleared so that a
            // second close() does not repeat the shutdown.
            if (derbyStartStop != null) {
                sql = "DerbyStartStop.shutdownDerby";
                derbyStartStop.shutdownDerby();
                derbyStartStop = null;
            }

            if (debugTrace.isDetailTraceEnabled()) {
                debugTrace.traceDetail("DerbyBigMap - shutdown finished");
            }

        } catch (SQLException se) {

            throw new EngineRuntimeException(
                se, 
                ExceptionCode.IMEX_EXPORT_DERBY_SQL_EXCEPTION, 
                new Object[] {
                se.getMessage(), sql
                }, 
                ExceptionContext.IMEX_DB_ERROR_SQL_STATEMENT, 
                new Object[] { sql });

        }
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set entrySet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set keySet() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each entry goes through put(), so the same type and length checks, queueing and batching
     * apply to every entry.
     */
    @Override
    public void putAll(Map t) {
        Set es = t.entrySet();
        Iterator it = es.iterator();
        while (it.hasNext()) {
            Entry ent = (Entry)it.next();
            put(ent.getKey(), ent.getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection values() {
        throw new UnsupportedOperationException();
    }

}
