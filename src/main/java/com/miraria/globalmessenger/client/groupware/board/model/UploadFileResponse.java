/*
 * Wraps a nested XML and UPLOADFILE structure and exposes its file key and result, treating a
 * missing level as failure.
 */
package com.miraria.globalmessenger.client.groupware.board.model;

public class UploadFileResponse {

    private XMLBean XML;

    /**
     * Returns "" when either nested level is null. Otherwise FILEKEY is returned as is, which may
     * itself be null.
     */
    public String getFileKey() {
        if (XML != null && XML.UPLOADFILE != null) {
            return XML.UPLOADFILE.FILEKEY;
        }
        return "";

    }

    /**
     * True only when RESULT is exactly "1".
     */
    public boolean isSuccess() {
        if (XML != null && XML.UPLOADFILE != null) {
            return "1".equals(XML.UPLOADFILE.RESULT);
        }
        return false;
    }

    private static class XMLBean {
        private UPLOADFILEBean UPLOADFILE;

        private static class UPLOADFILEBean {

            private String RESULT;
            private String FILEKEY;

        }
    }
}
