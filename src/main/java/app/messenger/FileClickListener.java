/*
 * Handles clicks on a row for a file that is neither a photo nor a video. When the session allows
 * downloads, it opens the cached copy if a full-size one exists. Otherwise it asks the adapter's
 * download listener to fetch the file, passing a FileDownloadCallback tied to this listener and
 * the clicked view.
 */
package app.messenger;

import android.view.View;

import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.util.SessionUtil;

class FileClickListener implements View.OnClickListener {
    final WhisperDetailItem.FileEntity entity;
    final WhisperFileAdapter.FileViewHolder holder;
    final WhisperFileAdapter adapter;

    FileClickListener(WhisperFileAdapter adapter, WhisperDetailItem.FileEntity entity, WhisperFileAdapter.FileViewHolder holder) {
        this.adapter = adapter;
        this.entity = entity;
        this.holder = holder;
    }

    @Override
    public void onClick(final View v) {
        if(!SessionUtil.isFileCanDownload(adapter.context)) {
            return;
        }

        final String path = WhisperFileAdapter.findCachedFile(adapter.context, entity);
        if(path == null) {
            if(adapter.downloadListener != null) {
                // Status 5 with progress 0 makes the rebind show the action area with an empty
                // ring; with no download listener set, the click does nothing.
                entity.setStatus(5);
                entity.setProcess(0);
                adapter.downloadListener.onDownloadRequested(entity,
                        new FileDownloadCallback(this, v));
                synchronized(adapter.dataLock) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            entity.setStatus(1);
            synchronized(adapter.dataLock) {
                adapter.notifyDataSetChanged();
            }
            adapter.openFile(entity, v, path, false);
        }
    }
}
