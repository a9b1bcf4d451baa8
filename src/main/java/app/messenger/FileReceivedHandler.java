/*
 * Handles an incoming file offer packet. It chooses the transfer address and port, stores the
 * thumbnail if one is present, and inserts a chat message row and its file detail row in a single
 * bulkInsert. When rows were inserted it sends a ChatRoomRequest for the room, and it posts a
 * notification sound unless that room is open or the sender is the current user. PacketData fields
 * carry other meanings here: timestamp holds the file size, room name the sender key, body the
 * address, message id the port, sequence the media path and sender name the type.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;

public class FileReceivedHandler extends MessengerServiceRef<PacketData> {

    public FileReceivedHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(final PacketData packetData) {
        if (packetData == null) return;
        // Without a current account nothing is stored and nothing is notified.
        if (AccountStore.getCurrentAccount(getContext()) == null) return;

        final String roomKey = packetData.getRoomKey();
        String fileKey = packetData.getFileKey();
        String fileName = packetData.getFileName();
        long fileSize = packetData.getTimestamp();
        final String userKey = packetData.getRoomName();
        int port;
        String address;

        if(TextUtils.isEmpty(packetData.getBody()) || packetData.getBody().equals("ip") || packetData.getBody().equals("0.0.0.0")){
            address = getAccountInfo().getHost();
            port = getAccountInfo().getPort();
        }else{
            address = packetData.getBody();
            port = Integer.parseInt(packetData.getMessageId());
        }

        byte[] thumb = packetData.getThumbnail();
        // The thumbnail is written only when the file key is a bare name, so the built path stays
        // under the "thumb" subpath.
        if(thumb!=null && isPlainName(fileKey)) {
            String thumbFilePath = FileStorage.resolveFilesSubPath(getContext(),fileKey, "thumb");
            FileUtils.writeBytes(thumbFilePath, thumb);
        }
        Message2 chatMsg = new Message2();
        chatMsg.setUserKey(userKey);
        chatMsg.setMediaPath(packetData.getSequence());
        chatMsg.setStatus(3);
        chatMsg.setBody(packetData.getFileName());
        chatMsg.setMessageKind(1);
        int type = Message2.parseType(packetData.getSenderName());
        chatMsg.setType(type);

        MessageDetail detail = new MessageDetail();
        detail.setFileKey(fileKey);
        detail.setFileName(fileName);
        detail.setFileSize(fileSize);
        detail.setStatus(0);
        detail.setAddress(address);
        detail.setPort(port);


        // The order is message first, then detail; this is the pair the insert_message_file query
        // flag sends to the provider.
        ContentValues[] contents = new ContentValues[2];
        contents[0] = chatMsg.toContentValues();
        contents[1] = detail.toContentValues();

        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, packetData.getRoomKey());
        uri = uri.buildUpon().appendQueryParameter("insert_message_file", "true").build();
        int n = getContext().getContentResolver().bulkInsert(uri, contents);
        // The room is requested again only when the provider reports at least one inserted row.
        if (n > 0) sendPacket(new ChatRoomRequest(roomKey));
        post(new Runnable() {
            @Override
            public void run() {
                String currRoomKey = SessionUtil.getRoomKey(getContext());
                // An empty current room key never counts as a match, so with no room open the
                // check moves on.
                if (!currRoomKey.equals("") && currRoomKey.equals(roomKey)) {
                    return;
                }
                if (getService() == null) return;
                GlobalMessenger app = (GlobalMessenger) getService().getApplication();
                if (app == null) return;
                String currentUserKey = "";
                Account account = AccountStore.getCurrentAccount(getContext());
                if (account != null) {
                    currentUserKey = account.getUserKey();
                }
                // When no account is found, currentUserKey stays "", which only matches an empty
                // sender key.
                if (currentUserKey.equals(userKey)) {
                    return;
                }
                app.notifyUser(R.raw.notify);
            }
        });


    }

    private static boolean isPlainName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }
}
