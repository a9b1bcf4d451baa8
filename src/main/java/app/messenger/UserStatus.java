/*
 * Mutable bean filled by setters after construction; state is 0 and userKey null until set.
 */
package app.messenger;

/**
 * A user's presence state (STATUS packet): the user key and the state number.
 */
public class UserStatus extends BaseItem {
    private int state;
    private String userKey;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
