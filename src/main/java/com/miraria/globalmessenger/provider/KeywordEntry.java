/*
 * Keyword row holding a key id, a keyword and a client key. It is read from a cursor with P_
 * columns and written back through toContentValues.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.database.Cursor;

public class KeywordEntry {
	private String keyword;
	private String clientKey;

	public KeywordEntry(Cursor cursor) {
		cursor.getInt(cursor.getColumnIndex("P_ID"));
		keyId = cursor.getString(cursor.getColumnIndex("P_KEY_ID"));
		keyword = cursor.getString(cursor.getColumnIndex("P_KEYWORD"));
		clientKey = cursor.getString(cursor.getColumnIndex("P_CLIENT_KEY"));
	}

	private String keyId;

	public String getKeyId() {
		return keyId;
	}

	/**
	 * Writes only the three value columns and leaves out P_ID, so the row id is not part of the
	 * values. For an entry built with the two-argument constructor, clientKey is put as null.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("P_KEY_ID", keyId);
		contentValues.put("P_CLIENT_KEY", clientKey);
		contentValues.put("P_KEYWORD", keyword);
		return contentValues;
	}

	public String getKeyword() {
		return keyword;
	}

	public KeywordEntry(String keyId, String keyword) {
		this.keyId = keyId;
		this.keyword = keyword;
	}

	public KeywordEntry(String keyId, String keyword, String clientKey) {
		this.keyId = keyId;
		this.keyword = keyword;
		this.clientKey = clientKey;
	}
}
