package com.miraria.core.widget.treeview;

/**
 * Used to associate a specific view type with a TreeItem in the custom {@link TreeListView}
 * 
 */
public interface TreeItem {

}
