/*
 * Lazily created singleton holding one shared notice list; getNotices returns that same live
 * Vector, so changes made by any caller are seen everywhere.
 */
package app.messenger;

import java.util.Vector;

public class NoticeRegistry {

    private static NoticeRegistry instance;
    private Vector<CloudFile> notices = new Vector<>();

    private NoticeRegistry() {
    }

    public static NoticeRegistry getInstance() {
        if (instance == null) {
            instance = new NoticeRegistry();
        }

        return instance;
    }

    public Vector<CloudFile> getNotices() {
        return notices;
    }
}
