/*
 * Holds the three string fields no, cn and msg, readable through getters only; nothing in the
 * class assigns them.
 */
package com.miraria.globalmessenger.model.whisper;

public class WhisperWriteResponse {
    private String no;
    private String cn;
    private String msg;

    public String getCn() {
        return cn;
    }

    public String getMsg() {
        return msg;
    }

    public String getNo() {
        return no;
    }
}
