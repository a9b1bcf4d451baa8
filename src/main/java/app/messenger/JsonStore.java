/*
 * Stores JSONObjects under long keys and exports everything as one JSONObject.
 */
package app.messenger;

import org.json.JSONObject;

public interface JsonStore {
    void putJson(long key, JSONObject box);
    JSONObject toJson();
}
