/*
 * Holds a vector of contact list items, a vector of names and a closed flag. The setters store the
 * given vectors by reference, and the getters return null until a vector has been set.
 */
package app.messenger;

import java.util.Vector;

public class NamedEntryList extends BaseItem {

	private Vector<ContactList.Item> entries;
	private Vector<String> names;
	public Vector<ContactList.Item> getEntries() {
		return entries;
	}
	public Vector<String> getNames() {
		return names;
	}
	public void setEntries(Vector<ContactList.Item> entries) {
		this.entries = entries;
	}
	public void setNames(Vector<String> names) {
		this.names = names;
	}


	// whether the server closes this connection after the answer
	private boolean closed;

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}
}
