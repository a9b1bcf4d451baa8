/*
 * Contract for deleting a given list of files, returning a boolean.
 */
package app.messenger;

import java.io.File;
import java.util.List;

public interface FileListChecker {

    boolean deleteFiles(List<File> files);
}
