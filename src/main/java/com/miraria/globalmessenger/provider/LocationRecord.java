/*
 * Stores one location fix for a room: it is built from an android Location when recording and from
 * a Cursor when reading the locations table. toContentValues omits loc_id, leaving the id to the
 * provider, and setLocationId stores the id afterwards.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

public class LocationRecord {
	public static final Uri LOCATIONS_URI = Uri
			.parse("content://com.miraria.bravotalk.locations/tb_location");
	private long locationId;
	private String roomKey;
	private double latitude;
	private double longitude;
	private long timestamp;
	private float accuracy;

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put("loc_room_key", roomKey);
		values.put("loc_lat", latitude);
		values.put("loc_lon", longitude);
		values.put("loc_timestamp", timestamp);
		values.put("loc_accuracy", accuracy);

		return values;
	}

	public long getLocationId() {
		return locationId;
	}

	public void setLocationId(long id) {
		locationId = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public LocationRecord(String roomKey, Location location, long timestamp,
			float accuracy) {
		this.roomKey = roomKey;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// stored in seconds
		this.timestamp = timestamp / 1000L;
		this.accuracy = accuracy;
	}

	/**
	 * The timestamp read here is already in seconds and is not divided again.
	 */
	public LocationRecord(Cursor cursor) {
		locationId = cursor.getLong(cursor.getColumnIndex("loc_id"));
		roomKey = cursor.getString(cursor.getColumnIndex("loc_room_key"));
		latitude = cursor.getDouble(cursor.getColumnIndex("loc_lat"));
		longitude = cursor.getDouble(cursor.getColumnIndex("loc_lon"));
		timestamp = cursor.getLong(cursor.getColumnIndex("loc_timestamp"));
		accuracy = cursor.getFloat(cursor.getColumnIndex("loc_accuracy"));
	}
}
