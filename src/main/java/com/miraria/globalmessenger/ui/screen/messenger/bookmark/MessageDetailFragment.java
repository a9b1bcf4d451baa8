/*
 * Shows one message's full text in a link-aware text view and lets the user copy that whole text
 * to the clipboard. The copy happens on a long press of a link inside the text or a long press of
 * its container, and both paths place the same text and show the same confirmation toast.
 */
package com.miraria.globalmessenger.ui.screen.messenger.bookmark;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.garteno.lib.widget.typecellchat.AutoLinkTextView;

import app.messenger.WarningOverlayBase;

public class MessageDetailFragment extends WarningOverlayBase {
	/**
	 * Stores the text under the MESSAGE argument key, which onCreateView reads back; a fragment
	 * created without this factory has no arguments to read there.
	 */
	public static MessageDetailFragment newInstance(String message) {
		MessageDetailFragment fragment = new MessageDetailFragment();
		
		Bundle params = new Bundle();
		params.putString("MESSAGE", message);
		
		fragment.setArguments(params);
		
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_message_detail, container, false);
		
		String message = getArguments().getString("MESSAGE");
		
		AutoLinkTextView tvMessageDetail = v.findViewById(R.id.tv_message_detail);
		tvMessageDetail.setText(message);
		// A long press on a link copies the whole message, not just the link's text.
		tvMessageDetail.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
			@Override
			public void onLinkLongPress() {
				ClipboardManager clipboardManager = (ClipboardManager)getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
				clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.empty_string), message));
				
				Toast.makeText(getContext(), R.string.common_show_copy_clipboard_success, Toast.LENGTH_SHORT).show();
			}
		});
		
		v.findViewById(R.id.vg_tv_message_detail).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ClipboardManager clipboardManager = (ClipboardManager)getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
				clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.empty_string), message));
				
				Toast.makeText(getContext(), R.string.common_show_copy_clipboard_success, Toast.LENGTH_SHORT).show();
				
				// Returning true consumes the long press, so no further long-click handling runs
				// for this view.
				return true;
			}
		});
		
		return v;
	}
}
