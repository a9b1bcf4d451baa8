/*
 * An ArrayList of ContactRecord with no members of its own.
 */
package app.messenger;

import java.util.ArrayList;

public class ItemList extends ArrayList<ContactRecord> {
}
