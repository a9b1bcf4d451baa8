/*
 * Holds one int code fixed at construction, next to six public static state numbers from 1 to 6
 * that this class never reads.
 */
package app.messenger;

public class IntCode {

    private int code;

    public static int STATE_ONE = 1;
    public static int STATE_TWO = 2;
    public static int STATE_THREE = 3;
    public static int STATE_FOUR = 4;
    public static int STATE_FIVE = 5;
    public static int STATE_SIX = 6;

    public IntCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
