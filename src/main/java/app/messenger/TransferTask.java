/*
 * Runs one resumable file transfer over a ClientSession and keeps its mode and byte offset in a
 * state file, so a later task for the same directory and remote name resumes from it. In isUpload
 * mode it appends incoming chunks to the local file and answers with <MDS> size frames. Otherwise
 * it reads the local file in 32 KB pieces and sends them as <MDQ> frames, advancing on
 * onResultCode. Both modes end with onComplete at the end of data, or through finishWithError or
 * reportError, which close the streams and store an error mode.
 */
package app.messenger;

import com.miraria.globalmessenger.util.Logger2;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class TransferTask extends ClientSession {
    private FileInputStream inputStream;
    private boolean isUpload;
    private FileOutputStream outputStream;
    /**
     * Its CacheEntry offset is the resume point; mode is 1 or 3 by isUpload while running and an
     * error value after a failure.
     */
    private File progressFile;
    private File localFile;
    private String remoteName;
    /**
     * Counts consecutive "-1" retries; closeStreams resets it to 0.
     */
    private int retryCount;
    /**
     * Compared against offsets in sendSize; it stays 0 with the five-argument constructor, so
     * sendSize(0) completes at once.
     */
    private long totalSize;

    public TransferTask(
            TransferContext context, String baseDirectory, String remoteName, File localFile,
            long totalSize, boolean isUpload) {
        // Delegates first so the state file exists before totalSize is set.
        this(context, baseDirectory, remoteName, localFile, isUpload);
        TaskQueue.add(new PassThroughCodec());
        this.totalSize = totalSize;
    }

    public TransferTask(
            TransferContext context, String baseDirectory, String remoteName,
            File localFile, boolean isUpload) {
        super(context);
        this.localFile = localFile;
        this.remoteName = remoteName;
        this.isUpload = isUpload;
        this.progressFile = new File(ResumableFileTransfer.buildStatePath(baseDirectory, remoteName));
        CacheFiles.CacheEntry current = CacheFiles.readEntry(this.progressFile);
        // A stored positive offset is kept so the transfer resumes; a missing entry, or an offset
        // of zero or less, is reset to a fresh entry at 0.
        if (current == null || current.offset <= 0) {
            CacheFiles.writeEntry(this.progressFile, isUpload ? 1 : 3, 0L);
        }
    }

    void onErrorCode(String code) {
        // Only "-1" is retried: with retryCount at 0, 1 or 2 it retries, and at 3 it goes to
        // reportError; any other code fails at once.
        if ("-1".equals(code)) {
            if (this.retryCount >= 3) {
                Logger2.logDebug("TransferTask", "reach max retry . close all connection");
                reportError(code);
            } else {
                Logger2.logDebug("TransferTask", "error code = -1 / retry number is" + (this.retryCount + 1));
                retry();
            }
        } else {
            reportError(code);
        }
    }

    @Override
    protected void openStream() {
        String error = "";
        if (this.isUpload) {
            try {
                // Append mode lets writeChunk extend the bytes that an earlier run already stored.
                this.outputStream = new FileOutputStream(this.localFile, true);
                CacheFiles.CacheEntry progress = CacheFiles.readEntry(this.progressFile);
                if (progress == null || progress.offset <= 0) {
                    progress = new CacheFiles.CacheEntry(this.isUpload ? 1 : 3, 0);
                    CacheFiles.writeEntry(this.progressFile, progress);
                }
                // sendSize either completes, fails on an offset past totalSize, or asks for data
                // from this offset.
                sendSize(progress.offset);
            } catch (FileNotFoundException e) {
                error = e.getMessage();
            } catch (IOException e2) {
                error = e2.getMessage();
            } catch (AppException3 e3) {
                error = e3.getMessage();
            } catch (Exception e4) {
                error = e4.getMessage();
            }
            if (!TextUtils.isEmpty(error)) {
                finishWithError(error);
            }
            return;
        }
        try {
            this.inputStream = new FileInputStream(this.localFile);
            CacheFiles.CacheEntry progress2 = CacheFiles.readEntry(this.progressFile);
            if (progress2 == null || progress2.offset <= 0) {
                progress2 = new CacheFiles.CacheEntry(this.isUpload ? 1 : 3, 0);
                CacheFiles.writeEntry(this.progressFile, progress2);
            } else {
                // Skips bytes already sent in an earlier run, so the first chunk starts at the
                // stored offset.
                this.inputStream.skip(progress2.offset);
            }
            sendChunk(progress2.offset);
        } catch (FileNotFoundException e5) {
            error = e5.getMessage();
        } catch (IOException e6) {
            error = e6.getMessage();
        } catch (AppException3 e7) {
            error = e7.getMessage();
        } catch (Exception e8) {
            error = e8.getMessage();
        }
        if (!TextUtils.isEmpty(error)) {
            finishWithError(error);
        }
    }

    @Override
    synchronized protected void closeStreams() {
        super.closeStreams();
        // Resetting here gives a later openStream a full retry budget.
        this.retryCount = 0;
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                // Nulling each stream makes a second closeStreams call a no-op for it.
                this.inputStream = null;
            }
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
        } catch (IOException e) {
        }
    }

    void retry() {
        try {
            // An interrupt only cuts the 500 ms pause short; the retry still proceeds.
            Thread.sleep(500);
        } catch (Exception e) {
        }
        try {
            this.retryCount++;
            // Retry resends an <MDS> frame from the stored offset in either mode, so the exchange
            // resumes from the last recorded position.
            sendSize(CacheFiles.readEntry(this.progressFile).offset);
        } catch (AppException3 e3) {
            finishWithError(e3.getMessage());
        }
    }

    @Override
    public synchronized void cancelByUser() {
        finishWithError("closed by user");
    }

    void onResultCode(int code) {
        if (code >= 1) {
            try {
                // Needs the inputStream opened by the non-upload branch; it is the position after
                // the last read, for example 100000 minus 67232 still available gives 32768.
                long offset = this.localFile.length() - ((long) this.inputStream.available());
                // Recorded before the next chunk goes out, so a restart resumes right after the
                // chunk this result code answered.
                CacheFiles.writeEntry(this.progressFile, this.isUpload ? 1 : 3, offset);
                sendChunk(offset);
            } catch (IOException e) {
                finishWithError(e.getMessage());
            } catch (AppException3 e2) {
                finishWithError(e2.getMessage());
            }
        } else {
            finishWithError("failed code");
        }
    }

    private void sendChunk(long offset) throws IOException, AppException3 {
        // Digit count of the offset, written as a two-digit width field: 32768 gives 5, encoded as
        // "05".
        int offsetLen = String.format(Locale.ENGLISH, "%d", new Object[]{Long.valueOf(offset)}).length();
        byte[] chunk = new byte[32768];
        int read = this.inputStream.read(chunk);
        // End of file ends the transfer successfully instead of sending an empty frame.
        if (read < 0) {
            closeStreams();
            if (getListener() != null) {
                getListener().onComplete();
            }
            return;
        }
        String header = String.format(
                Locale.ENGLISH, "<MDQ>%s%02d%d", new Object[]{this.remoteName, Integer.valueOf(offsetLen), Long.valueOf(offset)});
        // The length prefix counts header bytes plus chunk bytes, not the prefix itself.
        byte[] headerBytes = header.getBytes();
        byte[] lenBytes = HexUtils.intToBytes(headerBytes.length + read);
        Logger2.logDebug("TransferTask", "SEND: " + header);
        sendBytes(lenBytes);
        sendBytes(headerBytes);
        sendBytes(chunk, 0, read);
    }

    private void sendSize(long offset) throws AppException3 {
        // Reaching exactly totalSize is the success condition for this mode.
        if (offset == this.totalSize) {
            closeStreams();
            if (getListener() != null) {
                getListener().onComplete();
            }
        } else if (offset > this.totalSize) {
            finishWithError("File size different");
        } else {
            // For remote name a.jpg at offset 0 this gives "<MDS>a.jpg010"; its prefix counts only
            // the header because no data follows.
            String header = String.format(
                    Locale.ENGLISH, "<MDS>%s%02d%d", new Object[]{
                            this.remoteName,
                            Integer.valueOf(String.format(Locale.ENGLISH, "%d", new Object[]{offset}).length()),
                            Long.valueOf(offset)
                    });
            byte[] headerBytes = header.getBytes();
            byte[] lenBytes = HexUtils.intToBytes(headerBytes.length);
            Logger2.logDebug("TransferTask", "SEND: " + header);
            sendBytes(lenBytes);
            sendBytes(headerBytes);
        }
    }

    @Override
    protected AbstractTask createHandler(ClientSession session) {
        // The worker type follows isUpload; the session is cast back to TransferTask for it.
        return this.isUpload ? new UploadWorker((TransferTask) session) : new DownloadWorker2((TransferTask) session);
    }

    void writeChunk(byte[] chunk) {
        try {
            // Data is written and flushed before the stored offset grows, so the state file never
            // counts bytes not yet handed to the stream.
            this.outputStream.write(chunk);
            this.outputStream.flush();
            // The new offset is the stored one plus this chunk, for example 32768 + 32768 = 65536,
            // and it is then checked against totalSize by sendSize.
            long offset = CacheFiles.readEntry(this.progressFile).offset + ((long) chunk.length);
            CacheFiles.writeEntry(this.progressFile, this.isUpload ? 1 : 3, offset);
            sendSize(offset);
        } catch (IOException e) {
            finishWithError(e.getMessage());
        } catch (AppException3 e2) {
            finishWithError(e2.getMessage());
        }
    }

    void finishWithError(String message) {
        closeStreams();
        CacheFiles.CacheEntry entry = CacheFiles.readEntry(this.progressFile);
        if (entry == null) {
            entry = new CacheFiles.CacheEntry(this.isUpload ? 1 : 3, 0);
        }
        // Only the mode changes, to 2 or 4, and the offset is kept, so a later task still resumes
        // from the recorded position.
        entry.mode = this.isUpload ? 2 : 4;
        CacheFiles.writeEntry(this.progressFile, entry);
        if (getListener() != null) {
            getListener().onError(new ErrorEvent(message));
            // Detaching the listener after one onError stops later failures from notifying twice.
            setListener((SessionCallback) null);
        }
    }

    void reportError(String message) {
        int errorMode;
        // "-1" maps to mode 5, "-2" to 6, and anything else to 2, whatever the value of isUpload.
        if (message.equals("-1")) {
            errorMode = 5;
        } else if (message.equals("-2")) {
            errorMode = 6;
        } else {
            errorMode = 2;
        }
        closeStreams();
        CacheFiles.CacheEntry entry = CacheFiles.readEntry(this.progressFile);
        if (entry == null) {
            entry = new CacheFiles.CacheEntry(this.isUpload ? 1 : 3, 0);
        }
        entry.mode = errorMode;
        CacheFiles.writeEntry(this.progressFile, entry);
        if (getListener() != null) {
            getListener().onError(new ErrorEvent(message));
            setListener((SessionCallback) null);
        }
    }

    @Override
    protected void onCleanup() {
    }
}
