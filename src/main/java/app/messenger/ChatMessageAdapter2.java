/*
 * Adapts a list of chat messages to five recyclable row layouts for a ListView: outgoing text,
 * outgoing file, incoming text, incoming file and status. getItemViewType classifies each message
 * by comparing its sender key with the current account's key and by its type code. getView then
 * dispatches to one bind method per layout. Each bind method inflates its layout once, keeps a
 * view holder in the view's tag, and resets every field it touches. This matters because recycled
 * rows carry state from earlier messages. Sender names and avatars are looked up through the
 * hosting HistoryDetailActivity.
 */
package app.messenger;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.screen.messenger.HistoryDetailActivity;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.lib.widget.typecellchat.AvatarViewHolder;
import com.garteno.lib.widget.typecellchat.FileInViewHolder;
import com.garteno.lib.widget.typecellchat.FileOutViewHolder;
import com.garteno.lib.widget.typecellchat.MessageViewHolder;
import com.garteno.lib.widget.typecellchat.StatusViewHolder;
import com.garteno.lib.widget.typecellchat.TextInViewHolder;
import com.garteno.lib.widget.typecellchat.TextOutViewHolder;

import java.util.Locale;

public class ChatMessageAdapter2 extends BaseAdapter{

    // 0: Outgoing TextMessage
    // 1: Outgoing File
    // 2: Incoming TextMessage
    // 3: Incoming File
    // 4: Status
    private Context context;
    /**
     * Null until setMessages is called; getCount reports 0 in that state.
     */
    private FileItemList messages;
    private PhotoLoader photoLoader;
    private RequestManager glideManager;

    public ChatMessageAdapter2(Context context, RequestManager glideManager) {
        super();
        this.context = context;
        this.glideManager = glideManager;
        photoLoader = new PhotoLoader(context);
    }

    /**
     * Swaps the list reference and notifies observers so the ListView asks for the count and row
     * views again.
     */
    public void setMessages(FileItemList messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (messages == null) {
            return 0;
        } else {
            return messages.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a given message's id changes when items are inserted
        // before it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the distinct codes returned by getItemViewType (0 to 4). ListView keeps one
        // recycle pool per code, so each bind method only receives a convertView of its own holder
        // type and its getTag cast holds.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a message from the current account with type 1 maps to 0 (outgoing text).
        // One from another sender with type 5 or 6 maps to 4 (status). Any other type maps to 1 or
        // 3 (file).
        Message2 lastItem = messages.get(position);
        if (lastItem.getSenderKey().equals(getMyUserKey())) {
            if (lastItem.getType() == 1) {
                return 0;
            } else if (lastItem.getType() == 5 || lastItem.getType() == 6) {
                return 4;
            } else {
                return 1;
            }
        } else {
            if (lastItem.getType() == 1) {
                return 2;
            } else if (lastItem.getType() == 5 || lastItem.getType() == 6) {
                return 4;
            } else {
                return 3;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each code from getItemViewType has one bind method. A code outside 0 to 4 would return a
        // null view.
        int type = getItemViewType(position);
        View view = null;

        if (type == 0) {
            view = bindTextOutgoing(convertView, parent, messages.get(position));
        } else if (type == 1) {
            view = bindFileOutgoing(convertView, parent, messages.get(position));
        } else if (type == 2) {
            view = bindTextIncoming(convertView, parent, messages.get(position));
        } else if (type == 3) {
            view = bindFileIncoming(convertView, parent, messages.get(position));
        } else if (type == 4) {
            view = bindStatus(convertView, parent, messages.get(position));
        }
        return view;
    }

    private View bindTextIncoming(View convertView, ViewGroup parent, Message2 data) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextInViewHolder holder;
        // The layout is inflated only for a fresh row, and the holder is stored as its tag.
        // numSeen is hidden only at that moment; later binds leave it as it is.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.tc_item_text_in, parent, false);
            holder = new TextInViewHolder(convertView);
            convertView.setTag(holder);
            holder.numSeen.setVisibility(View.GONE);
        } else {
            holder = (TextInViewHolder) convertView.getTag();
        }

        applyLayoutType(holder, 2);

        final RosterUser sender = findUser(data.getSenderKey());
        holder.messageText.setText(data.getBodyPreview());

        // The time footer is shown only when isHidden() is true. Otherwise it is set to GONE, so a
        // recycled row does not keep an old time.
        if (data.isHidden()) {
            holder.timeView.setVisibility(View.VISIBLE);
            holder.timeView.setText(TimeUtils.formatTime(context, data.getCreateDate()));
        } else {
            holder.timeView.setVisibility(View.GONE);
        }

        // The name falls back in order: roster name, then the message's style, then the guest or
        // live label from getSenderLabel. If all three are empty, an empty name is shown.
        if (data.shouldShowSender()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String showName = "";
            if (sender != null) {
                showName = sender.getName(context);
                if (TextUtils.isEmpty(showName)) {
                    showName = data.getStyle();
                    if (TextUtils.isEmpty(showName)) {
                        showName = getSenderLabel(data.getSenderKey());
                    }
                }
            } else {
                // Without a roster entry, the lookup goes straight to the message's style and then
                // the sender label.
                if (TextUtils.isEmpty("")) {
                    showName = data.getStyle();
                    if (TextUtils.isEmpty(showName)) {
                        showName = getSenderLabel(data.getSenderKey());
                    }
                }
            }

            holder.nameText.setText(showName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        // bindAvatar sets the date header; loadProfileImage shows or hides the avatar and loads
        // the photo.
        bindAvatar(holder, data);
        loadProfileImage(holder, data);
        return convertView;
    }

    private View bindTextOutgoing(View convertView, ViewGroup parent, Message2 data) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextOutViewHolder holder;

        if (convertView == null) {
            convertView = vi.inflate(R.layout.tc_item_text_out, parent, false);
            holder = new TextOutViewHolder(convertView);
            convertView.setTag(holder);
            holder.numSeen.setVisibility(View.GONE);
        } else {
            holder = (TextOutViewHolder) convertView.getTag();
        }

        applyLayoutType(holder, 0);
        holder.messageText.setText(data.getBodyPreview());
        // Send status 2 shows only the sending icon, and 1 shows only the status icon. Every other
        // value hides both icons and leaves the date to isHidden().
        if (data.getSendStatus() == 2) {
            holder.dateView.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.GONE);
        } else if (data.getSendStatus() == 1) {
            holder.dateView.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            if (data.isHidden()) {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.sendingIcon.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.dateView.setText(TimeUtils.formatTime(context, data.getCreateDate()));
            } else {
                holder.dateView.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.sendingIcon.setVisibility(View.GONE);
            }
        }
        bindAvatar(holder, data);
        return convertView;
    }

    private void applyLayoutType(MessageViewHolder holder, int status) {

    }

    /**
     * CodeFlags is checked for G before L, so a key matching both gets the guest label. A key
     * matching neither gets an empty string.
     */
    private String getSenderLabel(String userKey) {
        if (CodeFlags.containsCodeG(userKey)) {
            return context.getString(R.string.guest_name_label);
        } else if (CodeFlags.containsCodeL(userKey)) {
            return context.getString(R.string.live_name_label);
        } else {
            return "";
        }
    }

    /**
     * The adapter's context must be a HistoryDetailActivity, or this cast throws
     * ClassCastException. The lookup returns null when the key has no entry.
     */
    private RosterUser findUser(String userKey) {
        HistoryDetailActivity activity = (HistoryDetailActivity) context;
        return activity.getFilterItem(userKey);
    }

    private void bindAvatar(MessageViewHolder holder, Message2 data) {
        // The full date-time header appears only when isReaded() is true. It is otherwise hidden
        // so recycled rows reset.
        if (data.isReaded()) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(TimeUtils.formatDateTime(context, data.getCreateDate()));
        } else {
            holder.header.setVisibility(View.GONE);
        }
    }

    /**
     * No image is loaded when the sender is hidden; the avatar view is hidden instead so a
     * recycled row does not show an earlier avatar.
     */
    private void loadProfileImage(AvatarViewHolder holder, Message2 data) {
        if (!data.shouldShowSender()) {
            holder.avatar.setVisibility(View.INVISIBLE);
            return;
        }
        holder.avatar.setVisibility(View.VISIBLE);
        // A known user supplies their own key, photo time and female flag. An unknown sender gets
        // its sender key with a fixed -999L time and false.
        RosterUser user = findUser(data.getSenderKey());
        if (user != null) {
            photoLoader.load(context, glideManager, user.getUserKey(), user.getPhotoTime(), user.isFemale(), holder.avatar, false);
        } else {
            photoLoader.load(context, glideManager, data.getSenderKey(), -999L, false, holder.avatar, false);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private View bindFileOutgoing(View convertView, ViewGroup parent, Message2 data) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FileOutViewHolder viewHolder;

        if (convertView == null) {
            convertView = vi.inflate(R.layout.tc_item_file_out, parent, false);
            viewHolder = new FileOutViewHolder(convertView);
            // The file control and error views are hidden only when the row is inflated; nothing
            // in this adapter shows them again.
            viewHolder.fileControl.setVisibility(View.GONE);
            viewHolder.errorContainer.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FileOutViewHolder) convertView.getTag();
        }
        applyLayoutType(viewHolder, 1);

        if (data.isHidden()) {
            viewHolder.footerTime.setVisibility(View.VISIBLE);
            viewHolder.footerTime.setText(TimeUtils.formatTime(context, data.getCreateDate()));
        } else {
            viewHolder.footerTime.setVisibility(View.GONE);
        }

        MessageDetail file = data.getFile();
        // With no file detail, the icon and name are cleared so a recycled row shows nothing from
        // its previous message.
        if (file != null) {
            viewHolder.fileIcon.setImageResource(getFileIconRes(file.getFileName()));
            viewHolder.fileName.setText(file.getFileName());
        } else {
            viewHolder.fileIcon.setImageBitmap(null);
            viewHolder.fileName.setText(null);
        }

        bindAvatar(viewHolder, data);

        return convertView;
    }

    /**
     * Maps the name's extension, as extracted by FileUtils, to an icon resource through
     * FileIconResolver.
     */
    private int getFileIconRes(String fileName) {
        String ext = FileUtils.getFileExtension(fileName);
        return FileIconResolver.getIconForExtension(ext);
    }

    private View bindFileIncoming(View convertView, ViewGroup parent, Message2 data) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FileInViewHolder holder;

        if (convertView == null) {
            convertView = vi.inflate(R.layout.tc_item_file_in, parent, false);
            holder = new FileInViewHolder(convertView);
            holder.fileControl.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (FileInViewHolder) convertView.getTag();
        }

        applyLayoutType(holder, 3);
        if (data.isHidden()) {
            holder.footerTime.setVisibility(View.VISIBLE);
            holder.footerTime.setText(TimeUtils.formatTime(context, data.getCreateDate()));
        } else {
            holder.footerTime.setVisibility(View.GONE);
        }

        // The user is looked up even when the sender is hidden; it is only used for the name.
        RosterUser user = findUser(data.getSenderKey());

        if (data.shouldShowSender()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String showName = "";
            if (user != null) {
                showName = user.getName(context);
                if (TextUtils.isEmpty(showName)) {
                    showName = data.getStyle();
                    if (TextUtils.isEmpty(showName)) {
                        showName = getSenderLabel(data.getSenderKey());
                    }
                }
            } else {
                if (TextUtils.isEmpty("")) {
                    showName = data.getStyle();
                    if (TextUtils.isEmpty(showName)) {
                        showName = getSenderLabel(data.getSenderKey());
                    }
                }
            }

            holder.nameText.setText(showName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        MessageDetail file = data.getFile();
        if (file != null) {
            holder.fileIcon.setImageResource(getFileIconRes(file.getFileName()));
            holder.fileName.setText(file.getFileName());
        } else {
            holder.fileIcon.setImageBitmap(null);
            holder.fileName.setText(null);
        }

        bindAvatar(holder, data);
        // Unlike outgoing rows, incoming file and text rows also load the sender's avatar.
        loadProfileImage(holder, data);
        return convertView;
    }

    private View bindStatus(View convertView, ViewGroup parent, Message2 data) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        StatusViewHolder holder;

        if (convertView == null) {
            convertView = vi.inflate(R.layout.tc_item_status_conversation, parent, false);
            holder = new StatusViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (StatusViewHolder) convertView.getTag();
        }
        applyLayoutType(holder, 4);

        String status;
        RosterUser user = findUser(data.getSenderKey());
        // Type 5 uses the msg_user_out format string; the other status type (6) uses
        // msg_user_invite. The name comes from the roster, or from getSenderLabel when the sender
        // is unknown.
        if (user != null) {
            if (data.getType() == 5) {
                status = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_out), user.getName(context));
            } else {
                status = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_invite), user.getName(context));
            }
        } else {
            if (data.getType() == 5) {
                status = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_out), getSenderLabel(data.getSenderKey()));
            } else {
                status = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_invite), getSenderLabel(data.getSenderKey()));
            }
        }
        holder.statusText.setText(status);
        bindAvatar(holder, data);
        return convertView;
    }

    /**
     * Returns an empty key when no account is current, so getItemViewType then compares sender
     * keys against it.
     */
    private String getMyUserKey() {
        Account account = AccountStore.getCurrentAccount(context);
        if (account != null) {
            return account.getUserKey();
        } else {
            return "";
        }
    }
}
