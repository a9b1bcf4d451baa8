package app.messenger;

public class LinkItem {
    private int id;
    private boolean enabled;
    private String label;
    private String detail;
    private int iconResId;
    private String assetPath;

    /**
     * A tab with a drawable icon: displayName is the tab's key (kept as the label), bubbleId its
     * icon. detail stays null and enabled false.
     */
    public LinkItem(String displayName, String absoluteFilePath, int bubbleId, int mediaType) {
        this.label = displayName;
        this.id = bubbleId;
        this.iconResId = bubbleId;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return this.label;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * A tab whose icon is an asset file: displayName is the key (kept as the label), name the
     * detail and the icon's asset path. The id stays 0.
     */
    public LinkItem(String displayName, String id, String name, String relFilePath) {
        this.label  = displayName;
        this.detail = name;
        this.assetPath = name;
    }

    /** True when the icon is a drawable, false when it is read from the assets. */
    public boolean isResourceIcon() {
        return assetPath == null;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getAssetPath() {
        return assetPath;
    }
}
