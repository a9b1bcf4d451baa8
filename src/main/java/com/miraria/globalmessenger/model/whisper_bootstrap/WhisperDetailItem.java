/*
 * Holds one message of a whisper conversation, with an optional attached file, and can be passed
 * between Android components as a Parcelable. The memo is kept in four forms: raw, HTML, plain
 * text and a plain-text preview capped at 500 characters. setMemo derives them, and the getters
 * rebuild any that are empty. Identity comes from getPrimaryKey, which equals and hashCode share,
 * so a file message is keyed by its file and any other message by unique_id. Timestamps, user keys
 * and download paths are derived from string fields on demand, and parse failures become 0 or an
 * empty string.
 */
package com.miraria.globalmessenger.model.whisper_bootstrap;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.messenger.AudioStatusEvent;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.service.MessengerCenterService;

import java.net.URLDecoder;
import java.util.Locale;

/**
 * <pre>
 * entity of whisper chat conversation
 * </pre>
 */
public class WhisperDetailItem implements AudioStatusEvent, Parcelable {

    private String cn;
    private String no;
    private String from;
    private String sendtime;
    private String readtime;

    /**
     * Derives the HTML and plain-text forms with HangulViewUtils, filling each one only while it
     * is still empty, then takes the preview from the plain text; memo itself is assigned last.
     * The lazy getters call this with the current memo to fill empty derived forms.
     */
    public void setMemo(String memo) {
        if(TextUtils.isEmpty(plainTextMemo))
        plainTextMemo = HangulViewUtils.stripHtml(memo);
        if(TextUtils.isEmpty(memoWillShowHtml))
        memoWillShowHtml  = HangulViewUtils.toHtml(memo);

        // the short preview keeps at most the first 500 characters
        if(!TextUtils.isEmpty(plainTextMemo) && plainTextMemo.length() >500)
            shortPlainMemo = plainTextMemo.substring(0,500);
        else
            shortPlainMemo = plainTextMemo;


        this.memo = memo;
    }

    private String memo;
    /**
     * Derived from memo by setMemo and written to the parcel with it, so a restored item keeps
     * them without recomputing.
     */
    private String memoWillShowHtml;
    private String shortPlainMemo;
    private String plainTextMemo;

    private String uto;
    private String ucn;

    public void setMg_readtime(String mg_readtime) {
        this.mg_readtime = mg_readtime;
    }

    private String mg_readtime;
    private String id;
    private String name;
    private String me;

    public void setIsme(int isme) {
        this.isme = isme;
    }

    public int getIsme() {
        return isme;
    }

    private int isme;
    private String unique_id;
    private String time;
    /**
     * When non-null, the attached file decides the primary key instead of unique_id.
     */
    private FileEntity file;
    /**
     * Kept as the received string; getTimestamp parses it as seconds and returns milliseconds.
     */
    private String timestamp;
    /**
     * status and localFile back the AudioStatusEvent overrides; the FileEntity carries its own
     * separate status, progress and local file.
     */
    private int status;
    private int process;
    private String localFile;

    /**
     * Display flags for the chat row; they are parcelled but play no part in equality.
     */
    private boolean isShowDate;
    private boolean isShowTime;
    private boolean isShowName;

    public WhisperDetailItem() {
    }

    /**
     * Decodes percent-encoding as UTF-8; any exception, including one from a null text or a
     * malformed escape, returns the input unchanged.
     */
    private String urlDecode(String text) {
        try {

            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception ex) {
            return text;
        }
    }

    /**
     * Two items are equal when their primary keys match, so a file message is identified by its
     * file, not by unique_id. An item whose primary key is null equals only itself, and hashCode
     * follows the primary key.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof WhisperDetailItem) {
            WhisperDetailItem item = (WhisperDetailItem) o;
            String key = getPrimaryKey();
            return item == this || (key != null && key.equals(item.getPrimaryKey()));
        }
        // For null or any other type this falls back to Object identity, which cannot match, so
        // the result is false.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        String key = getPrimaryKey();
        return key == null ? 0 : key.hashCode();
    }

    public String getCn() {
        return cn;
    }

    /**
     * Builds "<groupware dir>/<file_no>.<name>": file_no 12 and filename report.pdf give
     * "<dir>/12.report.pdf". Returns an empty string when there is no file, and keeps the raw
     * filename if FileUtils.getSafeFileName throws.
     */
    public String getDownloadDestinationPath(Context context) {

        if (getFile() == null)
            return "";
        String tempFile = getFile().getFilename();
        try {
            tempFile = FileUtils.getSafeFileName(getFile().getFilename());
        } catch (Exception ignored) {
        }
        return String.format(Locale.ENGLISH, "%s/%s",
                FileStorage.getGroupwareDir(context),
                getFile().getFile_no() + "." + tempFile);
    }

    public FileEntity getFile() {
        return file;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Declared as Object although id is a String, so callers must cast it to use it as text.
     */
    public Object getId() {
        return id;
    }

    @Override
    public String getLocalFile() {
        return localFile;
    }

    public String getMe() {
        return me;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * Fills the HTML form on first use: with a non-empty memo it reruns setMemo, otherwise it
     * stores an empty string.
     */
    public String getMemoWillShowHtml() {
        if(TextUtils.isEmpty(memoWillShowHtml)){
            if(!TextUtils.isEmpty(memo))
                setMemo(getMemo());
            else
                memoWillShowHtml = "";

        }

        return memoWillShowHtml;
    }

    public String getMg_readtime() {
        return mg_readtime;
    }

    public String getName() {
        return name;
    }

    public String getNo() {
        return no;
    }

    /**
     * get plain text memo
     *
     * @return plain text memo
     */
    public String getPlainTextMemo() {
        // Same lazy fill as getMemoWillShowHtml; rerunning setMemo may also fill the other empty
        // derived forms.
        if(TextUtils.isEmpty(plainTextMemo)){
            if(!TextUtils.isEmpty(memo))
                setMemo(getMemo());
            else
                plainTextMemo = "";

        }

        return plainTextMemo;
    }

    @Override
    public String getPrimaryKey() {
        if (getFile() == null)
            return unique_id;
        else
            return getFile().file_cn + "_" + getFile().file_no;
    }

    public int getProcess() {
        return process;
    }

    public String getReadtime() {
        return readtime;
    }

    public String getSendtime() {
        return sendtime;
    }

    public String getShortPlainMemo() {
        // Same lazy fill as the other memo getters; an empty memo leaves the preview as an empty
        // string.
        if(TextUtils.isEmpty(shortPlainMemo)){
            if(!TextUtils.isEmpty(memo))
                setMemo(getMemo());
            else
                shortPlainMemo = "";

        }
        return shortPlainMemo;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    /**
     * Parses the stored string as whole seconds and scales it to milliseconds, so "1500" becomes
     * 1500000. A null, empty or non-numeric value returns 0 instead of throwing.
     */
    public long getTimestamp() {
        long longValue;

        try {
            longValue = Long.parseLong(timestamp);
        } catch (Exception ignored) {
            return 0;
        }

        return longValue * 1000;
    }

    public String getUcn() {
        return ucn;
    }

    public String getUnique_id() {
        return unique_id;
    }

    /**
     * Joins cn and from as numbers, with cn zero-padded to three digits. On a version-one server
     * from is padded to five digits, so cn 7 and from 42 give "00700042"; otherwise it is unpadded
     * and gives "00742". Any parse failure is logged and returns an empty string.
     */
    public String getUserKey(Context context) {
        try {
            if (MessengerCenterService.isServerVersionOne(context)) {

                return String.format(Locale.ENGLISH, "%03d%05d",
                        Integer.parseInt(cn),
                        Integer.parseInt(from)
                );
            } else {

                return String.format(Locale.ENGLISH, "%03d%d",
                        Integer.parseInt(cn),
                        Integer.parseInt(from)
                );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public String getUto() {
        return uto;
    }

    /**
     * True when the preview is shorter than the full plain text, which setMemo produces only for
     * plain text over 500 characters. Returns false while plainTextMemo is still empty, because
     * that check runs before getShortPlainMemo can trigger a lazy fill.
     */
    public boolean isMessageBodyTrim() {
        return !TextUtils.isEmpty(plainTextMemo) && !TextUtils.isEmpty(getShortPlainMemo()) && plainTextMemo.length() > getShortPlainMemo().length();
    }

    public boolean isShowDate() {
        return isShowDate;
    }

    public boolean isShowName() {
        return isShowName;
    }

    public boolean isShowTime() {
        return isShowTime;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public void setFile(FileEntity file) {
        this.file = file;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public void setMe(String me) {
        this.me = me;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public void setReadtime(String readtime) {
        this.readtime = readtime;
    }

    public void setSendtime(String sendtime) {
        this.sendtime = sendtime;
    }

    public void setShowDate(boolean showDate) {
        isShowDate = showDate;
    }

    public void setShowName(boolean showName) {
        isShowName = showName;
    }

    public void setShowTime(boolean showTime) {
        isShowTime = showTime;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUcn(String ucn) {
        this.ucn = ucn;
    }

    public void setUnique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    public void setUto(String uto) {
        this.uto = uto;
    }

    /**
     * File attached to a whisper message, with its download status and progress
     */
    public static class FileEntity implements AudioStatusEvent, Parcelable {

        private String filename;
        private String filesize;
        private String filepath;


        private String file_no;
        private String link;
        private String file_cn;
        private boolean is_office;
        private boolean is_photo;
        private String ext_map;
        private boolean is_voice;
        private String file_dir;
        private String size;

        private boolean remote_server;
        private boolean remote_file_exist;
        private String linkdownload;
        private int status;
        private int process;
        private String localFile;


        /**
         * Both remote flags start true here; the Parcel constructor takes them from the parcel
         * instead.
         */
        public FileEntity() {
            remote_server = true;
            remote_file_exist = true;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field
         * needs the same change in both, or every later value lands in the wrong field. Booleans
         * travel as one byte, and any non-zero byte means true.
         */
        protected FileEntity(Parcel in) {
            file_no = in.readString();
            file_cn = in.readString();
            filename = in.readString();
            filesize = in.readString();
            filepath = in.readString();
            link = in.readString();
            is_office = in.readByte() != 0;
            is_photo = in.readByte() != 0;
            ext_map = in.readString();
            is_voice = in.readByte() != 0;
            file_dir = in.readString();
            size = in.readString();
            remote_server = in.readByte() != 0;
            remote_file_exist = in.readByte() != 0;
            linkdownload = in.readString();
            status = in.readInt();
            localFile = in.readString();
            process = in.readInt();
        }


        /**
         * Android finds this static field by name to rebuild FileEntity objects, including the one
         * nested inside WhisperDetailItem.
         */
        public static final Creator<FileEntity> CREATOR = new Creator<FileEntity>() {
            @Override
            public FileEntity createFromParcel(Parcel in) {
                return new FileEntity(in);
            }

            @Override
            public FileEntity[] newArray(int size) {
                return new FileEntity[size];
            }
        };

        /**
         * Same path rule as WhisperDetailItem.getDownloadDestinationPath, without the null-file
         * check because it runs on the entity itself.
         */
        public String getDownloadDestinationPath(Context context) {

            String tempFile = getFilename();
            try {
                tempFile = FileUtils.getSafeFileName(getFilename());
            } catch (Exception ignored) {
            }
            return String.format(Locale.ENGLISH, "%s/%s",
                    FileStorage.getGroupwareDir(context),
                    getFile_no() + "." + tempFile);
        }

        public String getExt_map() {
            return ext_map;
        }

        /**
         * Replaces a null or empty file_cn with an empty string and stores it, so later reads
         * through this getter do not return null.
         */
        public String getFile_cn() {
            if (TextUtils.isEmpty(file_cn))
                file_cn = "";
            return file_cn;
        }

        public String getFile_dir() {
            return file_dir;
        }

        public String getFile_no() {
            return file_no;
        }

        public String getFilename() {
            return filename;
        }

        public String getFilepath() {
            return filepath;
        }

        public String getFilesize() {
            return filesize;
        }

        public boolean getIs_office() {
            return is_office;
        }

        public boolean getIs_photo() {
            return is_photo;
        }

        public boolean getIs_voice() {
            return is_voice;
        }

        public String getLink() {
            return link;
        }

        public String getLinkdownload() {
            return linkdownload;
        }

        @Override
        public String getLocalFile() {
            return localFile;
        }

        @Override
        public String getPrimaryKey() {
            // Example: file_cn 3 and file_no 45 give "3_45"; WhisperDetailItem.getPrimaryKey
            // builds the same key from the same two fields.
            return file_cn + "_" + file_no;
        }

        public int getProcess() {
            return process;
        }

        public boolean getRemote_file_exist() {
            return remote_file_exist;
        }

        public boolean getRemote_server() {
            return remote_server;
        }

        public String getSize() {
            return size;
        }

        @Override
        public int getStatus() {
            return status;
        }

        public void setFilepath(String filepath) {
            this.filepath = filepath;
        }

        public void setLinkdownload(String linkdownload) {
            this.linkdownload = linkdownload;
        }

        public void setLocalFile(String localFile) {
            this.localFile = localFile;
        }

        public void setProcess(int process) {
            this.process = process;
        }

        @Override
        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order is the read order of FileEntity(Parcel).
            dest.writeString(file_no);
            dest.writeString(file_cn);
            dest.writeString(filename);
            dest.writeString(filesize);
            dest.writeString(filepath);
            dest.writeString(link);
            dest.writeByte((byte) (is_office ? 1 : 0));
            dest.writeByte((byte) (is_photo ? 1 : 0));
            dest.writeString(ext_map);
            dest.writeByte((byte) (is_voice ? 1 : 0));
            dest.writeString(file_dir);
            dest.writeString(size);
            dest.writeByte((byte) (remote_server ? 1 : 0));
            dest.writeByte((byte) (remote_file_exist ? 1 : 0));
            dest.writeString(linkdownload);
            dest.writeInt(status);
            dest.writeString(localFile);
            dest.writeInt(process);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes fields in the order WhisperDetailItem(Parcel) reads them back. The derived memo
        // forms are included, so a restored item keeps them without rerunning setMemo.
        dest.writeString(cn);
        dest.writeString(no);
        dest.writeString(from);
        dest.writeString(sendtime);
        dest.writeString(readtime);
        dest.writeString(memo);
        dest.writeString(memoWillShowHtml);
        dest.writeString(shortPlainMemo);
        dest.writeString(plainTextMemo);
        dest.writeString(uto);
        dest.writeString(ucn);
        dest.writeString(mg_readtime);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(me);
        dest.writeInt(isme);
        dest.writeString(unique_id);
        dest.writeString(time);
        // Written as a nested Parcelable, which records its class name and also lets a null file
        // round-trip.
        dest.writeParcelable(file, flags);
        dest.writeString(timestamp);
        dest.writeInt(status);
        dest.writeString(localFile);
        dest.writeInt(process);
        dest.writeByte((byte) (isShowDate ? 1 : 0));
        dest.writeByte((byte) (isShowTime ? 1 : 0));
        dest.writeByte((byte) (isShowName ? 1 : 0));
    }

    /**
     * Mirror of writeToParcel; any change to a field's position must be made in both.
     */
    protected WhisperDetailItem(Parcel in) {
        cn = in.readString();
        no = in.readString();
        from = in.readString();
        sendtime = in.readString();
        readtime = in.readString();
        memo = in.readString();
        memoWillShowHtml = in.readString();
        shortPlainMemo = in.readString();
        plainTextMemo = in.readString();
        uto = in.readString();
        ucn = in.readString();
        mg_readtime = in.readString();
        id = in.readString();
        name = in.readString();
        me = in.readString();
        isme = in.readInt();
        unique_id = in.readString();
        time = in.readString();
        // FileEntity's class loader is passed so the nested parcelable's class can be resolved
        // while reading.
        file = in.readParcelable(FileEntity.class.getClassLoader());
        timestamp = in.readString();
        status = in.readInt();
        localFile = in.readString();
        process = in.readInt();
        isShowDate = in.readByte() != 0;
        isShowTime = in.readByte() != 0;
        isShowName = in.readByte() != 0;
    }

    /**
     * Android finds this static field by name to rebuild items from a parcel.
     */
    public static final Creator<WhisperDetailItem> CREATOR = new Creator<WhisperDetailItem>() {
        @Override
        public WhisperDetailItem createFromParcel(Parcel in) {
            return new WhisperDetailItem(in);
        }

        @Override
        public WhisperDetailItem[] newArray(int size) {
            return new WhisperDetailItem[size];
        }
    };
}
