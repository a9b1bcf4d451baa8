/*
 * Only a namespace for the nested Item contract that room-list rows implement.
 */
package app.messenger;

/**
 * Row kinds of the room list: a row is either a real room or a placeholder row (a tag header),
 * and its view type picks the row layout.
 */
public interface ListItem {

    interface Item {
        String getPrimaryKey();

        int getViewType();

        boolean isSpecialRoom();
    }
}
