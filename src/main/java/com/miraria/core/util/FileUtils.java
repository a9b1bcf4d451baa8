/*
 * Static file helpers built on java.io and the content resolver. Content URIs are resolved by
 * querying OpenableColumns for a name and size, then streaming the data into a cache file or a
 * chosen destination, while file URIs and bare paths go straight to copyFile. Writers create
 * missing parent directories first, and all copying goes through the private copy loop, which
 * leaves closing to the callers' try-with-resources. Failures come back as false or null, not
 * exceptions, and the many one-line methods are aliases of a single implementation.
 */
package com.miraria.core.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import app.messenger.MimeTypeMap2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * File helpers shared by the app: path joining, extensions, unique and safe names, copying,
 * reading, writing and deleting files, and turning content/file URIs into local paths.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Name and size of a file behind a URI. */
    public static class FileInfo {
        private final String name;
        /**
         * Byte count, or -1 when getFileInfo could not learn it.
         */
        private final long size;

        public FileInfo(String name, long size) {
            this.name = name;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }
    }

    // ---- paths and names ----

    public static String joinPath(String dir, String name) {
        // An empty side returns the other unchanged, so joinPath("", "a.txt") is "a.txt" rather
        // than the "/a.txt" that new File("", "a.txt") would give.
        if (TextUtils.isEmpty(dir)) return name;
        if (TextUtils.isEmpty(name)) return dir;
        return new File(dir, name).getPath();
    }

    public static String joinPaths(String dir, String name) {
        return joinPath(dir, name);
    }

    public static String combinePath(String dir, String name) {
        return joinPath(dir, name);
    }

    public static String buildPath(String dir, String name) {
        return joinPath(dir, name);
    }

    public static String buildFilePath(String dir, String name) {
        return joinPath(dir, name);
    }

    /** Appends ".ext" unless the path already ends with it. */
    public static String appendExtension(String path, String ext) {
        if (TextUtils.isEmpty(ext)) return path;
        // Accepts ext with or without its dot: appendExtension("a", "png") and
        // appendExtension("a.png", ".png") both give "a.png".
        String suffix = ext.startsWith(".") ? ext : "." + ext;
        return path.endsWith(suffix) ? path : path + suffix;
    }

    /** The extension without the dot, lower case; "" when the name has none. */
    public static String getFileExtension(String fileName) {
        if (fileName == null) return "";
        // Takes the last path segment first, so a dot in a directory name is ignored: "/a.b/c" has
        // no extension.
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        // A trailing dot counts as none: "file." gives "", while "photo.JPG" gives "jpg".
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    public static String getExtension(String fileName) {
        return getFileExtension(fileName);
    }

    /** Replaces the characters file systems refuse (/ \ : * ? " < > | and controls) with '_'. */
    public static String sanitizeFileName(String fileName) {
        if (fileName == null) return "";
        // Example: "a:b?.txt" becomes "a_b_.txt"; trimming runs after the replacement, so outer
        // spaces go but inner ones stay.
        String safe = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // A blank result becomes "_" so a non-null input never yields an empty name.
        return safe.isEmpty() ? "_" : safe;
    }

    public static String getSafeFileName(String fileName) {
        return sanitizeFileName(fileName);
    }

    /** Returns path, or "name (n).ext" beside it when a file of that name already exists. */
    public static String getUniqueFileName(String path) {
        File file = new File(path);
        if (!file.exists()) return path;
        String parent = file.getParent();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole, so ".nomedia" becomes ".nomedia (1)" rather than
        // " (1).nomedia".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Counts up from 1 until a free name exists: with a.txt and "a (1).txt" present,
        // "/d/a.txt" yields "/d/a (2).txt".
        for (int i = 1; ; i++) {
            File candidate = new File(parent, base + " (" + i + ")" + ext);
            if (!candidate.exists()) return candidate.getPath();
        }
    }

    // ---- URIs ----

    /** A local path for a file:// or content:// URI; content is copied into the app's cache. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            FileInfo info = getFileInfo(context, uri);
            // Falls back to the current time in milliseconds when the provider gives no name.
            String name = info != null && !TextUtils.isEmpty(info.getName()) ? info.getName() : String.valueOf(System.currentTimeMillis());
            // Copies land in cacheDir/uri_files under the sanitized name, so two URIs with the
            // same display name write to the same file and the later copy replaces the earlier
            // one.
            File target = new File(new File(context.getCacheDir(), "uri_files"), sanitizeFileName(name));
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                // A null stream from the resolver is reported as null, the same as an IOException.
                if (in == null) return null;
                copy(in, out);
                return target.getPath();
            } catch (IOException e) {
                return null;
            }
        }
        // Other schemes, such as http, come back as the URI text rather than a local path.
        return uri.toString();
    }

    public static String getPathFromUriString(Context context, String uriOrPath) {
        if (TextUtils.isEmpty(uriOrPath)) return uriOrPath;
        // A leading slash marks an absolute path that needs no parsing.
        if (uriOrPath.startsWith("/")) return uriOrPath;
        return getPathFromUri(context, Uri.parse(uriOrPath));
    }

    public static String resolveUriPath(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    public static String getPathFromCapture(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    public static FileInfo getFileInfo(Context context, Uri uri) {
        if (uri == null) return null;
        // Only content URIs are queried; file URIs and failed queries go to the path-based branch
        // below.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // Without a DISPLAY_NAME column, the URI's last segment serves as the name.
                    String name = nameIndex >= 0 ? cursor.getString(nameIndex) : uri.getLastPathSegment();
                    // Size is -1 when the column is missing or null, which callers must treat as
                    // unknown.
                    long size = sizeIndex >= 0 && !cursor.isNull(sizeIndex) ? cursor.getLong(sizeIndex) : -1;
                    return new FileInfo(name, size);
                }
            } catch (RuntimeException e) {
                // falls through to the path's own name
            }
        }
        // Reached for non-content URIs, an empty cursor or a query that threw; the URI path is
        // read as a local file, File.length gives 0 when nothing exists there, and a null path
        // leaves size -1.
        String path = uri.getPath();
        File file = path != null ? new File(path) : null;
        return new FileInfo(file != null ? file.getName() : uri.getLastPathSegment(), file != null ? file.length() : -1);
    }

    /** Copies a content/file URI string or a plain path to destPath. */
    public static boolean copyUriOrFile(Context context, String source, String destPath) {
        if (TextUtils.isEmpty(source)) return false;
        // Same absolute-path test as getPathFromUriString; anything else is parsed as a URI.
        if (source.startsWith("/")) return copyFile(source, destPath);
        return copyUriOrFile(context, Uri.parse(source), destPath);
    }

    public static boolean copyUriOrFile(Context context, Uri source, String destPath) {
        if (source == null) return false;
        // Schemeless and file URIs copy from their path; everything else is opened through the
        // content resolver.
        if (source.getScheme() == null || ContentResolver.SCHEME_FILE.equals(source.getScheme())) {
            return copyFile(source.getPath(), destPath);
        }
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) return false;
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- reading and writing ----

    public static boolean copyFile(String sourcePath, String destPath) {
        if (sourcePath == null || destPath == null) return false;
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        // Lets destPath point into a new folder; the mkdirs result is not checked, so a failure
        // shows up as the FileOutputStream's IOException.
        if (parent != null && !parent.exists()) parent.mkdirs();
        // An existing destination is overwritten, not appended to.
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeBytes(String path, byte[] data) {
        return path != null && writeBytes(new File(path), data);
    }

    public static boolean writeBytes(File file, byte[] data) {
        if (file == null || data == null) return false;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static byte[] readFileBytes(String path) {
        // Reads the whole file into memory; a missing or unreadable file yields null.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static String readTextFile(String path) {
        byte[] bytes = readFileBytes(path);
        // Always decodes as UTF-8, whatever the platform charset.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean saveBitmapAsPng(File file, Bitmap bitmap) {
        if (file == null || bitmap == null) return false;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Returns compress's own result; PNG is lossless, so the quality value 100 has no
            // effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Reads a {@code <MimeTypes><type extension=".x" mimetype="..."/></MimeTypes>} XML resource. */
    public static MimeTypeMap2 parseXmlResource(Context context, int xmlResId) {
        MimeTypeMap2 map = new MimeTypeMap2();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            // Walks every event to END_DOCUMENT and reacts only to type start tags, so the root
            // element's name is never checked.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
                    // Attributes are looked up without a namespace, and an entry is added for
                    // every type element in document order.
                    map.addMapping(parser.getAttributeValue(null, "extension"), parser.getAttributeValue(null, "mimetype"));
                }
            }
        } catch (Exception e) {
            // a broken table leaves the mappings read so far
        } finally {
            // Closing in finally releases the parser whether parsing ends normally or by
            // exception.
            parser.close();
        }
        return map;
    }

    // ---- deleting ----

    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return false;
        // listFiles returns null for a plain file or on an I/O error; then only the file itself is
        // deleted.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            // Children go first because File.delete fails on a directory that is not empty; their
            // own results are ignored.
            for (File child : children) deleteRecursively(child);
        }
        // The result reports only this file: false if anything left inside kept the directory from
        // being deleted.
        return file.delete();
    }

    public static boolean deleteRecursively(String path) {
        return !TextUtils.isEmpty(path) && deleteRecursively(new File(path));
    }

    public static boolean deletePath(String path) {
        return deleteRecursively(path);
    }

    public static boolean deleteFile(String path) {
        // Unlike deletePath, this removes only a file or an already empty directory.
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    /** Deletes what a directory holds, keeping the directory. */
    public static void cleanDirectory(File dir) {
        // A null or non-directory dir leaves children null, and nothing happens.
        File[] children = dir != null ? dir.listFiles() : null;
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
    }

    public static void cleanDirectory(String dir) {
        if (!TextUtils.isEmpty(dir)) cleanDirectory(new File(dir));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here, which the
        // callers' try-with-resources do.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
