/*
 * Shows a menu of actions for one chat room, received as a parcelable argument, and reports the
 * chosen action to the hosting activity as an integer code. newInstance stores the room in the
 * fragment's arguments. onCreateView labels the entries and shows or hides them from the room's
 * flags and from server-supported features, and onClick maps the tapped entry to a code and
 * dismisses the dialog. The host must implement RoomActionListener, which is stored in onAttach
 * and cleared in onDetach.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.SessionUtil;

public class RoomQuickActionDialog extends BaseDialogFragment implements View.OnClickListener {

    public interface RoomActionListener {
        void onRoomActionSelected(SessionInfo room, int action);
    }


    // UI
    private ViewGroup contentView;
    private Button cancelButton;
    private TextView markReadView;
    private TextView changeNameView;
    private TextView deleteRoomView;
    private TextView notificationView;
    private TextView favoriteView;
    private TextView addTagView;
    private TextView titleView;

    // Data
    private RoomActionListener listener;

    /**
     * The room is saved under "ROOM_PARCEL", the key getRoom reads, so it survives fragment
     * recreation together with the arguments.
     */
    public static RoomQuickActionDialog newInstance(SessionInfo room) {
        Bundle args = new Bundle();
        args.putParcelable("ROOM_PARCEL", room);
        return newInstance(args);
    }

    private static RoomQuickActionDialog newInstance(Bundle args) {
        RoomQuickActionDialog fragment = new RoomQuickActionDialog();
        // Style 0 is the normal dialog style; the given theme sets the look.
        fragment.setStyle(0, R.style.GlobalMessengerTheme_MyDialog);
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Returns null when the fragment has no arguments or no room under the key, and callers treat
     * null as meaning there is no room.
     */
    private SessionInfo getRoom() {
        SessionInfo room = null;
        if (getArguments() != null) {
            room = getArguments().getParcelable("ROOM_PARCEL");
        }
        return room;
    }

    public RoomQuickActionDialog() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement RoomActionListener, otherwise this cast throws
        // ClassCastException during attach.
        listener = (RoomActionListener) activity;
    }

    @Override
    public void onClick(View v) {
        // Cancel closes the dialog without notifying the listener.
        if (v.equals(cancelButton)) {
            dismiss();
            return;
        }

        SessionInfo room = getRoom();
        if (room != null) {
            // Action code passed to the listener
            int action = 0;
            if (v.equals(markReadView)) {
                action = 1;
            }
            else if (v.equals(changeNameView)) {
                action = 2;
            }
            else if (v.equals(deleteRoomView)) {
                action = 3;
            }
            else if (v.equals(addTagView)) {
                action = 8;
            }
            else if (v.equals(notificationView)) {
                // The code follows the label set in onCreateView: a pinned room shows "turn off
                // notification" and a tap sends 4, while any other room sends 5.
                action = room.isPinned() ? 4 : 5;
            }
            else if (v.equals(favoriteView)) {
                // Likewise, a room whose isRead is true shows the remove-favourite label and sends
                // 7, and otherwise shows add-favourite and sends 6.
                action = room.isRead() ? 7 : 6;
            }

            if (listener != null) {
                listener.onRoomActionSelected(room, action);
            }
        }
        // Every tap other than Cancel dismisses here, including when no room exists and nothing
        // was reported.
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, and DialogFragment
        // sets that content only after this method returns, so the title bar is removed here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog does not close it, so the user closes it with Cancel or by
        // choosing a menu entry.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_quick_action_room, container, false);

        contentView = (ViewGroup) view.findViewById(R.id.vg_content);
        cancelButton = (Button) view.findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(this);

        titleView = (TextView) view.findViewById(R.id.tv_title);
        markReadView = (TextView) view.findViewById(R.id.tv_mark_all_read);
        changeNameView = (TextView) view.findViewById(R.id.tv_change_room_name);
        deleteRoomView = (TextView) view.findViewById(R.id.tv_delete_room);
        notificationView = (TextView) view.findViewById(R.id.tv_turn_off_on_notification);

        favoriteView = (TextView) view.findViewById(R.id.tv_add_room_favorite);
        addTagView = (TextView) view.findViewById(R.id.tv_add_room_tag);

        SessionInfo room = getRoom();
        if (room != null) {
            // Renaming is offered only for rooms whose isStarred is true.
            changeNameView.setVisibility(room.isStarred() ? View.VISIBLE : View.GONE);
            titleView.setText(room.getBody());
            notificationView.setText(room.isPinned() ? R.string.dlg_room_menu_turn_off_notification : R.string.dlg_room_menu_turn_on_notification);
            favoriteView.setText(room.isRead() ? R.string.dlg_room_menu_delete_favourite : R.string.dlg_room_menu_add_favourite);
        }
        else {
            // With no room the whole content group is hidden, and any tap that still reaches
            // onClick reports nothing.
            contentView.setVisibility(View.GONE);
        }

        // Visibility Configuration
        boolean hasFavoriteAPI = SessionUtil.hasSupportApi(getContext(), "FAVORITEROOM");
        favoriteView.setVisibility(hasFavoriteAPI ? View.VISIBLE : View.GONE);
        notificationView.setVisibility(SessionUtil.hasSupportApi(getActivity(), "ALERTROOM") ? View.VISIBLE : View.GONE);
        boolean hasRoomTag = SessionUtil.hasSupportApi(getContext(), "ROOMTAG2");
        addTagView.setVisibility(hasRoomTag ? View.VISIBLE : View.GONE);

        // Implement Event Listener for menus
        markReadView.setOnClickListener(this);
        changeNameView.setOnClickListener(this);
        deleteRoomView.setOnClickListener(this);
        notificationView.setOnClickListener(this);
        favoriteView.setOnClickListener(this);
        addTagView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps later clicks from calling back into an activity that is no
        // longer attached.
        listener = null;
    }
}
