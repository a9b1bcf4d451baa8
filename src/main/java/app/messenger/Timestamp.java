/*
 * Returns the current wall-clock time as decimal text, in milliseconds since the epoch.
 */
package app.messenger;

public class Timestamp {
    public static String now(){
        long timelong = System.currentTimeMillis();

        return timelong+"";
    }
}
