/*
 * Thin static entry points onto jsoup: parse HTML into a Document, parse with a caller-chosen
 * Parser, or compile a CSS query into an Evaluator.
 */
package app.messenger;

import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.select.Evaluator;
import org.jsoup.select.QueryParser;

public class DocumentFactory2
{
   public static Document parse(String parseString)
   {
      return Parser.parse(parseString, "");
   }

   public static Document parseWith(String html, String baseUri, Parser parser)
   {
      return parser.parseInput(html, baseUri);
   }

   public static Evaluator select(String cssQuery)
   {
      // The returned Evaluator can be reused to test many elements without reparsing the query.
      return QueryParser.parse(cssQuery);
   }
}
