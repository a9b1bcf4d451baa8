/*
 * Plain data record for a favourite-change answer, holding key, mode and target strings, each null
 * until its setter is called.
 */
package app.messenger;

/**
 * The answer to a favourite change (FAVORITE packet): the key added or removed, whether it is a
 * user or a group (target) and the mode (add or delete).
 */
public class FavoriteResponse extends BaseItem {
    private String key;
    private String mode;
    private String target;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
