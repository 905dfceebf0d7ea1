// Stand-in for the repository host's Statistics: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.smm;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Process-wide measurements: per key a count and a total (timers in milliseconds). print lists
 * them per key; flush clears them. All methods are thread-safe.
 */
public class Statistics
{
    private static final Statistics instance = new Statistics();

    private final Map<String, Entry> entries = new TreeMap<String, Entry>();

    private Statistics()
    {
    }

    public static Statistics getStatistics()
    {
        return instance;
    }

    /**
     * Records the elapsed time of the timer's last start/stop interval.
     */
    public static void addMeasurementValue(String key, TimerMeasurement tm)
    {
        instance.add(key, tm.getElapsedMillis(), true);
    }

    public static void addMeasurementValue(String key, double value)
    {
        instance.add(key, value, false);
    }

    private synchronized void add(String key, double value, boolean timer)
    {
        Entry e = entries.get(key);
        if (e == null)
        {
            e = new Entry();
            entries.put(key, e);
        }
        e.count++;
        e.total += value;
        e.timer = e.timer || timer;
    }

    /**
     * One line per key (sorted): count, total and average; timers in ms.
     */
    public synchronized void print(Writer writer)
    {
        PrintWriter pw = new PrintWriter(writer);
        pw.println("Measurements:");
        for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, Entry> me = it.next();
            Entry e = me.getValue();
            String unit = e.timer ? " ms" : "";
            pw.println(String.format("  %s: count=%d total=%.3f%s average=%.3f%s", me.getKey(),
                    e.count, e.total, unit, e.total / e.count, unit));
        }
        pw.flush();
    }

    public synchronized void flush()
    {
        entries.clear();
    }

    private static class Entry
    {
        long count;
        double total;
        boolean timer;
    }
}
