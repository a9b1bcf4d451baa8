/*
 * Receives one String result, passed as fileId, through onResult.
 */
package app.messenger;

public interface ResultCallback {
    void onResult(String fileId);
}
