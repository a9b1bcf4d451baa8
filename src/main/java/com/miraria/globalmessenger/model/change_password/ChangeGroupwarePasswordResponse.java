/*
 * The fields have no setters and are filled by reflection, as Gson does. A key absent from the
 * JSON leaves success false and msg null.
 */
package com.miraria.globalmessenger.model.change_password;

/**
 * Gson model of the groupware's JSON answer to a password change: {"success": true|false, "msg": "..."}.
 */
public class ChangeGroupwarePasswordResponse {
    private boolean success;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
