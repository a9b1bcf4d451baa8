/*
 * Exposes one entry of a searched room's history. Nothing here writes the fields, so whatever
 * fills them sets them directly. getCreateTime, getMsg and isFile derive their values on every
 * call; the other getters return the fields as stored.
 */
package com.miraria.globalmessenger.model.fasthistory;

import android.text.TextUtils;

import com.miraria.globalmessenger.util.TimeUtils;

import java.net.URLDecoder;

/**
 * One message of a searched room's history around a found message, as the server lists it: the
 * sender's key and name, the message time stamp (also the paging anchor), the URL-encoded text,
 * and for a file message its type "FILE" with the file's name and size.
 */
public class FastHistoryDetailItem {

    private String user;
    private String name;
    private String time;
    private String msg;
    private String type;
    private String filename;
    private long filesize;

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    /** The server's time stamp text, compared as is with the anchor time. */
    public String getTime() {
        return time;
    }

    public long getCreateTime() {
        // Converted from the stored text by TimeUtils on each call; nothing is cached.
        return TimeUtils.parseTimestamp(time);
    }

    /** The text, URL-decoded; undecodable text is returned as it came. */
    public String getMsg() {
        String text = msg;
        if (!TextUtils.isEmpty(text)) {
            try {
                // URLDecoder turns + into a space and %XX sequences into UTF-8 text. A malformed
                // sequence throws IllegalArgumentException, which leaves the raw text. For
                // example, hello+world gives hello world.
                text = URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {
                // kept as it came
            }
        }
        return text;
    }

    public boolean isFile() {
        // The comparison ignores case, and a null type is not a file.
        return "FILE".equalsIgnoreCase(type);
    }

    public String getFilename() {
        return filename;
    }

    public long getFilesize() {
        return filesize;
    }
}
