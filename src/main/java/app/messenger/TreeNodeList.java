/*
 * Gives a Vector of TreeNode its own type name with no added members; as a Vector, its methods are
 * synchronized.
 */
package app.messenger;

import java.util.Vector;

import com.miraria.core.widget.treeview.TreeNode;

public class TreeNodeList extends Vector<TreeNode> {

}
