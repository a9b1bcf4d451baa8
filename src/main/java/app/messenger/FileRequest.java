/*
 * Carries one chat-room file message as mutable fields with plain getters and setters and no
 * validation. The payload array is stored and returned as the same reference, so changes made
 * through either side show on the other.
 */
package app.messenger;

public class FileRequest extends BaseItem {

	/**
	 * 채팅방 번호
	 */
	private String roomKey;

	/**
	 * 채팅방 제목
	 */
	private String roomName;
	/**
	 * 실제 파일 데이터
	 */
	private byte[] payload;

	/**
	 * 파일 고유번호
	 */
	private String messageId;

	/**
	 * 본문
	 */
	private String body;

	/**
	 * 보낸 회원 고유번호
	 */
	private String senderId;

	/**
	 * A plain long with no unit or epoch enforced here; it stays zero until setTimestamp is
	 * called.
	 */
	private long timestamp;

	/**
	 * Stays zero until set; nothing in this class orders or checks it.
	 */
	private long sequence;
	/**
	 * 파일제목
	 */
	private String title;

	/**
	 * 보낸회원 이름
	 */
	private String senderName;

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getRoomKey() {
		return roomKey;
	}

	public String getBody() {
		return body;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}

	public String getRoomName() {
		return roomName;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public long getSequence() {
		return sequence;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
