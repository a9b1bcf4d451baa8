/*
 * Wraps an inflated search EditText and forwards each change, as the full current text, to one
 * optional listener. getSearchText and setSearchText read and write the same field, and
 * hideKeyboard dismisses the keyboard for it.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.miraria.bravotalk.R;
import com.miraria.core.util.KeyboardUtil;

public class GlobalMessengerSearchBarView extends FrameLayout {

	private EditText searchEditText;
	private OnSearchTextChangedListener listener;

	public GlobalMessengerSearchBarView(Context context) {
		this(context, null, 0);
	}

	public GlobalMessengerSearchBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GlobalMessengerSearchBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		final LayoutInflater vi = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.widget_global_messenger_search_bar, this, true);
		searchEditText = (EditText)findViewById(R.id.ed_search);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This sends the whole text rather than the changed range, so the listener gets
				// the complete query after every insert or delete. With no listener set, changes
				// are dropped, not queued.
				if(listener != null) {
					String searchText = searchEditText.getText().toString();
					listener.onSearchTextChanged(searchText);
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});
	}

	/**
	 * Replaces any previous listener; passing null stops notifications.
	 */
	public void setOnSearchBarViewTextChangedListener(OnSearchTextChangedListener listener) {
		this.listener = listener;
	}

	public String getSearchText() {
		return searchEditText.getText().toString();
	}

	/**
	 * setText fires the TextWatcher, so setting text here also reaches the listener, including
	 * when the text is empty.
	 */
	public void setSearchText(String text) {
		searchEditText.setText(text);
	}

	public void hideKeyboard() {
		KeyboardUtil.hideKeyboard(super.getContext(), searchEditText);
	}

	public interface OnSearchTextChangedListener {
		public void onSearchTextChanged(String text);
	}
}
