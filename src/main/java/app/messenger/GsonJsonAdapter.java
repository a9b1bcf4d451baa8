/*
 * Each Places reader parses the whole stream into a JsonObject and pulls out status and
 * error_message, mapping the status through CommandContext.fromName; readSummary also takes
 * result.place_id. Listings are read and written with Gson as a List of FileListing, and the
 * streams stay open for the caller.
 */
package app.messenger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * ResponseParser2 on Gson: Places answers are read for their status, error message and result id;
 * stored listings are FileListing objects as Gson maps them.
 */
final class GsonJsonAdapter implements ResponseParser2 {
    /**
     * An anonymous TypeToken keeps the element type, which a plain List.class would lose.
     */
    private static final Type LISTINGS = new TypeToken<List<FileListing>>() {
    }.getType();

    private final Gson gson = new Gson();

    private static JsonObject readObject(InputStream inputStream) {
        JsonElement element = JsonParser.parseReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        // A top-level array, value or JSON null reads as an empty object, so every field then
        // comes back null.
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object != null ? object.get(name) : null;
        // A missing field and a JSON null both give null.
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    @Override
    public ReferencedCommand readSummary(InputStream inputStream) {
        JsonObject answer = readObject(inputStream);
        JsonElement result = answer.get("result");
        // place_id is read only when result is an object; otherwise the details carry a null id.
        String placeId = result != null && result.isJsonObject() ? text(result.getAsJsonObject(), "place_id") : null;
        return new ReferencedCommand(CommandContext.fromName(text(answer, "status")), text(answer, "error_message"),
                new ProductDetails(placeId));
    }

    @Override
    public ImageResource readImage(InputStream inputStream) {
        JsonObject answer = readObject(inputStream);
        return new ImageResource(CommandContext.fromName(text(answer, "status")), text(answer, "error_message"));
    }

    @Override
    public ResponseHeader readHeader(InputStream inputStream) {
        JsonObject answer = readObject(inputStream);
        return new ResponseHeader(CommandContext.fromName(text(answer, "status")), text(answer, "error_message"));
    }

    @Override
    public List<FileListing> readItems(InputStream inputStream) throws ReadFailedException {
        try {
            // A JSON null document gives null from Gson, which becomes an empty list here.
            List<FileListing> items = gson.fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), LISTINGS);
            return items != null ? items : new ArrayList<FileListing>();
        } catch (JsonParseException e) {
            // Malformed JSON becomes a ReadFailedException that keeps the Gson error as its cause.
            throw new ReadFailedException("Stored listings could not be read", e);
        }
    }

    @Override
    public void writeItems(OutputStream outputStream, List<FileListing> list) throws WrappedIOException {
        try {
            Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            gson.toJson(list, LISTINGS, writer);
            // OutputStreamWriter buffers, so without the flush the JSON could stay unwritten. The
            // writer is not closed, which leaves the stream to the caller.
            writer.flush();
        } catch (IOException | JsonIOException e) {
            throw new WrappedIOException(e);
        }
    }
}
