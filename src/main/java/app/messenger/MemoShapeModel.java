/*
 * Shape model read from JSON: parseList turns a JSON array string into one MemoShapeModel per
 * element, each built from the short keys the constructor reads.
 */
package app.messenger;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemoShapeModel implements JsonModel {
    public int x, y;
    public int width, height;
    public int color;
    public int style;
    public String text;
    public String label;

    public MemoShapeModel() {
    }

    /**
     * All seven keys x, y, w, h, c, s and t are required; a missing or non-numeric value throws
     * JSONException, and label is left null.
     */
    public MemoShapeModel(JSONObject json) throws JSONException {
        x = json.getInt("x");
        y = json.getInt("y");
        width = json.getInt("w");
        height = json.getInt("h");
        color = json.getInt("c");
        style = json.getInt("s");
        text = json.getString("t");

    }

    public static List<MemoShapeModel> parseList(String jsonString) throws JSONException {
        List<MemoShapeModel> result = null;

        // Null or empty input returns null rather than an empty list, while "[]" yields an empty
        // list.
        if (jsonString != null && !"".equals(jsonString)) {
            Log.v("MemoShapeModel", "json : " + jsonString);
            JSONArray jsonArray = new JSONArray(jsonString);
            result = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(new MemoShapeModel(jsonArray.getJSONObject(i)));
            }
        }

        return result;
    }
}
