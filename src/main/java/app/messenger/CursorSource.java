/*
 * Contract for obtaining a Cursor by querying a given Uri.
 */
package app.messenger;

import android.database.Cursor;
import android.net.Uri;

interface CursorSource {
    Cursor query(Uri uri);
}
