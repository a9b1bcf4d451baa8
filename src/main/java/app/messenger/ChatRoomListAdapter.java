/*
 * Binds chat rooms into list rows: tag header rows through getTagView and room rows through
 * getRoomView, and both reuse inflated views through holder objects stored in each view's tag.
 * Room rows pick one of three styles (room types 1 and 2, fire rooms, all others), then fill the
 * unread badge, selection check box, name, sender prefix, last message, time and tag label. Three
 * booleans computed once in the constructor decide whether the alert icon can show and which
 * source fills the last message. Contact lookups go through createProvider, which casts the
 * context to HomeActivity, so the adapter must be built with that activity. Names found in the
 * room data are cached per user key.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.RoomDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.component.GlobalMessengerCombineImageView;
import com.miraria.globalmessenger.ui.component.SquareTextView;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class ChatRoomListAdapter extends BaseListAdapter implements ProviderFactory {
  /**
   * Set from isServerVersionOne. It is consulted only when useNewMessageFormat is false, and then
   * fills the last message and time from the room's server fields.
   */
  private boolean showLastMessage;

  private PhotoLoader avatarHelper;

  private com.bumptech.glide.RequestManager imageLoader;

  private OnRoomClickListener roomClickListener;

  private Context context;

  /**
   * Maps a user key to its resolved name. Only non-empty names are stored, so a key that resolves
   * to nothing is looked up again on every bind.
   */
  private HashMap<String, String> displayNameCache = new HashMap<String, String>();
  /**
   * Left padding given to tagged rooms in compact mode, in place of the hidden tag label.
   */
  private int indentPadding;

  /**
   * Starts from the constructor's newView argument and can change through setCompact.
   */
  private boolean compact;
  /**
   * When true, the alert icon shows on rooms whose push alert is off; when false it is always
   * hidden.
   */
  private boolean alertRoom;
  /**
   * Set from isServerVersionZero. When true, the last message and time come from the room's fire
   * info instead of the server message fields.
   */
  private boolean useNewMessageFormat;

  /**
   * Theme color used for time text and for unread-free sender and message text.
   */
  private int borderColor;
  /**
   * Color for sender and message text when a non-fire room has unread messages.
   */
  private int highlightColor;

  public ChatRoomListAdapter(Context c, com.bumptech.glide.RequestManager imageLoader, boolean newView) {
    super(c);
    compact = newView;
    context = c;
    this.imageLoader = imageLoader;
    this.avatarHelper = new PhotoLoader(c);
    alertRoom = SessionUtil.hasSupportApi(context, "ALERTROOM");
    useNewMessageFormat = MessengerCenterService.isServerVersionZero(c);
    showLastMessage = MessengerCenterService.isServerVersionOne(c);
    this.borderColor = HangulViewUtils.getThemeColor(this.context, R.attr.ht_color_common_border_line);
    this.highlightColor = ContextCompat.getColor(c, R.color.ht_color_009cf3);
    indentPadding = c.getResources().getDimensionPixelSize(R.dimen.margin_15_dim);
  }

  /**
   * Looks up every row subview once per inflated row, so rebinding a recycled row needs no further
   * lookups.
   */
  private static class RoomItemViewHolder {
    ViewGroup container;
    GlobalMessengerCombineImageView combinePhoto;
    TextView nameText;
    TextView lastMessage;
    ImageView guestPhoto;
    ImageView alertIcon;
    ImageView favouriteIcon;
    TextView timeText;

    TextView senderName;
    RoundedImageView checkBox;
    SquareTextView roomStatus;
    SquareTextView guestStatus;

    ViewGroup tagContainer;
    TextView tagName;

    RoomItemViewHolder(View v) {
      container = (ViewGroup) v.findViewById(R.id.vg_container);
      guestPhoto = (ImageView) v.findViewById(R.id.imv_guest_photo);
      roomStatus = (SquareTextView) v.findViewById(R.id.imv_room_status);
      guestStatus = (SquareTextView) v.findViewById(R.id.imv_room_guest_status);
      nameText = (TextView) v.findViewById(R.id.tv_name);
      lastMessage = (TextView) v.findViewById(R.id.tv_last_msg);
      timeText = (TextView) v.findViewById(R.id.tv_time_last_msg);
      Button leaveChatRoom = (Button) v.findViewById(R.id.bt_leave_chat);
      combinePhoto = (GlobalMessengerCombineImageView) v.findViewById(R.id.combine_photo);
      alertIcon = (ImageView) v.findViewById(R.id.imv_notification_alert);
      favouriteIcon = (ImageView) v.findViewById(R.id.imv_room_favourite);
      senderName = (TextView) v.findViewById(R.id.tv_sender_name);
      checkBox = (RoundedImageView) v.findViewById(R.id.rounded_image_check_box);
      tagContainer = (ViewGroup) v.findViewById(R.id.vg_tag_name);
      tagName = (TextView) v.findViewById(R.id.tv_tag_name);

      combinePhoto.setOval(true);
    }
  }

  /**
   * Holds the subviews of a tag header row.
   */
  private static class TagViewHolder {
    TextView nameText;
    TextView unreadText;
    ImageView arrowImage;

    TagViewHolder(View v) {
      nameText = (TextView) v.findViewById(R.id.tv_name);
      unreadText = (TextView) v.findViewById(R.id.tv_un_read_all_tag_room);
      arrowImage = (ImageView) v.findViewById(R.id.imv_arrow);
    }
  }


  /**
   * Reuses contentView when given, otherwise inflates a tag row and attaches a new holder. The
   * item at index is read as a ChatRoom whose tag is the header label.
   */
  @Override
  public View getTagView(LayoutInflater inflater, int index, View contentView, ViewGroup container) {
    TagViewHolder holder = null;
    View v = contentView;
    if (v == null) {
      v = inflater.inflate(R.layout.cell_chat_list_tag, container, false);
      holder = new TagViewHolder(v);
      v.setTag(holder);
    } else {
      holder = (TagViewHolder) v.getTag();
    }

    final ChatRoom room = (ChatRoom) getItems().get(index);

    // The arrow's selected state mirrors whether this tag row counts as selected in
    // BaseListAdapter.
    holder.arrowImage.setSelected(BaseListAdapter.SelectionHelper.isSelected(room));
    String unread = "";
    // Counts from 1 to 999 show as the number and 1000 or more show "99+". For example, 250 shows
    // "250", 1500 shows "99+", and zero or a negative count hides the badge with empty text.
    if (room.getUnreadCount() > 0 && room.getUnreadCount() < 1000) {
      unread += room.getUnreadCount();
      holder.unreadText.setVisibility(View.VISIBLE);
    } else if (room.getUnreadCount() > 0) {
      holder.unreadText.setVisibility(View.VISIBLE);
      unread = "99+";
    } else {
      holder.unreadText.setVisibility(View.GONE);
    }
    holder.unreadText.setText(unread);
    holder.nameText.setText(room.getRoomTag());
    return v;
  }

  public void setOnRoomClickListener(OnRoomClickListener l) {
    roomClickListener = l;
  }

  /**
   * Only changes the field. Rows use the new value the next time they are bound.
   */
  public void setCompact(boolean compact) {
    this.compact = compact;
  }


  /**
   * Builds or reuses a room row and resets every part that depends on the room, since a recycled
   * row still holds another room's state.
   */
  @Override
  public View getRoomView(LayoutInflater inflater, int index, View contentView, ViewGroup container) {
    RoomItemViewHolder holder = null;
    View v = contentView;
    if (v == null) {
      v = inflater.inflate(R.layout.cell_chat_list, container, false);
      holder = new RoomItemViewHolder(v);
      v.setTag(holder);
    } else {
      holder = (RoomItemViewHolder) v.getTag();
    }

    // Final so that both listeners below act on the room bound now.
    final ChatRoom room = (ChatRoom) getItems().get(index);

    // A long press switches to editing mode only from NORMAL. It always refreshes the HomeActivity
    // options menu and returns true to consume the press.
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (getMode() == BaseListAdapter.Mode.NORMAL) {
          setMode(BaseListAdapter.Mode.EDITING);
        }
        ((HomeActivity) context).supportInvalidateOptionsMenu();
        return true;
      }
    };
    // In editing mode a tap toggles the room's selection; otherwise it is passed to the room click
    // listener, if one is set.
    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getMode() == BaseListAdapter.Mode.EDITING) {
          toggleSelection(room);
        } else {
          if (roomClickListener != null) {
            roomClickListener.onRoomClick(room);
          }
        }
      }
    };


    // room types 2 and 1 show the single guest photo instead of the combined member photo
    if (room.getRoomType() == 2 || room.getRoomType() == 1) {
      // Each style branch resets colors, photo visibility, background, badges and typeface,
      // because the recycled row may still carry a different style.
      holder.tagName.setTextColor(0xFFF79E1F);
      holder.guestPhoto.setVisibility(View.VISIBLE);
      holder.combinePhoto.setVisibility(View.GONE);
      holder.container.setBackgroundResource(R.drawable.list_view_selector_style1_2);
      holder.nameText.setTextColor(Color.BLACK);
      holder.timeText.setTextColor(borderColor);
      holder.roomStatus.setVisibility(View.GONE);
      holder.guestStatus.setVisibility(room.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
      String unread = "";
      // Badge text shows the count up to 99 and "99+" above. For example, 120 shows "99+", and a
      // zero count sets "0" on a badge the line above has hidden.
      if (room.getUnreadCount() <= 99) {
        unread += room.getUnreadCount();
      } else {
        unread = "99+";
      }
      holder.guestStatus.setText(unread);
      if (room.getUnreadCount() > 0) {
        holder.nameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.senderName.setTextColor(highlightColor);
        holder.lastMessage.setTextColor(highlightColor);
      } else {
        holder.nameText.setTypeface(Typeface.DEFAULT);
        holder.senderName.setTextColor(borderColor);
        holder.lastMessage.setTextColor(borderColor);
      }
      // In this style only the guest photo receives the handlers; in the other styles the combined
      // photo does.
      holder.guestPhoto.setOnLongClickListener(longClickListener);
      holder.guestPhoto.setOnClickListener(clickListener);
    } else {
      // Fire rooms use fixed light colors on their own background. Sender and message text stay
      // white with or without unread messages, and only the name's weight changes.
      if (room.isFireRoom()) {
        holder.tagName.setTextColor(0xFFFFF85D);
        holder.guestPhoto.setVisibility(View.GONE);
        holder.combinePhoto.setVisibility(View.VISIBLE);
        holder.container.setBackgroundResource(R.drawable.list_view_selector_style11);
        // Fills the combined photo with up to four members.
        bindPhotos(room, holder.combinePhoto);
        holder.nameText.setTextColor(0xFFFFF85D);
        holder.timeText.setTextColor(0xFFFFFFFF);
        holder.guestStatus.setVisibility(View.GONE);
        boolean visible = room.getUnreadCount() > 0;
        holder.roomStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
        String unread = "";
        if (room.getUnreadCount() <= 99) {
          unread += room.getUnreadCount();
        } else {
          unread = "99+";
        }
        holder.roomStatus.setText(unread);
        if (visible) {
          holder.nameText.setTypeface(Typeface.DEFAULT_BOLD);
          holder.senderName.setTextColor(0xFFFFFFFF);
          holder.lastMessage.setTextColor(0xFFFFFFFF);
        } else {
          holder.nameText.setTypeface(Typeface.DEFAULT);
          holder.senderName.setTextColor(0xFFFFFFFF);
          holder.lastMessage.setTextColor(0xFFFFFFFF);
        }
        holder.combinePhoto.setOnLongClickListener(longClickListener);
        holder.combinePhoto.setOnClickListener(clickListener);
      } else {
        holder.tagName.setTextColor(0xFFF79E1F);
        holder.guestPhoto.setVisibility(View.GONE);
        holder.combinePhoto.setVisibility(View.VISIBLE);
        holder.container.setBackgroundResource(R.drawable.list_view_selector_style1);
        // Same member photo binding as fire rooms, with the default colors instead.
        bindPhotos(room, holder.combinePhoto);
        holder.nameText.setTextColor(Color.BLACK);
        holder.timeText.setTextColor(borderColor);
        holder.guestStatus.setVisibility(View.GONE);
        // Unread rooms get a bold name and highlighted sender and message text; rooms with none
        // revert to the border color.
        boolean visible = room.getUnreadCount() > 0;
        holder.roomStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
        String unread = "";
        if (room.getUnreadCount() <= 99) {
          unread += room.getUnreadCount();
        } else {
          unread = "99+";
        }
        holder.roomStatus.setText(unread);
        if (visible) {
          holder.nameText.setTypeface(Typeface.DEFAULT_BOLD);
          holder.senderName.setTextColor(highlightColor);
          holder.lastMessage.setTextColor(highlightColor);
        } else {
          holder.nameText.setTypeface(Typeface.DEFAULT);
          holder.senderName.setTextColor(borderColor);
          holder.lastMessage.setTextColor(borderColor);
        }
        holder.combinePhoto.setOnLongClickListener(longClickListener);
        holder.combinePhoto.setOnClickListener(clickListener);
      }
    }

    // The check box shows in every mode other than NORMAL, and its image follows the room's
    // selection.
    if (getMode() == BaseListAdapter.Mode.NORMAL) {
      holder.checkBox.setVisibility(View.GONE);
    } else {
      holder.checkBox.setVisibility(View.VISIBLE);
      holder.checkBox.setImageResource(isSelected(room) ? R.drawable.ic_circle_check_box_checked : R.drawable.ic_circle_check_box_unchecked);
    }

    // Passing this adapter as the provider factory routes name lookups through createProvider.
    String roomName = room.getDisplayName(context, this);
    holder.nameText.setText(roomName);

    // Without a last-sender key the prefix is blanked, so a recycled row keeps no old sender.
    if (TextUtils.isEmpty(room.getServerLastSenderUserKey())) {
      holder.senderName.setText("");
    } else {
      holder.senderName.setText(buildSenderPrefix(room));
    }

    // Type codes 1, 2, 3, 4, 7, 8, 9 and 11 show the fire info body. Types 5 and 6 format a
    // message with the sender's display name, or an empty name when the contact is unknown. Any
    // other type leaves the message empty.
    if (useNewMessageFormat) {
      String lastMessage = "";
      if (room.getFireInfo().getType() == 1) {
        lastMessage = room.getFireInfo().getBody();
      } else if (room.getFireInfo().getType() == 4 || room.getFireInfo().getType() == 2 || room.getFireInfo().getType() == 3 ||
              room.getFireInfo().getType() == 7 || room.getFireInfo().getType() == 8 || room.getFireInfo().getType() == 9 ||
              room.getFireInfo().getType() == 11) {
        lastMessage = room.getFireInfo().getBody();
      } else {
        // The contact is looked up for every remaining type, though only 5 and 6 use it.
        RosterUser user = createProvider(room.getFireInfo().getUserKey());
        if (user != null) {
          if (room.getFireInfo().getType() == 5) {
            // Formatting with Locale.ENGLISH keeps the name insertion independent of the device
            // locale.
            lastMessage = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_out), user.getDisplayName(context));
          } else if (room.getFireInfo().getType() == 6) {
            lastMessage = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_invite), user.getDisplayName(context));
          }
        } else {
          if (room.getFireInfo().getType() == 5) {
            lastMessage = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_out), "");
          } else if (room.getFireInfo().getType() == 6) {
            lastMessage = String.format(Locale.ENGLISH, context.getString(R.string.msg_user_invite), "");
          }
        }
      }
      holder.lastMessage.setText(lastMessage);
      holder.timeText.setText(TimeUtils.formatTime(context, room.getFireInfo().getCreateDate()));
    } else {
      // A deleted last message is replaced by the cancelled-message text. An empty body with an
      // emoticon shows the emoticon label instead.
      if (showLastMessage) {
        String lastMessage = room.getLastServerMsgBody();
        if (room.isLastMsgDeleted()) {
          lastMessage = context.getResources().getString(R.string.dlg_msg_cancelled_message);
        } else {
          if (TextUtils.isEmpty(lastMessage)) {
            if (!TextUtils.isEmpty(room.getLastServerMsgEmoticon())) {
              lastMessage = context.getResources().getString(R.string.emoticon_text);
            }
          }
        }

        // The typeface is set in both cases, so a recycled row loses the italic once its message
        // is no longer deleted.
        holder.lastMessage.setTypeface(null, room.isLastMsgDeleted() ? android.graphics.Typeface.ITALIC : android.graphics.Typeface.NORMAL);
        holder.lastMessage.setText(lastMessage);
        holder.timeText.setText(TimeUtils.formatTime(context, room.getLastServerMsgTime()));
      }
    }

    holder.alertIcon.setVisibility(alertRoom && !room.isPushAlertOn() ? View.VISIBLE : View.GONE);
    holder.favouriteIcon.setVisibility(room.isFavourite() ? View.VISIBLE : View.GONE);

    // In compact mode the tag label hides and tagged rooms are indented instead. Otherwise the
    // label shows for a non-empty tag and padding resets to zero.
    if (compact) {
      holder.tagContainer.setVisibility(View.GONE);
      if (TextUtils.isEmpty(room.getRoomTag())) {
        holder.container.setPadding(0, 0, 0, 0);
      } else {
        holder.container.setPadding(indentPadding, 0, 0, 0);
      }
    } else {
      holder.tagContainer.setVisibility(!TextUtils.isEmpty(room.getRoomTag()) ? View.VISIBLE : View.GONE);
      holder.tagName.setText(room.getRoomTag());
      holder.container.setPadding(0, 0, 0, 0);
    }

    return v;
  }

  /**
   * Casts the context to HomeActivity, so any other context fails with a ClassCastException.
   * Callers treat a null result as an unknown contact.
   */
  @Override
  public RosterUser createProvider(String userKey) {
    RosterUser contact = ((HomeActivity) context).findContact(userKey);
    return contact;
  }

  /**
   * Tries getUserName first. If that gives nothing, it falls back to the guest label when
   * CodeFlags.containsCodeG matches the key, and then to the live label when containsCodeL
   * matches, checked in that order.
   */
  private String resolveUserName(long roomId, String userKey) {
    String name = getUserName(roomId, userKey);
    if (TextUtils.isEmpty(name) && CodeFlags.containsCodeG(userKey)) {
      name = context.getString(R.string.guest_name_label);
    } else if (TextUtils.isEmpty(name) && CodeFlags.containsCodeL(userKey)) {
      name = context.getString(R.string.live_name_label);
    }
    return name;
  }

  /**
   * Walks the members in order and collects other users whose status is 1, stopping once four are
   * gathered. The current user is kept aside as owner and shown alone only if nobody else
   * qualifies. For example, six active members besides yourself give the first four in member
   * order.
   */
  private void bindPhotos(ChatRoom room, GlobalMessengerCombineImageView photoView) {
    Vector<RosterUser> members = new Vector<RosterUser>();

    RosterUser owner = null;

    for (int i = 0; i < room.getMembers().size(); i++) {
      RoomDetail member = (RoomDetail) room.getMembers().get(i);
      RosterUser user = createProvider(member.getUserKey());
      if (user != null) {
        if (!user.isCurrentUser(context)) {
          if (member.getStatus() == 1) {
            members.add(user);
          }
        } else {
          owner = user;
        }
      } else {
        if (!RosterUser.isLoggedInUser(context, member.getUserKey()) && member.getStatus() == 1) {
          // An unknown member who isn't the logged-in user gets a placeholder carrying only the
          // user key and a photo time of -999L.
          user = new RosterUser();
          user.setPhotoTime(-999L);
          user.setUserKey(member.getUserKey());
          members.add(user);
        }
      }

      if (members.size() >= 4) {
        break;
      }
    }

    if (members.size() == 0) {
      if (owner != null) {
        members.add(owner);
      }
    }
    // This local shadows the field. The photo border switches to the alert color when the room has
    // unread messages.
    final int borderColor = ContextCompat.getColor(context, room.getUnreadCount() > 0 ? R.color.color_chat_contact_photo_border_alert : R.color.color_chat_contact_photo_border_gray);
    photoView.setMembers(context, imageLoader, avatarHelper, members, borderColor);
  }

  /**
   * A known contact's display name becomes "name :" (for example "X" gives "X :"), and an unknown
   * sender falls back to resolveUserName. An empty name in either case gives an empty prefix.
   */
  private String buildSenderPrefix(ChatRoom room) {
    RosterUser contact = createProvider(room.getServerLastSenderUserKey());
    if (contact != null) {
      return TextUtils.isEmpty(contact.getDisplayName(context)) ? "" : String.format(Locale.ENGLISH, "%s :", contact.getDisplayName(context));
    } else {
      String name = resolveUserName(room.getRoomId(), room.getServerLastSenderUserKey());
      return TextUtils.isEmpty(name) ? "" : String.format(Locale.ENGLISH, "%s :", name);
    }
  }


  /**
   * Looks in the cache first, then the contact's name in the room data, then the current account's
   * own name if its key equals userKey. A non-empty result is cached, and if all three miss the
   * value may be empty or null.
   */
  public String getUserName(long roomId, String userKey) {
    String name = displayNameCache.get(userKey);

    if (TextUtils.isEmpty(name)) {
      name = ChatDataAccess.getInstance().getContactNameInRoom(context, roomId, userKey);
      if (TextUtils.isEmpty(name)) {
        Account activeAccount = AccountStore.getCurrentAccount(context);
        if (activeAccount != null) {
          if (activeAccount.getUserKey().equals(userKey)) {
            name = activeAccount.getUserName();
          }
        }
      }

      if (!TextUtils.isEmpty(name)) {
        displayNameCache.put(userKey, name);
      }
    }

    return name;
  }


  /**
   * Rows have no header view.
   */
  @Override
  public View getHeaderView(View contentView) {
    return null;
  }

  /**
   * Rows have no footer view.
   */
  @Override
  public View getFooterView(View contentView) {
    return null;
  }

  /**
   * Receives taps on a room while the adapter is not in editing mode.
   */
  public interface OnRoomClickListener {
    void onRoomClick(ChatRoom room);
  }

}
