/*
 * Adds one plain field to MessageDetail, the sender's nickname, which is stored and returned as
 * set with no conversion.
 */
package com.miraria.globalmessenger.provider;

/**
 * The file detail row of a message, with the nickname of the user who sent the file. The nickname
 * travels with the upload's packet; the detail table has no column for it, so only the detail
 * fields go into the row.
 */
public class MessageFile extends MessageDetail {
    private String senderNickname;

    public String getSenderNickname() {
        return senderNickname;
    }

    public void setSenderNickname(String senderNickname) {
        this.senderNickname = senderNickname;
    }
}
