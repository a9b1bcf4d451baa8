/*
 * Describes one emoticon by name, file path, keyboard code and tooltip, for use as an IEmoj item,
 * as a row in the content provider table addressed by EMOTICON_URI, and as a Parcelable. Every
 * field is a nullable string filled by the four-argument constructor, the setters or the Parcel
 * constructor. Equality compares all four fields.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garteno.lib.widget.popupmenuchat.emoj.IEmoj;

public class EmoticonItem implements Parcelable, IEmoj {
    public static final Uri EMOTICON_URI = Uri.parse("content://com.miraria.bravotalk.emoticons/tb_emoticon");
    private String emojiName; // 이모티콘 이름
    private String emojiFilePath;
    private String emojiKeyboard;
    private String emojiTooltip;


    public EmoticonItem(String name, String path, String keyboard, String tooltip) {
        this.emojiName = name;
        this.emojiFilePath = path;
        this.emojiKeyboard = keyboard;
        this.emojiTooltip = tooltip;

    }

    public void setEmojiKeyboard(String emojiCode) {
        this.emojiKeyboard = emojiCode;
    }

    public void setEmojiTooltip(String emojiTooltip) {
        this.emojiTooltip = emojiTooltip;
    }

    public void setEmojiFilePath(String emojiFilePath) {
        this.emojiFilePath = emojiFilePath;
    }

    public void setEmojiName(String emojiName) {
        this.emojiName = emojiName;
    }


    /**
     * Each key is a column name for the emoticon table and takes the field of the same name; null
     * fields are put as nulls rather than left out.
     */
    public ContentValues toContentValues() {
        ContentValues Data = new ContentValues();
        Data.put("emojiName", emojiName);
        Data.put("emojiFilePath", emojiFilePath);
        Data.put("emojiKeyboard", emojiKeyboard);
        Data.put("emojiTooltip", emojiTooltip);
        return Data;
    }


    @Override
    public boolean equals(Object o) {
        // An instance of a subclass also passes this check, so equality is decided only by the
        // four fields.
        if (!(o instanceof EmoticonItem)) return false;
        // TextUtils.equals treats two nulls as equal, so two items built with the no-argument
        // constructor compare equal.
        return TextUtils.equals(this.emojiName, ((EmoticonItem) o).emojiName) && TextUtils.equals(this.emojiFilePath, ((EmoticonItem) o).emojiFilePath) && TextUtils.equals(this.emojiKeyboard, ((EmoticonItem) o).emojiKeyboard) && TextUtils.equals(this.emojiTooltip, ((EmoticonItem) o).emojiTooltip);
    }

    /**
     * Leaves all four fields null until the setters run.
     */
    public EmoticonItem() {
    }


    public String getEmojiName() {
        return emojiName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEmojiFilePath() {
        return emojiFilePath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is name, path, keyboard, tooltip; the Parcel constructor must read the strings
        // back in this same order.
        dest.writeString(this.emojiName);
        dest.writeString(this.emojiFilePath);
        dest.writeString(this.emojiKeyboard);
        dest.writeString(this.emojiTooltip);

    }

    protected EmoticonItem(Parcel in) {
        this.emojiName = in.readString();
        this.emojiFilePath = in.readString();
        this.emojiKeyboard = in.readString();
        this.emojiTooltip = in.readString();
    }

    public static final Creator<EmoticonItem> CREATOR = new Creator<EmoticonItem>() {
        @Override
        public EmoticonItem createFromParcel(Parcel source) {
            return new EmoticonItem(source);
        }

        @Override
        public EmoticonItem[] newArray(int size) {
            return new EmoticonItem[size];
        }
    };
}
