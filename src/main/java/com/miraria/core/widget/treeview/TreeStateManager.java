/*
 * Adds one query to TreeState: a node is reported as explicitly checked exactly when isPreset says
 * it is preset.
 */
package com.miraria.core.widget.treeview;

/**
 * Tree state of the contact selector: the expand and check states of TreeState, where a preset
 * node counts as explicitly checked (chosen before the screen opened, locked against bulk
 * toggles).
 */
public class TreeStateManager extends TreeState {

    public boolean isExplicitlyChecked(TreeNode node) {
        return isPreset(node);
    }
}
