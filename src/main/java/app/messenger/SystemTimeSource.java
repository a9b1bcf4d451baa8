/*
 * Supplies TimeSource time as System.currentTimeMillis, milliseconds since the Unix epoch.
 */
package app.messenger;

public class SystemTimeSource implements TimeSource {
    @Override
    public long getTimeMillis() {
        return System.currentTimeMillis();
    }
}
