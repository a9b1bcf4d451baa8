/*
 * Parcelable node with key, label, description, url and active-url strings plus a list of
 * EmoticonItem children. writeToParcel flattens the strings and then the children. The Parcel
 * constructor, reached through CREATOR, rebuilds the strings and restores the children with
 * EmoticonItem.CREATOR.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelableTreeNode implements Parcelable{

    private String key;
    private String label;
    private String description;
    private String url;
    private String activeUrl;

    /**
     * Starts as an empty list, so addChild and getChildren work on a node built with the
     * no-argument constructor. getChildren returns this same list, so changes made through it show
     * up in the node.
     */
    private ArrayList<EmoticonItem> children = new ArrayList<EmoticonItem>();

    public ParcelableTreeNode(){

    }

    public void setKey(String key) {
        this.key = key;
    }

    public ArrayList<EmoticonItem> getChildren() {
        return children;
    }



    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    /** The icon of the category while it is selected. */
    public void setActiveUrl(String activeUrl) {
        this.activeUrl = activeUrl;
    }

    public String getActiveUrl() {
        return activeUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        // Returns 0, reporting no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in the order key, label, url, description, active url. The Parcel constructor
        // must read them in that same order.
        dest.writeString(this.key);
        dest.writeString(this.label);
        dest.writeString(this.url);
        dest.writeString(this.description);
        dest.writeString(this.activeUrl);

        // Written after the five strings. A null list is written as a null marker and read back as
        // null.
        dest.writeTypedList(this.children);
    }

    public final void addChild(EmoticonItem child) {
        this.children.add(child);
    }

    protected ParcelableTreeNode(Parcel in) {
        this.key = in.readString();
        this.label = in.readString();
        this.url = in.readString();
        this.description = in.readString();
        this.activeUrl = in.readString();

        // Replaces the field's initial empty list with one built by EmoticonItem.CREATOR from the
        // typed list written last.
        this.children = in.createTypedArrayList(EmoticonItem.CREATOR);
    }

    public static final Parcelable.Creator<ParcelableTreeNode> CREATOR = new Parcelable.Creator<ParcelableTreeNode>() {
        public ParcelableTreeNode createFromParcel(Parcel source) {
            return new ParcelableTreeNode(source);
        }

        // Lets the framework allocate arrays of this type; every entry starts as null.
        public ParcelableTreeNode[] newArray(int size) {
            return new ParcelableTreeNode[size];
        }
    };
}
