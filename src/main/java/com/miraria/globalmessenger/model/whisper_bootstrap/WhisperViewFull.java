/*
 * Plain data holder for one detailed response: a success flag plus a single RowsBean record. That
 * record holds the message's text fields, a sender (FromBean), a list of recipients (TargetBean)
 * and untyped file and video lists. Nothing here converts or checks values. Timestamps, sizes and
 * identifiers are all kept as strings, and some fields are typed Object, so callers must parse or
 * cast them. The classes only store and hand back what they were given.
 */
package com.miraria.globalmessenger.model.whisper_bootstrap;

import java.util.List;

/**
 * Outer wrapper with getters only. Code in this class never assigns rows or success, so they keep
 * their defaults (null and false) unless set from outside by some other means.
 */
public class WhisperViewFull {

    /**
     * Null by default; callers should check it before reading nested fields.
     */
    private RowsBean rows;
    /**
     * Defaults to false, so a wrapper that was never filled reports failure.
     */
    private boolean success;

    public RowsBean getRows() {
        return rows;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Static nested class, so instances exist independently of any WhisperViewFull. It has getters
     * and setters for every field, and no validation or defaults beyond Java's nulls.
     */
    public static class RowsBean {

        private String cn;
        private String date;
        /**
         * Kept as text, not as a number; callers must parse it themselves and handle null or
         * non-numeric content.
         */
        private String date_timestamp;
        private FromBean from;
        private String memo;
        private String name;
        private String name1;
        private String next_item;
        /**
         * Typed Object, so any value type can be stored; callers must check its runtime type
         * before casting.
         */
        private Object no;
        private String prev_item;
        /**
         * Object-typed, unlike the String readtime held by each TargetBean; the two are not
         * interchangeable without a cast or conversion.
         */
        private Object readtime;
        private Object require_view_request;
        private String sendtime;
        /**
         * A size held as a string; any arithmetic requires parsing first.
         */
        private String total_files_size;
        private String ucn;
        private String unique_id;
        private String userno;
        /**
         * Element type is unspecified, so items come back as Object and need casting; the list may
         * also be null.
         */
        private List<?> files;
        /**
         * One entry per recipient; this is the only list here with a declared element type.
         */
        private List<TargetBean> target;
        /**
         * Untyped like files; elements need a runtime type check before use.
         */
        private List<?> videos;

        public String getCn() {
            return cn;
        }

        public String getDate() {
            return date;
        }

        public String getDate_timestamp() {
            return date_timestamp;
        }

        public FromBean getFrom() {
            return from;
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

        public String getNext_item() {
            return next_item;
        }

        public Object getNo() {
            return no;
        }

        public String getPrev_item() {
            return prev_item;
        }

        public Object getReadtime() {
            return readtime;
        }

        public Object getRequire_view_request() {
            return require_view_request;
        }

        public String getSendtime() {
            return sendtime;
        }

        public String getTotal_files_size() {
            return total_files_size;
        }

        public String getUcn() {
            return ucn;
        }

        public String getUnique_id() {
            return unique_id;
        }

        public String getUserno() {
            return userno;
        }

        /**
         * Returns the same list reference the setter stored, with no copy, so changes made through
         * it are visible in this object.
         */
        public List<?> getFiles() {
            return files;
        }

        /**
         * Returns the stored list itself, possibly null; editing it edits this record's
         * recipients.
         */
        public List<TargetBean> getTarget() {
            return target;
        }

        public List<?> getVideos() {
            return videos;
        }

        public void setCn(String cn) {
            this.cn = cn;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setDate_timestamp(String date_timestamp) {
            this.date_timestamp = date_timestamp;
        }

        public void setFrom(FromBean from) {
            this.from = from;
        }

        public void setMemo(String memo) {
            this.memo = memo;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setName1(String name1) {
            this.name1 = name1;
        }

        public void setNext_item(String next_item) {
            this.next_item = next_item;
        }

        public void setNo(Object no) {
            this.no = no;
        }

        public void setPrev_item(String prev_item) {
            this.prev_item = prev_item;
        }

        public void setReadtime(Object readtime) {
            this.readtime = readtime;
        }

        public void setRequire_view_request(Object require_view_request) {
            this.require_view_request = require_view_request;
        }

        public void setSendtime(String sendtime) {
            this.sendtime = sendtime;
        }

        public void setTotal_files_size(String total_files_size) {
            this.total_files_size = total_files_size;
        }

        public void setUcn(String ucn) {
            this.ucn = ucn;
        }

        public void setUnique_id(String unique_id) {
            this.unique_id = unique_id;
        }

        public void setUserno(String userno) {
            this.userno = userno;
        }

        /**
         * Stores the caller's list reference directly rather than a copy.
         */
        public void setFiles(List<?> files) {
            this.files = files;
        }

        /**
         * Keeps the caller's list reference, so later changes the caller makes to that list show
         * up here.
         */
        public void setTarget(List<TargetBean> target) {
            this.target = target;
        }

        public void setVideos(List<?> videos) {
            this.videos = videos;
        }

        /**
         * Sender details, with parallel plain, long-English, short-English and language-specific
         * variants of group, name and position.
         */
        public static class FromBean {

            private String group;
            private String group_eng_full;
            private String group_eng_short;
            private String group_lang;
            private String hid;
            private String iid;
            private String name;
            private String name_eng_full;
            private String name_eng_short;
            private String name_lang;
            private String position;
            /**
             * The position variants are Object while position itself is a String, so these three
             * need a cast before string use.
             */
            private Object position_eng_full;
            private Object position_eng_short;
            private Object position_lang;

            public String getGroup() {
                return group;
            }

            public String getGroup_eng_full() {
                return group_eng_full;
            }

            public String getGroup_eng_short() {
                return group_eng_short;
            }

            public String getGroup_lang() {
                return group_lang;
            }

            public String getHid() {
                return hid;
            }

            public String getIid() {
                return iid;
            }

            public String getName() {
                return name;
            }

            public String getName_eng_full() {
                return name_eng_full;
            }

            public String getName_eng_short() {
                return name_eng_short;
            }

            public String getName_lang() {
                return name_lang;
            }

            public String getPosition() {
                return position;
            }

            public Object getPosition_eng_full() {
                return position_eng_full;
            }

            public Object getPosition_eng_short() {
                return position_eng_short;
            }

            public Object getPosition_lang() {
                return position_lang;
            }

            public void setGroup(String group) {
                this.group = group;
            }

            public void setGroup_eng_full(String group_eng_full) {
                this.group_eng_full = group_eng_full;
            }

            public void setGroup_eng_short(String group_eng_short) {
                this.group_eng_short = group_eng_short;
            }

            public void setGroup_lang(String group_lang) {
                this.group_lang = group_lang;
            }

            public void setHid(String hid) {
                this.hid = hid;
            }

            public void setIid(String iid) {
                this.iid = iid;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setName_eng_full(String name_eng_full) {
                this.name_eng_full = name_eng_full;
            }

            public void setName_eng_short(String name_eng_short) {
                this.name_eng_short = name_eng_short;
            }

            public void setName_lang(String name_lang) {
                this.name_lang = name_lang;
            }

            public void setPosition(String position) {
                this.position = position;
            }

            public void setPosition_eng_full(Object position_eng_full) {
                this.position_eng_full = position_eng_full;
            }

            public void setPosition_eng_short(Object position_eng_short) {
                this.position_eng_short = position_eng_short;
            }

            public void setPosition_lang(Object position_lang) {
                this.position_lang = position_lang;
            }
        }

        /**
         * Per-recipient entry holding read state and user identifiers, all plain stored values.
         */
        public static class TargetBean {

            /**
             * Object-typed like several RowsBean fields; check its runtime type before
             * interpreting it.
             */
            private Object flag;
            private String readtime;
            /**
             * A second, separate string next to readtime. The class neither links nor derives one
             * from the other, and each is set on its own.
             */
            private String readtime_;
            /**
             * Camel-case field names here, unlike the underscore style in RowsBean and FromBean;
             * getter and setter names follow each field exactly.
             */
            private String userCn;
            private String userNo;
            private String username;

            public Object getFlag() {
                return flag;
            }

            public String getReadtime() {
                return readtime;
            }

            public String getReadtime_() {
                return readtime_;
            }

            public String getUserCn() {
                return userCn;
            }

            public String getUserNo() {
                return userNo;
            }

            public String getUsername() {
                return username;
            }

            public void setFlag(Object flag) {
                this.flag = flag;
            }

            public void setReadtime(String readtime) {
                this.readtime = readtime;
            }

            public void setReadtime_(String readtime_) {
                this.readtime_ = readtime_;
            }

            public void setUserCn(String userCn) {
                this.userCn = userCn;
            }

            public void setUserNo(String userNo) {
                this.userNo = userNo;
            }

            public void setUsername(String username) {
                this.username = username;
            }
        }
    }
}
