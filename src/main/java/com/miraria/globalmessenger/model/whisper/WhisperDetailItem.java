/*
 * Holds one message of a whisper conversation as server strings and flags, plus client-side audio
 * state. It implements AudioStatusEvent, so the attachment number serves as its primary key and
 * its status can be read and set through that interface. The memo is stored raw and URL-decoded on
 * each read.
 */
package com.miraria.globalmessenger.model.whisper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.messenger.AudioStatusEvent;

public class WhisperDetailItem implements AudioStatusEvent {

    private String no;
    private String cn;
    private String to;
    private String memo;
    private String mgflag;
    private String sndtime;
    private String sndtime_src;
    private String flag;
    private String attach_no;
    private boolean thumbnail_chk;
    private boolean rcv_chk;
    private String voice;
    /**
     * Returned by getLocalFile for AudioStatusEvent; stays null unless setLocalFile assigns it.
     */
    private String localFile;
    /**
     * Status reported through AudioStatusEvent; it holds 0 until setStatus changes it.
     */
    private int status;

    public String getAttach_no() {
        return attach_no;
    }


    public String getCn() {
        return cn;
    }

    public String getFlag() {
        return flag;
    }

    @Override
    public String getLocalFile() {
        return localFile;
    }

    public String getMemo() {
        String me = memo;
        // A null memo is returned as null without attempting to decode it.
        if (me == null) {
            return null;
        }
        try {
            // Decodes as UTF-8, e.g. "a%2Bb" reads "a+b" while a bare "+" reads as a space; a
            // malformed escape leaves the raw memo.
            me = URLDecoder.decode(me, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignore) {
        }
        return me;
    }

    public String getMgflag() {
        return mgflag;
    }

    public String getNo() {
        return no;
    }

    @Override
    public String getPrimaryKey() {
        // The attachment number doubles as the primary key, so an item whose attach_no is unset
        // has a null key.
        return attach_no;
    }

    public String getSndtime() {
        return sndtime;
    }

    public String getSndtime_src() {
        return sndtime_src;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public String getTo() {
        return to;
    }

    public String getVoice() {
        return voice;
    }

    public boolean isRcv_chk() {
        return rcv_chk;
    }

    public boolean isThumbnail_chk() {
        return thumbnail_chk;
    }

    public void setAttach_no(String attach_no) {
        this.attach_no = attach_no;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public void setMemo(String memo) {
        // Stored as given and decoded on each getMemo call, so plain text containing "+" reads
        // back with a space in its place.
        this.memo = memo;
    }

    public void setMgflag(String mgflag) {
        this.mgflag = mgflag;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public void setRcv_chk(boolean rcv_chk) {
        this.rcv_chk = rcv_chk;
    }

    public void setSndtime(String sndtime) {
        this.sndtime = sndtime;
    }

    public void setSndtime_src(String sndtime_src) {
        this.sndtime_src = sndtime_src;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    public void setThumbnail_chk(boolean thumbnail_chk) {
        this.thumbnail_chk = thumbnail_chk;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }
}
