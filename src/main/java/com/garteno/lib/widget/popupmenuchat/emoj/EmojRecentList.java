/*
 * Keeps the most recently used emojis, newest first, capped at 10 entries on tablet screens and 6
 * otherwise, and can pad itself with empty placeholders up to that cap.
 */
package com.garteno.lib.widget.popupmenuchat.emoj;

import android.content.Context;

import com.miraria.lib.pjsipclient.util.DeviceUtils;

import java.util.Vector;

public class EmojRecentList extends Vector<Emoji> {

    public void addEmoj(Context context, Emoji emoji) {
        int max;
        if (DeviceUtils.isTabletScreen(context)) {
            max = 10;
        } else {
            max = 6;
        }
        // A repeated emoji is moved to the front; if it was present more than once, the whole list
        // is cleared.
        if (this.contains(emoji)) {
            this.remove(emoji);
            if (this.contains(emoji))
                this.clear();
        }
        // Trims from the end until there is room, e.g. a full phone list of 6 drops its oldest
        // entry before the new one goes in at index 0.
        if (size() >= max) {
            while (size() >= max)
                this.remove(size() - 1);
            this.add(0, emoji);
        } else {
            this.add(0, emoji);
        }
    }

    public EmojRecentList getEmojRecentList(Context context) {
        int max;
        if (DeviceUtils.isTabletScreen(context)) {
            max = 10;
        } else {
            max = 6;
        }

        // pad with empty placeholders up to the maximum size
        if (size() < max) {
            // Placeholders are appended to this list itself, which is then returned.
            for (int i = size(); i < max; i++) {
                Emoji emoj = new Emoji("");
                add(emoj);
            }
        }
        return this;
    }
}
