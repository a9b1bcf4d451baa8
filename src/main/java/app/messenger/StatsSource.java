/*
 * Read-only view of a named statistic: an active flag, a count, a total and a ratio.
 */
package app.messenger;

public interface StatsSource {

    String getName();
    boolean isActive();
    long getCount();
    long getTotal();
    double getRatio();

}
