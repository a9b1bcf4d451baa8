/*
 * Saves thumbnail bytes from an attachment-list packet into the thumb storage, then broadcasts
 * completion for the room of the first attachment. Each file name is the attachment's room key and
 * content type joined by an underscore, and only missing files are written.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.client.packetver2.AttachmentListPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.io.File;
import java.util.Locale;

public class ThumbnailHandler extends MessengerServiceRef<AttachmentListPacket> {
    public ThumbnailHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(AttachmentListPacket packet) {
        // A null or empty packet returns without broadcasting.
        if (packet == null || packet.getAttachments().size() <= 0) {
            return;
        }

        String roomkey = packet.getAttachments().get(0).getRoomKey();
        for (AttachmentListPacket.Attachment attachment: packet.getAttachments()) {
            byte[] data = attachment.getContent();
            String thumbName = String.format(Locale.ENGLISH, "%s_%s",
                    attachment.getRoomKey(),
                    attachment.getContentType());
            // A name that could leave the directory, such as r1_../x, is skipped rather than
            // written.
            if (!isPlainFileName(thumbName)) {
                continue;
            }
            String thumbPath = FileStorage.resolveFilesSubPath(getService(),
                    thumbName,
                    "thumb");
            // An existing thumbnail is never overwritten, and an attachment with no content is
            // skipped.
            if (!new File(thumbPath).exists()) {
                if (data != null) {
                    FileUtils.writeBytes(thumbPath, data);
                }
            }
        }

        // The broadcast is sent even when every attachment was skipped or already present.
        Intent intent = new Intent("com.miraria.globalmessenger.action.GET.THUMBNAIL.COMPLETED");
        intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", roomkey);
        broadcastIntent(intent);
    }

    /**
     * Rejects both separator styles, the dot names and any name that File.getName would shorten.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf(File.separatorChar) < 0
                && name.indexOf('/') < 0
                && !name.equals(".")
                && !name.equals("..")
                && new File(name).getName().equals(name);
    }
}
