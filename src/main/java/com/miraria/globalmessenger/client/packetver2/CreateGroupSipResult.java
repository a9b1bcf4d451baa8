/*
 * Plain holder that the group call parser fills; every field is stored and returned exactly as
 * set, with no checks.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * A group call was created (CREATEGROUPSIP answer): who started it, in which room, the group's
 * SIP number, the number to dial and whether it is a video call.
 */
public class CreateGroupSipResult extends BaseItem {
    private String fromUserKey;
    /**
     * Holds the ROOMKEY value, because setRoomName takes the room key. getRoomName therefore
     * returns a key, not a display name.
     */
    private String roomName;
    private String groupSipNumber;
    private String targetNumber;
    /**
     * False until set. The parser sets it to true only for VIDEO 1.
     */
    private boolean videoCall;

    public String getFromUserKey() {
        return fromUserKey;
    }

    public void setFromUserKey(String fromUserKey) {
        this.fromUserKey = fromUserKey;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomKey) {
        this.roomName = roomKey;
    }

    public String getGroupSipNumber() {
        return groupSipNumber;
    }

    public void setGroupSipNumber(String groupSipNumber) {
        this.groupSipNumber = groupSipNumber;
    }

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }
}
