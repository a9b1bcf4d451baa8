/*
 * allItems holds the full loaded list and items holds the visible subset. rebuild() derives items
 * from allItems whenever the list or a tag's folding changes, and asks the subclass again for the
 * header and footer. List positions are offsets into items, shifted by one when a header exists;
 * getCount, getItem, getItemViewType and getView all share that mapping. Folding state is static
 * and keyed by tag text, while selection belongs to each adapter and is keyed by room key.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miraria.globalmessenger.provider.ChatRoom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * List adapter of the room list: tag rows (special rooms that head the rooms of one tag) and room
 * rows, an optional header and footer row, collapsible tags and a selection of rooms in EDITING
 * mode. Subclasses draw the rows.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    public enum Mode {
        NORMAL, EDITING
    }

    /**
     * Expanded state of the room tags, kept for the whole process so that a tag folded in one
     * list stays folded when the list is built again. A tag is expanded unless folded.
     */
    public static class SelectionHelper {
        /**
         * Static, so folding a tag folds it in every adapter of the process; all access goes
         * through synchronized methods.
         */
        private static final Set<String> foldedTags = new HashSet<String>();

        /** True when the tag of this tag row is expanded. */
        public static synchronized boolean isSelected(ChatRoom tagRoom) {
            return !foldedTags.contains(tagRoom.getRoomTag());
        }

        public static synchronized void toggle(ChatRoom tagRoom) {
            String tag = tagRoom.getRoomTag();
            // remove returns false when the tag was not folded, so the tag is added instead: a
            // first toggle folds, and a second unfolds.
            if (!foldedTags.remove(tag)) {
                foldedTags.add(tag);
            }
        }

        static synchronized boolean isFolded(String tag) {
            return foldedTags.contains(tag);
        }
    }

    private static final int TYPE_TAG = 0;
    private static final int TYPE_ROOM = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_FOOTER = 3;

    private final LayoutInflater inflater;
    /**
     * The list passed to setItems, kept by reference rather than copied.
     */
    private List allItems = new Vector();
    private final Vector items = new Vector();
    /**
     * Room keys rather than rooms, so a selection stays when the list is reloaded with new
     * ChatRoom objects.
     */
    private final Set<String> selectedKeys = new HashSet<String>();
    private Mode mode = Mode.NORMAL;
    private View headerView;
    private View footerView;

    public BaseListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public abstract View getTagView(LayoutInflater inflater, int index, View contentView, ViewGroup container);

    public abstract View getRoomView(LayoutInflater inflater, int index, View contentView, ViewGroup container);

    /** The row above the items, or null for none; contentView is the earlier header. */
    public abstract View getHeaderView(View contentView);

    /** The row below the items, or null for none; contentView is the earlier footer. */
    public abstract View getFooterView(View contentView);

    /**
     * Replaces the rows: tag rows followed by their rooms, then the untagged rooms. Rooms of a
     * folded tag are left out of the visible rows.
     */
    public void setItems(List newItems) {
        allItems = newItems != null ? newItems : new Vector();
        rebuild();
    }

    private void rebuild() {
        items.clear();
        for (Object item : allItems) {
            if (item instanceof ChatRoom) {
                ChatRoom room = (ChatRoom) item;
                // Tag rows and rooms without a tag always stay; only tagged ordinary rooms whose
                // tag is folded are dropped.
                if (!room.isSpecialRoom() && !TextUtils.isEmpty(room.getRoomTag()) && SelectionHelper.isFolded(room.getRoomTag())) {
                    continue;
                }
            }
            items.add(item);
        }
        // The previous view is passed back so the subclass can reuse it; returning null removes
        // that row from the count.
        headerView = getHeaderView(headerView);
        footerView = getFooterView(footerView);
        notifyDataSetChanged();
    }

    /** The visible rows, without header and footer. */
    public List getItems() {
        return items;
    }

    /** Folds or unfolds the rooms under a tag row. */
    public void toggleTag(ChatRoom tagRoom) {
        SelectionHelper.toggle(tagRoom);
        rebuild();
    }

    public Mode getMode() {
        return mode;
    }

    /** Leaving EDITING mode drops the selection. */
    public void setMode(Mode mode) {
        this.mode = mode;
        if (mode == Mode.NORMAL) {
            selectedKeys.clear();
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(ChatRoom room) {
        String key = room.getRoomKey();
        if (!selectedKeys.remove(key)) {
            selectedKeys.add(key);
        }
        notifyDataSetChanged();
    }

    public boolean isSelected(ChatRoom room) {
        return selectedKeys.contains(room.getRoomKey());
    }

    /** The selected rooms among the loaded ones, in list order. */
    public ArrayList<ChatRoom> getSelectedRooms() {
        ArrayList<ChatRoom> rooms = new ArrayList<ChatRoom>();
        // Walks allItems rather than the visible rows, so rooms hidden under a folded tag still
        // count as selected.
        for (Object item : allItems) {
            if (item instanceof ChatRoom && selectedKeys.contains(((ChatRoom) item).getRoomKey())) {
                rooms.add((ChatRoom) item);
            }
        }
        return rooms;
    }

    private int headerCount() {
        return headerView != null ? 1 : 0;
    }

    @Override
    public int getCount() {
        return headerCount() + items.size() + (footerView != null ? 1 : 0);
    }

    /** The row object at a list position: an item, or the header or footer view. */
    @Override
    public Object getItem(int position) {
        // With a header and three items, position 0 gives index -1 and the header, and positions 1
        // to 3 give items 0 to 2. Position 4 gives index 3 and the footer.
        int index = position - headerCount();
        if (index < 0) {
            return headerView;
        }
        if (index >= items.size()) {
            return footerView;
        }
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The position itself, so ids change whenever rows move.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every type returned by getItemViewType to be below this count; the four
        // type constants run from 0 to 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        int index = position - headerCount();
        if (index < 0) {
            return TYPE_HEADER;
        }
        if (index >= items.size()) {
            return TYPE_FOOTER;
        }
        Object item = items.get(index);
        // Special rooms are drawn as tag rows; everything else, including non-room items, is drawn
        // as a room row.
        return item instanceof ChatRoom && ((ChatRoom) item).isSpecialRoom() ? TYPE_TAG : TYPE_ROOM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                // Header and footer are returned as they are, ignoring convertView.
                return headerView;
            case TYPE_FOOTER:
                return footerView;
            case TYPE_TAG:
                // The index passed on counts into the visible items, not the list positions.
                return getTagView(inflater, position - headerCount(), convertView, parent);
            default:
                return getRoomView(inflater, position - headerCount(), convertView, parent);
        }
    }
}
