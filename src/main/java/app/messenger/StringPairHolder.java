/*
 * Holds one string key and one string value as a BaseItem, with plain getters and setters.
 */
package app.messenger;

public class StringPairHolder extends BaseItem {
    private String key;
    private String value;

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public void setKey(String key2) {
        this.key = key2;
    }

    public void setValue(String value2) {
        this.value = value2;
    }
}
