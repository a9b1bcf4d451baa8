/*
 * Turns a positive-status file packet into a stored outgoing file message and starts its upload.
 * The handler first needs a current account and server info. It copies the source URI or file to a
 * local path derived from the file key. It makes a thumbnail from that copy, compresses it to JPEG
 * and writes it to a thumb subpath. It then bulk-inserts a message row and a file row through one
 * content URI keyed by the packet position. Finally the service starts the upload with the local
 * copy, the thumbnail as Base64 and an HTTPS URL built from the server host.
 */
package app.messenger;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.miraria.core.util.BitmapUtils;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.client.packetver2.ProfileDataPacket;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageFile;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.util.Locale;

public class FileUploadHandler extends MessengerServiceRef<ProfileDataPacket> {

    public FileUploadHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(ProfileDataPacket packet) {
        if (packet == null) {
            return;
        }
        // Status codes of zero or below are ignored, and no row or upload is created.
        if (packet.getStatusCode() <= 0) {
            return;
        }

        Account account = AccountStore.getCurrentAccount(getContext());
        if (account == null) {
            return;
        }

        ServerAddress server = SessionUtil.getServerInfo(getContext());
        if (server == null) {
            return;
        }

        String rawUri = packet.getFilePath();
        String fileKey = packet.getFileKey();
        // The packet getters hold file data under profile names: phone number is the file name,
        // avatar URL the server file name, size the file size.
        String fileName = packet.getPhoneNumber();
        String serverFileName = packet.getAvatarUrl();
        long fileSize = packet.getSize();
        String no = packet.getNumber();

        // A "VIDEO" category takes the video thumbnail path. Every other category is decoded as an
        // image.
        String fileType = FileTypeUtil.getFileCategory(fileName);
        String localPath = FileStorage.resolveFilePath(getContext(), fileKey);
        // The copy must finish first, because both thumbnail routes and the upload read localPath.
        FileUtils.copyUriOrFile(getContext(), rawUri, localPath); //raw -> localPath

        Bitmap original = null;
        if (fileType.equals("VIDEO")) {
            original = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MICRO_KIND);
        } else {
            // The bitmap is scaled into a square of the chat preview width, or 250 by 250 when
            // there is no context.
            int cellSize = 250;
            if(getContext() != null) {
                cellSize = ImageHelper.getChatPreviewWidth(getContext());
            }
            original = BitmapUtils.decodeScaledRotatedFile(localPath, cellSize, cellSize);
        }

        byte[] bytes = null;
        if (original != null) {
            // JPEG quality 50. The same bytes are written to disk and later sent in Base64.
            bytes = BitmapUtils.compressToJpegBytes(original, 50);
            if (bytes != null) {
                // The thumbnail is named after the file key. An empty key falls back to
                // position_number, so position "12" and number "7" give "12_7".
                String thumbName = fileKey;
                if (TextUtils.isEmpty(fileKey)) {
                    thumbName = String.format(Locale.ENGLISH, "%s_%s", packet.getPosition(), no);
                }
                String path = FileStorage.resolveFilesSubPath(getContext(), thumbName, "thumb");
                FileUtils.writeBytes(path, bytes);
            }
            // The bitmap is recycled once compressed, because only the byte array is used from
            // here on.
            original.recycle();
        }

        Message2 message = new Message2();
        message.setUserKey(account.getUserKey());
        message.setCreateDate(packet.getCreateTime());
        message.setStatus(3);
        message.setBody(fileName);
        message.setMessageKind(1);
        message.setType(Message2.parseType(fileType));
        message.setNumber(no);
        message.setThirdPartyId(2);
        message.setClientId(packet.getUserName());

        MessageFile file = new MessageFile();
        // The file row keeps rawUri as its path, not the local copy, and it stores an empty
        // address and port 0.
        file.setFileKey(fileKey);
        file.setFileName(fileName);
        file.setFileSize(fileSize);
        file.setStatus(1);
        file.setFilePath(rawUri);
        file.setSenderNickname(packet.getNickname());
        file.setHttpServerFileName(serverFileName);
        file.setHttpServerHostName(server.getHost());
        file.setHttpServerFileReceiver(packet.getDepartment());
        file.setFileRecordTime(packet.getUpdateTime());
        file.setAddress("");
        file.setPort(0);

        // Message values come first and file values second, and both go into a single bulk insert.
        ContentValues[] contentValues = new ContentValues[2];
        contentValues[0] = message.toContentValues();
        contentValues[1] = file.toContentValues();

        // The URI is the Message2 content URI plus the packet position as a path segment, with
        // insert_message_file_ver2=true as a query parameter.
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, packet.getPosition())
                .buildUpon()
                .appendQueryParameter("insert_message_file_ver2", String.valueOf("true"))
                .build();
        getContext().getContentResolver().bulkInsert(uri, contentValues);

        // When no thumbnail bytes were made, the upload receives an empty thumbnail string.
        String thumb = "";
        if (bytes != null) {
            thumb = Base64.encodeToString(bytes, Base64.DEFAULT);
        }

        String url = String.format(Locale.ENGLISH, "%s%s/winapp/jdoe/messenger_file.php", "https://", server.getHost());
        // The upload is given the local copy as its File, while rawUri, the names, the department,
        // the nickname and both packet times travel with it.
        getService().startFileUpload(packet.getPosition(), no, fileKey, url, new File(localPath),
                fileSize, false, true, account.getUserKey(), fileType, rawUri, fileName, packet.getDepartment(), packet.getNickname(),
                "", serverFileName, thumb, packet.getCreateTime(), packet.getUpdateTime());
    }

}
