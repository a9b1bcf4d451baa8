/*
 * Maps a file extension to the drawable used as its file-type icon by checking exact lowercase
 * names one after another, and falls back to tc_ic_default for anything not listed.
 */
package com.miraria.globalmessenger.util;

import com.miraria.bravotalk.R;

public class FileIconResolver {
    /**
     * Each check calls equals on the literal, so a null ext matches nothing and gets the default.
     * Matching is case-sensitive, so "PDF" also gets the default. Extensions are compared without
     * a leading dot, so ".pdf" does not match.
     */
    public static int getIconForExtension(String ext) {
        if ("asp".equals(ext)) {
            return R.drawable.tc_ic_asp;
        }
        if ("avi".equals(ext)) {
            return R.drawable.tc_ic_avi;
        }
        if ("bmp".equals(ext)) {
            return R.drawable.tc_ic_bmp;
        }
        if ("chm".equals(ext)) {
            return R.drawable.tc_ic_chm;
        }
        if ("css".equals(ext)) {
            return R.drawable.tc_ic_css;
        }
        if ("csv".equals(ext)) {
            return R.drawable.tc_ic_csv;
        }
        if ("doc".equals(ext)) {
            return R.drawable.tc_ic_doc;
        }
        if ("docx".equals(ext)) {
            return R.drawable.tc_ic_docx;
        }
        if ("exe".equals(ext)) {
            return R.drawable.tc_ic_exe;
        }
        if ("gif".equals(ext)) {
            return R.drawable.tc_ic_gif;
        }
        if ("gz".equals(ext)) {
            return R.drawable.tc_ic_gz;
        }
        // Only "html" maps to the htm icon; an "htm" extension is not listed and falls through to
        // the default.
        if ("html".equals(ext)) {
            return R.drawable.tc_ic_htm;
        }
        if ("hwp".equals(ext)) {
            return R.drawable.tc_ic_hwp;
        }
        if ("java".equals(ext)) {
            return R.drawable.tc_ic_java;
        }
        // Only "jpg" is listed, so "jpeg" files get the default icon.
        if ("jpg".equals(ext)) {
            return R.drawable.tc_ic_jpg;
        }
        if ("js".equals(ext)) {
            return R.drawable.tc_ic_js;
        }
        if ("jsp".equals(ext)) {
            return R.drawable.tc_ic_jsp;
        }
        if ("mp3".equals(ext)) {
            return R.drawable.tc_ic_mp3;
        }
        if ("m4a".equals(ext)) {
            return R.drawable.tc_ic_m4a;
        }
        if ("mp4".equals(ext)) {
            return R.drawable.tc_ic_mp4;
        }
        if ("pdf".equals(ext)) {
            return R.drawable.tc_ic_pdf;
        }
        if ("php".equals(ext)) {
            return R.drawable.tc_ic_php;
        }
        if ("png".equals(ext)) {
            return R.drawable.tc_ic_png;
        }
        if ("ppt".equals(ext)) {
            return R.drawable.tc_ic_ppt;
        }
        if ("pptx".equals(ext)) {
            return R.drawable.tc_ic_pptx;
        }
        if ("rar".equals(ext)) {
            return R.drawable.tc_ic_rar;
        }
        if ("smi".equals(ext)) {
            return R.drawable.tc_ic_smi;
        }
        if ("swf".equals(ext)) {
            return R.drawable.tc_ic_swf;
        }
        if ("txt".equals(ext)) {
            return R.drawable.tc_ic_txt;
        }
        if ("wav".equals(ext)) {
            return R.drawable.tc_ic_wav;
        }
        if ("wmv".equals(ext)) {
            return R.drawable.tc_ic_wmv;
        }
        if ("xls".equals(ext)) {
            return R.drawable.tc_ic_xls;
        }
        if ("xlsx".equals(ext)) {
            return R.drawable.tc_ic_xlsx;
        }
        if ("zip".equals(ext)) {
            return R.drawable.tc_ic_zip;
        }
        if ("xml".equals(ext)) {
            return R.drawable.tc_ic_xml;
        }
        if ("apk".equals(ext)) {
            return R.drawable.tc_ic_apk;
        }
        // Reached for null, empty, differently cased or unlisted extensions such as "7z" or
        // "jpeg".
        return R.drawable.tc_ic_default;
    }
}
