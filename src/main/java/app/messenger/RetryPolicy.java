/*
 * Declares a retry count, its maximum, and a failure hook that may throw AppException.
 */
package app.messenger;

public interface RetryPolicy {

    int getRetryCount();

    int getMaxRetries();

    void onFailure(AppException e) throws AppException;
}
