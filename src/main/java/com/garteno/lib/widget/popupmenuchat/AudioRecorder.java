/*
 * start creates the output directory, configures and starts a MediaRecorder, and keeps it only
 * once prepare and start succeed. stop detaches the recorder, stops it and always releases it. The
 * recording flag guards both methods, so a repeated start or stop does nothing. Each outcome is
 * posted as a code to the handler and arrives on that handler's thread, and with no handler set
 * the outcomes go unreported.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into one file for a voice message, through MediaRecorder (AAC). It reports
 * to its handler with the message codes ChatPopupMenu's RecordMessageHandler reads: 0 started,
 * 1 finished (the file is complete), 3 the file could not be created, 4 recording could not start,
 * 8 the file could not be closed.
 */
public class AudioRecorder {
    public static final int MSG_STARTED = 0;
    public static final int MSG_FINISHED = 1;
    public static final int MSG_CREATE_FILE_ERROR = 3;
    public static final int MSG_START_ERROR = 4;
    public static final int MSG_CLOSE_ERROR = 8;

    private final String filePath;
    private final int sampleRate;
    private Handler handler;
    private MediaRecorder recorder;
    /**
     * Volatile so isRecording called from another thread sees the latest value.
     */
    private volatile boolean recording;

    public AudioRecorder(String filePath, int sampleRate) {
        this.filePath = filePath;
        this.sampleRate = sampleRate;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isRecording() {
        return recording;
    }

    public String getFilePath() {
        return filePath;
    }

    public void start() {
        if (recording) {
            return;
        }
        File file = new File(filePath);
        File dir = file.getParentFile();
        // A missing parent directory is created. If that fails, code 3 is sent and no recorder is
        // built.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            send(MSG_CREATE_FILE_ERROR);
            return;
        }
        MediaRecorder r = new MediaRecorder();
        try {
            // MediaRecorder needs the source, then the format, then the encoder and its settings,
            // all before prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioSamplingRate(sampleRate);
            r.setAudioChannels(1);
            r.setOutputFile(filePath);
            r.prepare();
            r.start();
        } catch (IOException | RuntimeException e) {
            // Releases the partly set up recorder. recorder and recording stay unchanged, so
            // isRecording remains false.
            r.release();
            send(MSG_START_ERROR);
            return;
        }
        recorder = r;
        recording = true;
        send(MSG_STARTED);
    }

    public void stop() {
        if (!recording) {
            return;
        }
        // Cleared before stopping, so a second call returns at once even if stop throws.
        recording = false;
        MediaRecorder r = recorder;
        recorder = null;
        try {
            r.stop();
            send(MSG_FINISHED);
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded; the file is unusable
            send(MSG_CLOSE_ERROR);
        } finally {
            r.release();
        }
    }

    private void send(int what) {
        if (handler != null) {
            // Only the code is sent. The handler gets the file through getFilePath.
            handler.sendEmptyMessage(what);
        }
    }
}
