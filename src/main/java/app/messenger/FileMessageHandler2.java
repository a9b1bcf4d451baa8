/*
 * Stores an incoming file message and starts its download. After checking the status and the
 * active account, it copies the file from the packet's source to a local path named by the file
 * key, writes a JPEG thumbnail, bulk-inserts a message row with its file-detail row for the room,
 * and asks the service to download the file to that same local path from the packet's address or,
 * failing that, the account server.
 */
package app.messenger;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.core.util.BitmapUtils;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.client.packetver2.RecordPacket;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.FeatureUtils;

import java.io.File;
import java.util.Locale;

public class FileMessageHandler2 extends MessengerServiceRef<RecordPacket> {

    public FileMessageHandler2(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(RecordPacket packet) {
        if (packet != null) {
            // Packets with a status code of zero or less, and packets arriving with no active
            // account, are dropped before any file work.
            if (packet.getStatusCode() <= 0) {
                return;
            }

            Account account = AccountStore.findActive(this.getContext());
            if (account == null) {
                return;
            }

            String sourcePath = packet.getMessage();
            String fileKey = packet.getCode();
            String fileName = packet.getSummary();
            long fileSize = packet.getSize();
            String number = packet.getUrl();
            String address = packet.getDetail();
            String portText = packet.getPort();
            String type = packet.getOwner();
            String thumbKey;
            int port;
            // An empty port becomes 0; non-numeric text makes parseInt throw
            // NumberFormatException.
            if (!TextUtils.isEmpty(portText)) {
                port = Integer.parseInt(portText);
            } else {
                port = 0;
            }

            // The file key must be a single name, checked before it builds the local path;
            // otherwise nothing is stored or downloaded.
            if (!isSingleName(fileKey)) {
                return;
            }

            String localPath = FileStorage.resolveFilePath(this.getContext(), fileKey);
            FileUtils.copyUriOrFile(this.getContext(), sourcePath, localPath);
            Bitmap bitmap;
            if (type.equals("VIDEO")) {
                bitmap = ThumbnailUtils.createVideoThumbnail(localPath, 3);
            } else {
                // 250 is the preview edge when no context is available; otherwise the chat preview
                // width sets both edges of the scaled decode.
                int size = 250;
                if (this.getContext() != null) {
                    size = ImageHelper.getChatPreviewWidth(this.getContext());
                }

                bitmap = BitmapUtils.decodeScaledRotatedFile(localPath, size, size);
            }

            // A failed decode or compression only skips the thumbnail; the rows are still inserted
            // and the download still starts.
            if (bitmap != null) {
                // Quality 50 on the 0 to 100 JPEG scale.
                byte[] thumbnail = BitmapUtils.compressToJpegBytes(bitmap, 50);
                if (thumbnail != null) {
                    thumbKey = fileKey;
                    // Without a file key the thumbnail is named from the packet title and number,
                    // e.g. title "R1" and number "7" give "R1_7".
                    if (TextUtils.isEmpty(fileKey)) {
                        thumbKey = String.format(Locale.ENGLISH, "%s_%s", packet.getTitle(), number);
                    }

                    if (isSingleName(thumbKey)) {
                        FileUtils.writeBytes(FileStorage.resolveFilesSubPath(this.getContext(), thumbKey, "thumb"), thumbnail);
                    }
                }
            }

            Message2 message = new Message2();
            message.setUserKey(account.getUserKey());
            message.setCreateDate(packet.getCreateTime());
            message.setStatus(3);
            message.setBody(packet.getSummary());
            message.setMessageKind(1);
            message.setType(Message2.parseType(packet.getOwner()));
            message.setNumber(number);
            MessageDetail detail = new MessageDetail();
            detail.setFileKey(fileKey);
            detail.setFileName(fileName);
            detail.setFileSize(fileSize);
            detail.setStatus(1);
            detail.setFilePath(sourcePath);
            detail.setAddress(address);
            detail.setPort(port);
            detail.setFileRecordTime(packet.getVersion());
            // The message row comes first and its detail row second, both sent in one bulk insert
            // to the room URI built from the packet title.
            ContentValues[] values = new ContentValues[2];
            values[0] = message.toContentValues();
            values[1] = detail.toContentValues();
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, packet.getTitle()).buildUpon().appendQueryParameter("insert_message_file_ver2", "true").build();
            this.getContext().getContentResolver().bulkInsert(uri, values);
            ServerAddress serverAddress = this.getAccountInfo();
            int hostPort;
            String host;
            // Fall back to the server address when the packet carries no usable one
            if (FeatureUtils.isValidAddress(address)) {
                hostPort = port;
                host = address;
            } else {
                host = serverAddress.getHost();
                hostPort = serverAddress.getPort();
            }

            this.getService().downloadFile(host, hostPort, fileKey, new File(localPath));
        }

    }

    /**
     * True for null, or for a name that is its own last path component and not "." or "..";
     * "a.jpg" passes, "x/a.jpg" fails.
     */
    private static boolean isSingleName(String name) {
        return name == null || (new File(name).getName().equals(name) && !name.equals(".") && !name.equals(".."));
    }
}
