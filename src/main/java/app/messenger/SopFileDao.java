/*
 * Reads and writes SOP file records through the content provider. A single shared instance is
 * used. Each query chooses its provider behaviour with a query-parameter flag on the URI. Cursors
 * are always closed in a finally block, even when a query throws.
 */
package app.messenger;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miraria.globalmessenger.provider.SopFileRecord;

import java.util.Vector;

public class SopFileDao {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SopFileDao sopFileDao = null;

    private SopFileDao() {
    }

    public static SopFileDao getInstance() {
        if (null == sopFileDao) {
            sopFileDao = new SopFileDao();
        }
        return sopFileDao;
    }

    /**
     * Appends fileName and then fileKey as path segments and adds the lookup flag. For name
     * "a.pdf" and key "k1", the URI is CONTENT_URI/a.pdf/k1?GET_SOPFILE_BY_FILENAME_FILEKEY=true.
     * Only the first row is used. The method returns null when the cursor is null or empty.
     */
    public SopFileRecord findSopFile(Context context, String fileName, String fileKey) {
        SopFileRecord sopFileRecord = null;
        Cursor cursor = null;
        try {
            Uri contentUri = Uri.withAppendedPath(Uri.withAppendedPath(SopFileRecord.CONTENT_URI, fileName), fileKey);
            Uri uri = contentUri.buildUpon().appendQueryParameter("GET_SOPFILE_BY_FILENAME_FILEKEY", "true").build();
            final ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                sopFileRecord = new SopFileRecord(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sopFileRecord;
    }

    /**
     * Returns an empty vector, never null, when nothing matches or the provider returns no cursor.
     */
    public Vector<SopFileRecord> getDownloadedSopFiles(Context context) {
        Vector<SopFileRecord> vector = new Vector<SopFileRecord>();
        Cursor cursor = null;
        try {
            Uri uri = SopFileRecord.CONTENT_URI.buildUpon().appendQueryParameter("FETCH_SOP_FILE_DOWNLOADED", "true").build();
            final ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Uses do-while because moveToFirst has already placed the cursor on the first
                // row.
                do {
                    SopFileRecord sopFileRecord = new SopFileRecord(cursor);
                    vector.add(sopFileRecord);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return vector;
    }

    /**
     * Copies the name, key, type, size and date of the record into provider columns. The URI
     * returned by insert is not used.
     */
    public void insertSopFile(Context context, SopFileRecord sopFileRecord) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sopfile_file_name", sopFileRecord.getFileName());
        contentValues.put("sopfile_file_key", sopFileRecord.getFileKey());
        contentValues.put("sopfile_file_type", sopFileRecord.getFileType());
        contentValues.put("sopfile_file_size", sopFileRecord.getFileSize());
        contentValues.put("sopfile_date", sopFileRecord.getDate());
        final ContentResolver contentResolver = context.getContentResolver();
        contentResolver.insert(SopFileRecord.CONTENT_URI, contentValues);
    }

}
