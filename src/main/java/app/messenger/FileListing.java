/*
 * Immutable value holding a listing's title, path, folders, files and route types. Equality and
 * hash code are computed over all five fields, any of which may be null.
 */
package app.messenger;

import java.util.List;

public final class FileListing {
    public final String title;
    public final String path;
    public final List<IntPair> folders;
    public final List<FileEntry> files;
    public final List<RouteType> routeTypes;

    /**
     * The lists are kept as the same references, not copies. Later changes to them alter equality
     * and the hash.
     */
    public FileListing(String title, String path, List<IntPair> folders, List<FileEntry> files, List<RouteType> routeTypes) {
        this.title=title;
        this.path=path;
        this.folders=folders;
        this.files=files;
        this.routeTypes=routeTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if(!(o instanceof FileListing)) return false;

        FileListing that=(FileListing)o;

        // Two null fields count as equal. A null field never equals a non-null one.
        if(title!=null?!title.equals(that.title):that.title!=null) return false;
        if(folders!=null?!folders.equals(that.folders):that.folders!=null) return false;
        if(path!=null?!path.equals(that.path):that.path!=null) return false;
        if(files!=null?!files.equals(that.files):that.files!=null) return false;
        if(routeTypes!=null?!routeTypes.equals(that.routeTypes):that.routeTypes!=null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier scheme with null fields contributing 0. This matches equals, so
        // equal listings hash equally.
        int result=title!=null?title.hashCode():0;
        result=31*result+(path!=null?path.hashCode():0);
        result=31*result+(folders!=null?folders.hashCode():0);
        result=31*result+(files!=null?files.hashCode():0);
        result=31*result+(routeTypes!=null?routeTypes.hashCode():0);
        return result;
    }
}
