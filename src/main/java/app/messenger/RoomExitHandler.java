/*
 * Reacts to a room-exit packet by reusing FileInfo fields: getFileKey carries the room key,
 * getUserKey the leaving user and getFileSize a creation time. When the leaving user is the active
 * account, it stops the room's downloads, deletes its cached files, marks the room as history and
 * broadcasts the room key. Otherwise it records a type 5 entry on that room's message board.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.FileInfo;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.ArrayList;

public class RoomExitHandler extends MessengerServiceRef<FileInfo> {
    public RoomExitHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(FileInfo packet) {
         // A null packet, no active account or an unknown room key ends handling with nothing
         // changed.
         if (packet != null) {
             Account account = AccountStore.findActive(getService());
             if(account == null){
                 return;
             }
             if (account.getUserKey().equals(packet.getUserKey())) {
                 ChatRoom item = ChatDataAccess.getInstance().findRoomByRoomKey(getService(), packet.getFileKey());
                 if(item==null){
                     return;
                 }
                 ArrayList<String> downloadList = ChatDataAccess.getInstance().getDownloadingFileKeys(getService(), item.getRoomId());
                 // Downloads are stopped before the cache is cleared, so deletion runs only after
                 // the room's transfers have been asked to end.
                 MessengerCenterService.stopDownloadFileList(getService(), downloadList);
                 ArrayList<String> cacheList = ChatDataAccess.getInstance().getFileKeysOrPaths(getService(), item.getRoomKey(), item.getRoomId());
                 MessengerCenterService.deleteCachedFiles(getService(), cacheList);

                 ChatDataAccess.getInstance().markRoomAsHistory(getService(), item.getRoomId());

                 Intent intent = new Intent("com.miraria.globalmessenger.action.WINDOWS_OUT_ROOM");
                 intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", packet.getFileKey());
                 broadcastIntent(intent);
            }
            else {
                Message2 message = new Message2();
                // The type 5 entry gets the packet's size value as its create date and the leaving
                // user's key; no text is set.
                message.setType(5);
                message.setCreateDate(packet.getFileSize());
                message.setUserKey(packet.getUserKey());

                ChatDataAccess.getInstance().insertMessageBoardInfo(getService(), packet.getFileKey(), message);
            }
        }
    }
}
