/*
 * Contract for loading a Request4 under a Glide Key, either plainly or with a RequestCallback.
 */
package app.messenger;

interface RequestLoader {

    void loadRequest(Request4<?> request, com.bumptech.glide.load.Key key);

    void loadRequestWithCallback(
            Request4<?> request, com.bumptech.glide.load.Key key, RequestCallback<?> callback);
}
