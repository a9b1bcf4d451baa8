/*
 * Builds the XML body of a nickname request and reads a nickname reply back into a TitledItem.
 * toXmlBody escapes both values and places them in the NAME and USERKEY attributes of a NICKNAME
 * element inside USER. NicknameParser reads either a string or a file with an Android pull parser
 * and stops at the first NICKNAME start tag. It maps NAME to the item's subtitle and USERKEY to
 * its title. Parse errors are not thrown: the caller gets back whatever the item held when reading
 * stopped.
 */
package app.messenger;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NicknameRequestBody extends XmlMessage
{
   private String nickname;
   private String userKey;

   public NicknameRequestBody(String nickname, String userKey)
   {
      this.nickname = nickname;
      this.userKey = userKey;
   }

   @Override
   public String toXmlBody()
   {
      // For nickname "Al" and key "k1" this yields <USER><NICKNAME NAME="Al"
      // USERKEY="k1"></NICKNAME></USER>, with quotes and similar characters escaped first by
      // escapeHtml.
      return 
        "<USER><NICKNAME NAME=\"" + escapeHtml(nickname) + "\" USERKEY=\"" + escapeHtml(userKey) + "\">" +
        "</NICKNAME></USER>";


   }

   public static class NicknameParser
      implements XmlParser<TitledItem>
   {
      @Override
      public TitledItem parse(String xml)
      {
         TitledItem item = new TitledItem();
         StringReader reader = null;
          int j=0;
            try
            {
               reader = new StringReader(xml);
               XmlPullParser xmlParser = Xml.newPullParser();

               // With namespace processing off, getName returns the raw tag name and
               // getAttributeValue(null, ...) finds attributes by their plain names.
               xmlParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
               xmlParser.setInput(reader);


               // stops at the first NICKNAME tag or at the end of the document
               while (j == 0)
               {
                  int i = xmlParser.next();
                  if (i == XmlPullParser.START_TAG)
                  {
                     String tagName = xmlParser.getName();
                     if ("NICKNAME".equals(tagName))
                     {
                        // getAttributeValue returns null for a missing attribute, so a NICKNAME
                        // tag without NAME leaves the subtitle null.
                        item.setSubtitle(xmlParser.getAttributeValue(null, "NAME"));
                        item.setTitle(xmlParser.getAttributeValue(null, "USERKEY"));
                        j = 1;
                     }
                  }
                  else if (i == XmlPullParser.END_DOCUMENT)
                  {
                     j = 1;
                  }
               }
               reader.close();
            }
            catch (XmlPullParserException e)
            {
               // A malformed document still returns the item, which is empty when no NICKNAME tag
               // was reached before the error.
               if (reader == null)
                  return item;
               reader.close();
               return item;
            }
            catch (IOException e)
            {
               if (reader == null)
                  return item;
               reader.close();
               return item;
            }
            finally
            {
               if (reader != null)
                  reader.close();
            }

         return item;
      }

      @Override
      public TitledItem parse(File xml) throws IOException
      {
            TitledItem item = new TitledItem();
            int j=0;
            FileReader reader = null;
            try
            {
               reader = new FileReader(xml);
               XmlPullParser xmlParser = Xml.newPullParser();

               xmlParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
               xmlParser.setInput(reader);


               // stops at the first NICKNAME tag or at the end of the document
               while (j == 0)
               {
                  int i = xmlParser.next();
                  if (i == XmlPullParser.START_TAG)
                  {
                     String tagName = xmlParser.getName();
                     if ("NICKNAME".equals(tagName))
                     {
                        item.setSubtitle(xmlParser.getAttributeValue(null, "NAME"));
                        item.setTitle(xmlParser.getAttributeValue(null, "USERKEY"));
                        j = 1;
                     }
                  }
                  else if (i == XmlPullParser.END_DOCUMENT)
                  {
                     j = 1;
                  }
               }
               reader.close();
            }
            catch (XmlPullParserException e)
            {
               if (reader == null)
                  return item;
               reader.close();
               return item;
            }
            catch (IOException e)
            {
               if (reader == null)
                  return item;
               reader.close();
               return item;
            }
            finally
            {
               if (reader != null)
                  reader.close();
            }


         return item;
      }
   }
}
