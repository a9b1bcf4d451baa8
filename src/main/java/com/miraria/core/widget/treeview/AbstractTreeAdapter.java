/*
 * Base ListView adapter that shows a pre-ordered tree of TreeNode rows, hiding the descendants of
 * collapsed folders and leaving row views to subclasses. setData stores the full node list and a
 * key-to-node map, then rebuildVisibleNodes derives visibleNodes, which backs getCount, getItem
 * and getView. Expansion, checked and preset flags live in the shared TreeState, keyed by node
 * key; toggleExpand rebuilds the visible list while toggleCheck only redraws. The checked and
 * preset getters read keys from TreeState and resolve them through the map, so they return empty
 * lists until setData has run.
 */
package com.miraria.core.widget.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miraria.globalmessenger.provider.RosterUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public abstract class AbstractTreeAdapter extends BaseAdapter {

    protected Context context;
    protected TreeState state;
    private HashMap<String, TreeNode> nodesByKey;
    private Vector<TreeNode> visibleNodes;
    private Vector<TreeNode> allNodes;
    protected TreeListView.DisplayMode displayMode;
    private int selectedIndex;
    /**
     * Defaults to 20 pixels per depth step until setIndentUnit changes it; subclasses read it
     * through getIndentUnit.
     */
    private int indentUnit = 20;

    public AbstractTreeAdapter(Context context, TreeState state) {
        this.context = context;
        this.state = state;
    }

    /**
     * Rebuilds the list of visible nodes, skipping children of collapsed folders.
     */
    private void rebuildVisibleNodes() {

        // The list is created here if clearData set it to null, and otherwise reused and cleared,
        // so it never keeps rows from earlier data.
        if (visibleNodes == null) {
            visibleNodes = new Vector<TreeNode>();
        }

        visibleNodes.clear();

        if (allNodes == null) {
            return;
        }

        // parentDepth is the depth of the last node that decides visibility, and expanded says
        // whether deeper nodes show; starting at -1 and true makes the leading top-level nodes
        // visible.
        int parentDepth = -1;
        boolean expanded = true;

        for (TreeNode node : allNodes) {

            if (!node.isFolder()) {
                // A leaf at or above parentDepth has left the previous folder's subtree, so it is
                // shown and resets expanded; e.g. after collapsed folder B at depth 1, a leaf at
                // depth 1 shows again.
                if (node.getDepth() <= parentDepth) {
                    parentDepth = node.getDepth();
                    visibleNodes.add(node);
                    expanded = true;
                } else if (expanded) {
                    visibleNodes.add(node);
                }
            } else if (node.isFolder()) {
                // With A (depth 0, collapsed), b (1), C (0, expanded), d (1): A is added and sets
                // expanded false at depth 0, b is skipped, C at depth 0 is added and reopens, so d
                // shows, giving A, C, d.
                if (expanded) {
                    visibleNodes.add(node);
                    expanded = state.isExpanded(node);
                    parentDepth = node.getDepth();
                } else if (node.getDepth() <= parentDepth) {
                    expanded = state.isExpanded(node);
                    parentDepth = node.getDepth();
                    visibleNodes.add(node);
                }
            }
        }
    }

    public void toggleCheck(int index) {
        // index is a row of the visible list, not a position in allNodes.
        TreeNode node = visibleNodes.get(index);  
        if(node.isFolder())
        	return;
        
        if (state.isPreset(node)) {
        	return;
        }
        
		// In single choice, TreeState.setChecked clears every other check before storing this one.
		if(state.isChecked(node)) 
			 state.setChecked(node, false);
		else 
			state.setChecked(node, true);
		
		// Checks do not change which rows show, so only a redraw is needed, not
		// rebuildVisibleNodes.
		notifyDataSetChanged();
    }

    protected final Vector<TreeNode> getVisibleNodes() {
        return visibleNodes;
    }

    /** Every node given to setData, in pre-order, collapsed ones included. */
    protected final Vector<TreeNode> getAllNodes() {
        return allNodes;
    }

    /** Padding in pixels per depth step. */
    public void setIndentUnit(int indentUnit) {
        this.indentUnit = indentUnit;
    }

    public int getIndentUnit() {
        return indentUnit;
    }

    public void toggleExpand(TreeNode node) {
    	
        if (!node.isFolder()) {
            return;
        }

        if (state.isExpanded(node)) {
            state.setExpanded(node, false);
        } else {
            state.setExpanded(node, true);
        }

        // The visible list must be rebuilt before notifying, otherwise getCount and getView would
        // still reflect the old expansion.
        rebuildVisibleNodes();
        notifyDataSetChanged();
    }

    /**
     * Selected nodes are those whose checkbox state is checked
     */
    public ArrayList<TreeNode> getSelectedNodes() {

        ArrayList<TreeNode> selectedUsers = new ArrayList<TreeNode>();

        if (nodesByKey == null) {
            return selectedUsers;
        }

        // Order follows the HashMap's iteration, not the tree; the contains check keeps a node
        // mapped under several keys from appearing twice.
        for (Object item : nodesByKey.values()) {

            if (item instanceof TreeNode) {

                TreeNode node = (TreeNode) item;

                if (node.isFolder()) {
                    continue;
                }

                if (state.isPreset(node)) {
                    continue;
                }

                if (!state.isChecked(node)) {
                    continue;
                }
                if(!selectedUsers.contains(node))
                	selectedUsers.add(node);
            }
        }

        return selectedUsers;
    }

    @Override
    public int getCount() {
        if (visibleNodes == null) {
            return 0;
        }
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {

        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the visible list, so they shift whenever a folder is expanded or
        // collapsed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        TreeNode node = visibleNodes.get(position);
        // Type 0 is a folder and 1 a leaf; ListView recycles convertView per view type, so
        // getFolderView and getLeafView each get back only views of their own kind.
        return node.isFolder() == true ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItemViewType(position) == 0) {

            return getFolderView(context, convertView, parent, visibleNodes.get(position), position);

        } else {

            return getLeafView(context, convertView, parent, visibleNodes.get(position), position);
        }

    }

    public abstract View getFolderView(Context context, View convertView, ViewGroup parent,
            TreeNode data, int position);

    public abstract View getLeafView(Context context, View convertView, ViewGroup parent,
            TreeNode data, int position);

    /**
     * Selected users are those whose checkbox state is checked.
     */
    public ArrayList<TreeNode> getCheckedNodes(boolean order) {

        ArrayList<TreeNode> checkedUsers = new ArrayList<TreeNode>();

        // Returns empty until setData has supplied a map, even if TreeState already holds checks.
        if (nodesByKey == null) {
            return checkedUsers;
        }

        // checkedStates is a LinkedHashMap, so order true yields keys in the order they were first
        // checked and false yields the reverse by prepending.
        for (String key : state.getCheckedStates().keySet()) {

            if (state.getPresetStates().containsKey(key) && state.getPresetStates().get(key)) {
                // Dont' add preset users to checked list.
                continue;
            }

            if (!state.getCheckedStates().get(key)) {
                continue;
            }

            TreeNode node = nodesByKey.get(key);

            if (node == null) {

                // A checked key with no node in the current data, e.g. one added via
                // addCheckedKeys, becomes a bare RosterUser holding only the key, so it is still
                // returned.
                node = new RosterUser();
                ((RosterUser) node).setUserKey(key);
            }

            if (!checkedUsers.contains(node)) {
            	if(order)
            		checkedUsers.add(node);
            	else
            		checkedUsers.add(0, node);
            }
        }

        return checkedUsers;
    }

    public ArrayList<TreeNode> getPresetNodes(boolean order) {

        ArrayList<TreeNode> presetNodes = new ArrayList<TreeNode>();

        if (nodesByKey == null) {
            return presetNodes;
        }

        // presetStates is a HashMap, so the order flag only reverses an unspecified iteration
        // order.
        for (String key : state.getPresetStates().keySet()) {

            if (!state.getPresetStates().containsKey(key)) {
                continue;
            }

            if (!state.getPresetStates().get(key)) {
                continue;
            }

            TreeNode node = nodesByKey.get(key);

            if (node == null) {

                // Preset keys absent from nodesByKey become bare RosterUser nodes carrying just
                // the key.
                node = new RosterUser();
                ((RosterUser) node).setUserKey(key);
            }

            if (!presetNodes.contains(node)) {
            	if(order)
            		presetNodes.add(node);
            	else
            		presetNodes.add(0, node);
            }
        }

        return presetNodes;
    }

    public void setSelectedIndex(int position) {
        selectedIndex = position;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Return node in visibleNodes at position+1. If such node does not exist, return null.
     * @param position the node to check
     * @return the node in the visibleNodes vector at position+1. If there is no such node, returns null.
     */
    protected TreeNode getNextNode(int position) {

        if (visibleNodes == null) {
            return null;
        }

        // E.g. with 5 visible rows, position 3 returns row 4 and position 4 returns null.
        if ((position + 1) < visibleNodes.size()) {
            return visibleNodes.get(position + 1);
        }

        return null;
    }

    protected void setDisplayMode(TreeListView.DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setData(HashMap<String, TreeNode> nodesByKey, Vector<TreeNode> allNodes) {

        this.nodesByKey = nodesByKey;
        // Both collections are kept by reference, not copied.
        this.allNodes = allNodes;

        rebuildVisibleNodes();

        notifyDataSetChanged();
    }

    public void clearData() {

        if (allNodes != null) {
            // This empties the vector the caller passed to setData, not just this adapter's
            // reference to it.
            allNodes.clear();
            allNodes = null;
        }

        if (visibleNodes != null) {
            visibleNodes.clear();
            visibleNodes = null;
        }

        // nodesByKey is left in place, so the checked, preset and selected getters still resolve
        // keys after clearing.
        notifyDataSetChanged();
    }
}
