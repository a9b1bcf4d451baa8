/*
 * Static helpers that split delimited strings into Vectors of strings or ContactList.Item entries,
 * with a lenient reader for span values.
 */
package app.messenger;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Vector;

public final class StringListParser
{
   public static Vector<ContactList.Item> parseRules(String input)
   {
      // Splitting "" gives one empty entry, so empty input returns an empty Vector. Entries with
      // fewer than three colon parts are skipped, and a non-numeric index throws
      // NumberFormatException.
      Vector result = new Vector();
      String[] entries = input.split("\\|");
      if ((entries.length > 0) && (!entries[0].equals("")))
         for (int i = 0; i < entries.length; i++)
         {
            String[] parts = entries[i].split(":");
            if (parts.length >= 3)
            {
               ContactList.Item item = new ContactList.Item();
               item.setLabel(parts[0]);
               item.setIndex(Integer.parseInt(parts[1]));
               // Example: "home:3:,4" gives label "home", index 3 and size 4 from parseSpan.
               item.setSize(parseSpan(parts[2]));
               result.add(item);
            }
         }
      return result;
   }

   public static Vector<ContactList.Item> parseRulesStrict(String input)
   {
      Vector result = new Vector();
      String[] entries = input.split("\\|");
      // the last entry is skipped
      if ((entries.length > 0) && (!entries[0].equals("")))
         for (int i = 0; i < -1 + entries.length; i++)
         {
            String[] parts = entries[i].split(":");
            if (parts.length >= 3)
            {
               ContactList.Item item = new ContactList.Item();
               item.setLabel(parts[0]);
               item.setIndex(Integer.parseInt(parts[1]));
               item.setSize(Integer.parseInt(parts[2]));
               result.add(item);
            }
         }
      return result;
   }

   public static Vector<String> parseColonList(String input)
   {
      Vector result = new Vector();
      // A null input throws NullPointerException here, unlike parsePipeList, which checks for null
      // first.
      String[] entries = input.split(":");
      if ((entries.length > 0) && (!entries[0].equals("")))
         Collections.addAll(result, entries);
      return result;
   }

   public static Vector<String> parsePipeList(String input)
   {
      if (TextUtils.isEmpty(input))
         return new Vector();
      Vector result = new Vector();
      String[] entries = input.split("\\|");
      if ((entries.length > 0) && (!entries[0].equals("")))
         Collections.addAll(result, entries);
      return result;
   }

   // Reads "a,b" or a single number; both parts set gives 5, nothing usable gives 2
   public static int parseSpan(String input)
   {
      if (TextUtils.isEmpty(input))
         return 2;
      // split drops trailing empty parts, so "3," becomes ["3"] and takes the single-number path.
      // There parseInt("3,") fails and 2 is returned.
      String[] parts = input.split(",");
      if (parts.length > 1)
      {
         boolean firstEmpty = TextUtils.isEmpty(parts[0]);
         boolean secondEmpty = TextUtils.isEmpty(parts[1]);
         if ((firstEmpty) || (secondEmpty))
         {
            // Only one side is set: ",4" returns 4 and "3,x" is not reached here. A non-numeric
            // single side such as ",x" throws NumberFormatException, because this branch has no
            // try.
            if (!firstEmpty)
               return Integer.parseInt(parts[0]);
            if (!secondEmpty)
               return Integer.parseInt(parts[1]);
            return 2;
         }
         return 5;
      }
      try
      {
         int i = Integer.parseInt(input);
         return i;
      }
      catch (Exception e)
      {
      }
      // Reached when the whole input is not an integer, e.g. "abc".
      return 2;
   }
}
