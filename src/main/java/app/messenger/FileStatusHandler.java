/*
 * Reacts to a file status entry. When its status code is positive and a matching message file
 * exists, it sets that file's detail row to status 4 and stores the entry's name as the file key.
 * It then starts sending the local file to the address and port stored with the message. The
 * pending completion for the folder and message keys is removed for any non-null entry, whether or
 * not a send was started.
 */
package app.messenger;

import android.content.ContentValues;

import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.client.packetver2.FolderNameEntry;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class FileStatusHandler extends MessengerServiceRef<FolderNameEntry> {

    public FileStatusHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(FolderNameEntry data) {
        if (data != null) {
            if (data.getStatusCode() > 0) {
                Message2 messageFile = ChatDataAccess.getInstance().getMessageFileByKeys(getContext(), data.getFolderKey(), data.getMessageKey());
                if (messageFile != null) {
                    ContentValues values = new ContentValues();
                    values.put("msg_dt_status", 4);
                    // The row is updated before startFileSend, so the stored file key already
                    // matches the name the send uses.
                    values.put("msg_dt_file_key", data.getName());
                    ChatDataAccess.getInstance().updateMessageFileDetail(getContext(),
                            messageFile.getMessageId(), values);

                    String ipAddress = messageFile.getFile().getAddress();
                    int port = messageFile.getFile().getPort();
                    String path = FileStorage.resolveFilePath(getContext(), data.getName());
                    long filesize = messageFile.getFile().getFileSize();
                    getService().startFileSend(data.getFolderKey(), data.getMessageKey(),
                            ipAddress, port, data.getName(), path, filesize);
                }
            }
            getService().removeFileCompletion(data.getFolderKey(), data.getMessageKey());
        }
    }

}
