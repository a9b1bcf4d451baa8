/*
 * A parcelable id, title and description whose identity is the id alone, so two items with the
 * same id are equal whatever their text.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item with an id, a title and a description.
 *
 */
public class LabeledItem implements Parcelable {

	private  String title = null;
	private  int id = 0;
	private String description = null;

	public LabeledItem(int id, String title, String description) {
		this.id = id;
		// The title is normalized here, but the description stays null until it is read through
		// getDescription.
		this.title = nullToEmpty(title);
		this.description = description;
	}

	public String getTitle() {
		return nullToEmpty(title);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LabeledItem)) {
			return false;
		}
		LabeledItem that = (LabeledItem) obj;
		// Title and description are ignored, matching hashCode, which uses only the id.
		return this.id == that.id;
	}

	@Override
	public int hashCode() {
		return id;
	}


	public String getDescription() {
		return nullToEmpty(description);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the Parcel constructor: title, id, description.
		dest.writeString(title);
		dest.writeInt(id);
		dest.writeString(description);
	}

	
	/** Parcelable.Creator instance. */
	public static final Parcelable.Creator<LabeledItem> CREATOR = new Parcelable.Creator<LabeledItem>() {
		@Override
		public LabeledItem createFromParcel(Parcel in) {
			return new LabeledItem(in);
		}

		@Override
		public LabeledItem[] newArray(int size) {
			return new LabeledItem[size];
		}
	};

	protected LabeledItem(Parcel parcel) {
		// Reads without normalizing, so a null string written to the parcel comes back null; the
		// getters still return empty text.
		title = parcel.readString();
		id = parcel.readInt();
		description = parcel.readString();
	}
	
	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
}
