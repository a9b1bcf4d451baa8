/*
 * Applies a file-transfer result to local storage. If no file message with this nickname and id
 * exists yet, it writes any thumbnail payload to disk and bulk-inserts a message row plus a file
 * detail row through the content provider. It then updates a per-transfer state file and message
 * rows according to the info's label, and any other label changes nothing after the insert. It
 * returns without doing anything when the info is null or no active account is found.
 */
package app.messenger;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.client.packetver2.AttachmentInfo;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.io.File;
import java.util.Locale;

public class FileMessageResultHandler extends MessengerServiceRef<AttachmentInfo> {

    public FileMessageResultHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(AttachmentInfo info) {

        if (info == null) {
            return;
        }
        Account account = AccountStore.findActive(getContext());
        if (account == null) {
            return;
        }
        String path = info.getPath();
        String key = info.getFileKey();
        String filename = info.getCode();
        long size = info.getCreatedAt();
        String fid = info.getOwner();
        String host = info.getType();
        String port_value = info.getPort();
        int support = info.getFlags();
        // Port stays 0 when the port string is null or empty; a non-numeric string makes parseInt
        // throw NumberFormatException, which ends the handler before any file or row is written.
        int port = 0;
        if (!TextUtils.isEmpty(port_value)) {
            port = Integer.parseInt(port_value);
        }
        // An empty file key marks the file as unregistered, which decides the thumbnail and
        // state-file names and how the COMPLETED branch updates rows.
        boolean unregistered = TextUtils.isEmpty(key);
        boolean isRunning = "ING".equals(info.getLabel());

        String nickname = info.getNickname();
        // Only create the local message rows when the file message is not stored yet
        if (ChatDataAccess.getInstance().getMessageFileByKeys(getContext(), nickname, fid) == null) {
            if (info.getPayload() != null) {
                String thumb_key = key;
                if (TextUtils.isEmpty(thumb_key)) {
                    // Example: nickname "n1" and fid "7" give thumb key "n1_7"; Locale.ENGLISH
                    // keeps the formatting independent of the device locale.
                    thumb_key = String.format(Locale.ENGLISH, "%s_%s", nickname, fid);
                }
                FileUtils.writeBytes(FileStorage.resolveFilesSubPath(getContext(), thumb_key, "thumb"), info.getPayload());
            }
            Message2 message2 = new Message2();
            message2.setUserKey(account.getUserKey());
            message2.setCreateDate(info.getSentAt());
            message2.setStatus(3);
            message2.setBody(info.getCode());
            message2.setMessageKind(1);
            // The third-party id of -1 is set when a key exists or the transfer is still running;
            // otherwise it is left unset here.
            if (!unregistered || isRunning) {
                message2.setThirdPartyId(-1);
            }
            message2.setType(Message2.parseType(info.getId()));
            message2.setNumber(fid);

            MessageDetail detail = new MessageDetail();
            detail.setFileKey(key);
            detail.setFileName(filename);
            detail.setFileSize(size);
            detail.setStatus(0);
            detail.setFilePath(path);
            detail.setAddress(host);
            detail.setPort(port);
            detail.setSupportCloudDisk(support);

            // The message row comes first and the detail row second; the provider receives both in
            // one bulk insert on the nickname URI flagged with insert_message_file_ver2.
            ContentValues[] values = {
                    message2.toContentValues(),
                    detail.toContentValues()
            };
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, info.getNickname());
            uri = uri.buildUpon()
                    .appendQueryParameter("insert_message_file_ver2", "true")
                    .build();

            getContext().getContentResolver().bulkInsert(uri, values);
        }

        String dir = FileStorage.getBasePath(getContext());
        // The state file is named from the file key; when that yields an empty path it falls back
        // to the joined nickname and fid key, matching the thumbnail naming rule above.
        String state_file_path = ResumableFileTransfer.buildStatePath(dir, key);
        if (TextUtils.isEmpty(state_file_path)) {
            state_file_path = ResumableFileTransfer.buildStatePath(dir, Message2.joinKey(info.getNickname(), fid));
        }
        File state_file = new File(state_file_path);
        // On cancel the cached state entry gets mode 4 and the message date is moved to the sent
        // time.
        if ("CANCELD".equals(info.getLabel())) {
            CacheFiles.CacheEntry entry = CacheFiles.createEntry(state_file);
            entry.mode = 4;
            CacheFiles.saveEntry(state_file, entry);
            ChatDataAccess.getInstance().updateMessageDateByKey(getContext(), info.getNickname(), fid, info.getSentAt());
        } else if ("ING".equals(info.getLabel())) {
            // While running, the state file records state 3 with the latest update time.
            CacheFiles.writeEntry(state_file, 3, info.getUpdatedAt());
        } else if ("COMPLETED".equals(info.getLabel())) {
            // Unregistered files get the sent date and third-party id 0 written back; registered
            // ones only have their number updated.
            if (unregistered) {
                ContentValues values = new ContentValues();
                values.put("msg_create_date", info.getSentAt());
                values.put("msg_third_party_id", 0);
                ChatDataAccess.getInstance().updateMessageByKey(getContext(), info.getNickname(), fid, values);
            } else {
                ChatDataAccess.getInstance().updateMessageNumber(getContext(), info.getNickname(), fid);
            }
            // Without a key the file row is found by nickname and fid, with a key by the key
            // itself; both paths set status 2 and the cloud-disk support flags.
            if (TextUtils.isEmpty(key)) {
                ChatDataAccess.getInstance().updateFileStatusAndSupport(getContext(), info.getNickname(), fid, 2, support);
            } else {
                ChatDataAccess.getInstance().updateFileStatus(getContext(), key, 2, support);
            }
            // Once the transfer has completed, its state file is removed along with anything
            // beneath it.
            FileUtils.deleteRecursively(state_file);
        }
    }
}
