/*
 * Describes an attachment taken from cloud storage, carrying its id, name, path, size and a Base64
 * thumbnail string instead of a local File. getValueOfFile packs the path and name into one
 * "path|name" value with the path URL-encoded.
 */
package com.miraria.globalmessenger.model.whisper;

import java.net.URLEncoder;
import java.util.Locale;

public class ClouddiskAttachmentFile extends AttachmentFile {
    private String fileId;
    private String fileName;
    private String filePath;
    private String bitmapBase64;
    private long fileSize;

    public ClouddiskAttachmentFile(String key, String fileId, String fileName, String filePath, long fileSize, String bitmapBase64) {
        super(key, null);
        this.fileId = fileId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.bitmapBase64 = bitmapBase64;
    }

    static String encodeWithValue(String str) {
        try {
            // Encodes as UTF-8 form data, so "/a b/c" becomes "%2Fa+b%2Fc"; if encoding throws,
            // the input is returned unchanged.
            str = URLEncoder.encode(str, "utf-8");
        } catch (Exception ex) {

        }
        return str;
    }

    public String getBitmapBase64() {
        return bitmapBase64;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    public String getValueOfFile() {
        // Only the path is encoded, e.g. path "/a b" with name "x.txt" gives "%2Fa+b|x.txt".
        return String.format(Locale.ENGLISH, "%s|%s", encodeWithValue(filePath), fileName);
    }
}
