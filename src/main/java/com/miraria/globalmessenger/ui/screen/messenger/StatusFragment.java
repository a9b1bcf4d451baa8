/*
 * Lists the selectable presence statuses, which are every PresenceStatus2 ordinal except the first
 * and last, highlights the one currently chosen, and reports a tapped status to the host activity.
 * The host must be a StatusActivity, which supplies the starting status, and must implement
 * StatusListener, which receives each choice; both are casts, so any other host fails with
 * ClassCastException. The click handler and the adapter both map list positions to ordinals by
 * adding one.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.PresenceStatus2;

import app.messenger.WarningOverlayBase;

public class StatusFragment extends WarningOverlayBase {
	public interface StatusListener {
		void onStatusSelected(int status);
	}

	/**
	 * Ordinal of the highlighted status, compared against each row's ordinal in getView.
	 */
	private int selectedStatus;
	private ListView listView;
	private StatusAdapter adapter;
	private StatusListener listener;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		selectedStatus = ((StatusActivity)getActivity()).getCurrentStatus();
		adapter = new StatusAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are ignored once onDetach has cleared the listener. Example: tapping
				// position 2 stores ordinal 3, repaints the rows so only that one uses the active
				// color, then reports 3.
				if (listener==null) return;
				selectedStatus = position + 1;
				adapter.notifyDataSetChanged();
				listener.onStatusSelected(selectedStatus);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host does not implement StatusListener.
		listener = (StatusListener)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView =  inflater.inflate(R.layout.fragment_status, container, false);
		listView = (ListView)rootView.findViewById(R.id.list_status);
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that clicks arriving after detach are not forwarded to the old activity.
		listener = null;
	}

	public static StatusFragment newInstance(Bundle args) {
		StatusFragment fragment = new StatusFragment();
		if (args != null) fragment.setArguments(args);
		return fragment;
	}

	public void reload() {
	}

	class StatusAdapter extends BaseAdapter {
		Context context;

		StatusAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Example: if PresenceStatus2.getCount() returns 6, four rows show, for ordinals 1 to 4.
		 */
		@Override
		public int getCount() {
			// the first and the last status are not listed
			return PresenceStatus2.getCount() - 2;
		}

		@Override
		public Object getItem(int position) {
			// Position 0 is ordinal 1, which skips the excluded first status.
			return PresenceStatus2.fromOrdinal(position + 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the holder of a recycled row when one is passed in; otherwise inflates and
			// tags a new row.
			TitleViewHolder holder = null;
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.cell_setting_status, parent, false);
				holder = new TitleViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (TitleViewHolder)convertView.getTag();
			}
			// From here on, position holds the ordinal, so the comparison below matches the value
			// the click handler stores.
			position++;
			PresenceStatus2 item = PresenceStatus2.fromOrdinal(position);
			holder.titleView.setText(item.getLabelRes());
			boolean enabled = selectedStatus == position;
			// getResources() belongs to the enclosing fragment, because this adapter is an inner
			// class.
			int color = getResources().getColor(enabled ? R.color.color_setting_status_text_active : R.color.color_setting_status_text_deactive);
			holder.titleView.setTextColor(color);
			return convertView;
		}
	}

	/**
	 * Caches the title view so that recycled rows skip findViewById.
	 */
	private static class TitleViewHolder{
		TextView titleView;

		TitleViewHolder(View v){
			titleView = (TextView)v.findViewById(R.id.tv_title);
		}
	}
}
