/*
 * Regex helpers that pull one chosen capture group from every match or from the first match. Each
 * result is passed through normalizeWhitespace.
 */
package app.messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    public static List<String> findAllGroups(String source, String regexp, int group) {
        List<String> foundList = new ArrayList<String>();
        // The pattern is compiled anew on each call, so an invalid expression throws
        // PatternSyntaxException here.
        Pattern pattern = Pattern.compile(regexp);
        Matcher matcher = pattern.matcher(source);

        while (matcher.find()) {
            String item = matcher.group(group);
            // Matches are added in the order they appear in the source.
            foundList.add(normalizeWhitespace(item));
        }

        return foundList;
    }

    public static String findFirstGroup(String source, String regexp, int group) {
        String item = "";
        Pattern pattern = Pattern.compile(regexp);
        Matcher matcher = pattern.matcher(source);

        if (matcher.find()) {
            item = matcher.group(group);
        }

        // When nothing matches, the result is an empty string.
        return normalizeWhitespace(item);
    }

    public static String normalizeWhitespace(String source) {
        // The \s+ pattern already covers newlines and carriage returns, so "a \n\t b " becomes "a
        // b" after trimming.
        return source.replaceAll("\\s+", " ").replace("\n", " ").replace("\r", " ").trim();
    }
}
