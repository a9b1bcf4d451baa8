/*
 * Times the span from start to stop with SystemClock.elapsedRealtime and logs it in milliseconds
 * at verbose level. Both methods do nothing if verbose logging was off for the tag at
 * construction, and both are synchronized.
 */
package app.messenger;

import android.os.SystemClock;
import android.util.Log;

public class Stopwatch
{
    private final String name;
    private final String tag;
    private final boolean disabled;
    private long startTime;
    private long elapsed;

    public Stopwatch(String name, String tag)
    {
        this.name = name;
        this.tag = tag;
        // 2 is Log.VERBOSE. It is checked only once, here, so enabling the tag later has no effect
        // on this instance.
        this.disabled = !Log.isLoggable(tag, 2);
    }

    private void logElapsed()
    {
        Log.v(this.tag, this.name + ": " + elapsed + "ms");
    }

    public synchronized void stop()
    {
        if (this.disabled)
        {
            return;
        }
        // A nonzero elapsed means this run was already stopped, so a repeated stop neither
        // remeasures nor logs again; start resets it to 0.
        if (this.elapsed != 0)
        {
            return;
        }
        this.elapsed = SystemClock.elapsedRealtime() - this.startTime;
        logElapsed();
    }

    public synchronized void start()
    {
        if (this.disabled)
        {
            return;
        }
        this.startTime = SystemClock.elapsedRealtime();
        this.elapsed = 0;
    }
}
