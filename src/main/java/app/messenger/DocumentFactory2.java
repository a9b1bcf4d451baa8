package app.messenger;

import org.jsoup.nodes.Document;

public class DocumentFactory2
{
   public static Document parse(String parseString)
   {
      // Parses with an empty base URI, so relative links in the result cannot be resolved against
      // any location.
      return DocumentParser.parse(parseString, "");
   }

   public static Document parseWith(String html, String baseUri, DocumentParser parser)
   {
      return parser.parseInput(html, baseUri);
   }

   public static Selector select(String cssQuery)
   {
      return SelectorParser.parse(cssQuery);
   }
}
