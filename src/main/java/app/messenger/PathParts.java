/*
 * Splits a slash-separated path into parent folder, base name and extension, using the last '/'
 * and the last '.'. A dot that comes before the last slash belongs to a folder, so it never counts
 * as an extension.
 */
package app.messenger;

public class PathParts
{
    private char pathSeparator, extensionSeparator;
    private String path;

    public PathParts(String filenamePath)
    {
        pathSeparator = '/';
        extensionSeparator = '.';
        this.path = filenamePath;
    }

    public String getBaseName()
    {
        // For "/x/a.tar.gz" the last dot wins, giving "a.tar"; for "/x.d/file" the dot is before
        // the slash, giving "file".
        int dot = path.lastIndexOf(extensionSeparator);
        int sep = path.lastIndexOf(pathSeparator);
        // a dot before the last separator belongs to a folder, not to the file name
        return dot < 0 || dot < sep ? path.substring(sep + 1) : path.substring(sep + 1, dot);
    }

    public String replaceExtension(String ext)
    {
        // For "/a/b.txt" and "png" this gives "/a/b.png".
        return getParentPath() + "/" + getBaseName() + "." + ext;
    }

    public String getParentPath()
    {
        int sep = path.lastIndexOf(pathSeparator);
        return sep == -1 ? "" : path.substring(0, sep);
    }

    public String getExtension()
    {
        int dot = path.lastIndexOf(extensionSeparator);
        // For "/x/a.tar.gz" this gives "gz"; for "/x.d/file" it gives "".
        return dot < 0 || dot < path.lastIndexOf(pathSeparator) ? "" : path.substring(dot+1);
    }
}
