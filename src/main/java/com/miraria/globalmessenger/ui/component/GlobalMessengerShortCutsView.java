/*
 * Builds a set of equal-weight shortcut items from a ShortCutsResponse and reports taps to one
 * delegate. setShortCuts hides the view for a null or empty response and otherwise rebuilds every
 * child from the list. Each item's click handler reads the delegate when tapped, so setDelegate
 * may be called before or after setShortCuts.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.packetver2.ShortCutsResponse;

public class GlobalMessengerShortCutsView extends LinearLayout {

	private ShortCutsResponse shortCutsResponse;
	private OnShortCutClickListener delegate;

	public GlobalMessengerShortCutsView(Context context) {
		this(context, null, 0);
	}

	public GlobalMessengerShortCutsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GlobalMessengerShortCutsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
	}

	public void setDelegate(OnShortCutClickListener listener) {
		this.delegate = listener;
	}

	public void setShortCuts(ShortCutsResponse result) {
		this.shortCutsResponse = result;
		if (shortCutsResponse != null && shortCutsResponse.getShortCutsList().size() > 0) {
			setVisibility(VISIBLE);
		} else {
			// The early return skips removeAllViews, so items from a previous call stay attached
			// but hidden.
			setVisibility(GONE);
			return;
		}

		this.removeAllViews();

		final LayoutInflater vi = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int shortCutSize = result.getShortCutsList().size();
		// For example, four shortcuts give a weight of 0.25 each; with a width of 0, the row's
		// width is split equally among them.
		float weight1 = 1f / shortCutSize * 1.0f;
		int padding = super.getContext().getResources().getDimensionPixelSize(R.dimen.margin_10_dim);
		for(int i=0; i<result.getShortCutsList().size(); i++) {
			final ShortCutsResponse.ShortCut shortCut = result.getShortCutsList().get(i);
			// Inflating without a parent drops the root's layout attributes, so the params and
			// padding set below replace them.
			View shortCutItem = vi.inflate(R.layout.cell_shortcut_item, null);
			LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight1);
			shortCutItem.setPadding(padding, padding, padding, padding);
			shortCutItem.setLayoutParams(params);

			TextView nameTextView = (TextView) shortCutItem.findViewById(R.id.tv_name);
			nameTextView.setText(shortCut.getName());
			// shortCut is a fresh final per iteration, so each listener reports its own item.
			shortCutItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(delegate != null) {
						delegate.onShortCutClick(shortCut);
					}
				}
			});
			addView(shortCutItem);
		}
	}

	public interface OnShortCutClickListener {
		public void onShortCutClick(ShortCutsResponse.ShortCut shortCut);
	}
}
