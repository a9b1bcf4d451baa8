/*
 * Read-only bean filled by Gson from the success and msg fields; absent fields leave false and
 * null.
 */
package app.messenger;

/**
 * Gson model of the groupware's JSON answer to a save into the web disk (cloud disk):
 * {"success": true|false, "msg": "..."}.
 */
public class WebdiskSaveResponse {
    private boolean success;
    private String msg;

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return msg;
    }
}
