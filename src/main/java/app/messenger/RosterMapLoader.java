package app.messenger;

import android.content.Context;
import android.database.Cursor;

import com.miraria.globalmessenger.provider.RosterUser;

import java.util.Vector;

/**
 * Loads every user of the roster into a {@link ProviderRegistry} keyed by user key, so history
 * screens can show names and photos of the senders. The result Vector holds the registry at
 * index 0.
 */
public class RosterMapLoader<E> extends BaseLoader {

    public RosterMapLoader(Context context) {
        super(context);
    }

    @Override
    public Vector loadInBackground() {
        ProviderRegistry registry = new ProviderRegistry();
        Cursor cursor = getContext().getContentResolver().query(
                RosterUser.rosterUri.buildUpon().appendQueryParameter("query_contact_record", "true").build(),
                null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    registry.register(new RosterUser(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        Vector result = new Vector();
        result.add(registry);
        return result;
    }
}
