/*
 * Processes a file-request result with a positive status code. It copies the source file into app
 * storage under its file key, writes a JPEG thumbnail at quality 50 from an image scaled to 250 by
 * 250, and inserts a message row plus a file-detail row in one bulkInsert on the record's message
 * URI. Finally it asks the service to download the file from the account's server into the same
 * path. It returns without doing anything when the result is null, the status is 0 or below, or
 * there is no active account.
 */
package app.messenger;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;

import com.miraria.core.util.BitmapUtils;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.io.File;

public class MessageFileHandler extends MessengerServiceRef<FileRequestResponse> {

    public MessageFileHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(FileRequestResponse result) {
        if (result != null && result.getStatusCode() > 0) {
            Account account = AccountStore.getActiveAccount(getContext());
            if (account == null) return;

            String sourcePath = result.getSourcePath();
            String fileKey = result.getFileKey();
            String fileName = result.getFileName();
            long fileSize = result.getFileSize();

            // Copy to internal storage
            String filePath = FileStorage.resolveFilePath(getContext(), fileKey);
            // The copy has to come first because the thumbnail below is decoded from the copied
            // path, not from the source.
            FileUtils.copyFile(sourcePath, filePath);

            // Create thumbnail
            Bitmap image = BitmapUtils.decodeScaledRotatedFile(filePath, 250, 250);
            // If decoding fails no thumbnail is written, but the message rows are still inserted
            // and the download still starts.
            if (image != null) {
                byte[] jpegData = BitmapUtils.compressToJpegBytes(image, 50);
                if (jpegData != null) {
                    FileUtils.writeBytes(FileStorage.resolveFilesSubPath(getContext(), fileKey, "thumb"), jpegData);
                }
            }

            final Message2 message = new Message2();
            message.setUserKey(account.getUserKey());
            message.setMediaPath(result.getMediaPath());
            message.setStatus(3);
            message.setBody(result.getFileName());
            message.setMessageKind(1);
            message.setType(Message2.parseType(result.getType()));

            MessageDetail detail = new MessageDetail();
            detail.setFileKey(fileKey);
            detail.setFileName(fileName);
            detail.setFileSize(fileSize);
            detail.setStatus(1);
            // The detail row records the original source path, not the internal copy at filePath.
            detail.setFilePath(sourcePath);

            // The message values come first and the detail values second in the array handed to
            // the provider.
            ContentValues[] values = new ContentValues[]{message.toContentValues(), detail.toContentValues()};
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, result.getRecordId());
            // This query flag selects the provider's combined message-and-file insert for the
            // record id appended to the path.
            uri = uri.buildUpon().appendQueryParameter("insert_message_file", "true").build();
            getContext().getContentResolver().bulkInsert(uri, values);

            ServerAddress address = getAccountInfo();
            getService().downloadFile(address.getHost(), address.getPort(), fileKey, new File(filePath));
        }
    }
}
