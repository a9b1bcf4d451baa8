package app.messenger;

public interface ResourceLoader<R> {
    LoadResult2<R> load(com.bumptech.glide.load.NUL key, boolean z);
}
