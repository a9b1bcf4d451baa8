/*
 * Dialog that lets the user choose a sort key (name, size or date) and a direction, stored as
 * "ASC" or "DESC" in SortOptions. onCreateView reads the stored options to preset the radio
 * buttons. Both save buttons write the chosen key's direction, notify the host activity through
 * SortListener and dismiss. Only the default button also calls save() on SortOptions. The listener
 * is set on attach and dropped on detach.
 */
package com.garteno.android.clouddiskexplorer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import androidx.fragment.app.DialogFragment;

import app.messenger.SortOptions;

public class SortDialogFragment extends DialogFragment {
	
	/**
	 * Implemented by the host activity; called after the options change so the visible listing can
	 * refresh.
	 */
	public interface SortListener {
		void onSortChanged();
	}
	
	private RadioButton sizeRadio;
	private RadioButton nameRadio;
	private RadioButton dateRadio;
	private RadioButton ascRadio;
	private RadioButton descRadio;
	private SortListener listener;

	public static SortDialogFragment newInstance() {
		return new SortDialogFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host does not implement SortListener.
		this.listener = (SortListener) activity;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cloudisk_sort, container, false);
		rootView.findViewById(R.id.bt_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		sizeRadio = (RadioButton) rootView.findViewById(R.id.rad_size);
		nameRadio = (RadioButton) rootView.findViewById(R.id.rad_name);
		dateRadio = (RadioButton) rootView.findViewById(R.id.rad_date);
		ascRadio = (RadioButton) rootView.findViewById(R.id.rad_asc);
		descRadio = (RadioButton) rootView.findViewById(R.id.rad_desc);
		
		// The first key with a non-empty stored value wins, in the order name, size, date, and any
		// value other than "ASC" selects descending. Example: name empty and size "DESC" checks
		// size and descending.
		if (!TextUtils.isEmpty(SortOptions.getInstance(getActivity()).getSortName())) {
			nameRadio.setChecked(true);
			dateRadio.setChecked(false);
			sizeRadio.setChecked(false);
			if ("ASC".equals(SortOptions.getInstance(getActivity()).getSortName())) {
				ascRadio.setChecked(true);
				descRadio.setChecked(false);
			} else {
				ascRadio.setChecked(false);
				descRadio.setChecked(true);
			}
		} else if (!TextUtils.isEmpty(SortOptions.getInstance(getActivity()).getSortSize())) {
			nameRadio.setChecked(false);
			dateRadio.setChecked(false);
			sizeRadio.setChecked(true);
			if ("ASC".equals(SortOptions.getInstance(getActivity()).getSortSize())) {
				ascRadio.setChecked(true);
				descRadio.setChecked(false);
			} else {
				ascRadio.setChecked(false);
				descRadio.setChecked(true);
			}
		} else if (!TextUtils.isEmpty(SortOptions.getInstance(getActivity()).getSortTime())) {
			nameRadio.setChecked(false);
			dateRadio.setChecked(true);
			sizeRadio.setChecked(false);
			if ("ASC".equals(SortOptions.getInstance(getActivity()).getSortTime())) {
				ascRadio.setChecked(true);
				descRadio.setChecked(false);
			} else {
				ascRadio.setChecked(false);
				descRadio.setChecked(true);
			}
		} else {
			// With nothing stored, the dialog defaults to name ascending.
			nameRadio.setChecked(true);
			dateRadio.setChecked(false);
			sizeRadio.setChecked(false);
			ascRadio.setChecked(true);
			descRadio.setChecked(false);
		}
		
		rootView.findViewById(R.id.bt_save_default).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//save as preference
				if (nameRadio.isChecked()) {
					// Only the checked key is written; values stored for the other keys stay as
					// they were, so the preset order above still prefers name over size and date.
					SortOptions.getInstance(getActivity()).setSortName(ascRadio.isChecked()? "ASC": "DESC");
				} else if (sizeRadio.isChecked()) {
					SortOptions.getInstance(getActivity()).setSortSize(ascRadio.isChecked()? "ASC": "DESC");
				}
				if (dateRadio.isChecked()) {
					SortOptions.getInstance(getActivity()).setSortTime(ascRadio.isChecked()? "ASC": "DESC");
				}
				SortOptions.getInstance(getActivity()).save();
				//send callback
				if (listener != null) {
					listener.onSortChanged();
				}
				dismiss();
			}
		});
		
		rootView.findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same updates as the default button but without save(), so this handler does not
				// persist the choice.
				if (nameRadio.isChecked()) {
					SortOptions.getInstance(getActivity()).setSortName(ascRadio.isChecked()? "ASC": "DESC");
				} else if (sizeRadio.isChecked()) {
					SortOptions.getInstance(getActivity()).setSortSize(ascRadio.isChecked()? "ASC": "DESC");
				}
				if (dateRadio.isChecked()) {
					SortOptions.getInstance(getActivity()).setSortTime(ascRadio.isChecked()? "ASC": "DESC");
				}
				//send callback
				if (listener != null) {
					listener.onSortChanged();
				}
				dismiss();
			}
		});
		
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a click arriving after detach does not call into a gone activity.
		this.listener = null;
	}
	
}
