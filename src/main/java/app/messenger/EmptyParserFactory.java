/*
 * Ignores its input, whether a string or a file, and returns a newly constructed
 * DefaultMessageInfo each time.
 */
package app.messenger;

import java.io.File;

public class EmptyParserFactory implements XmlParser<DefaultMessageInfo> {

	@Override
	public DefaultMessageInfo parse(String xml) {
		return new DefaultMessageInfo();
	}

	@Override
	public DefaultMessageInfo parse(File file) {
		return new DefaultMessageInfo();
	}

}
