/*
 * Reacts to a cloud disk transfer result packet by finding the chat message whose file was sent
 * and showing a toast that names that file. The message is looked up by the packet's room key and
 * value. Packets with no matching message or file are ignored, and the status code picks the toast
 * text.
 */
package app.messenger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.packetver2.SessionPacket;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.Locale;

public class CloudDiskTransferHandler extends MessengerServiceRef<SessionPacket> {

	public CloudDiskTransferHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(final SessionPacket packet) {
		if (packet == null) {
			return;
		}

		final Context context = getContext();
		ChatDataAccess chatData = ChatDataAccess.getInstance();
		final Message2 message = chatData.getMessageFileByKeys(context, packet.getRoomKey(), packet.getValue());
		if (message == null || message.getFile() == null) {
			return;
		}

		// show toast with status
		final int statusCode = packet.getStatusCode();
		// The toast is built inside a Runnable handed to post, so context, message and status code
		// are captured as final values.
		post(new Runnable() {
			@Override
			@SuppressLint("StringFormatInvalid")
			public void run() {
				String msg = null;
				if (statusCode == 1) {
					// success
					msg = String.format(Locale.ENGLISH, context.getString(R.string.chat_transfer_clouddisk_success), message.getFile()
							.getFileName());
				} else if (statusCode == -1) {
					msg = String.format(Locale.ENGLISH, context.getString(R.string.chat_transfer_clouddisk_failed_1), message.getFile()
							.getFileName());
				} else if (statusCode == -2) {
					msg = String.format(Locale.ENGLISH, context.getString(R.string.chat_transfer_clouddisk_failed_2), message.getFile()
							.getFileName());
				} else {
					msg = String.format(Locale.ENGLISH, context.getString(R.string.chat_transfer_clouddisk_failed_2), message.getFile()
							.getFileName());
				}

				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(context, msg, 0).show();
			}
		});
	}
}
