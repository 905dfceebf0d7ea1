/*
 * Holds string keys for export, import and local database measurements, and writes the collected
 * statistics to the timer trace. Export, Import and DB each pair their keys with an isEnabled
 * check that is true when timer or summary tracing is on. flushMeasurements prints the shared
 * Statistics instance and then flushes it, but only when timer tracing is on.
 */
package com.fentanix.imex.impl;

import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.StringWriter;

public class MeasurementLogger
{
    /**
     * The timer and summary trace levels of this logger gate every method in the class.
     */
    private static BaseLogger debugTrace = BaseLogger.getBaseLogger(MeasurementLogger.class,
            SubSystem.API);
    
    /**
     * Prints to a string first, so the whole report goes out as one timer trace message. It
     * flushes only after printing, so nothing is cleared unreported. With timer tracing off,
     * nothing is printed or flushed, even when summary tracing is on.
     */
    public static void flushMeasurements()
    {
        if (debugTrace.isTimerTraceEnabled())
        {
            StringWriter sw = new StringWriter();
            Statistics.getStatistics().print(sw);
            debugTrace.traceTimer(sw.toString());
            Statistics.getStatistics().flush();
        }
    }
    
    /**
     * Export keys all start with Ex, so they stay distinct from the Im import keys even where the
     * constant names match, as BATCH_FETCH_TIME does.
     */
    public static class Export
    {
        public static final String TOTAL_TIME="ExTotalTime";
        public static final String SINGLE_OBJECT_CACHE_HIT="ExSingleObjCacheHit";
        public static final String SINGLE_FETCH_TIME="ExSingleFetchTime";
        public static final String BATCH_FETCH_OBJECT_COUNT="ExBatchFetchObjCount";
        public static final String BATCH_FETCH_TIME="ExBatchFetchTime";
        public static final String CONTENT_TOTAL_TIME="ExContentTotalTime";
        public static final String CONTENT_ACCESS_STREAM="ExContentAccessStream";
        public static final String CONTENT_DISK_WRITE="ExContentDiskWrite";
        public static final String CONTENT_STREAM_READ="ExContentStreamRead";
        public static final String WRITE_OBJECT_TIME="ExWriteObjTime";
        public static final String VISIT_PARENT="ExVisit";
        public static final String CONTROLLER_FAILUER="ExControllerFailure";
        public static final String CONTROLLER_POSTWRITE="ExControllerPostWrite";
        public static final String CONTROLLER_PREPROCESSPROPERTY="ExControllerPreprocessProperty";
        public static final String CONTROLLER_PREWRITE="ExControllerPreWrite";
        public static final String CONTROLLER_SHOULDSTOP="ExControllerShouldStop";
        
        /**
         * True when either timer or summary tracing is on, which is wider than the timer-only
         * check in flushMeasurements.
         */
        public static boolean isEnabled()
        {
            return (debugTrace.isTimerTraceEnabled() || debugTrace.isSummaryTraceEnabled());
        }
    }
    
    /**
     * Import keys all start with Im. BATCH_FETCH_TIME shares its constant name with Export but not
     * its value.
     */
    public static class Import

    {
        public static final String TOTAL_TIME="ImTotalTime";
        public static final String TOTAL_BLOCKED_OBJECTS="ImTotalBlockedObjects";
        public static final String SIZEOF_BLOCKED_OBJECT_LIST="ImSizeofBlockedObjectList";
        public static final String TIME_SPENT_BLOCKED_OBJECTS="ImTimeSpentBlockedObjects";
        public static final String TIME_SPENT_BATCH_EXECUTION="ImTimeSpentBatchExecution";
        public static final String TIME_SPENT_BATCH_RECOVERY="ImTimeSpentBatchRecovery";
        public static final String TIME_SPENT_UNBLOCK_WAITING="ImTimeSpentUnblockWaiting";
        public static final String BATCH_FETCH_TIME="ImBatchFetchTime";
        public static final String CONTROLLER_PREPROCESS="ImControllerPreprocess";
        public static final String CONTROLLER_POSTPROCESS="ImControllerPostprocess";
        public static final String CONTROLLER_SHOULDSTOP="ImControllerShouldstop";
        public static final String CONTROLLER_FAILURE="ImControllerFailure";
        
        /**
         * Same test as Export.isEnabled: true with timer or summary tracing on.
         */
        public static boolean isEnabled()
        {
            return (debugTrace.isTimerTraceEnabled() || debugTrace.isSummaryTraceEnabled());
        }
    }
    
    /**
     * Local database timing keys, each starting with LocalDB.
     */
    public static class DB
    {
        public static final String LOCAL_DB_STARTUP_TIME="LocalDBStartupTime";
        public static final String LOCAL_DB_SHUTDOWN_TIME="LocalDBShutdownTime";
        public static final String LOCAL_DB_BATCH_TIME="LocalDBBatchTime";
        public static final String LOCAL_DB_GET_TIME="LocalDBGetTime";
        public static final String LOCAL_DB_CONTAINS_TIME="LocalDBContainsTime";
        
        /**
         * Same timer-or-summary test as the other two groups.
         */
        public static boolean isEnabled()
        {
            return (debugTrace.isTimerTraceEnabled() || debugTrace.isSummaryTraceEnabled());
        }
    }
}
