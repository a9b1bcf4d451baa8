/*
 * Builds a CHAT body holding one MSGRESULT element with escaped NUMBER and ROOMKEY attributes; the
 * class declares no reply parser.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.XmlMessage;

public class MsgResultPacket extends XmlMessage {
    private String number;
    private String roomKey;

    public MsgResultPacket(String number, String roomKey) {
        this.number = number;
        this.roomKey = roomKey;
    }

    @Override
    public String toXmlBody() {
        return "<CHAT><MSGRESULT " +
                "NUMBER" + "=\"" + escapeHtml(number) + "\" " +
                "ROOMKEY" + "=\"" + escapeHtml(roomKey) + "\" " +
                ">" +
                "</MSGRESULT></CHAT>";
    }
}
