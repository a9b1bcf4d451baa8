/*
 * Converts data to and from zip form. transformBytes writes bytes as a one-entry zip at the output
 * path and returns the resulting file's bytes, and transformFile extracts the first entry of a zip
 * found at an offset inside a file. Both paths print IO errors instead of throwing, so callers get
 * whatever the files hold afterwards.
 */
package app.messenger;

import com.miraria.core.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper extends FileTransformer {

    public ZipHelper(String outFilePath) {
        super(outFilePath);
    }

    /**
     * Writes data as the single entry "s.txt" of a zip at the output path (cacheKey) and returns the bytes of that
     * file. IO errors are only printed, so the result is whatever the file holds after the
     * attempt.
     */
    private byte[] zipAndReadBack(byte[] data) {
        ZipOutputStream zipOutStream = null;
        try {
            // FileOutputStream truncates any existing file at cacheKey, and the 8192-byte buffer
            // batches writes to it.
            zipOutStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(cacheKey), 8192));
            ZipEntry entry = new ZipEntry("s.txt");
            zipOutStream.putNextEntry(entry);
            zipOutStream.write(data);
            zipOutStream.flush();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        } finally {
            try {
                // Closing finishes the archive by writing its trailing directory; without it the
                // file would not be a complete zip.
                if(zipOutStream!=null)
                    zipOutStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The file is read only after the close in finally, so the returned bytes include the
        // finished archive.
        return FileUtils.readFileBytes(cacheKey);
    }

    @Override
    public byte[] transformBytes(byte[] data) {
        return zipAndReadBack(data);
    }

    @Override
    public void transformFile(File inputZipFile, int zipStartOffset, File outputFile) {
        extractZipEntry(inputZipFile, zipStartOffset, outputFile);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; with a ZipInputStream, -1 marks the end of
     * the current entry, not of the whole archive.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    // Extracts the first entry of the zip data that starts at the given offset of the input file.
    private void extractZipEntry(File inputZipFile, int zipStartOffset, File outputFile) {
        FileInputStream zipFileIn = null;
        FileOutputStream out = null;
        ZipInputStream zipIn = null;
        ZipEntry entry;
        try {
            zipFileIn = new FileInputStream(inputZipFile);
            // Skipping the leading bytes lets the ZipInputStream start reading where the embedded
            // zip data begins.
            zipFileIn.skip(zipStartOffset);
            zipIn = new ZipInputStream(zipFileIn);
            // The output file is created or truncated before any entry is read, so it is left
            // empty when the zip has no entries.
            out = new FileOutputStream(outputFile);
            // Only the first entry is read; any later entries are ignored.
            entry = zipIn.getNextEntry();
            if (entry != null) {
                copyStream(zipIn, out);
                zipIn.closeEntry();
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (zipIn != null) {
                    // Closing the ZipInputStream also closes the FileInputStream it wraps.
                    zipIn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
