package app.messenger;

import android.os.Build;

public class StorageInfo {
    private int type;
    private String name;
    private boolean unlimited;
    private boolean removable;

    public StorageInfo(int type, boolean removable, boolean unlimited, String name) {
        this.type = type;
        this.name = name;
        this.unlimited = unlimited;
        this.removable = removable;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isUnlimitedFlag() {
        return unlimited;
    }

    public String getName() {
        return name;
    }

    /**
     * Any type of 999 or more counts as unlimited, whatever the unlimited flag says.
     */
    public boolean isUnlimited() {
        return type >= 999;
    }

    /** Too many failed reads: the sensor is locked for a while (7) or until unlocked otherwise (9). */
    public boolean isLockedOut() {
        return type == 7 || type == 9;
    }

    /** The read was cancelled, by the system (5) or by the user (10). */
    public boolean isCanceled() {
        return type == 5 || type == 10;
    }

    /** The read reported a text for the user (the error or help text). */
    public boolean hasMessage() {
        return name != null && name.length() > 0;
    }

    public String getMessage() {
        return name;
    }

    /** The read ended with this failure; help and not-recognized reads (removable) go on. */
    public boolean isFinished() {
        return !removable;
    }

    public boolean isAdoptable() {
        // Type 5 is reported as adoptable only on API 23 and later.
        return Build.VERSION.SDK_INT >= 23 && type == 5 ? true : false;
    }
}
