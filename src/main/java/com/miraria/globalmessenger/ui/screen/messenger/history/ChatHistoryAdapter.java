/*
 * Renders one chat's message history in a ListView, choosing one of five row layouts per message
 * from its type code and from whether its sender key matches the active account's key. setMessages
 * fills or extends the backing list and triggers a redraw. getView then sends each position to a
 * per-layout binder, which reuses or inflates the row and fills text, sender name, file info and
 * the time footer. Each binder calls bindAvatar for the date header, and the incoming text and
 * file rows also call loadPhoto. Contacts come from the hosting FastHistoryDetailActivity's cache,
 * so the adapter only works inside that activity.
 */
package com.miraria.globalmessenger.ui.screen.messenger.history;

import android.annotation.TargetApi;
import android.content.Context;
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
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.lib.widget.typecellchat.BaseChatViewHolder;
import com.garteno.lib.widget.typecellchat.ConversationStatusViewHolder;
import com.garteno.lib.widget.typecellchat.FileChatAltViewHolder;
import com.garteno.lib.widget.typecellchat.FileChatViewHolder;
import com.garteno.lib.widget.typecellchat.TextMessageViewHolder;
import com.garteno.lib.widget.typecellchat.UserChatViewHolder2;
import com.garteno.lib.widget.typecellchat.UserTextChatViewHolder;

import java.util.Locale;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.FileItemList;
import app.messenger.PhotoLoader;

public class ChatHistoryAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing list of messages in display order; it is null until the first setMessages call, and
     * getCount reports that as zero rows.
     */
    private FileItemList messages;
    private RequestManager requestManager;
    /**
     * Created once per adapter and shared by every incoming row's avatar load.
     */
    private PhotoLoader photoLoader;


    public ChatHistoryAdapter(Context context, RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
        photoLoader = new PhotoLoader(context);
    }

    public FileItemList getMessages() {
        return messages;
    }

    /**
     * When buildDataForAdapter and scrollUp are both set, the page is inserted at index 0, above
     * the loaded messages. With buildDataForAdapter alone, the page is appended. Otherwise the
     * page replaces the list outright, even when it is null. When no list exists yet, the passed
     * list itself becomes the backing list. A null page on an existing list leaves the list
     * unchanged but still notifies the view.
     */
    public void setMessages(FileItemList messages, boolean buildDataForAdapter, boolean scrollUp) {
        if (buildDataForAdapter) {
            if (scrollUp) {
                if (this.messages != null) {
                    if (messages != null)
                        this.messages.addAll(0, messages);
                } else
                    this.messages = messages;
            } else {
                if (this.messages != null) {
                    if (messages != null)
                        this.messages.addAll(messages);
                } else
                    this.messages = messages;
            }
        } else {
            this.messages = messages;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the distinct values getItemViewType returns (0 to 4) so ListView keeps a
        // separate recycle pool per layout; ListView requires every type to be below this count.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        Message2 data = messages.get(position);
        // view types: 0 text out, 1 file out, 2 text in, 3 file in, 4 status (type 5 = left, 6 = invited)
        if (data.getUserKey().equals(getCurrentUserKey())) {
            if (data.getType() == 1) {
                return 0;
            } else if (data.getType() == 5 || data.getType() == 6) {
                return 4;
            } else {
                return 1;
            }
        } else {
            if (data.getType() == 1) {
                return 2;
            } else if (data.getType() == 5 || data.getType() == 6) {
                return 4;
            } else {
                return 3;
            }
        }
    }

    /**
     * Null when the list is absent or empty; otherwise index 0, which after a scrollUp merge is
     * the first message of the page most recently prepended.
     */
    public Message2 getFirstMessage() {
        if (messages != null && messages.size() > 0)
            return messages.firstElement();
        return null;
    }

    /**
     * Null when the list is absent or empty; otherwise the last element, which each append
     * replaces.
     */
    public Message2 getLastMessage() {
        if (messages != null && messages.size() > 0)
            return messages.lastElement();
        return null;
    }


    @Override
    public int getCount() {
        if (messages == null)
            return 0;
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so every id shifts whenever a page is prepended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each type value maps to exactly one binder, and ListView hands each binder a convertView
        // from that type's pool, so the binder can cast the view's tag to its own holder class.
        int type = getItemViewType(position);
        if (type == 2) {
            return getTextInView(convertView, parent, messages.get(position));
        } else if (type == 0) {
            return getTextOutView(convertView, parent, messages.get(position));
        } else if (type == 3) {
            return getFileInView(convertView, parent, messages.get(position));
        } else if (type == 1) {
            return getFileOutView(convertView, parent, messages.get(position));
        } else if (type == 4) {
            return getStatusView(convertView, parent, messages.get(position));
        }
        return null;
    }


    private View getTextInView(View convertView, ViewGroup parent, Message2 data) {

        UserTextChatViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row stores its holder as the view tag. The seen count and bookmark icon are
        // hidden only here; no binder shows them again, so they stay hidden when the row is
        // reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tc_item_text_in, parent, false);
            holder = new UserTextChatViewHolder(convertView);
            convertView.setTag(holder);
            holder.numSeen.setVisibility(View.GONE);
            holder.bookmarkIcon.setVisibility(View.GONE);
        } else {
            holder = (UserTextChatViewHolder) convertView.getTag();
        }

        bindCellType(holder, 2);

        RosterUser contact = findUser(data.getUserKey());
        holder.messageText.setText(data.getBodyPreview());

        // The footer is set on every bind, visible or gone, so a recycled row never keeps the
        // previous message's time.
        if (data.isHidden()) {
            holder.footerTime.setVisibility(View.VISIBLE);
            holder.footerTime.setText(TimeUtils.formatTime(context, data.getCreateDate()));
        } else {
            holder.footerTime.setVisibility(View.GONE);
        }



        // The name falls back in order: the roster contact's name, then the message's style
        // string, then the guest or live label from getSenderLabel, which is empty for other keys.
        // Example: a cached contact with no name, empty style and a guest-flagged key shows the
        // guest label.
        if (data.shouldShowName()) {
            holder.userNameContainer.setVisibility(View.VISIBLE);
            String name = "";
            if (contact != null) {
                name = contact.getName(context);
                if (TextUtils.isEmpty(name))
                    if (TextUtils.isEmpty(data.getStyle()))
                        name = getSenderLabel(data.getUserKey());
                    else
                        name = data.getStyle();
            } else {
                // With no contact the name is still empty here, so the style and sender-label
                // fallbacks always run.
                if (TextUtils.isEmpty(name))
                    if (TextUtils.isEmpty(data.getStyle()))
                        name = getSenderLabel(data.getUserKey());
                    else
                        name = data.getStyle();
            }
            holder.userName.setText(name);
        } else {
            holder.userNameContainer.setVisibility(View.GONE);
        }

        bindAvatar(holder, data);
        // loadPhoto checks the same shouldShowName condition, so the avatar is loaded only on rows
        // that also show the sender name.
        loadPhoto(holder, data);
        return convertView;
    }

    private View getTextOutView(View convertView, ViewGroup parent, Message2 data) {

        TextMessageViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tc_item_text_out, parent, false);
            holder = new TextMessageViewHolder(convertView);
            convertView.setTag(holder);
            holder.numSeen.setVisibility(View.GONE);
            holder.bookmarkIcon.setVisibility(View.GONE);
        } else {
            holder = (TextMessageViewHolder) convertView.getTag();
        }

        bindCellType(holder, 0);

        holder.messageText.setText(data.getBodyPreview());
        // send status 2 shows the sending icon, 1 the progress view
        if (data.getSendStatus() == 2) {
            holder.footerTime.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.VISIBLE);
            holder.errorView.setVisibility(View.GONE);
        } else if (data.getSendStatus() == 1) {
            holder.footerTime.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.VISIBLE);
        } else {
            // Any other send status shows only the time footer, and only when isHidden is true.
            if (data.isHidden()) {
                holder.footerTime.setVisibility(View.VISIBLE);
                holder.sendingIcon.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.GONE);
                holder.footerTime.setText(TimeUtils.formatTime(context, data.getCreateDate()));
            } else {
                holder.footerTime.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.GONE);
                holder.sendingIcon.setVisibility(View.GONE);
            }
        }

        bindAvatar(holder, data);
        return convertView;
    }

    private View getFileInView(View convertView, ViewGroup parent, Message2 data) {

        FileChatViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // File rows hide the file control, error view and bookmark icon once at inflation; binding
        // never shows them again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tc_item_file_in, parent, false);
            holder = new FileChatViewHolder(convertView);
            holder.fileControl.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.bookmarkIcon.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (FileChatViewHolder) convertView.getTag();
        }

        bindCellType(holder, 3);

        if (data.isHidden()) {
            holder.footerTime.setVisibility(View.VISIBLE);
            holder.footerTime.setText(TimeUtils.formatTime(context, data.getCreateDate()));
        } else {
            holder.footerTime.setVisibility(View.GONE);
        }
        

        RosterUser contact = findUser((data.getUserKey()));
        if(data.shouldShowName()) {
            holder.userNameContainer.setVisibility(View.VISIBLE);
            String name = "";
            if (contact != null) {
                name = contact.getName(context);
                if (TextUtils.isEmpty(name))
                    if (TextUtils.isEmpty(data.getStyle()))
                        name = getSenderLabel(data.getUserKey());
                    else
                        name = data.getStyle();
            } else {
                if (TextUtils.isEmpty(name))
                    if (TextUtils.isEmpty(data.getStyle()))
                        name = getSenderLabel(data.getUserKey());
                    else
                        name = data.getStyle();
            }
            holder.userName.setText(name);
        } else {
            holder.userNameContainer.setVisibility(View.GONE);
        }
        

        MessageDetail detail = data.getFile();
        // A message without file detail clears the icon and name, so a recycled row does not keep
        // a previous file.
        if (detail != null) {
            // The icon is chosen from the extension of the file name through getImageResource.
            holder.fileTypeIcon.setImageResource(getImageResource(detail.getFileName()));
            holder.fileName.setText(detail.getFileName());
        } else {
            holder.fileTypeIcon.setImageBitmap(null);
            holder.fileName.setText(null);
        }

        bindAvatar(holder, data);
        loadPhoto(holder, data);
        return convertView;
    }

    /**
     * Outgoing file rows show no sender name and load no photo, unlike getFileInView.
     */
    @TargetApi(11)
    private View getFileOutView(View convertView, ViewGroup parent, Message2 data) {
        FileChatAltViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tc_item_file_out, parent, false);
            holder = new FileChatAltViewHolder(convertView);
            holder.fileControl.setVisibility(View.GONE);
            holder.errorContainer.setVisibility(View.GONE);
            holder.bookmarkIcon.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (FileChatAltViewHolder) convertView.getTag();
        }

        bindCellType(holder, 1);

        if (data.isHidden()) {
            holder.footerTime.setVisibility(View.VISIBLE);
            holder.footerTime.setText(TimeUtils.formatTime(context, data.getCreateDate()));
        } else {
            holder.footerTime.setVisibility(View.GONE);
        }

        MessageDetail detail = data.getFile();
        if (detail != null) {
            holder.fileTypeIcon.setImageResource(getImageResource(detail.getFileName()));
            holder.fileName.setText(detail.getFileName());
        } else {
            holder.fileTypeIcon.setImageBitmap(null);
            holder.fileName.setText(null);
        }

        bindAvatar(holder, data);
        return convertView;
    }

    private View getStatusView(View convertView, ViewGroup parent, Message2 data) {

        ConversationStatusViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tc_item_status_conversation, parent, false);
            holder = new ConversationStatusViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ConversationStatusViewHolder) convertView.getTag();
        }

        bindCellType(holder, 4);

        RosterUser contact = findUser(data.getUserKey());
        String text = "";
        // Type 5 uses the left-conversation string; any other type reaching here (only 6, given
        // getItemViewType) uses the invitation string. The placeholder gets the contact's name, or
        // the guest/live label when the sender is not cached, and that label may be empty.
        if (contact != null) {
            if (data.getType() == 5)
                text = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_out), contact.getName(context));
            else
                text = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_invite), contact.getName(context));
        } else {
            if (data.getType() == 5)
                text = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_out), getSenderLabel(data.getUserKey()));
            else
                text = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_invite), getSenderLabel(data.getUserKey()));
        }
        holder.statusText.setText(text);

        bindAvatar(holder, data);
        return convertView;
    }


    private void bindCellType(BaseChatViewHolder holder, int type) {

    }

    /**
     * Looked up anew on each call, so AccountStore is queried once for every row whose type is
     * computed.
     */
    private String getCurrentUserKey() {
        Account acc = AccountStore.findActive(context);
        if (acc != null)
            return acc.getUserKey();
        return "";
    }

    /**
     * Precondition: the adapter's context must be a FastHistoryDetailActivity, or the cast throws
     * ClassCastException; a null result means the sender is not in that activity's cache.
     */
    private RosterUser findUser(String userKey) {
        return (((FastHistoryDetailActivity) context).getCachedItem(userKey));
    }

    /**
     * The guest check runs first, so a key carrying both flags gets the guest label; keys with
     * neither flag get an empty label.
     */
    private String getSenderLabel(String senderKey) {
        if (CodeFlags.containsCodeG(senderKey))
            return context.getString(R.string.guest_name_label);
        if (CodeFlags.containsCodeL(senderKey))
            return context.getString(R.string.live_name_label);
        return "";
    }

    /**
     * Drives the row's date header rather than an avatar. A message flagged isReaded shows its
     * creation date and time above the bubble, and others hide the header, which also resets
     * recycled rows.
     */
    private void bindAvatar(BaseChatViewHolder holder, Message2 data) {
        if (data.isReaded()) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.showDate(TimeUtils.formatDateTime(context, data.getCreateDate()));
        } else
            holder.header.setVisibility(View.GONE);
    }


    /**
     * Only the incoming layouts pass a UserChatViewHolder2 here. Guest and live keys get a fixed
     * drawable with no load. Roster contacts load with their photo time and gender, and uncached
     * senders load by key with photo time -999L and gender false.
     */
    private void loadPhoto(UserChatViewHolder2 holder, Message2 data) {
        if (!data.shouldShowName()) {
            return;
        }

        if (CodeFlags.containsCodeG(data.getUserKey()) || CodeFlags.containsCodeL(data.getUserKey())) {
            holder.avatar.setImageResource(R.drawable.ic_guest_live_photo);
        } else {
            RosterUser contact = findUser(data.getUserKey());
            if (contact != null)
                photoLoader.load(context, requestManager, contact.getUserKey(), contact.getPhotoTime(), contact.isFemale(), holder.avatar, false);
            else
                photoLoader.load(context, requestManager, data.getUserKey(), -999L, false, holder.avatar, false);
        }
    }

    private int getImageResource(String fileName) {
        // FileUtils extracts the extension and FileIconResolver maps it to a drawable resource id.
        return FileIconResolver.getIconForExtension(FileUtils.getFileExtension(fileName));
    }

}
