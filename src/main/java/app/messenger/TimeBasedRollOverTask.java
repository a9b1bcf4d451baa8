package app.messenger;

import android.content.Context;

/**
 * Simple {@link Runnable} used to perform time based roll over of files.
 */
public class TimeBasedRollOverTask implements Runnable {
    private final Context context;
    private final RollOverPolicy policy;

    public TimeBasedRollOverTask(Context context, RollOverPolicy policy) {
        this.context = context;
        this.policy = policy;
    }

    @Override
    public void run() {
        // Every exception is logged and swallowed, so a failed roll over never leaves run; on a
        // repeating scheduler the next runs still happen.
        try {
            AppLog.info(context, "Performing time based file roll over.");
            if (!policy.shouldSkipRollOver()) {
                policy.rollOver();
            }
        } catch (Exception e) {
            // Something unexpected occurred, report it into the log
            AppLog.error(context, "Failed to roll over file", e);
        }
    }
}
