/*
 * Only the operations the player needs are declared; setStatus lets the player write status values
 * back onto the item.
 */
package app.messenger;

/**
 * A playable voice item (a whisper's or board's audio attachment) as the voice player sees it:
 * its local file, a key that identifies it, and its playback status (1 stopped, 3 playing,
 * 4 failed), which the player sets while it plays the file.
 */
public interface AudioStatusEvent {

    String getLocalFile();

    String getPrimaryKey();

    int getStatus();

    void setStatus(int status);
}
