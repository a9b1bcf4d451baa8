/*
 * Feeds a list of IndexedLabel items to a list view. Each row shows the item's code as text and an
 * icon that Glide loads from the item's index, with a default-avatar placeholder. Rows are
 * recycled, with a ViewHolder cached in each view's tag.
 */
package app.messenger;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
	private Context context;
	private ImageOptions imageOptions;
	private ArrayList<IndexedLabel> items = new ArrayList<IndexedLabel>();

	public MenuAdapter(Context ctx, ArrayList<IndexedLabel> list) {
		context = ctx;
		// The list is kept by reference, so callers must call notifyDataSetChanged after they
		// change it.
		items = list;
		imageOptions = new ImageOptions().placeholder(AvatarDefaults.DEFAULT_AVATAR);
	}
	/**
	 * Returns the label, while the row displays the code.
	 */
	public String getItemKey(int pos) {
		return items.get(pos).getLabel();
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not stay with an item when the list changes.
		return position;
	}

	private static class ViewHolder {
		TextView title;
		ImageView icon;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		IndexedLabel item = items.get(position);
		if (v == null){
			// The context must be an Activity; any other context makes this cast throw.
			LayoutInflater vi = ((Activity)context).getLayoutInflater();
			v = vi.inflate(R.layout.kb_popup_menu_more_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) v.findViewById(R.id.kb_icMoreitem);
			holder.title = (TextView) v.findViewById(R.id.kb_titleMoreitem);
			v.setTag(holder);
		} else {
			// A recycled row reuses its cached holder, so findViewById runs only once per row
			// view.
			holder = (ViewHolder) v.getTag();
		}
		holder.title.setText(item.getCode());
		// A new request into the same ImageView replaces any pending load left from the row's
		// earlier position.
		GlideHelper.getGlideRequests(context).load(
				item.getIndex()).apply(imageOptions).into(holder.icon);
		return v;
	}

}
