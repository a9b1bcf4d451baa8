/*
 * Handles a room-list packet for the messenger service by rewriting the current account's stored
 * rooms through the content provider. A positive account id first triggers a delete, after which
 * every packet item becomes one row in a single bulkInsert. Each message item also sends its own
 * broadcast, and whether any message item arrived decides whether location tracking is prepared or
 * stopped. The handler then sets the app as logged in, records the page index as the room-list
 * update mark, and broadcasts that the whole list has finished.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.globalmessenger.client.packetver2.MessageListPacket;
import com.miraria.globalmessenger.client.packetver2.MessageListPacket.ItemBase;
import com.miraria.globalmessenger.client.packetver2.MessageListPacket.MessageItem;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.LocationTrackingService;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.PreferenceStore;
import com.miraria.globalmessenger.util.SessionUtil;

public class RoomListHandler extends MessengerServiceRef<MessageListPacket> {
    public RoomListHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(MessageListPacket packet) {
        // Only the preference write depends on a non-null context; saveRoomList runs either way.
        if (getContext() != null) {
            PreferenceStore.setSendRoomListCount(getContext(), 2);
        }
        saveRoomList(packet);
    }

    private void saveRoomList(MessageListPacket packet) {
        // Does nothing for a null packet or when there is no current account.
        if (packet == null) {
            return;
        }
        Account account = AccountStore.getCurrentAccount(getContext());
        if (account == null) {
            return;
        }

        // The delete runs before the bulk insert further down, so the new rows are written after
        // it.
        if (packet.getAccountId() > 0L) {
            Uri uriDelete = Uri.withAppendedPath(ChatRoom.ROOMS_URI, "" + packet.getAccountId());
            uriDelete = uriDelete.buildUpon().appendQueryParameter("delete_old_room_ver2", "true").build();
            getContext().getContentResolver().delete(uriDelete, null, null);
        }

        boolean hasRoom = false;

        // The array has one slot per item, and both branches below fill slot i, so no entry is
        // left null.
        ContentValues[] values = new ContentValues[packet.getItems().size()];
        for (int i = 0; i < packet.getItems().size(); i++) {
            ItemBase item = packet.getItems().get(i);
            ContentValues room;
            // Columns are filled from the getters exactly as paired here; rCreateDate and
            // rLastServerMsgTime both take getSequence.
            if (item instanceof MessageItem) {
                MessageItem m = (MessageItem) item;

                room = new ContentValues();
                room.put("rAccID", account.getId());
                room.put("rRoomKey", m.getRoomKey());
                room.put("rCreateDate", m.getSequence());
                room.put("rStatus", 1);
                room.put("rLastServerMsgTime", m.getSequence());
                room.put("rLastServerMsgNumber", m.getBody());
                room.put("rServerLastSenderUserKey", m.getLastSenderUserKey());
                room.put("rUnreadMessageServer", m.getTimestamp());
                room.put("rRoomGroupUserType", m.getUrl());
                room.put("rRoomPushAlert", m.getCount());
                room.put("rRoomFireType", m.getPriority());
                room.put("rRoomNameLabelPreviousAlias", m.getPreviousAlias());
                room.put("rRoomNameLabelPrivate", m.getOwner());
                room.put("rRoomNameLabelPublic", m.getPublicLabel());
                room.put("rRoomFavourite", m.getFavourite());
                room.put("rGroupCallKey", m.getLink());
                room.put("rLastServerMsgDeleted", m.getFlag());
                room.put("rRoomFireCode", m.getTitle());
                room.put("rRoomFireGPS", m.getCode());
                room.put("rRoomTag", m.getMemo());
                int roomType;
                // Level 1 gives room type 2; otherwise rank 1 gives 1 and anything else gives 0.
                // For example, level 0 with rank 1 stores 1.
                if (m.getLevel() == 1) {
                    roomType = 2;
                } else {
                    if (m.getRank() == 1) {
                        roomType = 1;
                    } else {
                        roomType = 0;
                    }
                }
                room.put("rRoomType", roomType);

                String content = m.getLabel();
                // Labels longer than 500 characters are cut to their first 500, while null or
                // empty labels pass through unchanged.
                if (!TextUtils.isEmpty(content) && content.length() > 500) {
                    content = content.substring(0, 500);
                }
                room.put("rLastServerMsgEmoticon", "");
                room.put("rLastServerMsgBody", content);
                room.put("rIRead", m.getType());
                room.put("param_data", m.getSubject());
                room.put("PARAM_DATA_1", m.getSender());

                values[i] = room;

                // This broadcast is sent inside the loop, before bulkInsert runs, so receivers get
                // it before the row is written.
                Intent refresh = new Intent("com.miraria.globalmessenger.action.ROOM.LIST.COMPLETED");
                refresh.putExtra("com.miraria.globalmessenger.extra.room.roomkey", m.getRoomKey());
                refresh.putExtra("com.miraria.globalmessenger.extra.lastmsg.number", m.getBody());
                refresh.putExtra("com.miraria.globalmessenger.extra.lastmsg.number_time", m.getSequence());
                broadcastIntent(refresh);

                hasRoom = true;
            } else {
                // Items that are not messages become a minimal row holding only the room key and a
                // marker in param_data.
                room = new ContentValues();
                room.put("rRoomKey", item.getRoomKey());
                room.put("param_data", "PARAM_DATA_VALUE_LEFT_ROOM_CHEAT");
                values[i] = room;
            }
        }

        // An empty packet skips the insert, but the steps after it still run.
        if (values.length > 0) {
            Uri uri = ChatRoom.ROOMS_URI.buildUpon().appendQueryParameter("insert_multi_room_talk_optimize_ver2", "true").build();
            getContext().getContentResolver().bulkInsert(uri, values);
        }
        // Only when the GPS preference is on: at least one message item prepares tracking, and
        // none stops it.
        if (hasRoom) {
            if (PreferenceStore.isGpsEnabled(getContext())) {
                LocationTrackingService.prepare(getContext());
            }
        } else {
            if (PreferenceStore.isGpsEnabled(getContext())) {
                LocationTrackingService.stopTrackingService(getContext());
            }
        }

        getApp().setLoggedIn(true);

        // A positive page index is stored as the update mark. Otherwise a stored 0 becomes -1 and
        // any other stored value stays, so with a page index of 0 a stored 5 is kept.
        if (packet.getPageIndex() > 0L) {
            SessionUtil.setRoomListLastUpdate(getContext(), packet.getPageIndex());
        } else if (SessionUtil.getRoomListLastUpdate(getContext()) == 0L) {
            SessionUtil.setRoomListLastUpdate(getContext(), -1L);
        }
        // Sent last, after storage, tracking, login state and the update mark are all done.
        broadcastIntent(new Intent("com.miraria.globalmessenger.action.ALL.ROOM.LIST.FINISHED"));
    }
}
