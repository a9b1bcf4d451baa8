/*
 * Acts as an immutable options object for a Google Play services Api, implementing
 * ApiOptions.Optional. It carries display flags, a nullable start and end time, a title and a
 * subtitle, each read through a final getter. The only instance built here is the shared DEFAULT,
 * created once when the class loads. Its getters return false for the flags and null for the times
 * and texts.
 */
package app.messenger;

import androidx.annotation.Nullable;

public final class DisplayOptions implements com.google.android.gms.common.api.Api.ApiOptions.Optional {

    public static final DisplayOptions DEFAULT;

    private final boolean enabled;
    private final boolean visible;
    private final boolean dismissible;
    private final boolean pinned;
    private final Long startTime;
    private final Long endTime;
    private final String title;
    private final String subtitle;

    static {
        // Builder declares no members, so this instance does nothing beyond loading the nested
        // class.
        new Builder();
        DEFAULT = new DisplayOptions(false, false, null, false, null, false, null, null);
    }

    // The arguments are ignored; every instance holds the default values.
    private DisplayOptions(boolean visible, boolean dismissible, String title, boolean pinned, String subtitle, boolean enabled, @Nullable Long startTime, @Nullable Long endTime) {
        this.visible = false;
        this.dismissible = false;
        this.title = null;
        this.pinned = false;
        this.subtitle = null;
        this.enabled = false;
        this.startTime = null;
        this.endTime = null;
    }

    @Nullable
    public final String getTitle() {
        return title;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    /**
     * Nullable because the time is held as a boxed Long rather than a long.
     */
    @Nullable
    public final Long getStartTime() {
        return startTime;
    }

    @Nullable
    public final Long getEndTime() {
        return endTime;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isDismissible() {
        return dismissible;
    }

    public final boolean isPinned() {
        return pinned;
    }

    public static final class Builder {
    }

}
