package app.messenger;

import android.text.TextUtils;

/**
 * A base class for XML messages. 
 *
 */
public abstract class XmlMessage {
	protected boolean enabled = true; /* default setting */
	protected boolean flagged = false;
	
	/**
	 * Whether this message is flagged or not.
	 */
	public boolean isFlagged() {
		return flagged;
	}
	/**
	 * Returns the XML body of this message.
	 */
	public abstract String toXmlBody();
	/**
	 * Returns a protocol-defined XML which is serialized from this message.
	 */
	public final String toXml() {
		// Every message carries this fixed protocol version tag ahead of its body.
		String protocolVerTag = "<VER>20150915</VER>";
		return "<?xml version ='1.0' encoding='UTF-8' standalone='yes' ?><XML>" + protocolVerTag 
			+ toXmlBody() + "</XML>";
	}
	/**
	 * Body builders should pass user text through this before putting it into XML.
	 */
	public final String escapeHtml(String str) {
		return TextUtils.htmlEncode(str);
	}
	/**
	 * Whether this is enabled or not.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof XmlMessage)) {
			return false;
		}
		XmlMessage otherMessage = (XmlMessage) other;
		// Two messages are equal only when they are the same class and both are flagged. An
		// unflagged message is equal only to itself.
		return otherMessage.getClass().getName().equals(getClass().getName()) 
				&& otherMessage.isFlagged() == isFlagged() && isFlagged();
	}
}
