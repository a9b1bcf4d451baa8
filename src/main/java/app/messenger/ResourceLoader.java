/*
 * Looks up a Glide resource by key. The meaning of the boolean is left to each implementation.
 */
package app.messenger;

public interface ResourceLoader<R> {
    com.bumptech.glide.load.engine.Resource<R> load(com.bumptech.glide.load.Key key, boolean z);
}
