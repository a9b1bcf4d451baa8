package app.messenger;

import com.bumptech.glide.load.Key;

/**
 * One load of a resource under a key. It ends once: with the resource, reported to its
 * RequestLoader with loadRequestWithCallback, or cancelled, reported with loadRequest.
 */
final class Request4<R> {
    private final Key key;
    private final RequestLoader loader;
    private RequestCallback<R> resource;
    private boolean done;

    Request4(Key key, RequestLoader loader) {
        this.key = key;
        this.loader = loader;
    }

    synchronized void onResourceReady(RequestCallback<R> resource) {
        if (done) {
            return;
        }
        done = true;
        this.resource = resource;
        loader.loadRequestWithCallback(this, key, resource);
    }

    synchronized void cancel() {
        if (done) {
            return;
        }
        done = true;
        loader.loadRequest(this, key);
    }

    synchronized RequestCallback<R> getResource() {
        return resource;
    }
}
