/*
 * Passes file-change events to the chat list. Each notification is posted to the main looper.
 * There, the row that holds the file, if it still has a position, is marked changed so the adapter
 * rebinds it.
 */
package app.messenger;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Watches a chat row's file while it downloads: each change of the file rebinds that row (on the
 * main thread), so its progress and thumbnail follow the download. Holds the adapter and row only
 * weakly.
 */
public class ThumbnailCallback implements DirectoryWatcher.Listener {
    /**
     * All instances share one handler on the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Weak references keep a pending callback from holding the list's adapter or its rows in
     * memory.
     */
    private final WeakReference<RecyclerView.Adapter<?>> adapterRef;
    private final WeakReference<RecyclerView.ViewHolder> holderRef;
    private final String fileKey;

    public ThumbnailCallback(RecyclerView.Adapter<?> adapter, RecyclerView.ViewHolder holder, String fileKey) {
        this.adapterRef = new WeakReference<RecyclerView.Adapter<?>>(adapter);
        this.holderRef = new WeakReference<>(holder);
        this.fileKey = fileKey;
    }

    public String getFileKey() {
        return fileKey;
    }

    @Override
    public void onChange(String path) {
        // RecyclerView adapters must be notified on the main thread, so the update is posted
        // rather than run on the calling thread.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.Adapter<?> adapter = adapterRef.get();
                RecyclerView.ViewHolder holder = holderRef.get();
                if (adapter == null || holder == null) {
                    return;
                }
                // The position is read when the post runs, not when the callback was made.
                // NO_POSITION means the holder is no longer bound, so nothing is notified.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    adapter.notifyItemChanged(position);
                }
            }
        });
    }
}
