/*
 * Builds an outgoing ALARM request and reads an ALARM reply into a MemberInfo. The constructor
 * fixes two user keys and a video flag, and toXmlBody writes them as attributes of one SIP
 * element. The nested parser has a String form and a File form that run the same loop. Each pulls
 * events until the first SIP start tag, copies that tag's attributes into a new MemberInfo, and
 * stops. A document with no SIP element gives a MemberInfo with nothing set.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlarmPacket extends XmlMessage {
    
	private String fromUserKey;
	private String toUserKey;
	private boolean video;
	
	public AlarmPacket(String fromUserKey, String toUserKey, boolean video) {
		this.fromUserKey = fromUserKey;
		this.toUserKey = toUserKey;
		this.video = video;
	}
	
	@Override
	public String toXmlBody() {
	    // For example, keys "a" and "b" with video true give <ALARM><SIP FROM_USERKEY="a"
	    // TO_USERKEY="b" VIDEO="1" ></SIP></ALARM>. Keys are appended as given, and a null key
	    // appears as the text null because StringBuilder appends null that way.
	    StringBuilder xml = new StringBuilder();
	    xml.append("<ALARM><SIP FROM_USERKEY=\"");
	    xml.append(this.fromUserKey);
	    xml.append("\" TO_USERKEY=\"");
	    xml.append(this.toUserKey);
	    xml.append("\" VIDEO=\"");
	    xml.append(this.video ? 1 : 0);
	    xml.append("\" ></SIP></ALARM>");
	    return xml.toString();
	}
	
	public static class AlarmParser implements ResponseParser<MemberInfo> {
	    /**
	     * A flag counts as true only when it parses to a positive int. "1" and "7" give true. "0",
	     * "-2", "yes" and a missing attribute all give false; a missing attribute is null, which
	     * makes parseInt throw, and the catch swallows that.
	     */
	    private boolean parseFlag(String value) {
	    	boolean result = false;
	    	int num = 0;
	        try {
	            num = Integer.parseInt(value);
	        } catch(Exception exp) {
	            // values that are not numbers count as false
	        }
	        if(num > 0) {
	        	result = true;
	        }
	        return result;
	    }

	    @Override
	    public MemberInfo parse(String xml) {
	    	MemberInfo info = new MemberInfo();
	        StringReader reader = null;
	        boolean done = false;
	        try {
	            reader = new StringReader(xml);
	            XmlPullParser pullParser = Xml.newPullParser();
	            pullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
	            pullParser.setInput(reader);
	            // The loop ends at the first SIP start tag or at END_DOCUMENT, skipping every
	            // other tag, text and end tag, so a second SIP element is never seen.
	            while(true) {
	            	if(done) {
	            		break;
	            	}
	            	int state = pullParser.next();
	            	if(state==XmlPullParser.START_TAG) {
	            		if("SIP".equals(pullParser.getName())) {
	            			info.setUserKey(pullParser.getAttributeValue(null, "FROM_USERKEY"));
	            			info.setTargetUserKey(pullParser.getAttributeValue(null, "TO_USERKEY"));
	            			info.setSipKey(pullParser.getAttributeValue(null, "SIPKEY"));
	            			info.setPhone(pullParser.getAttributeValue(null, "ROOMKEY"));
	            			info.setNumber(pullParser.getAttributeValue(null, "NUMBER"));
	            			long timestamp = TimeUtils.parseTimestamp(pullParser.getAttributeValue(null, "TIMESTAMP"));
	            			info.setLegacyTimestamp(timestamp);
	            			boolean isVideo = this.parseFlag(pullParser.getAttributeValue(null, "VIDEO"));
	            			info.setActive(isVideo);
	            			// only the first SIP element is read
	            			done = true;
	            		}
	            	} else if(state == XmlPullParser.END_DOCUMENT) {
	            		done = true;
	            	}
	            }
	        } catch(XmlPullParserException exp) {
	        	if(reader == null) {
	        		return info;
	        	}
	        } catch(IOException e) {
	            if(reader == null) {
	            	return info;
	            }
	        } catch(Throwable ex) {
	            if(reader != null) {
	            	reader.close();
	            }
	            throw ex;
	        }
	       
	        reader.close();
	        return info;
	    }

	    @Override
	    public MemberInfo parse(File xmlFile) throws IOException {
	    	MemberInfo info = new MemberInfo();
	        FileReader reader = null;
	        boolean done = false;
	        try {
	             reader = new FileReader(xmlFile);
	             XmlPullParser pullParser = Xml.newPullParser();
	             pullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
	             pullParser.setInput(reader);
	             while(true) {
	            	 if(done) {
	            		 break;
	            	 }
	            	 int evtType = pullParser.next();
	            	 if(evtType==XmlPullParser.START_TAG) {
	            		 if("SIP".equals(pullParser.getName())) {
	            			 info.setUserKey(pullParser.getAttributeValue(null, "FROM_USERKEY"));
	            			 info.setTargetUserKey(pullParser.getAttributeValue(null, "TO_USERKEY"));
	            			 info.setSipKey(pullParser.getAttributeValue(null, "SIPKEY"));
	            			 info.setPhone(pullParser.getAttributeValue(null, "ROOMKEY"));
	            			 info.setNumber(pullParser.getAttributeValue(null, "NUMBER"));
	            			 long timestamp = TimeUtils.parseTimestamp(pullParser.getAttributeValue(null, "TIMESTAMP"));
	            			 info.setLegacyTimestamp(timestamp);
	            			 boolean isVideo = this.parseFlag(pullParser.getAttributeValue(null,"VIDEO"));
	            			 info.setActive(isVideo);
	            			 // only the first SIP element is read
	            			 done = true;
	            		 }
	            	 } else if(evtType == XmlPullParser.END_DOCUMENT) {
	            		 done = true;
	            	 }
	             }
	        } catch(XmlPullParserException exp) {
	        	if(reader == null) {
	        		return info;
	        	}
	        } catch(IOException e) {
	            if(reader == null) {
	            	return info;
	            }
	        } catch(Throwable ex) {
	            if(reader != null) {
	            	reader.close();
	            }
	            throw ex;
	        }
	       
	        reader.close();
	        return info;
	    }
	}
}
