/*
 * Renders a tree of KeywordGroup folders and RosterUser contacts for a tree list view, and manages
 * group-wide checking in selector mode. The base adapter asks getFolderView and getLeafView for
 * rows. Both reuse holders kept in the row tag, indent the row with getIndent and show a highlight
 * bar on rows that isAfterSelected places inside the selected group's run. The selected group
 * comes from setSelectedGroupId or toggleExpand. toggleChecked flips the eligible contacts under a
 * group, and isGroupChecked reports whether all of them are already checked, using the same rules
 * for which contacts count.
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

import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.core.widget.treeview.AbstractTreeAdapter;
import com.miraria.core.widget.treeview.TreeListView;
import com.miraria.core.widget.treeview.TreeNode;
import com.miraria.core.widget.treeview.TreeState;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.util.PresenceStatusHelper;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.HashMap;
import java.util.Vector;

public class OrgTreeAdapter extends AbstractTreeAdapter {
    /**
     * Called when the right-hand area of a group row is tapped. Register it with
     * setOnGroupClickListener before rows are bound.
     */
    public interface OnGroupClickListener {
        void onGroupClick(KeywordGroup keywordGroup);
    }

    /**
     * Caches a contact row's child views in the row's tag, so a recycled row is rebound without
     * looking them up again.
     */
    static class ContactViewHolder {
        View highlightView;
        CheckBox checkBox;
        TextView descriptionView;
        ImageView dualStatusView;
        ImageView holidayIcon;
        ImageView birthdayIcon;
        ViewGroup containerView, rootView;
        TextView nameView;
        RoundedImageView photoView;
        ImageView statusView;

        public ContactViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            descriptionView = (TextView) view.findViewById(R.id.tv_description);
            containerView = (ViewGroup) view.findViewById(R.id.vg_container);
            photoView = (RoundedImageView) view.findViewById(R.id.rounded_image_photo_contact);
            statusView = (ImageView) view.findViewById(R.id.imv_contact_status);
            dualStatusView = (ImageView) view.findViewById(R.id.imv_contact_status_dual);
            checkBox = (CheckBox) view.findViewById(R.id.ch_check);
            holidayIcon = (ImageView) view.findViewById(R.id.imv_holiday);
            birthdayIcon = (ImageView) view.findViewById(R.id.imv_birthday);
            rootView = (ViewGroup) view.findViewById(R.id.vg_root_container);

            highlightView = (View) view.findViewById(R.id.v_highlight);
        }
    }

    /**
     * The same cache for group rows, filled from the group cell layout.
     */
    static class GroupViewHolder {
        View highlightView;
        TextView countView;
        ViewGroup containerView, rightView;
        ImageView arrowView;
        CheckBox checkBox;
        TextView nameView;
        ViewGroup contentPadView;

        public GroupViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            countView = (TextView) view.findViewById(R.id.tv_online_total);
            arrowView = (ImageView) view.findViewById(R.id.imv_arrow);
            rightView = (ViewGroup) view.findViewById(R.id.vg_right);
            containerView = (ViewGroup) view.findViewById(R.id.vg_container);
            contentPadView = (ViewGroup) view.findViewById(R.id.vg_content_pad);
            checkBox = (CheckBox) view.findViewById(R.id.ch_check);

            highlightView = view.findViewById(R.id.v_highlight);
        }
    }

    /**
     * When true, the check walks keep offline contacts even if the session shows only online
     * users.
     */
    private boolean filterOnline;
    /**
     * Key of the group drawn as selected. Null or empty means no group is selected and no
     * highlight bar is shown.
     */
    private String selectedGroupId;
    /**
     * Set by setData. Null or empty applies no search filter to checking.
     */
    private String searchKeyword;
    private OnGroupClickListener groupClickListener;
    /**
     * May be null here. isContactAllowed then replaces it with a CodeFlags(0) on first use.
     */
    private CodeFlags filterCache;
    private PhotoLoader photoLoader;
    private com.bumptech.glide.RequestManager requestManager;

    public OrgTreeAdapter(Context context, com.bumptech.glide.RequestManager requestManager, TreeState state, boolean isShowOnline) {
        this(context, requestManager, state, isShowOnline, null);
    }

    public OrgTreeAdapter(Context context, com.bumptech.glide.RequestManager requestManager, TreeState state, boolean isShowOnline, CodeFlags filterCache) {
        super(context, state);

        this.filterOnline = isShowOnline;
        this.filterCache = filterCache;
        // Each depth level adds 10 to the left padding. For example, a group at depth 3 is padded
        // by 30.
        setIndentUnit(10);
        this.requestManager = requestManager;
        photoLoader = new PhotoLoader(context);
    }

    /**
     * getKey must not be null. A null selectedGroupId simply gives false.
     */
    private boolean isSelectedGroup(TreeNode treeNode) {
        return treeNode.getKey().equals(selectedGroupId);
    }

    /**
     * Scans every node from the start on each call, so each row bind costs time in proportion to
     * the tree size. After the selected group, which must be a KeywordGroup, is found, it returns
     * true if currentNode is reached while still deeper than that group and of a matching
     * favourite kind. Example: selected group at depth 1, then contacts at depth 2, then a group
     * at depth 1. Those contacts return true, but the scan stops at the depth-1 node. The selected
     * group itself is skipped, so it returns false.
     */
    private boolean isAfterSelected(TreeNode currentNode) {
        Vector<TreeNode> allNodes = getAllNodes();
        if (allNodes == null || TextUtils.isEmpty(selectedGroupId)) {
            return false;
        }
        KeywordGroup selectedOne = null;

        boolean checking = false;
        for (TreeNode treeNode : allNodes) {
            if (treeNode.getKey().equals(selectedGroupId)) {
                checking = true;
                selectedOne = (KeywordGroup) treeNode;
                continue;
            }
            if (checking) {
                // Every node after the selected one is taken to be a KeywordGroup or a RosterUser.
                boolean checkingOne = treeNode instanceof KeywordGroup ? ((KeywordGroup) treeNode).isFavourite() : ((RosterUser) treeNode).isFavorite();
                if (treeNode.getDepth() <= selectedOne.getDepth()) {
                    /// left the selected group's subtree
                    return false;
                }
                // For an ordinary group, the node's favourite flag must match the group's. Under
                // the favourite group, only favourite nodes continue the run.
                if ((!selectedOne.isFavouriteGroup() && selectedOne.isFavourite() != checkingOne) || (selectedOne.isFavouriteGroup() && !checkingOne)) {
                    /// different type
                    return false;
                }
                // Compares by identity, so currentNode must be the same instance held in the node
                // list.
                if (treeNode == currentNode)
                    return true;
            }
        }
        return false;
    }

    @Override
    public View getFolderView(Context context, View view, ViewGroup parent, TreeNode node, int position) {
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GroupViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.cell_org_tree_group, parent, false);
            holder = new GroupViewHolder(view);

            view.setTag(holder);
            // Checkbox visibility is set only when the row is inflated, so a recycled row keeps
            // the visibility chosen at creation.
            if (displayMode == TreeListView.DisplayMode.SELECTOR) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else {
            holder = (GroupViewHolder) view.getTag();
        }

        int nodeIndent = getIndent(node);

        final KeywordGroup keywordGroup = (KeywordGroup) node;
        /// bind data view here
        holder.arrowView.setSelected(state.isExpanded(node));
        holder.nameView.setText(keywordGroup.getLocalizedName());
        // Shows the group's level and item count joined by a slash. For example, level 2 with 15
        // items shows "2/15".
        holder.countView.setText(keywordGroup.getLevel() + "/" + keywordGroup.getItemCount());

        // Groups without a parent are drawn bold.
        holder.nameView.setTypeface(null, keywordGroup.getParent() == null ? Typeface.BOLD : Typeface.NORMAL);
        if (displayMode == TreeListView.DisplayMode.SELECTOR)
            holder.checkBox.setChecked(isGroupChecked(keywordGroup));

        boolean selected = false;
        if (isSelectedGroup(keywordGroup)) {
            holder.containerView.setBackgroundResource(R.drawable.list_view_selector_style2_2);
            selected = true;
        } else if (!keywordGroup.getPrimaryKey().equals(""))
            holder.containerView.setBackgroundResource(R.drawable.list_view_selector_style2);

        // The bar marks both the selected group and the rows inside its run.
        holder.highlightView.setVisibility(selected || isAfterSelected(keywordGroup) ? View.VISIBLE : View.GONE);

        if (groupClickListener != null)
            holder.rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupClickListener.onGroupClick(keywordGroup);
                }
            });

        // Indentation is applied to the inner pad view, not the whole row.
        holder.contentPadView.setPadding(nodeIndent, 0, 0, 0);

        return view;
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.groupClickListener = listener;
    }

    @Override
    public View getLeafView(final Context context, final View view, ViewGroup parent, TreeNode node, int position) {
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View resultView;
        ContactViewHolder holder;
        if (view == null) {
            resultView = inflater.inflate(R.layout.cell_org_tree_contact, parent, false);
            holder = new ContactViewHolder(resultView);
            resultView.setTag(holder);

            if (displayMode == TreeListView.DisplayMode.SELECTOR) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else {
            // The view parameter is final, so the recycled row is returned through resultView.
            resultView = view;
            holder = (ContactViewHolder) view.getTag();
        }
        RosterUser rosterUser = (RosterUser) node;

        //bind data view here
        int nodeIndent = getIndent(node);
        holder.nameView.setText(rosterUser.getDisplayName(context).trim());
        holder.descriptionView.setText(rosterUser.getNickName());

        // The time card entry for this user drives two icons. The birthday icon shows when the
        // count is above zero. The holiday icon shows the holiday image, or the status-nine image
        // if the user is not on holiday.
        ContactTimeCardCache cardCache = ContactTimeCardCache.getInstance(context);
        ContactTimeCardCache.CardEntry cardEntry = cardCache.getEntry(rosterUser.getUserKey());
        // Both icons start hidden, so a recycled row does not keep icons from the contact it
        // showed before.
        int birthdayStatus = View.GONE;
        int holidayVisibility = View.GONE;
        if (cardEntry != null) {
            birthdayStatus = cardEntry.getCount() > 0 ? View.VISIBLE : View.GONE;
            if (cardEntry.isHoliday()) {
                holder.holidayIcon.setImageResource(R.drawable.ic_contact_state_holiday_default);
                holidayVisibility = View.VISIBLE;
            } else if (cardEntry.isStatusNine()) {
                holder.holidayIcon.setImageResource(R.drawable.ic_contact_state_working_119);
                holidayVisibility = View.VISIBLE;
            }
        }
        holder.holidayIcon.setVisibility(holidayVisibility);
        holder.birthdayIcon.setVisibility(birthdayStatus);
        // Online contacts with login type five show their presence icon plus a mobile icon.
        // Standard logins show only the presence icon, in the dual slot. Other online contacts
        // show only the mobile icon. Offline contacts show neither.
        if (rosterUser.isOnline()) {
            if (rosterUser.isLoginTypeFive()) {
                int stateType = rosterUser.getStatus();
                int statusImageResId = PresenceStatusHelper.fromOrdinal(stateType).getIconResId();
                holder.statusView.setVisibility(View.VISIBLE);
                holder.dualStatusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(statusImageResId);
                holder.dualStatusView.setImageResource(R.drawable.ic_online_mobile);
            } else if (rosterUser.isStandardLoginType()) {
                int stateType = rosterUser.getStatus();
                int statusImageResId = PresenceStatusHelper.fromOrdinal(stateType).getIconResId();
                holder.statusView.setVisibility(View.GONE);
                holder.dualStatusView.setVisibility(View.VISIBLE);
                holder.dualStatusView.setImageResource(statusImageResId);
            } else {
                holder.statusView.setVisibility(View.GONE);
                holder.dualStatusView.setVisibility(View.VISIBLE);
                holder.dualStatusView.setImageResource(R.drawable.ic_online_mobile);
            }
        } else {
            holder.statusView.setVisibility(View.GONE);
            holder.dualStatusView.setVisibility(View.GONE);
        }
        photoLoader.load(this.context, requestManager, rosterUser.getUserKey(), rosterUser.getPhotoTime(), rosterUser.isFemale(), holder.photoView);
        if (displayMode == TreeListView.DisplayMode.SELECTOR) {
            // Preset contacts are always drawn checked, whatever their stored check state.
            if (state.isPreset(rosterUser))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(state.isChecked(rosterUser));
        }
        holder.highlightView.setVisibility(isAfterSelected(rosterUser) ? View.VISIBLE : View.GONE);

        // Looks at the row below: the last contact before a group row gets the _1 background
        // variant.
        boolean nextIsGroup = getNextNode(position) instanceof KeywordGroup;
        if (nextIsGroup) {
            holder.rootView.setBackgroundResource(R.drawable.list_view_selector_style1_1);
        } else {
            holder.rootView.setBackgroundResource(R.drawable.list_view_selector_style1);
        }

        holder.containerView.setPadding(nodeIndent, 0, 0, 0);
        return resultView;
    }

    /**
     * Leaves are one level less deep than folders, and selector mode shifts them left by 32 more.
     * With a unit of 10, a depth-5 leaf gets 40, or 8 in selector mode, while a depth-5 group gets
     * 50.
     */
    protected int getIndent(TreeNode node) {
        if (node.isFolder()) {
            return getIndentUnit() * node.getDepth();
        } else {
            if (displayMode == TreeListView.DisplayMode.SELECTOR)
                return getIndentUnit() * (node.getDepth() - 1) - 32; /// room for the checkbox

            return getIndentUnit() * (node.getDepth() - 1);
        }
    }

    /**
     * An empty group is never reported as checked. Otherwise the result is true when no eligible
     * contact below it, at any depth, is unchecked, which includes a group where no contact is
     * eligible.
     */
    private boolean isGroupChecked(KeywordGroup keywordGroup) {
        if (keywordGroup.getItemCount() <= 0)
            return false;

        return canApplyCheckState(keywordGroup, SessionUtil.isShowOnlineUserOnly(context), filterOnline, searchKeyword);
    }

    /**
     * The keyword is stored before the base adapter receives the new nodes, so later binds and
     * check walks filter with it.
     */
    public void setData(HashMap<String, TreeNode> map, Vector<TreeNode> allNodes, String searchKeyword) {
        this.searchKeyword = searchKeyword;
        super.setData(map, allNodes);
    }

    public void setSelectedGroupId(String selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
        // Redraws so backgrounds and highlight bars follow the new selection.
        notifyDataSetChanged();
    }

    @Override
    public void toggleExpand(TreeNode treeNode) {
        // Expanding or collapsing a node also makes it the selected group.
        this.selectedGroupId = treeNode.getKey();
        super.toggleExpand(treeNode);
    }

    /**
     * Empty groups are ignored. If every eligible contact is already checked, all of them are
     * unchecked; otherwise all are checked. For example, with 3 eligible contacts of which 2 are
     * checked, all 3 end up checked.
     */
    public void toggleChecked(KeywordGroup keywordGroup) {
        if (keywordGroup.getItemCount() <= 0)
            return;

        boolean isGroupChecked = isGroupChecked(keywordGroup);

        applyCheckState(!isGroupChecked, keywordGroup, SessionUtil.isShowOnlineUserOnly(context), filterOnline, searchKeyword);
        notifyDataSetChanged();
    }

    /**
     * Walks the children recursively and sets the check state on each eligible contact. Child
     * groups with no items are skipped. Every child must be a RosterUser or a KeywordGroup.
     */
    private void applyCheckState(boolean checkState, KeywordGroup keywordGroup, boolean isShowOnlineOnly, boolean filterOnline, String searchKeyword) {

        for (int i = 0; i < keywordGroup.getChildren().size(); i++) {
            if (keywordGroup.getChildren().get(i) instanceof RosterUser) {
                RosterUser rosterUser = (RosterUser) keywordGroup.getChildren().get(i);

                if (rosterUser.isCurrentUser(this.context) || !isContactAllowed(rosterUser))
                    continue;

                // Offline contacts are left out only when the session shows online users only and
                // filterOnline is false.
                boolean isOnlineImage = !filterOnline && isShowOnlineOnly;
                if (isOnlineImage && !rosterUser.isOnline())
                    continue;

                // With a non-empty keyword, contacts that do not match the search keep their
                // current check state.
                boolean isFiltered = !TextUtils.isEmpty(searchKeyword) && !TextUtils.isEmpty(searchKeyword) && !rosterUser.matchesSearch(searchKeyword);

                if (!isFiltered)
                    state.setChecked(rosterUser, checkState);

            } else {
                KeywordGroup childGroup = (KeywordGroup) keywordGroup.getChildren().get(i);
                if (childGroup.getItemCount() > 0) {
                    applyCheckState(checkState, childGroup, isShowOnlineOnly, filterOnline, searchKeyword);
                }
            }
        }
    }

    /**
     * Uses the same eligibility rules as applyCheckState. It stops at the first eligible unchecked
     * contact and passes that false up through the recursion.
     */
    private boolean canApplyCheckState(KeywordGroup keywordGroup, boolean isShowOnlineOnly, boolean filterOnline, String searchKeyword) {
        for (int i = 0; i < keywordGroup.getChildren().size(); i++) {
            if (keywordGroup.getChildren().get(i) instanceof RosterUser) {
                RosterUser rosterUser = (RosterUser) keywordGroup.getChildren().get(i);

                if (rosterUser.isCurrentUser(this.context) || !isContactAllowed(rosterUser))
                    continue;

                boolean isOnlineImage = !filterOnline && isShowOnlineOnly;
                if (isOnlineImage && !rosterUser.isOnline())
                    continue;

                boolean isFiltered = !TextUtils.isEmpty(searchKeyword) && !TextUtils.isEmpty(searchKeyword) && !rosterUser.matchesSearch(searchKeyword);

                if (!isFiltered && !state.isChecked(rosterUser))
                    return false;
            } else {
                KeywordGroup childGroup = (KeywordGroup) keywordGroup.getChildren().get(i);
                if (childGroup.getItemCount() > 0) {
                    if (!canApplyCheckState(childGroup, isShowOnlineOnly, filterOnline, searchKeyword))
                        return false;
                }
            }
        }

        return true;
    }


    /**
     * The CodeFlags(0) made here is kept in the field and reused on later calls.
     */
    private boolean isContactAllowed(RosterUser rosterUser) {
        if (filterCache == null)
            filterCache = new CodeFlags(0);
        return filterCache.containsCodeG(rosterUser.getUserKey());
    }
}
