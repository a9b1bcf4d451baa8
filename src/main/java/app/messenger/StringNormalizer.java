/*
 * Trims strings and lower-cases them through jsoup's Normalizer unless the matching flag is set.
 * encodeLast also decides whether jsoup Attributes get normalized in place. PLAIN lower-cases both
 * sides, while BOTH keeps case.
 */
package app.messenger;

import org.jsoup.internal.Normalizer;
import org.jsoup.nodes.Attributes;

/**
 * Class used for string normalizing.
 */
public class StringNormalizer {

  public static final StringNormalizer PLAIN = new StringNormalizer(false, false);
  public static final StringNormalizer BOTH = new StringNormalizer(true, true);

  private final boolean encodeFirst;
  private final boolean encodeLast;

  public StringNormalizer(boolean encodeFirst, boolean encodeLast) {
    this.encodeFirst = encodeFirst;
    this.encodeLast = encodeLast;
  }

  public String normalizeLeft(String first) {
    String trimmed = first.trim();
    return encodeFirst ? trimmed : Normalizer.lowerCase(trimmed);
  }

  public String normalizeRight(String last) {
    String trimmed = last.trim();
    return encodeLast ? trimmed : Normalizer.lowerCase(trimmed);
  }

  Attributes prepareNode(Attributes node) {
    if (!encodeLast)
      node.normalize();
    return node;
  }
}
