/*
 * Wraps a text and an integer flags value that can be passed between components as a Parcelable,
 * and checks the text for code letters. The text counts as valid only when it contains none of the
 * capital letters G, L or A. setTextAndValidate replaces the text and returns the result of that
 * check in one call.
 */
package com.miraria.globalmessenger.provider;

import android.os.Parcel;
import android.os.Parcelable;

public class CodeFlags implements Parcelable {
	private int flags;
	private String text;

	public CodeFlags(String text) {
		this(text, 0);
	}

	/**
	 * Case-sensitive substring test, so "a" does not match; the text must be non-null.
	 */
	public static boolean containsCodeA(String text) {
		return text.contains("A");
	}

	private boolean validateText() {

		return isValid();
	}

	/**
	 * The system user has the fixed key 99999.
	 */
	public static boolean isSpecialKey(String key) {
		return "99999".equals(key);
	}

	public static boolean containsCodeL(String text) {
		return text.contains("L");
	}

	public static boolean containsCodeG(String text) {
		return text.contains("G");
	}

	public final boolean setTextAndValidate(String text) {
		this.text = text;

		return validateText();
	}

	/**
	 * Example: "XYZ" is valid, while "GX" is not because it contains G.
	 */
	public boolean isValid() {
		return !hasCodeG() && !hasCodeL() && !hasCodeA();
	}

	public boolean hasCodeG() {
		return containsCodeG(text);
	}

	public boolean hasCodeA() {
		return containsCodeA(text);
	}

	public boolean hasCodeL() {
		return containsCodeL(text);
	}

	public static final Creator<CodeFlags> CREATOR = new Creator<CodeFlags>() {
		@Override
		public CodeFlags createFromParcel(Parcel in) {
			return new CodeFlags(in);
		}

		@Override
		public CodeFlags[] newArray(int size) {
			return new CodeFlags[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the Parcel constructor, which reads flags first and then
		// text.
		out.writeInt(this.flags);
		out.writeString(this.text);
	}

	public CodeFlags(int flags) {
		this("", flags);
	}

	public CodeFlags(String text, int flags) {
		this.flags = flags;
		this.text = text;
	}

	protected CodeFlags(Parcel in) {
		this.flags = in.readInt();
		this.text = in.readString();
	}
}
