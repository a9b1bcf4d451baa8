package com.miraria.core.widget.treeview;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides a generic backend for keeping track of user interface state of a tree.
 * 
 */
public class TreeState implements Serializable {

    /** checked 가 허용되는 node */
	private final Map<String, Boolean> checkedStates = new LinkedHashMap<String, Boolean>();
    /** preset 은 selected 와 비슷한 기능이지만 UI 에서 비활성화된다 */
	private final Map<String, Boolean> presetStates = new HashMap<String, Boolean>();
	/**
	 * Expansion state is kept in two maps: a global one and one that lives only while a scope is
	 * enabled.
	 */
	private final Map<String, Boolean> globalStates = new HashMap<String, Boolean>();
	private final Map<String, Boolean> scopedStates = new HashMap<String, Boolean>();
	private boolean globalDefault;
	private boolean scopedDefault;
	private boolean scopeEnabled;
	private boolean singleChoice;

    /**
     * Sets the default expansion state for folders outside of the current scope.
     * 
     * @param defaultVisibility Whether the folder should be expanded by default.
     */
    public void setGlobalDefault(boolean defaultVisibility) {

        globalDefault = defaultVisibility;
    }

    /**
     * Enables the default scope for the tree. In this state, the default expanded state of folders
     * can be changed from the standard set for the tree.
     * 
     * @param newScopeDefault Whether folders should be visible by default within the scope.
     */
    public void enableScope(boolean newScopeDefault) {

        // Enabling a scope drops earlier scoped choices, so every folder starts at
        // newScopeDefault.
        scopeEnabled = true;
        scopedDefault = newScopeDefault;

        scopedStates.clear();
    }

    /**
     * Check whether a folder is expanded in the current scope.
     * 
     * @param node the {@link TreeNode} to test.
     * @return Whether the folder is expanded.
     */
    public boolean isExpanded(TreeNode node) {

        // Without a scope, unknown folders fall back to globalDefault; inside a scope,
        // scopedStates and scopedDefault apply instead.
        if (!scopeEnabled) {

            if (globalStates.containsKey(node.getKey())) {
                return globalStates.get(node.getKey());
            }

            return globalDefault;
        }
        if (scopedStates.containsKey(node.getKey())) {
            return scopedStates.get(node.getKey());
        }

        return scopedDefault;
    }

    /**
     * Set the expanded state for a folder node. Which state (i.e. expanded or collapsed) is affected
     * depends on what the current scope is.
     * 
     * @param node The node to alter.
     * @param expanded Whether the node is expanded.
     */
    public void setExpanded(TreeNode node, boolean expanded) {

        // Writes go to whichever map isExpanded reads at the moment, so a change made in a scope
        // is lost when the scope ends.
        if (!scopeEnabled) {

            globalStates.put(node.getKey(), expanded);

        } else {
            scopedStates.put(node.getKey(), expanded);
        }
    }

    /**
     * Disable the current scope.
     */
    public void disableScope() {

        scopeEnabled = false;
        scopedStates.clear();
    }

    /**
     * Returns the live map; changes made by callers change this state directly.
     */
    public Map<String, Boolean> getCheckedStates() {

       return checkedStates;       
    }

    public boolean isPreset(TreeNode node) {

        // A key missing from presetStates counts as not preset.
        if (presetStates.containsKey(node.getKey())) {

            return presetStates.get(node.getKey());
        }

        return false;
    }

    /** In single choice, checking a node unchecks every other one. */
    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    /** The keys of the users already chosen (e.g. the room's members): shown checked and locked. */
    public void setUserKeys(List<String> keys) {
        presetStates.clear();
        addPresetKeys(keys);
    }

    public void setChecked(TreeNode node, boolean checked) {

        if (singleChoice && checked) {
            checkedStates.clear();
        }
    	// Unchecking stores false instead of removing the key, so the key stays in the map's
    	// iteration order.
    	checkedStates.put(node.getKey(), checked);
    }

    public boolean isChecked(TreeNode node) {

        if (checkedStates.containsKey(node.getKey())) {

            return checkedStates.get(node.getKey());
        }

        return false;
    }

    /**
     * Preset keys are only ever added as true; this class never clears them.
     */
    public void addPresetKeys(List<String> keys) {

        if (keys == null) {
            return;
        }
        
        for (String key : keys) {
        	presetStates.put(key, true);
        }
    }
    
    public Map<String, Boolean> getPresetStates() {
		return presetStates;
	}

    public void addCheckedKeys(List<String> keys) {

        if (keys == null) {
            return;
        }
        
		// Keys already in the map keep their first position in the LinkedHashMap when checked
		// again.
		for (String key : keys) {
			checkedStates.put(key, true);
		}
    }

    /**
     * Load the serialized tree view state.
     * 
     * @param context the current context.
     * @param fileName the filename in storage to read from.
     * @return a valid {@link TreeState} object.
     */
    public static TreeState loadState(Context context, String fileName) {

        // Any read or cast failure is swallowed and a new empty state is returned, so the result
        // is never null.
        TreeState returnedState = null;

        FileInputStream fs = null;
        ObjectInputStream is = null;

        try {
            fs = context.openFileInput(fileName);
            is = new ObjectInputStream(fs);

            returnedState = (TreeState) is.readObject();

        } catch (Exception e) {

        } finally {

            try {
                if (fs != null)
                    fs.close();

                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
        }

        if (returnedState == null) {
            returnedState = new TreeState();
        }

        return returnedState;

    }

    /**
     * Save the current tree view state.
     * 
     * @param context the current context.
     * @param fileName the filename in storage to save to.
     * @param state the current {@link TreeState} object.
     */
    public static void saveState(Context context, String fileName, TreeState state) {

        FileOutputStream fs = null;
        ObjectOutputStream os = null;

        try {

            // MODE_PRIVATE replaces any earlier file; errors are swallowed, so a failed save
            // leaves no trace.
            fs = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fs);
            os.writeObject(state);

        } catch (Exception e) {

        } finally {

            try {

                if (fs != null)
                    fs.close();

                if (os != null)
                    os.close();

            } catch (Exception e) {
            }
        }
    }

    public static void clearSavedState(Context context) {

        // Deletes only this fixed file name; states saved under other names stay.
        deleteStateFile(context, "tree_state.dat");
    }

    public static void deleteStateFile(Context context, String fileName) {

        File root = context.getFilesDir();
        File f = new File(root, fileName);

        if (f.exists()) {
            f.delete();
        }
    }
}
