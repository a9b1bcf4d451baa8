/*
 * Parses place-style answers and stored file listings from JSON and writes listings back, using
 * org.json. Every reader first pulls the whole stream into UTF-8 text with readText. The answer
 * readers go through readObject, which turns unreadable input into an empty object, and status
 * maps the "status" field to a CommandContext. readItems and writeItems use the same layout: each
 * listing is an object with title, path, folders (first/second pairs), files (offset/value) and
 * routeTypes strings. Output of writeItems can therefore be read back by readItems.
 */
package app.messenger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * ResponseParser2 on the platform's org.json, for when Gson is not there. It reads and writes the
 * same JSON as GsonJsonAdapter: answers by "status", "error_message" and "result"."place_id";
 * listings by their field names, route types as "route" or "geocode".
 */
final class DefaultJsonAdapter implements ResponseParser2 {

    /**
     * Reads to end of stream in 4 KiB chunks and decodes all bytes as UTF-8 at once, so a
     * multi-byte character split across two chunks still decodes correctly. The stream is not
     * closed here.
     */
    private static String readText(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject readObject(InputStream inputStream) {
        try {
            return new JSONObject(readText(inputStream));
        } catch (IOException | JSONException e) {
            // An unreadable answer counts as one without status, i.e. UNKNOWN_ERROR.
            return new JSONObject();
        }
    }

    /**
     * Passes null, not an empty string, to fromName when the field is absent.
     */
    private static CommandContext status(JSONObject answer) {
        return CommandContext.fromName(answer.optString("status", null));
    }

    @Override
    public ReferencedCommand readSummary(InputStream inputStream) {
        JSONObject answer = readObject(inputStream);
        // optJSONObject gives null when "result" is missing or not an object; the place id is then
        // null instead of an exception being thrown.
        JSONObject result = answer.optJSONObject("result");
        return new ReferencedCommand(status(answer), answer.optString("error_message", null),
                new ProductDetails(result != null ? result.optString("place_id", null) : null));
    }

    @Override
    public ImageResource readImage(InputStream inputStream) {
        JSONObject answer = readObject(inputStream);
        return new ImageResource(status(answer), answer.optString("error_message", null));
    }

    @Override
    public ResponseHeader readHeader(InputStream inputStream) {
        JSONObject answer = readObject(inputStream);
        return new ResponseHeader(status(answer), answer.optString("error_message", null));
    }

    @Override
    public List<FileListing> readItems(InputStream inputStream) throws ReadFailedException {
        try {
            // Listings are stored as one top-level array. A malformed element or a missing
            // required int ("first", "second", "offset") throws JSONException, which fails the
            // whole read rather than skipping that item.
            JSONArray array = new JSONArray(readText(inputStream));
            List<FileListing> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                List<IntPair> folders = new ArrayList<>();
                JSONArray pairs = item.optJSONArray("folders");
                // An absent array leaves the list empty, never null, so every listing read here
                // carries all three lists.
                for (int j = 0; pairs != null && j < pairs.length(); j++) {
                    JSONObject pair = pairs.getJSONObject(j);
                    folders.add(new IntPair(pair.getInt("first"), pair.getInt("second")));
                }
                List<FileEntry> files = new ArrayList<>();
                JSONArray entries = item.optJSONArray("files");
                for (int j = 0; entries != null && j < entries.length(); j++) {
                    JSONObject entry = entries.getJSONObject(j);
                    // offset is required; value is optional and null when absent.
                    files.add(new FileEntry(entry.getInt("offset"), entry.optString("value", null)));
                }
                List<RouteType> routeTypes = new ArrayList<>();
                JSONArray types = item.optJSONArray("routeTypes");
                for (int j = 0; types != null && j < types.length(); j++) {
                    // Only the exact string "geocode" maps to GEOCODE; any other string reads as
                    // ROUTE.
                    routeTypes.add("geocode".equals(types.getString(j)) ? RouteType.GEOCODE : RouteType.ROUTE);
                }
                items.add(new FileListing(item.optString("title", null), item.optString("path", null), folders, files, routeTypes));
            }
            return items;
        } catch (IOException | JSONException e) {
            throw new ReadFailedException("Stored listings could not be read", e);
        }
    }

    @Override
    public void writeItems(OutputStream outputStream, List<FileListing> list) throws WrappedIOException {
        try {
            JSONArray array = new JSONArray();
            for (FileListing listing : list) {
                JSONObject item = new JSONObject();
                // JSONObject.put with a null value removes the name, so a null title or path is
                // left out and reads back as null.
                item.put("title", listing.title);
                item.put("path", listing.path);
                JSONArray folders = new JSONArray();
                // A null list is written as an empty array, so after a round trip it comes back as
                // an empty list, not null.
                if (listing.folders != null) {
                    for (IntPair pair : listing.folders) {
                        folders.put(new JSONObject().put("first", pair.first).put("second", pair.second));
                    }
                }
                item.put("folders", folders);
                JSONArray files = new JSONArray();
                if (listing.files != null) {
                    for (FileEntry entry : listing.files) {
                        files.put(new JSONObject().put("offset", entry.offset).put("value", entry.value));
                    }
                }
                item.put("files", files);
                JSONArray types = new JSONArray();
                if (listing.routeTypes != null) {
                    for (RouteType type : listing.routeTypes) {
                        // Any type other than GEOCODE, including a null entry, is written as
                        // "route".
                        types.put(type == RouteType.GEOCODE ? "geocode" : "route");
                    }
                }
                item.put("routeTypes", types);
                array.put(item);
            }
            // The whole array is built in memory before this single write; the stream is flushed
            // but left open for the caller.
            outputStream.write(array.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        } catch (IOException | JSONException e) {
            throw new WrappedIOException(e);
        }
    }
}
