/*
 * Plays the local file of one AudioStatusEvent at a time through a single MediaPlayer and keeps
 * each event's status in step with playback. play stops the previous item and gives it status 1,
 * gives the new item status 4, then resets, loads, prepares synchronously and starts the player; a
 * failure in those steps sets status 3. Completion, errors and stop each update the current item
 * and report it to the PlaybackListener. release has to be the last call, because it frees the
 * MediaPlayer that the other methods use.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import android.media.MediaPlayer;
import android.text.TextUtils;

import app.messenger.AudioStatusEvent;

public class VoicePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private AudioStatusEvent currentItem;
    private PlaybackListener playbackListener;
    private MediaPlayer mediaPlayer;

    public VoicePlayer(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Passing null stops and clears the current item without notifying the listener. The replaced
     * item gets status 1 but no callback; only the new item is reported.
     */
    public void play(AudioStatusEvent item) {
        if (currentItem != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            currentItem.setStatus(1);
        }

        currentItem = item;

        if (currentItem != null) {
            try {
                currentItem.setStatus(4);
                // reset puts the player back into its idle state, so setDataSource is legal after
                // an earlier playback or error.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(currentItem.getLocalFile());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                currentItem.setStatus(3);
            }

            if (playbackListener != null) {
                playbackListener.onItemChanged(currentItem);
            }
        }
    }

    /**
     * True only when the current item matches both the primary key and the path and the player is
     * actually running. A null or empty path returns false.
     */
    public boolean isPlaying(String localPath, String primaryKey) {
        return currentItem != null && !TextUtils.isEmpty(localPath)
                && currentItem.getPrimaryKey().equals(primaryKey)
                && currentItem.getLocalFile().equals(localPath)
                && mediaPlayer.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (currentItem != null) {
            currentItem.setStatus(1);

        }

        if (playbackListener != null) {
            playbackListener.onItemChanged(currentItem);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        if (currentItem != null)
            currentItem.setStatus(3);
        if (playbackListener != null) {
            playbackListener.onItemChanged(currentItem);
        }
        // Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion as
        // well.
        return false;
    }

    public boolean isPlaying(AudioStatusEvent audioStatusEvent) {
        return isPlaying(audioStatusEvent.getLocalFile(), audioStatusEvent.getPrimaryKey());
    }

    public void release() {
        // stop runs first so the current item is set to status 1 and reported before the player is
        // freed.
        stop();
        mediaPlayer.reset();
        mediaPlayer.release();
    }

    public void stop() {
        if (currentItem != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            currentItem.setStatus(1);
            if (playbackListener != null) {
                playbackListener.onItemChanged(currentItem);
            }
        }
    }

    public interface PlaybackListener {
        void onItemChanged(AudioStatusEvent current);
    }
}
