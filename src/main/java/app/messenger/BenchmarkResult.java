/*
 * Gson fills the private fields by reflection, and only getters are exposed; a field missing from
 * the JSON leaves success false and msg null.
 */
package app.messenger;

/**
 * Gson model of the groupware's JSON answer to a write (e.g. a whisper insert):
 * {"success": true|false, "msg": "..."}.
 */
public class BenchmarkResult {
    private boolean success;
    private String msg;

    public boolean getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
