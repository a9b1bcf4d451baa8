/*
 * Holds image header parsers in insertion order behind synchronized accessors.
 */
package app.messenger;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ImageHeaderParser;

import java.util.ArrayList;
import java.util.List;

public final class ImageHeaderParserRegistry {

    private final List<ImageHeaderParser> parsers = new ArrayList<>();

    /**
     * Returns the backing list itself, not a copy, so later addParser calls show up in it.
     */
    @NonNull
    public synchronized List<ImageHeaderParser> getParsers() {
        return parsers;
    }

    public synchronized void addParser(@NonNull ImageHeaderParser parser) {
        parsers.add(parser);
    }
}
