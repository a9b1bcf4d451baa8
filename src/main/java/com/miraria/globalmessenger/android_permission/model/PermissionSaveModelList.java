/*
 * Holds one record per permission name in a list; get looks a name up and appends a fresh record
 * when it is missing, so callers update the flags on the returned record in place.
 */
package com.miraria.globalmessenger.android_permission.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the user has been asked for, stored as JSON in the preferences
 * (SessionUtil.getPermissionSaveModelList / setPermissionSaveModelList): per permission, whether it
 * was requested and whether the user chose not to be asked again.
 */
public class PermissionSaveModelList {

    /**
     * Both flags start false for a new record, meaning not yet requested and still askable.
     */
    public static class PermissionSaveModel {
        private String permission;
        private boolean requested;
        private boolean neverAskAgain;

        public PermissionSaveModel(String permission) {
            this.permission = permission;
        }

        public String getPermission() {
            return permission;
        }

        public boolean isRequested() {
            return requested;
        }

        public void setRequested(boolean requested) {
            this.requested = requested;
        }

        public boolean isNeverAskAgain() {
            return neverAskAgain;
        }

        public void setNeverAskAgain(boolean neverAskAgain) {
            this.neverAskAgain = neverAskAgain;
        }
    }

    /**
     * The list is returned directly by getPermissions, so changes made through it show in later
     * get calls.
     */
    private List<PermissionSaveModel> permissions = new ArrayList<PermissionSaveModel>();

    public List<PermissionSaveModel> getPermissions() {
        return permissions;
    }

    /** The record of a permission, created when it has none yet. */
    public PermissionSaveModel get(String permission) {
        // Linear search by exact, case-sensitive name, where the first match wins; since get only
        // appends names it did not find, it never adds a second record for one name.
        for (PermissionSaveModel model : permissions) {
            if (model.getPermission().equals(permission)) {
                return model;
            }
        }
        PermissionSaveModel model = new PermissionSaveModel(permission);
        permissions.add(model);
        return model;
    }
}
