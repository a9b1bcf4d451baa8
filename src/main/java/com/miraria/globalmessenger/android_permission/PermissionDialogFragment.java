/*
 * Builds its dialog from the arguments newInstance stores, so the text, id and permissions survive
 * the fragment being recreated. After OK, nothing is reported back here; the activity's permission
 * callback takes over, while Cancel goes through PermissionDialogListener instead.
 */
package com.miraria.globalmessenger.android_permission;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.miraria.bravotalk.R;

/**
 * Explains why a group of permissions is needed and, when the user agrees, asks the system for
 * them with the dialog id as request code (the activity's onRequestPermissionsResult gets the
 * answer). When the user declines, the hosting activity, if it is a PermissionDialogListener, is
 * told through onDialogResult.
 */
public class PermissionDialogFragment extends DialogFragment {

    /**
     * Implemented by the hosting activity to learn that the user declined; it receives the same id
     * and permissions the dialog was created with.
     */
    public interface PermissionDialogListener {
        void onDialogResult(int dialogId, String[] permissions);
    }

    /**
     * Bundle keys shared by newInstance, showDialog and onCreateDialog; changing one of them
     * breaks reading back what was stored.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_ID = "id";
    private static final String ARG_PERMISSIONS = "permissions";

    public static PermissionDialogFragment newInstance(String message, int dialogId, String[] permissions) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_ID, dialogId);
        args.putStringArray(ARG_PERMISSIONS, permissions);
        fragment.setArguments(args);
        return fragment;
    }

    public void showDialog(FragmentManager manager) {
        // The tag carries the id, so dialogs for different permission groups are told apart in the
        // FragmentManager; requireArguments throws if the fragment was not built through
        // newInstance.
        show(manager, "PermissionDialogFragment" + requireArguments().getInt(ARG_ID));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final int dialogId = args.getInt(ARG_ID);
        // Read once here and captured by both button listeners.
        final String[] permissions = args.getStringArray(ARG_PERMISSIONS);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.alert_confirm_title)
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment may already be detached when the button fires, and a
                        // missing permissions array leaves nothing to request; in either case
                        // nothing happens.
                        if (getActivity() != null && permissions != null) {
                            ActivityCompat.requestPermissions(getActivity(), permissions, dialogId);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Context host = getActivity();
                        // A host that is not a listener, or no host at all, gets no notice of the
                        // cancel.
                        if (host instanceof PermissionDialogListener) {
                            ((PermissionDialogListener) host).onDialogResult(dialogId, permissions);
                        }
                    }
                })
                .create();
    }
}
