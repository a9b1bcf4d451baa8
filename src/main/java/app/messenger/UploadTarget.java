/*
 * A one-method sink that takes a list of files and answers with a boolean.
 */
package app.messenger;

import java.io.File;
import java.util.List;

/**
 * Where ThrottledUploader hands its batch of files; true when the batch was taken.
 */
interface UploadTarget {
    boolean deleteFiles(List<File> files);
}
