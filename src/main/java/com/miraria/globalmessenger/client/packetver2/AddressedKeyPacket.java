/*
 * Holds three strings of a SIP answer; the setters carry the packet's own names (fromUserKey,
 * toUserKey, sipKey), while the fields and getters use id, label and address.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * An answer to a call (SIPANSWER packet): from which user (id), to which user (label) and the
 * SIP key of the call (address).
 */
public class AddressedKeyPacket extends BaseItem {
    private String id;
    private String label;
    private String address;

    public String getId() {
        return id;
    }

    public void setId(String fromUserKey) {
        this.id = fromUserKey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String toUserKey) {
        this.label = toUserKey;
    }

    public String getAddress() {
        return address;
    }

    /**
     * setSipKey fills address, so the value is read back with getAddress.
     */
    public void setSipKey(String sipKey) {
        this.address = sipKey;
    }
}
