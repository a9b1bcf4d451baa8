/*
 * Holds one message of a room's history detail as raw server strings, percent-decoding the text
 * and parsing the time on read.
 */
package com.miraria.globalmessenger.model.history;

import android.text.TextUtils;

import com.miraria.globalmessenger.util.TimeUtils;

import java.net.URLDecoder;

public class HistoryDetailItem {

    private String user;
    private String time;
    private String name;
    private String msg;
    private String result;

    public String getMsg() {
        String tmp = msg;
        if(!TextUtils.isEmpty(tmp)) {
            try {
                // Decodes as UTF-8, so "a%20b" reads as "a b"; text that fails to decode, such as
                // a stray "%", is returned as stored.
                tmp = URLDecoder.decode(tmp, "UTF-8");
            } catch (Exception e) {

            }
        }
        return tmp;
    }

    public String getName() {
        return name;
    }

    public String getResult() {
        return result;
    }

    public long getTime() {
        return TimeUtils.parseTimestamp(time);
    }

    public String getUser() {
        return user;
    }
}
