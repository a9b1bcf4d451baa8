/*
 * The constructor captures everything run needs, so start may be called from any thread. run then
 * does one disk check, one database update through ChatDataAccess and one local broadcast, in that
 * order.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miraria.globalmessenger.util.Logger2;

import java.io.File;

/**
 * Records a small file that a FileTcpTask has just received: once the transfer reports it is
 * finished, this thread checks the file is complete on disk, stores its path with the finished
 * status (2) in the message detail of that file key and tells the chat and file list screens.
 * A file that is missing or short is logged and left with the status the transfer gave it.
 */
public class FileSaveTask extends Thread {

    private final Context context;
    private final String roomKey;
    private final String messageKey;
    private final String fileKey;
    private final String fileName;
    private final File file;
    private final long fileSize;

    public FileSaveTask(Context context, String roomKey, String messageKey, String fileKey,
                        String fileName, File file, long fileSize) {
        super("FileSaveTask");
        // The application context is kept, so the thread does not hold on to a screen for its
        // whole run.
        this.context = context.getApplicationContext();
        this.roomKey = roomKey;
        this.messageKey = messageKey;
        this.fileKey = fileKey;
        this.fileName = fileName;
        this.file = file;
        this.fileSize = fileSize;
    }

    @Override
    public void run() {
        // A size of 0 or less skips the length test. With fileSize 1000 and 900 bytes on disk, the
        // file counts as short and nothing is written.
        if (file == null || !file.isFile() || (fileSize > 0 && file.length() < fileSize)) {
            Logger2.logWarn("FileSaveTask", "received file incomplete: " + fileName);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("msg_dt_status", 2);
        values.put("msg_dt_file_path", file.getAbsolutePath());
        // Status and absolute path go in one update, matched by the file key rather than the
        // message key.
        ChatDataAccess.getInstance().updateMessageDetailByFileKey(context, fileKey, values);

        // Sent only after the database update, so a receiver that reads the message detail sees
        // status 2 and the path. LocalBroadcastManager delivers it only inside this process.
        Intent intent = new Intent("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED");
        intent.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
        intent.putExtra("com.miraria.globalmessenger.extra.msg.file_number_key", messageKey);
        intent.putExtra("com.miraria.globalmessenger.extra.msg.file_path", file.getAbsolutePath());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
