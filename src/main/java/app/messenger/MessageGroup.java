/*
 * Parcelable group holding a label, an integer code, an optional note, and lists of place
 * suggestions and media items. Identity is the code alone: equals and hashCode ignore the text and
 * the lists, so two groups with the same code match in sets and maps. The parcel constructor
 * rebuilds a group written by writeToParcel.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MessageGroup implements Parcelable {
    private String label;
    private int code;
    private String note = null;
    private ArrayList<PlaceSuggestion> items;
    private ArrayList<MediaItem> attachments;

    public static final Creator<MessageGroup> CREATOR = new Creator<MessageGroup>() {
        @Override
        public MessageGroup createFromParcel(Parcel in) {
            return new MessageGroup(in);
        }

        @Override
        public MessageGroup[] newArray(int size) {
            return new MessageGroup[size];
        }
    };

    public void setNote(String str) {
        this.note = str;
    }

    /**
     * Returns the live list, so a caller's changes alter this group directly.
     */
    public ArrayList<MediaItem> getAttachments() {
        return this.attachments;
    }

    public void setLabel(String str) {
        this.label = str;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public boolean equals(Object obj) {
        // Groups with equal codes are equal even when their labels, notes or lists differ.
        return obj instanceof MessageGroup && this.code == ((MessageGroup) obj).code;
    }

    public String getNote() {
        return nullToEmpty(this.note);
    }

    @Override
    public int hashCode() {
        return this.code;
    }

    public String getLabel() {
        return nullToEmpty(this.label);
    }

    public ArrayList<PlaceSuggestion> getItems() {
        return this.items;
    }

    /**
     * Starts with empty lists; the parcel constructor builds its lists from the parcel instead.
     */
    public MessageGroup() {
        this.items = new ArrayList<>();
        this.attachments = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeInt(this.code);
        dest.writeString(this.note);
        dest.writeTypedList(this.items);
        dest.writeTypedList(this.attachments);
    }

    /**
     * Shared by getLabel and getNote so that a null field reads as an empty string, while the
     * field itself stays null and is written to the parcel as null.
     */
    private static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Must read in writeToParcel's order: label, code, note, items, attachments; reordering either
     * side corrupts every later field.
     */
    protected MessageGroup(Parcel in) {
        this.label = in.readString();
        this.code = in.readInt();
        this.note = in.readString();
        this.items = in.createTypedArrayList(PlaceSuggestion.CREATOR);
        this.attachments = in.createTypedArrayList(MediaItem.CREATOR);
    }
}
