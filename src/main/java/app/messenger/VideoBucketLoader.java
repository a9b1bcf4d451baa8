/*
 * Loads video entries from MediaStore on a background thread and passes them to a listener when
 * done. An id of -1 selects all videos and any other id a single bucket, newest first by
 * datetaken. The list always begins with an entry built from R.drawable.kb_choosevideo, and the
 * context is held weakly so a finished Activity is not kept alive.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.core.util.ActivityState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoBucketLoader extends AsyncTask<Void, Void, Void>
{
	private ArrayList<MediaItem> items;
	private WeakReference<Context> contextRef;
	private String bucketId;
	private Uri uri;
	private ResultListener listener;
	private String[] projection;
	private String sortColumn;
	private String bucketName;
	public VideoBucketLoader(Context ctx, int id, ResultListener listener)
	{
		this.uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// _data is listed twice, so the file path and the thumbnail path read later come from the
		// same column and are equal.
		this.projection = new String[] { "bucket_id", "bucket_display_name", "_data", "_id", "_data" };
		
		this.listener = listener;
		this.contextRef = new WeakReference(ctx);
		this.sortColumn = "datetaken";
		
		this.items = new ArrayList();
		this.bucketId = String.valueOf(id);
	}
	
	@Override
	protected Void doInBackground(Void... nothing)
	{
		Context ctx = (Context)this.contextRef.get();
		
		// If the context was already collected, nothing is queried and items stays empty.
		if(ctx == null)
		{
			return null;
		}
		
		MediaItem kk = new MediaItem(R.drawable.kb_choosevideo);
		items.add(kk);

		Cursor itemCursor = null;
		
		try
		{
			if("-1".equals(this.bucketId))
			{
				itemCursor = ctx.getContentResolver().query(this.uri, this.projection, null, null, this.sortColumn + " DESC");
				this.bucketName = ctx.getString(R.string.all_image);
			}
			else
			{
				itemCursor = ctx.getContentResolver().query(this.uri, this.projection, "bucket_id = ?", new String[] { this.bucketId }, this.sortColumn + " DESC");
				// Left empty so the name is taken from the first row's bucket_display_name below.
				this.bucketName = "";
			}
			
			// With no rows the listener still receives the kb_choosevideo entry, and a single
			// bucket's name stays empty.
			if((itemCursor != null) && (itemCursor.moveToFirst()))
			{
				// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
				// from the cursor.
				int bn = itemCursor.getColumnIndexOrThrow("bucket_display_name");
				int p = itemCursor.getColumnIndexOrThrow("_data");
				int id = itemCursor.getColumnIndexOrThrow("_id");
				int bi = itemCursor.getColumnIndexOrThrow("bucket_id");
				int tp = itemCursor.getColumnIndexOrThrow("_data");
				
				if (TextUtils.isEmpty(this.bucketName))
					this.bucketName = itemCursor.getString(bn);
				
				do
				{
					String path = itemCursor.getString(p);
					
					String _id = itemCursor.getString(id);
					itemCursor.getString(bi);
					String ttp = itemCursor.getString(tp);
					
					MediaItem threadPost = new MediaItem();
					threadPost.setBucketName(this.bucketName);
					threadPost.setFilePath(path);
					threadPost.setId(_id);
					threadPost.setMediaType(-1);
					threadPost.setThumbnailPath(ttp);
					
					this.items.add(threadPost);
				}
				while (itemCursor.moveToNext());
			}           
		}
		finally
		{
			if(itemCursor != null)
			{
				itemCursor.close();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void nothing)
	{
		if(this.listener == null)
		{
			return;
		}
		
		Context ctx = (Context)this.contextRef.get();
		
		if(ctx == null)
		{
			return;
		}
		
		// Results are dropped when the listener is null, the context was collected, or the context
		// is no longer alive.
		if(ActivityState.isContextAlive(ctx))
		{
			this.listener.onLoaded((Context)this.contextRef.get(), this.items, this.bucketName);
		}
	}
	
	public static abstract interface ResultListener
	{
		public abstract void onLoaded(Context context, ArrayList<MediaItem> items, String bucketName);
	}
}
