/*
 * Lazily created single instance that keeps three sort settings read from SharedPreferences, with
 * defaults name "ASC", size "" and time "". Each setter sets one value and clears the other two to
 * "", so only one sort is active. Changes stay in memory until save commits all three.
 */
package app.messenger;

import android.content.Context;
import android.content.SharedPreferences;

public class SortOptions {
    private static SortOptions instance;
    private SharedPreferences pref;
    private String sortName;
    private String sortSize;
    private String sortTime;

    private SortOptions(Context context) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs_Clouddisk_File_Explorer", 0);
        this.pref = sharedPreferences;
        this.sortSize = sharedPreferences.getString("share_clouddisk_sort_size", "");
        this.sortName = this.pref.getString("share_clouddisk_sort_name", "ASC");
        this.sortTime = this.pref.getString("share_clouddisk_sort_time", "");
    }

    public static SortOptions getInstance(Context context) {
        // The first caller's context builds the instance; later calls ignore their context
        // argument.
        if (instance == null) {
            instance = new SortOptions(context);
        }
        return instance;
    }

    /**
     * For example, setSortSize("DESC") leaves size "DESC", name "" and time "".
     */
    public void setSortSize(String str) {
        this.sortSize = str;
        this.sortName = "";
        this.sortTime = "";
    }

    public String getSortSize() {
        return this.sortSize;
    }

    public void save() {
        SharedPreferences.Editor edit = this.pref.edit();
        edit.putString("share_clouddisk_sort_size", this.sortSize);
        edit.putString("share_clouddisk_sort_name", this.sortName);
        edit.putString("share_clouddisk_sort_time", this.sortTime);
        // commit writes synchronously on the calling thread.
        edit.commit();
    }

    public String getSortTime() {
        return this.sortTime;
    }

    public void setSortTime(String str) {
        this.sortTime = str;
        this.sortSize = "";
        this.sortName = "";
    }

    public void setSortName(String str) {
        this.sortName = str;
        this.sortTime = "";
        this.sortSize = "";
    }

    public String getSortName() {
        return this.sortName;
    }
}
