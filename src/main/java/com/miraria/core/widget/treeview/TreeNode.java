package com.miraria.core.widget.treeview;

/**
 * This class represents a single node in the tree.
 */
abstract public class TreeNode implements TreeItem {

	/**
	 * Depth drives visibility: a child must sit directly after its parent with a greater depth.
	 */
	private int depth;

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getDepth() {
		return depth;
	}

	abstract public boolean isFolder();

	abstract public String getKey();
}
