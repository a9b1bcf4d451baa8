/*
 * Constant ids for the file-type icons, named by extension, each an alias of an app drawable. The
 * private constructor means the class only holds these constants and is never instantiated.
 */
package com.garteno.multipleselection;

import com.miraria.bravotalk.R;

/**
 * File-type icons of this module, by extension; they are the app's tc_ic_* drawables (a cloud
 * document takes the cloud-disk icon).
 */
public final class FileTypeResources {

    /**
     * Each value is the id the build generates for that drawable, so the numbers can change
     * between builds and should not be stored or sent anywhere; look the icon up through these
     * names each time.
     */
    public static final int etc_asp = R.drawable.tc_ic_asp;
    public static final int etc_avi = R.drawable.tc_ic_avi;
    public static final int etc_bmp = R.drawable.tc_ic_bmp;
    public static final int etc_chm = R.drawable.tc_ic_chm;
    public static final int etc_css = R.drawable.tc_ic_css;
    public static final int etc_csv = R.drawable.tc_ic_csv;
    /**
     * The generic document icon, tc_ic_default, as opposed to one for a particular extension.
     */
    public static final int etc_default = R.drawable.tc_ic_default;
    public static final int etc_doc = R.drawable.tc_ic_doc;
    public static final int etc_docx = R.drawable.tc_ic_docx;
    public static final int etc_exe = R.drawable.tc_ic_exe;
    public static final int etc_gif = R.drawable.tc_ic_gif;
    public static final int etc_gz = R.drawable.tc_ic_gz;
    /**
     * etc_html points at the tc_ic_htm drawable; there is no separate html drawable here.
     */
    public static final int etc_html = R.drawable.tc_ic_htm;
    public static final int etc_hwp = R.drawable.tc_ic_hwp;
    public static final int etc_java = R.drawable.tc_ic_java;
    /**
     * There is no etc_jpeg constant in this class, only etc_jpg.
     */
    public static final int etc_jpg = R.drawable.tc_ic_jpg;
    public static final int etc_js = R.drawable.tc_ic_js;
    public static final int etc_jsp = R.drawable.tc_ic_jsp;
    public static final int etc_mp3 = R.drawable.tc_ic_mp3;
    public static final int etc_mp4 = R.drawable.tc_ic_mp4;
    public static final int etc_pdf = R.drawable.tc_ic_pdf;
    public static final int etc_php = R.drawable.tc_ic_php;
    public static final int etc_png = R.drawable.tc_ic_png;
    public static final int etc_ppt = R.drawable.tc_ic_ppt;
    public static final int etc_pptx = R.drawable.tc_ic_pptx;
    public static final int etc_rar = R.drawable.tc_ic_rar;
    public static final int etc_smi = R.drawable.tc_ic_smi;
    public static final int etc_swf = R.drawable.tc_ic_swf;
    public static final int etc_txt = R.drawable.tc_ic_txt;
    public static final int etc_wav = R.drawable.tc_ic_wav;
    public static final int etc_wmv = R.drawable.tc_ic_wmv;
    public static final int etc_xls = R.drawable.tc_ic_xls;
    public static final int etc_xlsx = R.drawable.tc_ic_xlsx;
    public static final int etc_zip = R.drawable.tc_ic_zip;
    /**
     * The one constant outside the tc_ic_ set: it aliases the cloud folder drawable
     * ic_main_folder_cloud.
     */
    public static final int etc_cloud = R.drawable.ic_main_folder_cloud;

    /**
     * Private so the class works only as a holder of constants.
     */
    private FileTypeResources() {
    }
}
