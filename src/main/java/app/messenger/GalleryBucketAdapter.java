/*
 * Fills a list of gallery buckets, each row showing an item's title and a Glide-loaded thumbnail
 * whose source is the item's description. getView inflates a row once and keeps its views in a
 * GalleryViewHolder stored as the view's tag, so recycled rows skip the findViewById lookups.
 * Counts and lookups go through the adapter's own items reference.
 */
package app.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GalleryBucketAdapter extends ArrayAdapter<LabeledItem> {
	private ArrayList<LabeledItem> items;
	private Context context;
	private LayoutInflater inflater;

	public GalleryBucketAdapter(Context context, ArrayList<LabeledItem> items, boolean checked) {
		// Resource id 0 is passed because getView inflates its own layout and never uses the
		// ArrayAdapter default.
		super(context, 0, items);
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// A null list yields an empty adapter instead of throwing.
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public LabeledItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		GalleryViewHolder viewHolder = null;
		LabeledItem galleryGroup = items.get(position);
		if (v == null) {
			v = inflater.inflate(LayoutIds.cell_list_gallery_media_chooser, parent, false);
			viewHolder = new GalleryViewHolder(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (GalleryViewHolder) v.getTag();
		}
		viewHolder.name.setText(items.get(position).getTitle());
		// Calling into on the same ImageView cancels any earlier Glide load for it, so a recycled
		// row does not keep a previous item's thumbnail.
		com.bumptech.glide.Glide.with(context).load(galleryGroup.getDescription()).into(viewHolder.thumbnail);
		return v;
	}

	class GalleryViewHolder {
		ImageView thumbnail;
		TextView name;

		public GalleryViewHolder(View v) {
			thumbnail = (ImageView) v.findViewById(ViewIds.imageViewFromMediaChooserBucketRowView);
			name = (TextView) v.findViewById(ViewIds.nameTextViewFromMediaChooserBucketRowView);
			TextView titleTxtView = (TextView) v.findViewById(ViewIds.tv_count);
		}
	}
}
