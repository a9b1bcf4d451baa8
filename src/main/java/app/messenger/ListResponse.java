/*
 * A mutable holder filled while a listing is parsed: the getters return the live lists, and addDir
 * and addFile append to them.
 */
package app.messenger;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud disk listing: the folder's privilege, its sub-folders and files, or only the total
 * count when the server answered with a bare number.
 */
public class ListResponse {
    /**
     * A value of -1 means no count was ever set.
     */
    private int total = -1;
    private String privilege;
    private final List<CloudDir> dirs = new ArrayList<>();
    private final List<CloudFile> files = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    public List<CloudDir> getDirs() {
        return dirs;
    }

    public List<CloudFile> getFiles() {
        return files;
    }

    public void addDir(CloudDir dir) {
        dirs.add(dir);
    }

    public void addFile(CloudFile file) {
        files.add(file);
    }
}
