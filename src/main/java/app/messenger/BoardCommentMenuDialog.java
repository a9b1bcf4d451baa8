/*
 * The factory methods put either a post or a comment, plus a canModify flag, into the fragment
 * arguments so the dialog can be rebuilt after recreation. onCreateDialog builds the item list
 * from those arguments. With canModify the list starts with edit and delete, and a post always
 * gets a forward entry appended. A tap is passed to the activity by its position, and only when
 * the activity implements MenuListener.
 */
package app.messenger;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.groupware.board.model.BoardComment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardItem;

/**
 * The edit/delete menu of a board post or of one of its comments. Only the author (or, for a
 * comment, the post's author) gets it; the choice goes to the hosting activity's MenuListener.
 */
public class BoardCommentMenuDialog extends DialogFragment {

    public interface MenuListener {
        void onBoardItemEdit(BoardItem boardItem);

        void onBoardItemDelete(BoardItem boardItem);

        void onCommentEdit(BoardComment comment);

        void onCommentDelete(BoardComment comment);

        /** Sends the post to the room again; screens that cannot forward ignore it. */
        default void forwardBoardItem(BoardItem boardItem) {
        }
    }

    /**
     * Argument keys; each factory sets exactly one of ARG_ITEM or ARG_COMMENT, together with
     * ARG_CAN_MODIFY.
     */
    private static final String ARG_ITEM = "board_item";
    private static final String ARG_COMMENT = "board_comment";
    private static final String ARG_CAN_MODIFY = "can_modify";

    public static BoardCommentMenuDialog newInstance(BoardItem item, boolean canModify) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        args.putBoolean(ARG_CAN_MODIFY, canModify);
        BoardCommentMenuDialog dialog = new BoardCommentMenuDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static BoardCommentMenuDialog newInstance(BoardComment comment, boolean canModify) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_COMMENT, comment);
        args.putBoolean(ARG_CAN_MODIFY, canModify);
        BoardCommentMenuDialog dialog = new BoardCommentMenuDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shows the dialog under a fixed tag; show(FragmentManager) is an alias for this method.
     */
    public void showDialog(FragmentManager manager) {
        show(manager, "BoardCommentMenuDialog");
    }

    public void show(FragmentManager manager) {
        showDialog(manager);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when the dialog was not created through a factory method.
        Bundle args = requireArguments();
        final BoardItem item = args.getParcelable(ARG_ITEM);
        final BoardComment comment = args.getParcelable(ARG_COMMENT);
        // Defaults to false, so a missing flag hides edit and delete.
        boolean canModify = args.getBoolean(ARG_CAN_MODIFY, false);
        CharSequence[] actions = canModify
                ? new CharSequence[]{getString(R.string.menu_board_edit), getString(R.string.menu_board_delete)}
                : new CharSequence[0];
        // Posts only: forward is added after whatever actions exist, giving [edit, delete,
        // forward] or just [forward].
        if (item != null) {
            CharSequence[] withForward = new CharSequence[actions.length + 1];
            System.arraycopy(actions, 0, withForward, 0, actions.length);
            withForward[actions.length] = getString(R.string.menu_board_forward);
            actions = withForward;
        }
        // Matches the append above: index 2 after edit and delete, or index 0 when forward is the
        // only entry. For a comment this value is never read.
        final int forwardIndex = canModify ? 2 : 0;
        return new AlertDialog.Builder(requireContext())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity may be null after detach, or may not be a listener; the tap
                        // then does nothing.
                        if (!(getActivity() instanceof MenuListener)) return;
                        MenuListener listener = (MenuListener) getActivity();
                        if (item != null) {
                            // forwardIndex is checked first, so without canModify index 0 forwards
                            // instead of editing. Otherwise index 0 edits and any other index
                            // deletes.
                            if (which == forwardIndex) listener.forwardBoardItem(item);
                            else if (which == 0) listener.onBoardItemEdit(item); else listener.onBoardItemDelete(item);
                        } else if (comment != null) {
                            // A comment menu has no forward entry, so 0 edits and 1 deletes.
                            // Without canModify the list is empty and only cancel remains.
                            if (which == 0) listener.onCommentEdit(comment); else listener.onCommentDelete(comment);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
