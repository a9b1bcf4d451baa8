/*
 * Selects elements from a jsoup element tree with a CSS-style query. parse turns the query text
 * into an Evaluator with QueryParser and hands it to parseSource, which collects every matching
 * element under schema.
 */
package app.messenger;

import org.jsoup.helper.Validate;
import org.jsoup.nodes.Element;
import org.jsoup.select.Collector;
import org.jsoup.select.Elements;
import org.jsoup.select.Evaluator;
import org.jsoup.select.QueryParser;

public class DocumentLoader {

    public static class FormatStateException extends IllegalStateException {
        /**
         * The message is a String.format pattern; for example, ("bad %s", "x") gives "bad x".
         */
        public FormatStateException(String message, Object... args) {
            super(String.format(message, args));
        }
    }

    public static Elements parse(String filename, Element schema) {
        // Rejects null or "" with IllegalArgumentException before parsing; text that is not valid
        // selector syntax makes QueryParser throw instead.
        Validate.notEmpty(filename);
        Evaluator source = QueryParser.parse(filename);
        return DocumentLoader.parseSource(source, schema);
    }

    public static Elements parseSource(Evaluator source, Element schema) {
        Validate.notNull(source);
        Validate.notNull(schema);

        // Collector walks schema and its descendants, schema itself included, and returns the
        // matches in document order.
        return Collector.collect(source, schema);
    }
}
