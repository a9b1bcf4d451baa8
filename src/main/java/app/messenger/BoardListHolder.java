/*
 * Carries one Vector of ContactList.Item objects, stored and returned by reference without
 * copying.
 */
package app.messenger;

import java.util.Vector;

public class BoardListHolder extends BaseItem {

    private Vector<ContactList.Item> items;

    public Vector<ContactList.Item> getItems() {
        return items;
    }

    public void setItems(Vector<ContactList.Item> items) {
        this.items = items;
    }
}
