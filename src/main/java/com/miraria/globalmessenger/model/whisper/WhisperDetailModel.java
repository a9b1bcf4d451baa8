/*
 * Wraps one page of whisper conversation messages. The last_chk flag decides whether more pages
 * remain, and reverse flips the page order in place.
 */
package com.miraria.globalmessenger.model.whisper;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public class WhisperDetailModel {

    private String last;
    private String first;
    private String ok;
    private int last_chk;
    private int uno;
    private List<WhisperDetailItem> Detail_Get;

    public List<WhisperDetailItem> getDetail_Get() {
        return Detail_Get;
    }

    public boolean hasRemain() {
        return last_chk == 1;
    }

    public boolean isEmpty() {
        return Detail_Get == null || Detail_Get.size() == 0;
    }

    public boolean isExpiredSession() {
        // Any non-empty ok value marks the session expired.
        return !TextUtils.isEmpty(ok);
    }

    public void reverse() {
        if(Detail_Get!=null){
            // Reverses the list object itself, so every holder of the list returned by
            // getDetail_Get sees the new order.
            Collections.reverse(Detail_Get);
        }
    }
}
