package app.messenger;

public class LinkItem {
    private int id;
    private boolean enabled;
    private String label;
    private String detail;

    /**
     * Keeps displayName as the label and bubbleId as the id. detail stays null and enabled false.
     */
    public LinkItem(String displayName, String absoluteFilePath, int bubbleId, int mediaType) {
        this.label = displayName;
        this.id = bubbleId;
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
     * Keeps displayName as the label and name as the detail. The id stays 0.
     */
    public LinkItem(String displayName, String id, String name, String relFilePath) {
        this.label  = displayName;
        this.detail = name;
    }
}
