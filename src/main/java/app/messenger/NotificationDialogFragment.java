/*
 * A dialog fragment that lists the device's notification sounds as single choices. onCreateDialog
 * loads the list from NotificationModeProvider and checks the entry whose value equals the stored
 * ringtone URI. Each tap plays that sound and stores it at once, so OK only closes the dialog. The
 * host hears onSettingsChanged only if it implements the listener, which is attached in onAttach
 * and dropped in onDetach. Dismissal stops any preview still playing.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.ArrayList;

import app.SoundPlayer;

/**
 * Picker of the notification tone: the device's notification sounds, with the stored one checked.
 * A tap previews the sound and stores it as the custom ringtone; the host hears onSettingsChanged
 * so its lists show the new tone.
 */
public class NotificationDialogFragment extends DialogFragment {

    public interface NotificationDialogListener {
        void onSettingsChanged();
    }

    private NotificationDialogListener listener;

    public static NotificationDialogFragment getInstance() {
        return new NotificationDialogFragment();
    }

    public void showDialog(FragmentManager manager) {
        show(manager, "NotificationDialogFragment");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener still gets a working picker; it is just not
        // told about changes.
        if (context instanceof NotificationDialogListener) {
            listener = (NotificationDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the old host after detach.
        listener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = requireActivity();
        final ArrayList<NotificationModeProvider.SoundItem> sounds = NotificationModeProvider.getCustomSounds(activity);
        String[] titles = new String[sounds.size()];
        String current = SessionUtil.getCustomRingtoneUri(activity);
        // Stays -1, so no item is checked, when the stored URI is not among the sounds, for
        // example when none has been stored yet.
        int checked = -1;
        for (int i = 0; i < sounds.size(); i++) {
            titles[i] = sounds.get(i).getTitle();
            // Every sound's value is a non-null URI string, so a null stored URI matches nothing.
            if (sounds.get(i).getValue().equals(current)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.setting_extension_title_notification_tones)
                .setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same list the titles were built from, so the tapped
                        // title and its value stay aligned.
                        String value = sounds.get(which).getValue();
                        SoundPlayer.getInstance().play(activity, value);
                        // Stored on every tap, not on OK, so closing the dialog another way keeps
                        // the last sound tapped.
                        SessionUtil.setCustomRingtoneUri(activity, value);
                        if (listener != null) {
                            listener.onSettingsChanged();
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the preview started by a tap, however the dialog was closed.
        SoundPlayer.getInstance().stop();
    }
}
