/*
 * Describes one whisper chat room in the list, with its counterpart, latest memo, unread state and
 * target list. Text fields are converted on demand into the unread flag, the unread count, the
 * date timestamp and the user key. Read state combines the server's unread flag with a local mark
 * set through setUserReadLocal.
 */
package com.miraria.globalmessenger.model.whisper_bootstrap;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.TimeUtils;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

/**
 * <pre>
 * entity of whisper chat room on whisperlist
 * </pre>
 */
public class WhisperItem {


    private String cn;
    private String no;
    private String name;
    private String name1;
    private String u2u;
    private String date;
    private String maxdate;
    private String date_timestamp;
    private String memo;
    private String unread;
    private String unread_count;

    public void setUserReadLocal(boolean userReadLocal) {
        this.userReadLocal = userReadLocal;
    }

    /**
     * A local read mark; when true, isReaded reports the room as read whatever unread says.
     */
    private boolean userReadLocal;
    private String userno;
    private String ucn;
    private String unique_id;
    private String readtime;
    /**
     * Gson reads the JSON key "target" into this list.
     */
    @SerializedName("target")
    private List<TargetItem> target;

    /**
     * Decodes percent-encoding as UTF-8; any exception, including one from a null text, returns
     * the input unchanged.
     */
    private String urlDecode(String text) {
        try {

            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception ex) {
            return text;
        }
    }

    public String getCn() {
        return cn;
    }

    public String getDate() {
        return date;
    }

    public long getDate_timestamp() {
        return TimeUtils.parseTimestamp(date_timestamp);
    }

    /**
     * use name if name1 is empty
     */
    public String getDisplayName() {
        // Does not return null: a non-empty name1 comes first, then name, then an empty string.
        String result = "";

        result = getName1();

        if (TextUtils.isEmpty(result)) {
            result = getName();

            if (TextUtils.isEmpty(result)) {
                result = "";
            }
        }

        return result;
    }

    public String getMaxdate() {
        return maxdate;
    }

    public String getMemo() {
        return memo;
    }

    public String getName() {
        return name;
    }

    public String getName1() {
        return name1;
    }

    public String getNo() {
        return no;
    }

    public String getReadtime() {
        return readtime;
    }

    public String getU2u() {
        return u2u;
    }

    public String getUcn() {
        return ucn;
    }

    public String getUnique_id() {
        return unique_id;
    }

    public boolean getUnread() {
        // True only for the exact lower-case text "true"; null, empty or "TRUE" give false.
        return !TextUtils.isEmpty(unread) && "true".equals(unread);
    }

    public int getUnread_count() {
        // A null or non-numeric count, such as an empty string, returns 0.
        try {
            return Integer.parseInt(unread_count);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Same format as WhisperDetailItem.getUserKey but built from ucn and userno, so ucn 7 and
     * userno 42 give "00700042" or "00742". There is no catch here, so a null or non-numeric value
     * throws NumberFormatException to the caller.
     */
    public String getUserKey(Context context) {

        if (MessengerCenterService.isServerVersionOne(context)) {

            return String.format(Locale.ENGLISH, "%03d%05d",
                    Integer.parseInt(ucn),
                    Integer.parseInt(userno)
            );
        } else {

            return String.format(Locale.ENGLISH, "%03d%d",
                    Integer.parseInt(ucn),
                    Integer.parseInt(userno)
            );
        }
    }

    public String getUserno() {
        return userno;
    }

    /**
     * Read when the room is marked read locally or when the server's unread flag is not "true".
     */
    public boolean isReaded(String notice) {
        return userReadLocal ||
                !getUnread();
    }

    /**
     * <p>
     * target entity on whisperList
     */

    public static class TargetItem {

        private String iid;

        /**
         * Gson maps the JSON key "name" here, and "readtime" into readtimeX.
         */
        @SerializedName("name")
        private String nameX;

        private String name_lang;
        private String name_eng_short;
        private String name_eng_full;
        private String position;
        private String position_lang;
        private String position_eng_short;

        private String position_eng_full;
        private String hid;
        @SerializedName("readtime")
        private String readtimeX;


        public String getIid() {
            return iid;
        }

        public String getNameX() {
            return nameX;
        }

        public String getName_lang() {
            return name_lang;
        }

        public String getName_eng_short() {
            return name_eng_short;
        }

        public String getName_eng_full() {
            return name_eng_full;
        }

        public String getPosition() {
            return position;
        }

        public String getPosition_lang() {
            return position_lang;
        }

        public String getPosition_eng_short() {
            return position_eng_short;
        }

        public String getPosition_eng_full() {
            return position_eng_full;
        }

        public String getHid() {
            return hid;
        }

        public String getReadtimeX() {
            return readtimeX;
        }

        public void setIid(String iid) {
            this.iid = iid;
        }

        public void setNameX(String nameX) {
            this.nameX = nameX;
        }

        public void setName_lang(String name_lang) {
            this.name_lang = name_lang;
        }

        public void setName_eng_short(String name_eng_short) {
            this.name_eng_short = name_eng_short;
        }

        public void setName_eng_full(String name_eng_full) {
            this.name_eng_full = name_eng_full;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public void setPosition_lang(String position_lang) {
            this.position_lang = position_lang;
        }

        public void setPosition_eng_short(String position_eng_short) {
            this.position_eng_short = position_eng_short;
        }

        public void setPosition_eng_full(String position_eng_full) {
            this.position_eng_full = position_eng_full;
        }

        public void setHid(String hid) {
            this.hid = hid;
        }

        public void setReadtimeX(String readtimeX) {
            this.readtimeX = readtimeX;
        }

    }
}
