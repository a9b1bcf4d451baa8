/*
 * Sends a user modification query that carries a last-modified time and reads the reply into an
 * ItemListResponse. toXmlBody writes the time as the LAST_MODTIME attribute of one USERMODINFO
 * element. The nested parser has String and File forms, and each walks the whole document.
 * USERMODINFO supplies the reply's mod time, NICKNAMES and PHOTOTIMES switch which attribute each
 * following ITEM is read with, and every ITEM becomes one list entry. The collected Vector is set
 * on the response just before it is returned.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserModInfoPacket extends XmlMessage {

	private long lastModTime;
	
	public UserModInfoPacket(long lastModTime) {
		this.lastModTime = lastModTime;
	}
	
	@Override
	public String toXmlBody() {
	    StringBuilder xml = new StringBuilder();
	    // For example, lastModTime 0 writes <USER><USERMODINFO
	    // LAST_MODTIME="0"></USERMODINFO></USER>, with the long appended as plain decimal digits.
	    xml.append("<USER><USERMODINFO LAST_MODTIME=\"");
	    xml.append(lastModTime);
	    xml.append("\"></USERMODINFO></USER>");
	    return xml.toString();
	}
	
	public static class UserInfoParser implements ResponseParser<ItemListResponse> {

	    @Override
	    public ItemListResponse parse(String xml) {
	    	ItemListResponse response = new ItemListResponse();
	        // Items are gathered here and attached to the response only at return, so every
	        // returning path calls setItems first.
	        Vector<ItemListResponse.ListItem> items = new Vector<>();
	        StringReader reader = null;
	        boolean done = false;
	        // 0 while inside NICKNAMES, 1 while inside PHOTOTIMES
	        int itemType = 0;
	        try {
	        	reader = new StringReader(xml);
	        	XmlPullParser parser = Xml.newPullParser();
	        	parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
	        	parser.setInput(reader);
	        	while(true) {
	        		if(done) {
	        			break;
	        		}
	        		int evt = parser.next();
	        		if(evt==XmlPullParser.START_TAG) {
	        			if("USERMODINFO".equals(parser.getName())) {
	        				// The mod time is stored with setTotalCount, and a later USERMODINFO
	        				// tag overwrites an earlier one.
	        				long modTime = TimeUtils.parseTimestamp(parser.getAttributeValue(null, "LAST_MODTIME"));
	        				response.setTotalCount(modTime);
	        			} else if("NICKNAMES".equals(parser.getName())) {
	        				itemType = 0;
	        			} else if("PHOTOTIMES".equals(parser.getName())) {
	        				itemType = 1;
	        		    } else if("ITEM".equals(parser.getName())) {
	        		    	ItemListResponse.ListItem item = new ItemListResponse.ListItem();
	        		    	// The group type, 0 or 1, is kept in the item's level, which is how
	        		    	// nickname entries are told apart from photo time entries.
	        		    	item.setLevel((byte) itemType);
	        		    	item.setUserKey(parser.getAttributeValue(null, "USERKEY"));
	        	            if(itemType == 0) {
	        	            	item.setName(parser.getAttributeValue(null, "NICKNAME"));
	        	            } else if(itemType == 1) {
	        	            	// Photo time entries keep their parsed TIMESTAMP in the item's
	        	            	// size, and nickname entries leave size unset.
	        	            	long timestamp = TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIMESTAMP"));
	        	            	item.setSize(timestamp);
	        	            }
	        	            items.add(item);
	        		    }
	        		} else if(evt==XmlPullParser.END_DOCUMENT) {
	        			done = true;
	        		}
	        	}
	        } catch(XmlPullParserException exp) {
	            if(reader == null) {
	            	response.setItems(items);
	            	return response;
	            }
	        } catch(IOException exp) {
	            if(reader == null) {
	            	response.setItems(items);
	            	return response;
	            }
	        } catch(Throwable ex) {
	            if(reader != null) {
	            	reader.close();
	            }
	            throw ex;
	        }
	        reader.close();
	        // For example, a reply with a NICKNAMES group of two ITEMs and a PHOTOTIMES group of
	        // one yields three entries in document order, with levels 0, 0 and 1.
	        response.setItems(items);
	        return response;
	    }

	    /**
	     * Same parsing as parse(String), reading from a file; an error from opening the file is
	     * rethrown to the caller.
	     */
	    @Override
	    public ItemListResponse parse(File file) throws IOException {
	    	ItemListResponse response = new ItemListResponse();
	        Vector<ItemListResponse.ListItem> items = new Vector<>();
	        FileReader reader = null;
	        boolean done = false;
	        // 0 while inside NICKNAMES, 1 while inside PHOTOTIMES
	        int itemType = 0;
	        try {
	        	reader = new FileReader(file);
	        	XmlPullParser parser = Xml.newPullParser();
	        	parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
	        	parser.setInput(reader);
	        	while(true) {
	        		if(done) {
	        			break;
	        		}
	        		int evt = parser.next();
	        		if(evt== XmlPullParser.START_TAG) {
	        			if("USERMODINFO".equals(parser.getName())) {
	        				long modTime = TimeUtils.parseTimestamp(parser.getAttributeValue(null, "LAST_MODTIME"));
	        				response.setTotalCount(modTime);
	        			} else if("NICKNAMES".equals(parser.getName())) {
	        				itemType = 0;
	        			} else if("PHOTOTIMES".equals(parser.getName())) {
	        				itemType = 1;
	        			} else if("ITEM".equals(parser.getName())) {
	        				ItemListResponse.ListItem item = new ItemListResponse.ListItem();
	        				item.setLevel((byte) itemType);
	        				item.setUserKey(parser.getAttributeValue(null, "USERKEY"));
	        				if(itemType == 0) {
	        					item.setName(parser.getAttributeValue(null, "NICKNAME"));
	        				} else if(itemType == 1) {
	        					long timestamp = TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIMESTAMP"));
	        					item.setSize(timestamp);
	        				}
	        	            items.add(item);
	        			}
	        	    } else if(evt==XmlPullParser.END_DOCUMENT) {
	        	    	done = true;
	        	    }
	        	}
	        } catch(XmlPullParserException exp) {
	            if(reader == null) {
	            	response.setItems(items);
	            	return response;
	            }
	        } catch(IOException exp) {
	            if(reader == null) {
	            	throw exp;
	            }
	        } catch(Throwable ex) {
	            if(reader != null) {
	            	reader.close();
	            }
	            throw ex;
	        }
	        reader.close();
	        response.setItems(items);
	        return response;
	    }
	}
}
