/*
 * Renders a tree of KeywordGroup rows and RosterUser rows for a TreeListView, reusing row views
 * through view holders kept as view tags. Expanding a group stores its key in selectedKey, and
 * each bind then highlights that group plus the run of nodes after it that
 * hasSameStateAfterSelected accepts from a scan of getAllNodes. In SELECTOR display mode a group's
 * checkbox reflects canSelectAll, and toggleSelection flips every eligible contact underneath
 * through setChildrenSelected. Both walks apply the same filters in the same order and read and
 * write checked state in the shared TreeStateManager `state`.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.core.widget.treeview.TreeAdapter;
import com.miraria.core.widget.treeview.TreeListView;
import com.miraria.core.widget.treeview.TreeNode;
import com.miraria.core.widget.treeview.TreeStateManager;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.util.PresenceStatusHelper;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Vector;

public class ContactTreeAdapter extends TreeAdapter {
    private PhotoLoader photoLoader;
    private RequestManager requestManager;
    private boolean showPhoto;
    /**
     * Key of the group last passed to toggleExpand; it stays null until then, and a null or empty
     * value turns off the highlight scan.
     */
    private String selectedKey;

    /**
     * May be null; passesContactFilter replaces a null with a new CodeFlags(0) the first time it
     * is needed.
     */
    private CodeFlags contactFilter;
    /**
     * Passed as the search key to both selection walks; when it is empty, the search test passes
     * every contact.
     */
    private String searchText;

    /**
     * Optional: when it is null, arrow clicks get no handler, checkbox clicks do nothing and the
     * status filter counts as off.
     */
    private ContactSelectionListener listener;

    public interface ContactSelectionListener {
        void onCheckClick(KeywordGroup group);

        void onArrowClick(KeywordGroup group);

        /**
         * When true, select-all checks and bulk selection consider only contacts whose cached card
         * entry reports status nine.
         */
        boolean isStatusFilterOn();
    }

    /**
     * Delegates with a null contact filter.
     */
    public ContactTreeAdapter(Context context, RequestManager rm, TreeStateManager state, boolean showPhoto) {
        this(context, rm, state, showPhoto, null);
    }

    public ContactTreeAdapter(Context context, RequestManager rm, TreeStateManager state, boolean showPhoto, CodeFlags contactFilter) {
        super(context, state);
        requestManager = rm;
        photoLoader = new PhotoLoader(context);
        this.showPhoto = showPhoto;
        this.contactFilter = contactFilter;
        setSelectedIndex(10);
    }

    public void setSelectionListener(ContactSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Compares the node's key against selectedKey with equals, so a still-null selectedKey yields
     * false.
     */
    private boolean isSelectedKey(TreeNode group) {
        return group.getKey().equals(selectedKey);
    }

    /**
     * Walks getAllNodes in display order and starts judging nodes only after the selected group.
     * It returns true when the node is reached inside an unbroken run of the selected group's
     * deeper descendants that match its favourite rule. The selected group itself always yields
     * false here, which is why getGroupView also checks isSelectedKey.
     */
    private boolean hasSameStateAfterSelected(TreeNode node) {
        Vector<TreeNode> nodes = getAllNodes();
        boolean isOnList = false;

        if (nodes != null && !TextUtils.isEmpty(selectedKey)) {
            KeywordGroup selectedGroup = null;
            for (TreeNode group : nodes) {
                if (group.getKey().equals(selectedKey)) {
                    isOnList = true;
                    // Casting assumes the node holding selectedKey is a KeywordGroup;
                    // selectedKey is set from toggleExpand.
                    selectedGroup = (KeywordGroup) group;
                    // Skips comparing the selected group with itself; every later node goes
                    // through the checks below.
                    continue;
                }
                if (isOnList) {
                    boolean groupFavorite;
                    if (group instanceof KeywordGroup) {
                        groupFavorite = ((KeywordGroup) group).isFavourite();
                    } else {
                        // Any node that is not a KeywordGroup is cast to RosterUser, so the list
                        // is expected to hold only these two types.
                        groupFavorite = ((RosterUser) group).isFavorite();
                    }
                    // The first node at the selected group's depth or shallower is outside its
                    // subtree, so the scan ends there with false.
                    if (group.getDepth() <= selectedGroup.getDepth()) {
                        return false;
                    } else if ((!selectedGroup.isFavouriteGroup() && selectedGroup.isFavourite() == groupFavorite) || (selectedGroup.isFavouriteGroup() && groupFavorite)) {
                        if (group == node) {
                            return true;
                        }
                    } else {
                        // The first mismatch ends the run, so a node is highlighted only when no
                        // mismatching node comes between it and the selected group.
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public View getGroupView(Context context, View convertView, ViewGroup parent, TreeNode group, int index) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_org_tree_group, parent, false);
            groupViewHolder = new GroupViewHolder(convertView);
            convertView.setTag(groupViewHolder);

            // Checkbox visibility is decided only when the row is inflated, so a recycled row
            // keeps the visibility it was given then.
            if (displayMode == TreeListView.DisplayMode.SELECTOR) {
                groupViewHolder.checkBoxContainer.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.checkBoxContainer.setVisibility(View.GONE);
            }
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        final int indent = getIndent(group);
        // Group rows are cast directly to KeywordGroup.
        final KeywordGroup keywordGroup = (KeywordGroup) group;

        groupViewHolder.arrowView.setSelected(state.isExpanded(group));

        groupViewHolder.nameView.setText(keywordGroup.getLocalizedName());

        // Shows the group's level and item count joined by a slash, for example "3/10".
        groupViewHolder.onlineTotalView.setText(keywordGroup.getLevel() + "/" + keywordGroup.getItemCount());
        // Top-level groups, which have no parent, are drawn in bold.
        groupViewHolder.nameView.setTypeface(null, keywordGroup.getParent() == null ? Typeface.BOLD : Typeface.NORMAL);

        boolean isSelectedItem = false;
        // The selected group gets the style2_2 background and a group with a non-empty primary key
        // gets style2; a group with an empty primary key keeps the background already on the view.
        if (isSelectedKey(keywordGroup)) {
            groupViewHolder.containerView.setBackgroundResource(R.drawable.list_view_selector_style2_2);
            isSelectedItem = true;
        } else if (!keywordGroup.getPrimaryKey().equals("")) {
            groupViewHolder.containerView.setBackgroundResource(R.drawable.list_view_selector_style2);
        }

        // The highlight bar covers the selected group and the matching run after it.
        groupViewHolder.highlightView.setVisibility(isSelectedItem || hasSameStateAfterSelected(keywordGroup) ? View.VISIBLE : View.GONE);

        if (listener != null) {
            // A new click listener is created on every bind, so it always refers to the group
            // currently shown in this row.
            groupViewHolder.rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onArrowClick(keywordGroup);
                }
            });
        }

        if (displayMode == TreeListView.DisplayMode.SELECTOR) {
            // An empty group counts as fully selected, so its box shows checked.
            groupViewHolder.checkBox.setChecked(isAllSelected(keywordGroup));

            groupViewHolder.checkBoxContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCheckClick(keywordGroup);
                    }
                }
            });
        }
        groupViewHolder.contentPadView.setPadding(indent, 0, 0, 0);
        return convertView;
    }

    /**
     * Caches the group row's child views so that findViewById runs only once per inflated view.
     */
    static class GroupViewHolder {
        TextView nameView;
        TextView onlineTotalView;
        ImageView arrowView;
        ViewGroup rightView;
        ViewGroup containerView;
        ViewGroup contentPadView;
        CheckBox checkBox;
        ViewGroup checkBoxContainer;
        View highlightView;

        public GroupViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            onlineTotalView = (TextView) view.findViewById(R.id.tv_online_total);
            arrowView = (ImageView) view.findViewById(R.id.imv_arrow);
            rightView = (ViewGroup) view.findViewById(R.id.vg_right);
            containerView = (ViewGroup) view.findViewById(R.id.vg_container);
            contentPadView = (ViewGroup) view.findViewById(R.id.vg_content_pad);
            checkBox = (CheckBox) view.findViewById(R.id.ch_check);
            checkBoxContainer = (ViewGroup) view.findViewById(R.id.vg_check_box);
            highlightView = (View) view.findViewById(R.id.v_highlight);
        }
    }

    @Override
    public View getLeafView(Context context, View convertView, ViewGroup parent, TreeNode leaf, int index) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_org_tree_contact_simple, parent, false);
            holder = new ContactViewHolder(convertView);
            convertView.setTag(holder);

            if (displayMode == TreeListView.DisplayMode.SELECTOR) {
                holder.checkBoxView.setVisibility(View.VISIBLE);
            } else {
                holder.checkBoxView.setVisibility(View.GONE);
            }
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        RosterUser contact = (RosterUser) leaf;
        final int indent = getIndent(leaf);
        holder.nameView.setText(contact.getDisplayName(context));

        // Both icons default to GONE on every bind, so a recycled row shows them only when the
        // current contact's card entry asks for them.
        int status = View.GONE;
        int birthday = View.GONE;
        ContactTimeCardCache cardCache = ContactTimeCardCache.getInstance(context);
        ContactTimeCardCache.CardEntry cardEntry = cardCache.getEntry(contact.getUserKey());
        // A card count above zero shows the birthday icon, and a holiday state wins over status
        // nine when both are true.
        if (cardEntry != null) {
            if (cardEntry.getCount() > 0) {
                birthday = View.VISIBLE;
            }
            if (cardEntry.isHoliday()) {
                holder.holidayView.setImageResource(R.drawable.ic_contact_state_holiday_default);
                status = View.VISIBLE;
            } else if (cardEntry.isStatusNine()) {
                holder.holidayView.setImageResource(R.drawable.ic_contact_state_working_119);
                status = View.VISIBLE;
            }
        }
        // Visibility is applied only to views the layout actually provided.
        if (holder.holidayView != null) {
            holder.holidayView.setVisibility(status);
        }
        if (holder.birthdayView != null) {
            holder.birthdayView.setVisibility(birthday);
        }
        // Login type five shows the presence icon and a mobile icon, and the standard type shows
        // only its presence icon in the dual slot. Any other online type shows the mobile icon in
        // that slot, and an offline contact shows no icons.
        if (contact.isOnline()) {
            if (contact.isLoginTypeFive()) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusDualView.setVisibility(View.VISIBLE);

                int drawableStatusOnline = PresenceStatusHelper.fromOrdinal(contact.getStatus()).getIconResId();
                holder.statusView.setImageResource(drawableStatusOnline);
                holder.statusDualView.setImageResource(R.drawable.ic_online_mobile);
            } else if (contact.isStandardLoginType()) {
                int drawableStatusOnline = PresenceStatusHelper.fromOrdinal(contact.getStatus()).getIconResId();
                holder.statusView.setVisibility(View.GONE);
                holder.statusDualView.setVisibility(View.VISIBLE);
                holder.statusDualView.setImageResource(drawableStatusOnline);
            } else {
                holder.statusView.setVisibility(View.GONE);
                holder.statusDualView.setVisibility(View.VISIBLE);
                holder.statusDualView.setImageResource(R.drawable.ic_online_mobile);
            }
        } else {
            holder.statusView.setVisibility(View.GONE);
            holder.statusDualView.setVisibility(View.GONE);
        }

        photoLoader.load(treeContext, requestManager, contact.getUserKey(), contact.getPhotoTime(), contact.isFemale(), holder.photoView, false);

        // An explicitly checked contact is always drawn checked; otherwise the row follows
        // state.isChecked.
        if (displayMode == TreeListView.DisplayMode.SELECTOR) {
            if (state.isExplicitlyChecked(contact)) {
                holder.checkBoxView.setImageResource(R.drawable.ic_circle_check_box_checked);
            } else {
                holder.checkBoxView.setImageResource(state.isChecked(contact) ? R.drawable.ic_circle_check_box_checked : R.drawable.ic_circle_check_box_unchecked);
            }
        }
        holder.highlightView.setVisibility(hasSameStateAfterSelected(contact) ? View.VISIBLE : View.GONE);

        // A contact directly followed by a group row gets the style1_1 background; any other
        // following node, including none, gets style1.
        TreeNode nextGroup = getNextNode(index);
        if (nextGroup instanceof KeywordGroup) {
            holder.rootContainer.setBackgroundResource(R.drawable.list_view_selector_style1_1);
        } else {
            holder.rootContainer.setBackgroundResource(R.drawable.list_view_selector_style1);
        }

        holder.photoContainer.setPadding(indent, 0, 0, 0);
        return convertView;
    }

    static class ContactViewHolder {
        TextView nameView;
        RoundedImageView photoView;
        ImageView statusView;

        ImageView statusDualView;

        RoundedImageView checkBoxView;
        ViewGroup rootContainer;
        View highlightView;
        ViewGroup photoContainer;
        ImageView holidayView;
        ImageView birthdayView;

        public ContactViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            photoView = (RoundedImageView) view.findViewById(R.id.rounded_image_photo_contact);
            statusView = (ImageView) view.findViewById(R.id.imv_contact_status);

            statusDualView = (ImageView) view.findViewById(R.id.imv_contact_status_dual);

            checkBoxView = (RoundedImageView) view.findViewById(R.id.rounded_image_check_box);
            rootContainer = (ViewGroup) view.findViewById(R.id.vg_root_container);
            highlightView = (View) view.findViewById(R.id.v_highlight);
            photoContainer = (ViewGroup) view.findViewById(R.id.vg_photo_contact);
            holidayView = (ImageView) view.findViewById(R.id.imv_holiday);
            birthdayView = (ImageView) view.findViewById(R.id.imv_birthday);
        }
    }

    /**
     * Folders are indented by the unit times their depth and leaves by one unit less, so a leaf
     * lines up with its parent group. For example, with a 20px unit, a group at depth 2 and its
     * contact at depth 3 both get 40.
     */
    protected int getIndent(TreeNode group) {
        int indent = 0;
        if (group.isFolder()) {
            indent = getIndent() * group.getDepth();
        } else {
            indent = getIndent() * (group.getDepth() - 1);
        }
        return indent;
    }

    /**
     * A group with no items counts as fully selected without checking any children.
     */
    private boolean isAllSelected(KeywordGroup departmentItem) {
        if (departmentItem.getItemCount() <= 0)
            return true;

        // Passes the session's online-only setting and showPhoto as the showAll argument, so
        // showPhoto being true turns off the online-only filter.
        return canSelectAll(departmentItem, SessionUtil.isShowOnlineUserOnly(treeContext), showPhoto, searchText);
    }

    @Override
    public void toggleExpand(TreeNode group) {
        // The key is recorded before the base class toggles and redraws, so the redraw can already
        // highlight this group.
        selectedKey = (group).getKey();
        super.toggleExpand(group);
    }

    /**
     * Empty groups are ignored. Otherwise the group is inverted: if every eligible contact is
     * already checked they are all unchecked, and if not they are all checked.
     */
    public void toggleSelection(KeywordGroup group) {
        if (group.getItemCount() <= 0)
            return;

        boolean isStatusNineOn = false;
        if (listener != null && listener.isStatusFilterOn()) {
            isStatusNineOn = true;
        }

        // The status filter is read from the listener once here and passed down the recursion as a
        // flag.
        setChildrenSelected(!isAllSelected(group), group, SessionUtil.isShowOnlineUserOnly(treeContext), showPhoto, searchText, isStatusNineOn);

        // Redraws the rows so that group checkboxes and contact check images show the new state.
        notifyDataSetChanged();
    }

    /**
     * Goes through nested departments that have items and sets the checked state of contacts
     * matching the same rules as canSelectAll. With the status filter on, in both methods only
     * contacts whose cached card is in the status-nine state are considered.
     */
    private void setChildrenSelected(boolean select, KeywordGroup parent, boolean highlightOnlineOnly, boolean showAll, String searchkey, boolean isStatusNineOn) {
        // Nested groups are entered only when their item count is above zero, matching the way
        // canSelectAll skips empty groups.
        for (int i = 0; i < parent.getChildren().size(); i++) {
            Object child = parent.getChildren().get(i);
            if (child instanceof RosterUser) {
                RosterUser contact = (RosterUser) parent.getChildren().get(i);
                // The signed-in user is never checked or unchecked.
                if (contact.isCurrentUser(treeContext))
                    continue;

                if (!passesContactFilter(contact)) {
                    continue;
                }
                // only contacts whose time card is in the "119" state may be selected
                if (isStatusNineOn) {
                    ContactTimeCardCache cardCache = ContactTimeCardCache.getInstance(treeContext);
                    ContactTimeCardCache.CardEntry cardEntry = cardCache.getEntry(contact.getUserKey());
                    if (cardEntry != null) {
                        if (cardEntry.isStatusNine()) {
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                // Explicitly checked contacts are left alone, so bulk selection never unchecks
                // them.
                if (state.isExplicitlyChecked(contact))
                    continue;

                // The online test applies only when online-only is on and showAll is off. For
                // example, with online-only on and showAll off, offline contacts are skipped.
                if ((!highlightOnlineOnly || showAll) || contact.isOnline()) {
                    if (TextUtils.isEmpty(searchkey) || (!TextUtils.isEmpty(searchkey) && contact.matchesSearch(searchkey))) {
                        state.setChecked(contact, select);
                    }
                }
            } else {
                // Every child that is not a RosterUser is cast to KeywordGroup.
                KeywordGroup childDept = (KeywordGroup) parent.getChildren().get(i);

                if (childDept.getItemCount() > 0) {
                    setChildrenSelected(select, childDept, highlightOnlineOnly, showAll, searchkey, isStatusNineOn);
                }
            }
        }
    }

    /**
     * Returns false at the first eligible contact that is not checked, searching depth first
     * through non-empty subgroups. It returns true when no eligible contact fails, including when
     * no contact is eligible at all.
     */
    private boolean canSelectAll(KeywordGroup departmentItem, boolean highlightOnlineOnly, boolean showAll, String searchkey) {
        for (int i = 0; i < departmentItem.getChildren().size(); i++) {
            Object child = departmentItem.getChildren().get(i);

            if (child instanceof RosterUser) {
                RosterUser contact = (RosterUser) departmentItem.getChildren().get(i);

                if (contact.isCurrentUser(treeContext))
                    continue;

                if (!passesContactFilter(contact)) {
                    continue;
                }

                // Reads the status filter straight from the listener on each contact, with the
                // same status-nine rule as in setChildrenSelected.
                if (listener != null && listener.isStatusFilterOn()) {
                    ContactTimeCardCache.CardEntry cardEntry = ContactTimeCardCache.getInstance(treeContext).getEntry(contact.getUserKey());
                    if (cardEntry == null || !cardEntry.isStatusNine())
                        continue;
                }

                // Explicitly checked contacts are skipped, since they are drawn checked anyway.
                if (state.isExplicitlyChecked(contact))
                    continue;

                if ((!highlightOnlineOnly || showAll) || contact.isOnline()) {
                    if (TextUtils.isEmpty(searchkey) || (!TextUtils.isEmpty(searchkey) && contact.matchesSearch(searchkey))) {
                        if (!state.isChecked(contact)) {
                            return false;
                        }
                    }
                }
            } else {
                KeywordGroup childDept = (KeywordGroup) departmentItem.getChildren().get(i);
                if (childDept.getItemCount() > 0) {
                    if (!canSelectAll(childDept, highlightOnlineOnly, showAll, searchkey)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Stores the lazily created default filter in the field, so it is created at most once. Each
     * contact's user key is then passed to setTextAndValidate, and its result decides whether the
     * contact takes part.
     */
    private boolean passesContactFilter(RosterUser contact) {
        if (contactFilter == null) {
            contactFilter = new CodeFlags(0);
        }
        return contactFilter.setTextAndValidate(contact.getUserKey());
    }
}
