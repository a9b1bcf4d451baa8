/*
 * Shows a confirmation dialog before text and files are shared into a chat. newInstance packs the
 * room key, user key, title, text and file paths into the fragment arguments. onCreateView reads
 * them back to show the room's or the contact's photo, the title, the text and a list of file
 * names. The send button hands the same arguments to the host activity's ShareDialogListener. The
 * host activity must implement that listener because onAttach casts to it, and onDetach clears the
 * reference so no callback reaches a detached activity.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.component.GlobalMessengerCombineImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ShareMessageDialog extends BaseDialogFragment implements View.OnClickListener{
    private TextView titleView;
    private ImageView contactImage;
    private GlobalMessengerCombineImageView combinedPhoto;
    private TextView messageView;
    private Button cancelButton;
    private Button sendButton;
    private ListView fileList;
    private PhotoLoader imageLoader;
    private ShareDialogListener listener;
    private OpenInFileAdapter openInAdapter;

    /**
     * Receives the keys, file paths and text as they were stored in the arguments; any of them may
     * be null.
     */
    public interface ShareDialogListener {
        public void onShare(String roomKey, String userKey, ArrayList<String> filePaths, String message);
    }

    public ShareMessageDialog(){
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ShareDialogListener)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Each argument getter returns null when no arguments Bundle was set, and the Bundle also
     * returns null for a missing key.
     */
    private String getUserKey() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString("SHARE_USER_KEY");
        }

        return null;
    }

    private String getRoomKey() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString("SHARE_ROOM_KEY");
        }

        return null;
    }

    private String getShareDisplay() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString("SHARE_DISPLAY");
        }

        return null;
    }

    private String getShareText() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString("SHARE_TEXT");
        }

        return null;
    }

    private ArrayList<String> getShareFiles() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getStringArrayList("SHARE_FILE");
        }

        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets any content, which is why it is called
        // here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not cancel it; this call does not change how the back key
        // behaves.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_quick_openin_message, container, false);
        titleView = (TextView)view.findViewById(R.id.tv_title);
        contactImage = (ImageView)view.findViewById(R.id.rounded_image_photo_contact);
        combinedPhoto = (GlobalMessengerCombineImageView)view.findViewById(R.id.combine_photo);
        messageView = (TextView)view.findViewById(R.id.tv_message);
        cancelButton = (Button)view.findViewById(R.id.bt_cancel);
        sendButton = (Button)view.findViewById(R.id.bt_send);
        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        fileList = (ListView)view.findViewById(R.id.list_file);

        String roomKey = getRoomKey();
        String userKey = getUserKey();

        // Either lookup may return null, and whatever key the arguments held, null included, is
        // passed straight through.
        ChatRoom chatRoom = ChatDataAccess.getInstance().getFullRoomByRoomKey(getActivity(), roomKey);
        RosterUser rosterUser = ContactProviderHelper.getInstance().queryContactByUserKey(getContext(), userKey);

        // The loader survives view recreation within the same fragment instance, so it is built
        // only the first time.
        if (imageLoader == null) {
            imageLoader = new PhotoLoader(getContext());
        }

        // When neither the room nor the contact is found, the layout is returned as inflated, with
        // no photo, title, text or files filled in.
        if (chatRoom != null || rosterUser != null) {

            // photo
            if (chatRoom != null) {
                contactImage.setVisibility(View.GONE);
                combinedPhoto.setVisibility(View.VISIBLE);
                combinedPhoto.setOval(true);
                loadCombinedPhoto(chatRoom, combinedPhoto);
            }
            else {
                contactImage.setVisibility(View.VISIBLE);
                combinedPhoto.setVisibility(View.GONE);
                // This branch is reached only when chatRoom is null, so the check above guarantees
                // that rosterUser is non-null.
                imageLoader.load(getContext(), GlideHelper.getGlideRequests(this),
                        rosterUser.getUserKey(), rosterUser.getPhotoTime(), rosterUser.isFemale(),
                        contactImage, false);
            }

            // title
            titleView.setText(getShareDisplay());

            // message
            String sharedText = getShareText();
            // Null or empty text hides the message view entirely instead of leaving a blank line.
            if (!TextUtils.isEmpty(sharedText)) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(sharedText);
            }
            else {
                messageView.setVisibility(View.GONE);
            }

            // file list
            openInAdapter = new OpenInFileAdapter(getActivity());
            fileList.setAdapter(openInAdapter);
            // A null file list leaves the adapter with a count of 0, so no rows are drawn and
            // resizeFileList skips resizing.
            openInAdapter.setItems(getShareFiles());
            resizeFileList();

        }

        return view;
    }

    private static ShareMessageDialog newInstance(Bundle bundle) {
        ShareMessageDialog dialog = new ShareMessageDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.GlobalMessengerTheme_MyDialog);

        if (bundle != null) {
            dialog.setArguments(bundle);
        }

        return dialog;
    }

    public static ShareMessageDialog newInstance (String roomKey, String
            userKey, String display, String shareText, ArrayList<String> shareFiles) {
        Bundle bundle = new Bundle();
        bundle.putString("SHARE_TEXT", shareText);
        bundle.putStringArrayList("SHARE_FILE", shareFiles);
        bundle.putString("SHARE_ROOM_KEY", roomKey);
        bundle.putString("SHARE_USER_KEY", userKey);
        bundle.putString("SHARE_DISPLAY", display);

        return newInstance(bundle);
    }

    /**
     * Collects up to four member keys, skipping the logged-in user, and passes them to the
     * combined image; for members [me, A, B, C, D, E] it keeps [A, B, C, D]. It does nothing when
     * there is no loader, when the room has no member list, or when only the logged-in user
     * remains.
     */
    private void loadCombinedPhoto(ChatRoom chatRoom, GlobalMessengerCombineImageView combinedImage) {
        if (imageLoader == null) {
            return;
        }

        // 1:1 채팅인 경우 본인을 제외하고 채팅 대상의 사진을 표시
        // 1:n 채팅인 경우 본인을 제외하고 최대 4명의 사진을 표시

        ArrayList<String> members = chatRoom.getMemberNames();
        Vector<String> userKeys = new Vector<String>();
        if (members == null) {
            return;
        }
        for (int i = 0; i < members.size(); i++) {
            String userKey = members.get(i);
            if (RosterUser.isLoggedInUser(getContext(), userKey)) {
                continue;
            }
            userKeys.add(userKey);

            // The size is checked after each key is added, so the loop stops as soon as the fourth
            // key is collected.
            if (userKeys.size() >= 4) {
                break;
            }
        }

        if (userKeys.size() == 0) {
            return;
        }

        combinedImage.setMemberNames(getContext(), GlideHelper.getGlideRequests(this), imageLoader,
                userKeys);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the cancel button counts as send. The dialog is dismissed first, and
        // then the listener gets the arguments, read again from the Bundle, so they match what the
        // dialog displayed.
        if (v.equals(cancelButton)) {
            dismiss();
        }
        else {
            dismiss();

            if (listener != null) {
                listener.onShare(getRoomKey(), getUserKey(), getShareFiles(), getShareText());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void resizeFileList() {
        // The measuring is deferred with post, so it runs later on the UI thread and not inside
        // onCreateView.
        fileList.post(new Runnable() {
            @Override
            public void run() {
                int listCount = openInAdapter.getCount();
                if (listCount > 0) {
                    View view = openInAdapter.getView(0, null, fileList);
                    view.measure(View.MeasureSpec.UNSPECIFIED,
                            View.MeasureSpec.UNSPECIFIED);
                    // Only the first row is measured, and every row is assumed to be that tall.
                    // The list is sized for at most five rows: with a 60 px row, 3 files give 180
                    // px and 8 files give 300 px.
                    int itemHeight = view.getMeasuredHeight();
                    if (listCount > 5)
                        listCount = 5;
                    ViewGroup.LayoutParams params = fileList.getLayoutParams();
                    params.height = itemHeight * listCount;
                    fileList.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Adapter over the shared file paths; items stays null until setItems is called.
     */
    static class OpenInFileAdapter extends BaseAdapter {

        private Context context;
        private List<String> items;

        public OpenInFileAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileItemViewHolder holder;
            View itemView = convertView;

            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows are inflated once and then recycled, and the holder stored in the tag avoids a
            // findViewById each time a row is reused.
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.cell_open_in_file, parent,false);
                holder = new FileItemViewHolder(itemView);
                itemView.setTag(holder);
            }
            else {
                holder = (FileItemViewHolder) itemView.getTag();
            }

            // Only the last path segment is shown, so "/storage/docs/report.pdf" appears as
            // "report.pdf".
            File file = new File(items.get(position));
            holder.titleView.setText(file.getName());

            return itemView;
        }

        private void setItems(List<String> items) {
            this.items = items;
            // notifyDataSetChanged makes the ListView ask again for the count and the rows.
            notifyDataSetChanged();
        }
    }

    static class FileItemViewHolder {
        TextView titleView;

        public FileItemViewHolder(View v) {
            titleView = (TextView) v.findViewById(R.id.tv_title);
        }
    }
}
