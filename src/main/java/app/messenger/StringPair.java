/*
 * Holds an immutable key and value. toString renders them as "key: value", for example "a: b".
 */
package app.messenger;

public class StringPair {
    private final String key;
    private final String value;

    StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override public String toString() {
        return key + ": " + value;
    }
}
