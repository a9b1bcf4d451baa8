/*
 * A singleton that reads and deletes location records through the locations content provider.
 * Reads query LOCATIONS_URI with a query parameter flag that selects what the provider returns,
 * and they copy the cursor rows into Vectors. Deletes skip the resolver and run directly on the
 * provider's writable database inside one transaction.
 */
package app.messenger;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miraria.globalmessenger.provider.LocationProvider;
import com.miraria.globalmessenger.provider.LocationRecord;
import com.miraria.globalmessenger.util.Logger2;

import java.util.Vector;

public class LocationHelper {
	private static LocationHelper instance;

	private LocationHelper() {
	}

	public static LocationHelper getInstance() {
		if (instance == null) {
			instance = new LocationHelper();
		}

		return instance;
	}

	public void warmUp(Context ctx) {
		// no-op
	}

	public Vector<String> getAllRoomKeys(Context ctx) {
		Vector<String> result = new Vector<String>();
		Cursor c = null;
		try {
			Uri uri = LocationRecord.LOCATIONS_URI.buildUpon().appendQueryParameter("GET_ALL_ROOM_KEY", "true").build();
			c = ctx.getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				do {
					// Only the loc_room_key column is read from each row; a null or empty cursor
					// yields an empty Vector.
					String rKey = c.getString(c.getColumnIndex("loc_room_key"));
					result.add(rKey);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	public Vector<LocationRecord> getLocationsByRoomKey(Context ctx, String roomKey) {
		Vector<LocationRecord> result = new Vector<LocationRecord>();
		Cursor c = null;
		try {
			// The room key is added as a path segment before the flag parameter.
			Uri uri = Uri.withAppendedPath(LocationRecord.LOCATIONS_URI, roomKey).buildUpon()
					.appendQueryParameter("GET_LOCATION_BY_ROOM_KEY", "true").build();
			c = ctx.getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				do {
					LocationRecord rec = new LocationRecord(c);
					result.add(rec);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	public void deleteLocations(Context applicationContext, Vector<LocationRecord> legacyLocations) {
		int i = 0;
		long begin = System.currentTimeMillis();

		ContentResolver resolver = applicationContext.getContentResolver();
		ContentProviderClient client = resolver.acquireContentProviderClient("com.miraria.bravotalk.locations");
		// getLocalContentProvider returns an object only for a provider in the same process, and
		// the cast then needs that object to be a LocationProvider.
		LocationProvider provider = (LocationProvider) client.getLocalContentProvider();
		boolean success = false;
		provider.beginWriteTransaction();
		try {
			LocationRecord rec = null;
			for (i = 0; i < legacyLocations.size(); i++) {
				rec = legacyLocations.get(i);

				String where = "loc_id=" + rec.getLocationId();
				provider.getWritableDb().delete("tb_location", where, null);
			}
			// Each row is deleted by its loc_id. success is true only if the loop finishes and the
			// mark call returns true, so endWriteTransaction gets false when an exception leaves
			// the loop.
			success = provider.markWritableSuccessful();
		} finally {
			provider.endWriteTransaction(success);
			// The client is released in finally whether or not the deletes succeeded.
			client.release();
		}

		Logger2.debug("LocationHelper", "delete time = " + (System.currentTimeMillis() - begin));
	}
}
