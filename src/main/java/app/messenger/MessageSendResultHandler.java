package app.messenger;

import android.net.Uri;

import com.miraria.globalmessenger.client.packetver2.MessageInfo;
import com.miraria.globalmessenger.client.packetver2.RoomOnePacket;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Handle the Normal Text Message Send Result.
 * After receiving the result, create a room if the response was success (status code greater than zero)
 */
public class MessageSendResultHandler extends MessengerServiceRef<MessageInfo> {

	public MessageSendResultHandler(MessengerCenterService aService) {
		super(aService);
	}

	/**
	 * Runs when the send result arrives. Nothing happens unless the message is non-null, its
	 * status code is above zero and an account is found.
	 */
	@Override
	public void handle(MessageInfo aMessage) {
		// Check if the status is greater than zero
		// When the status is success, only we can create the room successfully.
		if (aMessage != null && aMessage.getStatusCode() > 0) {
			// Check if the user is already logged in
			Account account = AccountStore.getAccount(getContext());
			if (account != null) {
				
				// The room is built only from fields of the reply. It is written to the database
				// before any pending message is sent, so those messages have a room row to point
				// at.
				ChatRoom room = new ChatRoom();
				room.setPrivateLabel(aMessage.getSubject());
				room.setRoomKey(aMessage.getRoomKey());
				room.setRoomName(aMessage.getSender());
				room.setGroupUserType(aMessage.getContent());
				room.setAccountId(account.getId());
				// an active room, as RoomCreateHandler stores it: the room list shows status 1 only
				room.setStatus(1);
				// Fixed room type 1 for every room created from this reply.
				room.setRoomType(1);
				// A last message id of -1 marks a room that has no stored message yet. The insert
				// flag on the URI below is meant for exactly such rows.
				room.setLastMsgId(-1);
				room.setLastMessage(aMessage.getMessage());

		        // This is for inserting the new room, which have msgId = -1, into database.
		        Uri uri = ChatRoom.ROOMS_URI.buildUpon().appendQueryParameter("insert_new_room_ver2", "true").build();
		        Uri insertedUri = getContext().getContentResolver().insert(uri, room.toContentValues());
		        
		        // Stays -1 when the insert returns no URI or its last segment is not a number. The
		        // pending messages are still sent with that id.
		        long roomId = -1;
		        try 
		        {
		        	// The provider's returned URI is expected to end in the new row id, e.g.
		        	// ".../rooms/42" gives 42.
		        	roomId = Long.parseLong(insertedUri.getLastPathSegment());
		        } catch (Exception e) {
		        	
		        }
 
		        // Uses the room object, not the stored row, for room key and room name.
		        sendPendingMessages(room, roomId);	        				
			}
		}
	}
	
	/**
	 * Send the pending messages that were waiting for the given room.
	 */
	private void sendPendingMessages(ChatRoom aRoom, long aRoomId) {
		// Does nothing when the service has gone away or holds no pending map.
		MessengerCenterService service = getService();
		if (service != null && service.pendingMessages != null) {
			
			// Check if the user is already logged in
			Account account = AccountStore.getAccount(service);
			if (account != null) {

				// Pending messages are keyed by room name, which was set from the reply's sender.
				ArrayList<MessageItem2> messages = service.pendingMessages.get(aRoom.getRoomName());
				if (messages != null) {
					for (MessageItem2 message : messages) {
						if (message.isTextMessage()) {
							// A fresh client id ties the local "sending" row to the outgoing
							// packet, so both calls below must use the same value.
							String clientId = UUID.randomUUID().toString();
							
	       					String senderKey = account.getUserKey();
        					// Message type is 2 in web mode and 1 otherwise.
        					int msgType = MessengerCenterService.isOnlineMode(service) ? 2 : 1;
							// insert message table
							ChatDataAccess.getInstance().insertSendingMessage(service, aRoomId, clientId, account.getUserKey(), 
									message.getMessage(), message.getNumber(), msgType);
					        
					        // Send Message Packet
					        MessengerCenterService.sendMessage(service, aRoom.getRoomKey(), clientId, senderKey, message.getMessage(), message.getNumber());
						} else {

			            	// Non-text entries are treated as files and need a target list.
			            	ArrayList<String> destAry = message.getTargets();
			            	// Removes the current user from the targets so a file is not addressed
			            	// to the sender. This changes the list the message itself holds.
			            	destAry.remove(account.getUserKey());

		            		File file = new File(message.getFilePath());
		            		// A file that no longer exists is skipped without notice, but it is
		            		// still cleared from pending below.
		            		if (file.exists()) {
		            			// HTTP transfer is used only when file transfer is both enabled
		            			// and allowed for this room. Otherwise the other send path is
		            			// used.
		            			if (FeatureUtils.isConnected(service) && FeatureUtils.isActiveMember(service, aRoom.getRoomKey()))
                                    MessengerCenterService.sendFileHttp(service, aRoom.getRoomKey(), message.getFilePath(), file.getName(), FileTypeUtil.getFileCategory(file.getName()), destAry, file.length(), false);
                                else
                                	MessengerCenterService.sendFile(service, aRoom.getRoomKey(), file.length(), file.getName(), message.getFilePath(), FileTypeUtil.getFileCategory(file.getName()), destAry);                        
		            			
		            		} 
						}
					}
					
					// Cleared after every entry has been handled, so a room's queue is sent only
					// once.
					service.removeFromPending(aRoom.getRoomName());
					
			        // Request the room's current state
			        sendPacket(new RoomOnePacket(aRoom.getRoomKey()));
				}
			}
		}
		
	}
}
