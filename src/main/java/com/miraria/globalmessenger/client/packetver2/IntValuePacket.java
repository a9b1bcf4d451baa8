/*
 * Carries one int on top of BaseItem; it reads 0 until setValue is called.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class IntValuePacket extends BaseItem {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
