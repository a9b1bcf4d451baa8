package app.messenger;

public class DocumentLoader {

    public static class FormatStateException extends IllegalStateException {
        public FormatStateException(String message, Object... args) {
            super(String.format(message, args));
        }
    }

    /**
     * Rejects a bad filename before any source is created, then hands off to parseSource, which
     * also checks the schema.
     */
    public static XmlDocument parse(String filename, org.jsoup.nodes.kzVQ schema) {
        Validator2.checkString(filename);
        Evaluator source = SourceFactory.createSource(filename);
        return DocumentLoader.parseSource(source, schema);
    }

    /**
     * Both arguments are checked for null before the factory sees them, so build never gets a null
     * source or schema.
     */
    public static XmlDocument parseSource(Evaluator source, org.jsoup.nodes.kzVQ schema) {
        Validator2.checkNotNull(source);
        Validator2.checkNotNull(schema);

        return DocumentFactory.build(source, schema);
    }
}
