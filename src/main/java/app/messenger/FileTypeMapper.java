/*
 * Maps a file name to a FileTypeResources icon constant by its extension. fileTypeOf takes the
 * text after the last dot, lower-cases it, and compares it against a fixed list of extensions,
 * returning etc_default when none match.
 */
package app.messenger;

import com.garteno.multipleselection.FileTypeResources;

public class FileTypeMapper {

    /**
     * A null str throws NullPointerException at the first call on it. With no dot, lastIndexOf
     * gives -1, so the whole name is compared: "readme" falls through to etc_default, while a name
     * that is exactly "zip" maps to etc_zip.
     */
    public static int fileTypeOf(String str) {
        // Only the last dot counts: "archive.tar.gz" yields "gz", and "Photo.JPG" yields "jpg"
        // after lower-casing. A trailing dot, as in "file.", yields an empty string, which matches
        // nothing.
        String substring = str.substring(str.lastIndexOf(".") + 1).toLowerCase();
        if (substring.equals("asp")) {
            return FileTypeResources.etc_asp;
        }
        if (substring.equals("avi")) {
            return FileTypeResources.etc_avi;
        }
        if (substring.equals("bmp")) {
            return FileTypeResources.etc_bmp;
        }
        if (substring.equals("chm")) {
            return FileTypeResources.etc_chm;
        }
        if (substring.equals("cloud")) {
            return FileTypeResources.etc_cloud;
        }
        if (substring.equals("css")) {
            return FileTypeResources.etc_css;
        }
        if (substring.equals("csv")) {
            return FileTypeResources.etc_csv;
        }
        if (substring.equals("doc")) {
            return FileTypeResources.etc_doc;
        }
        // Each check is an exact match, so "docx" needs its own branch; it is not caught by the
        // "doc" test above.
        if (substring.equals("docx")) {
            return FileTypeResources.etc_docx;
        }
        if (substring.equals("exe")) {
            return FileTypeResources.etc_exe;
        }
        if (substring.equals("gif")) {
            return FileTypeResources.etc_gif;
        }
        if (substring.equals("gz")) {
            return FileTypeResources.etc_gz;
        }
        if (substring.equals("html")) {
            return FileTypeResources.etc_html;
        }
        if (substring.equals("hwp")) {
            return FileTypeResources.etc_hwp;
        }
        if (substring.equals("java")) {
            return FileTypeResources.etc_java;
        }
        // Only "jpg" is listed here; "jpeg" matches no branch and gets etc_default.
        if (substring.equals("jpg")) {
            return FileTypeResources.etc_jpg;
        }
        if (substring.equals("js")) {
            return FileTypeResources.etc_js;
        }
        if (substring.equals("jsp")) {
            return FileTypeResources.etc_jsp;
        }
        if (substring.equals("mp3")) {
            return FileTypeResources.etc_mp3;
        }
        if (substring.equals("mp4")) {
            return FileTypeResources.etc_mp4;
        }
        if (substring.equals("pdf")) {
            return FileTypeResources.etc_pdf;
        }
        if (substring.equals("php")) {
            return FileTypeResources.etc_php;
        }
        if (substring.equals("png")) {
            return FileTypeResources.etc_png;
        }
        if (substring.equals("ppt")) {
            return FileTypeResources.etc_ppt;
        }
        if (substring.equals("pptx")) {
            return FileTypeResources.etc_pptx;
        }
        if (substring.equals("rar")) {
            return FileTypeResources.etc_rar;
        }
        if (substring.equals("smi")) {
            return FileTypeResources.etc_smi;
        }
        if (substring.equals("swf")) {
            return FileTypeResources.etc_swf;
        }
        if (substring.equals("txt")) {
            return FileTypeResources.etc_txt;
        }
        if (substring.equals("wav")) {
            return FileTypeResources.etc_wav;
        }
        if (substring.equals("wmv")) {
            return FileTypeResources.etc_wmv;
        }
        if (substring.equals("xls")) {
            return FileTypeResources.etc_xls;
        }
        if (substring.equals("xlsx")) {
            return FileTypeResources.etc_xlsx;
        }
        if (substring.equals("zip")) {
            return FileTypeResources.etc_zip;
        }
        // Reached for any extension not in the list above, including the empty one.
        return FileTypeResources.etc_default;
    }
}
