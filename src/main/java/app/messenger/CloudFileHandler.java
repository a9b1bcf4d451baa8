/*
 * Handles a cloud-file share packet for the active account; a packet with no room key, a status of
 * zero or below, or no context is dropped. The user's own share only updates the existing row's
 * status, cloud flag and create time. Another sender's share is inserted as a message row plus a
 * file-detail row in one bulkInsert, and only a successful insert triggers a RoomOnePacket for
 * that room.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.globalmessenger.client.packetver2.MessageDetailPacket;
import com.miraria.globalmessenger.client.packetver2.RoomOnePacket;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * MFILECLOUD: a file shared as a cloud-disk link. CloudFileMessage's parser puts ROOMKEY in the
 * subject, URL in the body, NAME in the location, SENDER in the owner key and TIME in the start
 * time. The echo of the user's own share marks the local row as sent under the server's number;
 * a share from someone else becomes a received file row (third party 1, the cloud kind, as in
 * GETTALK's CLOUDREV) and the room is refreshed.
 */
public class CloudFileHandler extends MessengerServiceRef<MessageDetailPacket> {

    public CloudFileHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(MessageDetailPacket packet) {
        Context context = getContext();
        if (packet == null || packet.getStatusCode() <= 0 || context == null || TextUtils.isEmpty(packet.getSubject())) {
            return;
        }
        Account account = AccountStore.findActive(context);
        if (account == null) {
            return;
        }
        String roomKey = packet.getSubject();
        // An account with a null user key sends every share down the received path.
        if (account.getUserKey() != null && account.getUserKey().equals(packet.getOwnerKey())) {
            // The row is found by room key and the server's number, and is then given the server's
            // TIME as its create date.
            ChatDataAccess.getInstance().updateFileStatusByNumberKey(context, roomKey, packet.getNumber(), 2, packet.getCloudDisk());
            ChatDataAccess.getInstance().updateMessageCreateDate(context, roomKey, packet.getNumber(), packet.getStartTime());
            return;
        }

        Message2 message = new Message2();
        message.setUserKey(packet.getOwnerKey());
        message.setCreateDate(packet.getStartTime());
        message.setStatus(3);
        // The message body shows the file name; the link URL goes into the detail's address, with
        // port 0.
        message.setBody(packet.getLocation());
        message.setNumber(packet.getNumber());
        // The type comes from the packet's file type via Message2.parseType.
        message.setType(Message2.parseType(packet.getFileType()));
        message.setThirdPartyId(1);

        MessageDetail detail = new MessageDetail();
        detail.setFileName(packet.getLocation());
        detail.setFileSize(packet.getSize());
        detail.setAddress(packet.getBody());
        detail.setPort(0);
        detail.setSupportCloudDisk(packet.getCloudDisk());

        // Both rows go in one bulkInsert; the query flag selects the provider's message-with-file
        // insert under the room's URI.
        ContentValues[] values = {message.toContentValues(), detail.toContentValues()};
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, roomKey).buildUpon()
                .appendQueryParameter("insert_message_file_ver2", "true").build();
        // A zero result means nothing was stored, so no refresh is requested.
        if (context.getContentResolver().bulkInsert(uri, values) > 0) {
            sendPacket(new RoomOnePacket(roomKey));
        }
    }
}
