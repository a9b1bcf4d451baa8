/*
 * Turns an incoming cloud-file packet into a stored chat message. It picks the file server address
 * and may save the packet's thumbnail under the thumb subfolder. It then bulk-inserts a Message2
 * row and its MessageDetail through the content resolver. A RoomOnePacket for the sender is sent
 * only when that insert reports at least one row. The alert flag is computed first and captured by
 * a Runnable queued through post, which decides whether to play the notification sound.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.client.packetver2.CloudFileInfo;
import com.miraria.globalmessenger.client.packetver2.RoomOnePacket;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.Locale;

public class FileMessageHandler extends MessengerServiceRef<CloudFileInfo> {

    public FileMessageHandler(MessengerCenterService service) {
        super(service);
    }

    /**
     * True only for a bare name with no directory part: File.getName returns the last path
     * component, so a/b gives b and fails the check, while . and .. are rejected explicitly.
     */
    private static boolean isSingleFileName(String name) {
        return !".".equals(name) && !"..".equals(name)
                && new File(name).getName().equals(name);
    }

    @Override
    public void handle(CloudFileInfo cloudFile) {
        if (cloudFile != null) {
            final Account account = AccountStore.getAccount(getContext());
            // Without an account the packet is dropped, since its user key is needed for the
            // notification check.
            if (account == null) return;
            final String sender = cloudFile.getSender();
            final String accountKey = account.getUserKey();
            boolean alertOn = false;
            // alertOn stays false when the session lacks the ALERTROOM API, which suppresses the
            // sound; with the API, a room that is not found defaults to alerting.
            if (SessionUtil.hasSupportApi(getContext(), "ALERTROOM")) {
                final ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(getContext(), sender);
                alertOn = (room != null) ? room.isPushAlertOn() : true;
            }
            final String xdir = cloudFile.getUrl();
            final String oriName = cloudFile.getDisplayName();
            final long fileSize = cloudFile.getFileSize();
            final String receiver = cloudFile.getReceiver();
            final String type = cloudFile.getPhoneNumber();
            final String addr;
            final int port;
            // fall back to the connected server when the packet carries no usable address
            if (TextUtils.isEmpty(cloudFile.getIp())
                    || cloudFile.getIp().equals("ip")
                    || cloudFile.getIp().equals("0.0.0.0")) {
                addr = getAccountInfo().getHost();
                port = getAccountInfo().getPort();
            } else {
                addr = cloudFile.getIp();
                // In this branch getNumber must hold a decimal port, because Integer.parseInt
                // throws NumberFormatException for anything else.
                port = Integer.parseInt(cloudFile.getNumber());
            }
            byte[] bmp = cloudFile.getThumbnail();
            if (bmp != null) {
                String tmpName = xdir;
                if (TextUtils.isEmpty(tmpName)) {
                    // With no file URL the thumbnail is named from sender and number; sender R1
                    // and number 7 give R1_7.
                    tmpName = String.format(Locale.ENGLISH, "%s_%s", sender, type);
                }
                // Names with a directory part, or equal to . or .., are not written, so the
                // thumbnail stays inside the thumb subfolder.
                if (isSingleFileName(tmpName)) {
                    FileUtils.writeBytes(FileStorage.resolveFilesSubPath(getContext(), tmpName, "thumb"), bmp);
                }
            }
            Message2 message = new Message2();
            message.setUserKey(receiver);
            message.setMediaPath(cloudFile.getMediaPath());
            message.setStatus(3);
            message.setBody(oriName);
            message.setMessageKind(1);
            message.setType(Message2.parseType(cloudFile.getFileName()));
            message.setNumber(type);

            MessageDetail detail = new MessageDetail();
            detail.setFileKey(xdir);
            detail.setFileName(oriName);
            detail.setFileSize(fileSize);
            detail.setStatus(0);
            detail.setAddress(addr);
            detail.setPort(port);
            detail.setFileRecordTime(cloudFile.getSize());

            // The message values come first and the detail values second in the bulk insert.
            final ContentValues[] datas = new ContentValues[]{message.toContentValues(), detail.toContentValues()};
            final Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, cloudFile.getSender()).buildUpon()
                    .appendQueryParameter("insert_message_file_ver2", "true").build();
            if (getContext().getContentResolver().bulkInsert(uri, datas) > 0) {
                sendPacket(new RoomOnePacket(sender));
            }
            // A final copy is needed because alertOn is reassigned above, and the anonymous
            // Runnable can only capture effectively final locals.
            final boolean alertOn_ = alertOn;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!alertOn_) return;
                    String roomKey = SessionUtil.getRoomKey(getContext());
                    // No sound while the session's current room key is non-empty and equals the
                    // sender.
                    if ((roomKey.equals("") == false) && roomKey.equals(sender)) return;
                    if (getService() == null) return;
                    GlobalMessenger app = (GlobalMessenger) getService().getApplication();
                    // No sound when the receiver is this account's own user key.
                    if (app != null && !accountKey.equals(receiver)) {
                        app.notifyUser(R.raw.notify);
                    }
                }
            });
        }
    }

}
