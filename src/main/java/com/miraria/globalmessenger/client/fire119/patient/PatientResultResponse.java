/*
 * Plain holder of a success flag and a message, with setters so a JSON reader or the subclasses
 * can fill it; both start as false and null.
 */
package com.miraria.globalmessenger.client.fire119.patient;

/**
 * Answer of a patient save or user-setting save: whether it succeeded and the server's message
 * (shown to the user on failure, or the saved value's text on success).
 */
public class PatientResultResponse {

    private boolean success;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
