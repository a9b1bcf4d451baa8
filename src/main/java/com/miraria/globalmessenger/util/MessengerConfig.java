/*
 * Gatekeepers for chat room actions: each method reads the current privilege data from SessionUtil
 * and, when the action is denied, shows a short toast naming the refused action and returns false.
 * Callers should stop the action on false without showing their own message, since the toast has
 * already appeared.
 */
package com.miraria.globalmessenger.util;

import android.content.Context;
import android.widget.Toast;

import com.miraria.bravotalk.R;

/**
 * Checks the current user's chat room privileges and shows a message when an action is not allowed.
 */
public class MessengerConfig {
    /**
     * Checks whether the user has permission to invite others to a chat room.
     */
    public static boolean checkInvitePrivilege(Context context) {
        // Privilege data is fetched on every call, so a change in the session applies at once.
        if (!SessionUtil.getPrivilegeData(context).allowInviteRoom()) {
            Toast.makeText(context, R.string.privilege_room_invite, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Checks whether the user has permission to create a chat room.
     */
    public static boolean checkCreatePrivilege(Context context) {
        if (!SessionUtil.getPrivilegeData(context).allowCreateRoom()) {
            Toast.makeText(context, R.string.privilege_room_create, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Checks whether the user has permission to leave a chat room.
     */
    public static boolean checkLeavePrivilege(Context context) {
        if (!SessionUtil.getPrivilegeData(context).allowLeftRoom()) {
            Toast.makeText(context, R.string.privilege_room_leave, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
