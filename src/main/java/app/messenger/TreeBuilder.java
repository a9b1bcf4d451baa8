/*
 * Base of a token-driven document builder. parseInput sets up a fresh Document, text reader,
 * tokeniser and open-element stack from the given DocumentParser, then feeds every token to the
 * subclass's process until EOF and returns the Document. The insert helpers let subclasses
 * synthesise start and end tags through the same process path, reusing one pending tag of each
 * kind. Each parse overwrites all shared fields, so an instance runs one parse at a time.
 */
package app.messenger;

import java.io.Reader;
import java.util.ArrayList;

public abstract class TreeBuilder {
    TextScanner reader;

    protected StringNormalizer settings;
    protected org.jsoup.nodes.Document doc;
    protected DocumentParser parser;
    Tokeniser tokeniser;
    protected Token currentToken;
    protected ArrayList<org.jsoup.nodes.Element> stack;
    protected String baseUri;


    private Token.StartTag startTagPending = new Token.StartTag();
    private Token.EndTag endTagPending = new Token.EndTag(); // reused

    TreeBuilder() {}

    org.jsoup.nodes.Document parseInput(Reader input, String baseUri, DocumentParser parser) {
        initialiseParse(input, baseUri, parser);
        runParser();
        return doc;
    }

    protected abstract boolean process(Token token);

    protected void initialiseParse(Reader input, String baseUri, DocumentParser parser) {
        Validator2.notNull(input, "String input must not be null");
        Validator2.notNull((Object) baseUri, "BaseURI must not be null");

        doc = new org.jsoup.nodes.Document(baseUri);
        doc.parser(parser);
        this.parser = parser;
        settings = parser.getSettings();
        reader = new TextScanner(input);
        currentToken = null;
        // The tokeniser is given the parser's error list, so tokenising errors collect there.
        tokeniser = new Tokeniser(reader, parser.getErrors());
        // Open-element stack; 32 is only the starting capacity, and it grows as needed.
        stack = new ArrayList<>(32);
        this.baseUri = baseUri;
    }

    protected void runParser() {
        for (;;) {
            Token token = tokeniser.read();
            process(token);
            // Each token is reset after processing; the EOF check comes after process, so the EOF
            // token itself is still processed before the loop ends.
            token.reset();

            if (token.type == Token.TokenType.EOF)
                break;
        }
    }

    protected boolean insertStartTag(final String startTagName) {
        // If the shared pending tag is the token currently being processed, a new tag is built so
        // the one in use is not reset under its caller.
        if (currentToken == startTagPending) {
            Token.Tag start = new Token.StartTag();
            start.setName(startTagName);
            return process(start);
        } else {
            startTagPending.resetTag();
            startTagPending.setName(startTagName);
            return process(startTagPending);
        }
    }

    public boolean insertStartTagWithAttributes(String name, org.jsoup.nodes.Attributes attributes) {
        if (currentToken == startTagPending) {
            Token.StartTag start2 = new Token.StartTag();
            start2.setNameAndAttributes(name, attributes);
            return process(start2);
        }
        startTagPending.resetTag();
        startTagPending.setNameAndAttributes(name, attributes);
        return process(startTagPending);
    }

    protected boolean insertEndTag(final String endTagName) {
        // Same reuse rule as insertStartTag, applied to the shared end tag.
        if (currentToken == endTagPending) {
            Token.Tag end = new Token.EndTag();
            end.setName(endTagName);
            return process(end);
        } else {
            endTagPending.resetTag();
            endTagPending.setName(endTagName);
            return process(endTagPending);
        }
    }

    protected org.jsoup.nodes.Element currentElement() {
        int size = stack.size();
        // Top of the stack, or null when no element is open.
        return size > 0 ? stack.get(size-1) : null;
    }

    abstract StringNormalizer createSettings();
}
