package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import com.miraria.globalmessenger.client.packetver2.TokenInfo;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Logs in again with the id and relogin key of an earlier session, from the given device; the
 * reply (RELOGIN) is read by ReloginParser.
 */
public class ReloginRequest extends XmlMessage {
    private final String reLoginId;
    private final String reLoginKey;
    private final String deviceId;

    public ReloginRequest(String reLoginId, String reLoginKey, String deviceId) {
        this.reLoginId = reLoginId;
        this.reLoginKey = reLoginKey;
        this.deviceId = deviceId;
    }

    @Override
    public String toXmlBody() {
        StringBuilder b = new StringBuilder();
        b.append("<USER>");
        b.append("<RELOGIN ID=\"").append(escapeHtml(reLoginId)).append("\"");
        b.append(" KEY=\"").append(escapeHtml(reLoginKey)).append("\"");
        b.append(" DEVICEID=\"").append(escapeHtml(deviceId)).append("\"");
        b.append(" MOBILETYPE=\"ANDROID\" />");
        b.append("</USER>");
        return b.toString();
    }

    /**
     * Reads the first RELOGIN element: RESULT is the status (0 when absent), USERKEY the key,
     * NICKNAME the name and KEY the relogin key to keep for the next time.
     */
    public static class ReloginParser implements ResponseParser<TokenInfo> {

        @Override
        public TokenInfo parse(String xml) {
            try {
                return read(new StringReader(xml));
            } catch (IOException e) {
                return new TokenInfo();
            }
        }

        @Override
        public TokenInfo parse(File file) throws IOException {
            return read(new FileReader(file));
        }

        private TokenInfo read(Reader input) throws IOException {
            TokenInfo info = new TokenInfo();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(input);
                for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                    if (ev == XmlPullParser.START_TAG && "RELOGIN".equals(parser.getName())) {
                        String result = parser.getAttributeValue(null, "RESULT");
                        info.setStatusCode(TextUtils.isEmpty(result) ? 0 : Integer.parseInt(result));
                        info.setKey(parser.getAttributeValue(null, "USERKEY"));
                        info.setName(parser.getAttributeValue(null, "NICKNAME"));
                        info.setToken(parser.getAttributeValue(null, "KEY"));
                        break;
                    }
                }
            } catch (XmlPullParserException | NumberFormatException e) {
                info.setStatusCode(0);
            } finally {
                input.close();
            }
            return info;
        }
    }
}
