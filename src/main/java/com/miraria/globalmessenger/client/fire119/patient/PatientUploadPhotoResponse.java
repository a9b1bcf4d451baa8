/*
 * Holds the server's reply to a photo upload: an overall success flag, a message, and one row per
 * file. getFileUploadedList flattens those rows into the list of file names the server reported,
 * which callers can use without walking the rows.
 */
package com.miraria.globalmessenger.client.fire119.patient;

import java.util.List;
import java.util.Vector;

public class PatientUploadPhotoResponse {

    private boolean success;
    private String msg;
    private List<RowBean> row;

    /**
     * Returns a new list of each row's file_name in row order, and an empty list when no rows
     * arrived. Rows whose status is false are included too, so two rows with one failure still
     * give two names.
     */
    public List<String> getFileUploadedList() {
        List<String> fileNames = new Vector<>();
        if (row != null) {
            for (RowBean r : row) {
                fileNames.add(r.file_name);
            }
        }

        return fileNames;
    }

    public String getMsg() {
        return msg;
    }

    public List<RowBean> getRow() {
        return row;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRow(List<RowBean> row) {
        this.row = row;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * The outcome for one file: the stored name, a per-file status flag and a message.
     */
    public static class RowBean {
        private String file_name;
        private boolean status;
        private String msg;

        public String getFile_name() {
            return file_name;
        }

        public String getMsg() {
            return msg;
        }

        public boolean isStatus() {
            return status;
        }

        public void setFile_name(String file_name) {
            this.file_name = file_name;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }
    }
}
