/*
 * Base fragment that keeps its attached activity as a context so subclasses can show short toasts;
 * showToast does nothing while detached.
 */
package com.garteno.android.clouddiskexplorer;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class ToastFragment extends Fragment {
	
	protected Context context;

	public void showToast(String message) {
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.context = null;
	}

}
