/*
 * Holds one COMPANYUSER change for ContactSyncHandler2, which applies the mode to every user in
 * the list.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.RosterUser;

import java.util.Vector;

/**
 * Company users added or deleted (COMPANYUSER packet): the mode (ADD or DEL), the users and the
 * time of the change.
 */
public class CompanyUserList extends BaseItem {
    private String mode;
    private long lastModified;
    /**
     * Final and created empty, so getUsers never returns null; addUser appends in arrival order,
     * and the getter hands out the live vector.
     */
    private final Vector<RosterUser> users = new Vector<RosterUser>();

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public Vector<RosterUser> getUsers() {
        return users;
    }

    public void addUser(RosterUser user) {
        users.add(user);
    }
}
