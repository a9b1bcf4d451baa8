/*
 * Carries one text string on top of BaseItem; it stays null until setText is called.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class TextPacket2 extends BaseItem {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
