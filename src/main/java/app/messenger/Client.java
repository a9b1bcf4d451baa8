/*
 * Creates HttpCalls with the connect and read timeouts given at construction and keeps them in a
 * weakly held set, so cancelByTag can reach every call that is still referenced elsewhere.
 */
package app.messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Makes the HttpCalls of the app with its timeouts and keeps track of them, so that the calls of
 * one tag can be cancelled together.
 */
public class Client {
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    /**
     * Weak keys drop a call from the set once nothing else holds it, with no explicit remove;
     * every access locks the set itself.
     */
    private final Set<HttpCall> calls = Collections.newSetFromMap(new WeakHashMap<HttpCall, Boolean>());

    public Client(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    public HttpCall newCall(Request2 request) {
        HttpCall call = new HttpCall(request, connectTimeoutMs, readTimeoutMs);
        synchronized (calls) {
            calls.add(call);
        }
        return call;
    }

    /** Cancels every call made here whose request carries this tag. */
    public void cancelByTag(Object tag) {
        if (tag == null) {
            return;
        }
        List<HttpCall> matching = new ArrayList<>();
        synchronized (calls) {
            for (HttpCall call : calls) {
                if (tag.equals(call.request().getTag())) {
                    matching.add(call);
                }
            }
        }
        // Cancelling after the lock is released keeps newCall from waiting on cancel(); matching
        // uses tag.equals, so a call whose request has a null tag never matches.
        for (HttpCall call : matching) {
            call.cancel();
        }
    }
}
