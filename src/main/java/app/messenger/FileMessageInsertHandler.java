/*
 * Turns a received file-message packet into a stored chat message. It caches any thumbnail bytes,
 * then builds a Message2 row and a MessageDetail row from the packet fields. Both rows are
 * bulk-inserted through the message content provider, keyed by the packet's checksum, which serves
 * here as the room key. A successful insert sends a RoomOnePacket for that room. Whether to alert
 * is decided before the insert. The sound itself plays later, on the posted runnable, only when
 * alerts apply, the user is not viewing that room and the sender is not the active account's own
 * user key.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.client.packetver2.FileInfo2;
import com.miraria.globalmessenger.client.packetver2.RoomOnePacket;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

public class FileMessageInsertHandler extends MessengerServiceRef<FileInfo2> {
    public FileMessageInsertHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(FileInfo2 receivePacket) {
        if (receivePacket != null) {
            // Without an active account there is no user key to compare senders against, so the
            // packet is dropped.
            final Account account = AccountStore.findActive(getApp());
            if (account == null) return;

            final String roomKey = receivePacket.getChecksum();
            final String userKey = account.getUserKey();
            boolean notify = false;
            // notify stays false unless the session supports ALERTROOM; then a room unknown to the
            // local store counts as alert-on, and otherwise the room's push setting decides.
            if (SessionUtil.hasSupportApi(getApp(), "ALERTROOM")) {
                ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(getApp(), roomKey);
                notify = room == null || room.isPushAlertOn();
            }

            String fileKey = receivePacket.getName();
            String fileName = receivePacket.getFileName();
            long fileSize = receivePacket.getSize();
            final String sender = receivePacket.getUrl();
            String userId = receivePacket.getNumber();
            byte[] thumbnail = receivePacket.getContent();
            if (thumbnail != null) {
                String cacheKey = fileKey;
                // With no file key the thumbnail is cached under room key and user id joined by an
                // underscore, e.g. room R1 and user u7 give R1_u7.
                if (TextUtils.isEmpty(cacheKey)) {
                    cacheKey = String.format(Locale.ENGLISH, "%s_%s", roomKey, userId);
                }
                FileUtils.writeBytes(FileStorage.resolveFilesSubPath(getApp(), cacheKey, "thumb"), thumbnail);
            }
            Message2 msg = new Message2();
            msg.setUserKey(sender);
            msg.setCreateDate(receivePacket.getOffset());
            msg.setStatus(3);
            msg.setBody(fileName);
            msg.setMessageKind(1);
            msg.setType(Message2.parseType(receivePacket.getFileType()));
            msg.setNumber(userId);
            msg.setThirdPartyId(2);

            MessageDetail msgDetail = new MessageDetail();
            msgDetail.setFileKey(fileKey);
            msgDetail.setFileName(fileName);
            msgDetail.setFileSize(fileSize);
            msgDetail.setStatus(0);
            msgDetail.setAddress("");
            msgDetail.setPort(0);
            msgDetail.setHttpServerHostName(receivePacket.getDigest());
            msgDetail.setHttpServerFileName(receivePacket.getSignature());
            msgDetail.setHttpServerFilePath(receivePacket.getHash());
            msgDetail.setHttpServerFileReceiver(receivePacket.getPath());
            msgDetail.setSupportCloudDisk(receivePacket.getStatus());
            msgDetail.setFileRecordTime(receivePacket.getTotal());
            // Index 0 carries the message and index 1 its detail, so both rows go to the same URI
            // in a single bulkInsert call.
            ContentValues values[] = new ContentValues[2];
            values[0] = msg.toContentValues();
            values[1] = msgDetail.toContentValues();


            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, receivePacket.getChecksum());
            uri = uri.buildUpon().appendQueryParameter("insert_message_file_ver2", "true").build();
            int inserted = getApp().getContentResolver().bulkInsert(uri, values);
            // The room refresh is requested only when the provider reports at least one inserted
            // row.
            if (inserted > 0) {
                sendPacket(new RoomOnePacket(roomKey));
            }

            // notify is reassigned above, so it is copied into a final local that the anonymous
            // Runnable can capture.
            final boolean shouldNotify = notify;
            post(new Runnable() {
                @Override
                public void run() {
                    if (shouldNotify) {
                        String currentRoom = SessionUtil.getRoomKey(getApp());
                        if (currentRoom.equals("") || !currentRoom.equals(roomKey)) {
                            GlobalMessenger global = (GlobalMessenger) getService().getApplication();
                            if (global != null) {
                                if (!userKey.equals(sender)) {
                                    global.notifyUser(R.raw.notify);
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
