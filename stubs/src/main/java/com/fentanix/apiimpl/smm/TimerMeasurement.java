// Stand-in for the repository host's TimerMeasurement: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.smm;

/**
 * A stopwatch. Each start() begins a new interval and stop() ends it; the elapsed time of the
 * last interval is what Statistics.addMeasurementValue records. A stop without a start gives 0.
 */
public class TimerMeasurement
{
    private long startNanos = -1;
    private long elapsedNanos = 0;

    public TimerMeasurement()
    {
    }

    public void start()
    {
        startNanos = System.nanoTime();
        elapsedNanos = 0;
    }

    public void stop()
    {
        elapsedNanos = (startNanos < 0) ? 0 : System.nanoTime() - startNanos;
        startNanos = -1;
    }

    /**
     * Elapsed time of the last start/stop interval in milliseconds.
     */
    double getElapsedMillis()
    {
        return elapsedNanos / 1000000.0;
    }
}
