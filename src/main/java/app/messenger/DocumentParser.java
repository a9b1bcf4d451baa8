/*
 * Wraps a tree builder together with that builder's settings and a fresh error list. Each parse
 * call hands the input and base URI to the builder along with this parser, so the builder can
 * reach the settings and record errors. The static parse method uses an HTML builder, and both
 * factory methods produce XML parsers.
 */
package app.messenger;

import java.io.Reader;
import java.io.StringReader;

public class DocumentParser {
    private TreeBuilder treeBuilder;
    private StringNormalizer parseSettings;
    private ParseErrorList errors;

    public DocumentParser(TreeBuilder treeBuilder) {
        this.treeBuilder = treeBuilder;
        parseSettings = treeBuilder.getSettings();
        // The error list is created once per parser instance, so it is shared by every parse made
        // with that instance.
        errors = ParseErrorList.create();
    }

    public static DocumentParser newXmlParser() {
        return new DocumentParser(new XmlTreeBuilder());
    }

    public static DocumentParser xmlParser() {
        return new DocumentParser(new XmlTreeBuilder());
    }

    public StringNormalizer getParseSettings() {
        return this.parseSettings;
    }

    /**
     * The HTML string is wrapped in a StringReader and goes down the same path as parseReader.
     */
    public org.jsoup.nodes.Document parseString(String inputHtml, String baseUri) {
        return this.treeBuilder.initialiseParse(new StringReader(inputHtml), baseUri, this);
    }

    public static org.jsoup.nodes.Document parse(String html, String baseUri) {
        TreeBuilder treeBuilder = new HtmlTreeBuilder();
        return treeBuilder.initialiseParse(new StringReader(html), baseUri, new DocumentParser(treeBuilder));
    }

    public org.jsoup.nodes.Document parseReader(Reader input, String baseUri) {
        return this.treeBuilder.initialiseParse(input, baseUri, this);
    }

    public ParseErrorList getErrors() {
        return this.errors;
    }
}
