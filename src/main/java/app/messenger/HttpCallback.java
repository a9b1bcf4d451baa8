/*
 * onFailure receives the IOException of a failed or canceled call. onResponse receives the Node,
 * including error statuses.
 */
package app.messenger;

import java.io.IOException;

/** Receives the outcome of an enqueued {@link HttpCall}, on the call's worker thread. */
public interface HttpCallback {
    void onFailure(HttpCall call, IOException e);

    void onResponse(HttpCall call, Node response);
}
