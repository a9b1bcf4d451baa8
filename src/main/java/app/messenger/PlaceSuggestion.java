/*
 * Holds one place suggestion: an id, description, main text, image path, an int type and a
 * selected flag. It implements Parcelable so it can be passed between Android components.
 * writeToParcel writes the fields in a fixed order, the Parcel constructor reads them back in that
 * same order, and CREATOR is what Android calls to rebuild the object. getPath picks what to
 * display.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PlaceSuggestion implements Parcelable {
    private String placeId;
    private String description;
    private String mainText;
    private String imagePath;
    private int type;
    private boolean selected;

    public PlaceSuggestion(String placeId, String description, int type, boolean selected)
    {
        this.placeId = placeId;
        this.description = description;
        this.type = type;
        this.selected = selected;
    }

    public PlaceSuggestion(int type)
    {
        // Fills placeId with "-1", gives an empty description and leaves the item unselected,
        // keeping only the given type.
        this("-1", "", type, false);
    }

    /**
     * Leaves every field at its default: null strings, type 0 and not selected.
     */
    public PlaceSuggestion()
    {
    }

    public void setPlaceId(String placeId)
    {
        this.placeId = placeId;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPlaceId()
    {
        return this.placeId;
    }

    public String getDescription()
    {
        return this.description;
    }

    public int getType()
    {
        return this.type;
    }

    public boolean isSelected()
    {
        return selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly; a new field has to go at the
        // same position in both, or every later read gets the wrong value.
        dest.writeString(this.placeId);
        dest.writeString(this.description);
        dest.writeString(this.mainText);
        dest.writeInt(this.type);
        // Parcel has no boolean writer here, so the flag travels as byte 1 or 0.
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeString(this.imagePath);
    }

    protected PlaceSuggestion(Parcel in) {
        this.placeId = in.readString();
        this.description = in.readString();
        this.mainText = in.readString();
        this.type = in.readInt();
        // Any nonzero byte reads back as selected.
        this.selected = in.readByte() != 0;
        this.imagePath = in.readString();
    }


    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android finds this through the public static field named CREATOR when unparcelling, so the
     * name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<PlaceSuggestion> CREATOR = new Parcelable.Creator<PlaceSuggestion>() {
        @Override
        public PlaceSuggestion createFromParcel(Parcel source) {
            return new PlaceSuggestion(source);
        }

        @Override
        public PlaceSuggestion[] newArray(int size) {
            return new PlaceSuggestion[size];
        }
    };

    public void setType(int type) {
        this.type = type;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** The media file to show: the image path when one was set, otherwise the description. */
    public String getPath() {
        // TextUtils.isEmpty treats both null and "" as no image path.
        return TextUtils.isEmpty(imagePath) ? description : imagePath;
    }
}
