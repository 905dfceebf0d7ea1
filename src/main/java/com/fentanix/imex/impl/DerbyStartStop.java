/*
 * Runs one embedded Apache Derby database as a disk-backed table of hash code, key and data
 * columns. The constructor points the JVM-wide derby.system.home property at the configured
 * temporary directory. startupDerby deletes leftover files, creates the database, the p8bigmap
 * table and its hashcode index, and commits. getConnection then hands out the one shared
 * connection, which has auto-commit off. shutdownDerby drops the index and table, shuts Derby down
 * and deletes the files. The derbyStarted flag makes a repeated startup or shutdown do nothing,
 * and both can record their elapsed time.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.Exporter;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class for starting, running, and stopping the Derby embedded database.
 */
public class DerbyStartStop
{

    private static BaseLogger debugTrace = BaseLogger.getBaseLogger(DerbyStartStop.class, SubSystem.API);

    // The temporary directory property name in configuration settings
    private String temporaryDirectory = ConfigValueLookup.getValue(Exporter.CONFIG_OPTION_TEMPORARY_DIRECTORY, null);

    /**
     * Loaded through loadDerbyDriver, which keeps the loaded class in the static driverClass so
     * the lookup runs once per class loader.
     */
    private String driver = "org.apache.derby.jdbc.EmbeddedDriver";

    private String dburl = "jdbc:derby:";

    /**
     * Used both in the JDBC URL and as the directory name under derby.system.home that
     * removeDerbyFiles deletes.
     */
    private String dbName = "P8DerbyTmpDB";

    /**
     * Set to true only after the table and index creation has committed; getConnection returns
     * null while it is false.
     */
    private boolean derbyStarted = false;

    private Connection conn = null;

    /**
     * Shared statement that runs the table DDL at startup and the drops at shutdown.
     */
    private Statement s = null;

    // Default size for the varchar key column in the big map
    public static final int DEFAULT_KEY_SIZE = 76;

    // Size of the varchar key column in the big map
    private int varcharKeySize = DEFAULT_KEY_SIZE;

    // The biggest varchar in Derby seems to be this size
    public static final int MAX_DERBY_VARCHAR = 32672;

    // Maximum size of the second varchar column in the big map
    private int varcharDataSize = MAX_DERBY_VARCHAR;

    private static Class driverClass = null;

    /**
     * This class manages Derby start and stop.
     */
    public DerbyStartStop()
    {
        this(DEFAULT_KEY_SIZE, MAX_DERBY_VARCHAR);
    }

    /**
     * The sizes go straight into the CREATE TABLE text; for example (100, 2000) gives mapkey
     * varchar(100) and mapdata varchar(2000). temporaryDirectory is already set here because field
     * initializers run before the constructor body.
     */
    public DerbyStartStop(int varcharKeySizeInit, int varcharDataSizeInit)
    {
        varcharKeySize = varcharKeySizeInit;
        varcharDataSize = varcharDataSizeInit;
        setDefaultDatabaseLocation(temporaryDirectory);
    }

    /**
     * The connection has auto-commit off, so a caller must commit its own changes.
     */
    public Connection getConnection()
    {
        if (derbyStarted)
        {
            return conn;
        }
        else
        {
            return null;
        }
    }

    // Sets derby.system.home, ensuring a trailing separator.
    public void setDefaultDatabaseLocation(String loc)
    {
        // A null location leaves derby.system.home as it was. The trailing separator matters
        // because removeDerbyFiles appends dbName directly: "/tmp" becomes "/tmp/", which gives
        // "/tmp/P8DerbyTmpDB".
        if (null != loc)
        {
            // Add a directory separator if the directory does not end with one
            if (null != loc && false == loc.endsWith(File.separator))
            {
                loc += File.separator;
            }
            System.setProperty("derby.system.home", loc);
            if (debugTrace.isDetailTraceEnabled())
            {
                debugTrace.traceDetail("Derby temp directory set to: " + loc);
            }
        }
    }

    public void startupDerby()
    {
        // The timer is always created but is started and recorded only when DB measurement is
        // enabled.
        TimerMeasurement tm = new TimerMeasurement();
        if (MeasurementLogger.DB.isEnabled())
        {
            tm.start();
        }
        if (!derbyStarted)
        {
            // Remove any leftover database files before creating a new one
            removeDerbyFiles();

            String sql = null;
            try
            {
                loadDerbyDriver();
                // With create=true Derby would open a leftover database instead, and CREATE TABLE
                // would then fail on the existing table; the earlier file removal prevents this.
                conn = DriverManager.getConnection(dburl + dbName + ";create=true", null);
                // Auto-commit is off so the table and index become durable together at the commit
                // below.
                conn.setAutoCommit(false);
                s = conn.createStatement();
            }
            catch (SQLException se)
            {
                throw new EngineRuntimeException(se, ExceptionCode.IMEX_EXPORT_DERBY_STARTUP_EXCEPTION,
                        new Object[] { se.getMessage() }, ExceptionContext.IMEX_DB_DERBY_STARTUP_ERROR, new Object[0]);
            }

            try
            {
                // sql holds the statement being run, so the error below can name the one that
                // failed; it is cleared once both succeed.
                sql = "create table p8bigmap(" + "hashcode int, " + "mapkey varchar(" + varcharKeySize + "), "
                        + "mapdata varchar(" + varcharDataSize + "))";
                s.execute(sql);
                sql = "create index idxhashcode on p8bigmap(hashcode)";
                s.execute(sql);
                sql = null;
            }
            catch (SQLException se)
            {
                // The statement and connection are closed here, as a later startup opens new ones.
                try
                {
                    s.close();
                    conn.rollback();
                    conn.close();
                }
                catch (SQLException closeFailure)
                {
                    // the failure of the statement is the one reported
                }
                throw new EngineRuntimeException(se, ExceptionCode.IMEX_EXPORT_DERBY_SQL_EXCEPTION, new Object[] {
                        se.getMessage(), sql }, ExceptionContext.IMEX_DB_ERROR_SQL_STATEMENT, new Object[] { sql });
            }

            try
            {
                // derbyStarted is set only after the commit succeeds, so any failure above leaves
                // it false and a later call retries from file removal.
                conn.commit();
                derbyStarted = true;
                if (debugTrace.isDetailTraceEnabled())
                {
                    debugTrace.traceDetail("Derby started normally");
                }
            }
            catch (SQLException se)
            {
                throw new EngineRuntimeException(se, ExceptionCode.IMEX_EXPORT_DERBY_STARTUP_EXCEPTION,
                        new Object[] { se.getMessage() }, ExceptionContext.IMEX_DB_DERBY_STARTUP_ERROR, new Object[0]);
            }
        }
        if (MeasurementLogger.DB.isEnabled())
        {
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.DB.LOCAL_DB_STARTUP_TIME, tm);
        }
    }

    public void shutdownDerby()
    {
        TimerMeasurement tm = new TimerMeasurement();
        if (MeasurementLogger.DB.isEnabled())
        {
            tm.start();
        }
        // When Derby was never started, or was already shut down, only the timing is recorded.
        if (derbyStarted)
        {
            String sql = null;
            try
            {
                // The index is dropped before its table, and both drops are committed together
                // below.
                sql = "drop index idxhashcode";
                s.execute(sql);
                sql = "drop table p8bigmap";
                s.execute(sql);
                sql = null;
                s.close();
                conn.commit();

                conn.close();
                conn = null;
            }
            catch (SQLException se)
            {
                // If a drop or the commit fails, derbyStarted stays true and the database files
                // are kept.
                throw new EngineRuntimeException(se, ExceptionCode.IMEX_EXPORT_DERBY_SQL_EXCEPTION, new Object[] {
                        se.getMessage(), sql }, ExceptionContext.IMEX_DB_ERROR_SQL_STATEMENT, new Object[] { sql });
            }

            try
            {
                // the shutdown=true attribute shuts down Derby
                DriverManager.getConnection(dburl + dbName + ";shutdown=true");
            }
            catch (SQLException se)
            {
                // Every SQLException from the shutdown request is swallowed; only the one with SQL
                // state 08006 and error code 45000, which a single database's shutdown gives, is
                // traced.
                if (((se.getErrorCode() == 45000) && ("08006".equals(se.getSQLState()))))
                {
                    // we got the expected exception
                    if (debugTrace.isDetailTraceEnabled())
                    {
                        debugTrace.traceDetail("Derby shutdown normally");
                    }
                }
            }
            // The files are removed after the engine shutdown, and the flag is cleared so
            // startupDerby can build a fresh database.
            removeDerbyFiles();
            derbyStarted = false;
        }
        if (MeasurementLogger.DB.isEnabled())
        {
            tm.stop();
            Statistics.addMeasurementValue(MeasurementLogger.DB.LOCAL_DB_SHUTDOWN_TIME, tm);
        }
    }

    public void removeDerbyFiles()
    {
        // Without the property the path is dbName alone, which resolves against the working
        // directory.
        String loc = System.getProperty("derby.system.home");
        if (null == loc)
        {
            loc = dbName;
        }
        else
        {
            loc += dbName;
        }
        File f = new File(loc);
        if (f.exists())
        {
            recursiveDelete(f);
        }
    }

    /**
     * Deletes depth first because File.delete removes a directory only when it is empty; the
     * return values of delete are not checked.
     */
    private void recursiveDelete(File f)
    {
        if (f.exists())
        {
            if (f.isDirectory())
            {
                File[] filelist = f.listFiles();
                for (int i = 0; i < filelist.length; i++)
                {
                    if (filelist[i].isDirectory())
                    {
                        recursiveDelete(filelist[i]);
                    }
                    else
                    {
                        filelist[i].delete();
                    }
                }
            }
        }
        // Runs for both plain files and directories, after any contents have been removed.
        f.delete();
    }

    // -------------------
    // Helper methods
    // -------------------
    private void loadDerbyDriver()
    {
        try
        {
            if (null == driverClass)
            {
                driverClass = Class.forName(driver);
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            // The ClassNotFoundException is wrapped in the engine's own runtime exception with a
            // driver-not-found code.
            throw new EngineRuntimeException(cnfe, ExceptionCode.IMEX_EXPORT_DERBY_DRIVER_CLASS_NOT_FOUND,
                    new Object[] { cnfe.getMessage() }, ExceptionContext.IMEX_DB_DERBY_DRIVER_NOT_FOUND, new Object[0]);
        }
    }
}
