/*
 * A checked exception carrying a message and, optionally, its cause exception.
 */
package app.messenger;

public class AppException4 extends Exception {

    public AppException4(String message) {
        super(message);
    }

    public AppException4(String message, Exception e) {
        super(message, e);
    }
}
