/*
 * Wraps one page of the whisper list; a last_chk equal to 1 means more pages remain, and any
 * non-empty ok marks an expired session.
 */
package com.miraria.globalmessenger.model.whisper;

import android.text.TextUtils;

import java.util.List;

public class WhisperListModel {

    private String ok;
    private int last_chk;
    private List<WhisperItem> List_Get;

    public List<WhisperItem> getList_Get() {
        return List_Get;
    }

    public boolean hasRemain() {
        return last_chk == 1;
    }

    public boolean isEmpty() {
        return List_Get == null || List_Get.size() == 0;
    }

    public boolean isExpiredSession() {
        return !TextUtils.isEmpty(ok);
    }
}
