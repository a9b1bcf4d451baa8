/*
 * Holds one row of the whisper list: sender and recipient fields as strings, a URL-encoded memo
 * that is decoded on read, and getUserKey, which builds a fixed-width numeric key from cn and
 * from.
 */
package com.miraria.globalmessenger.model.whisper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class WhisperItem {

    private String no;
    private String cn;
    private String from;
    private String to;
    private String to_pname;
    private String toCn;

    public String getToCn() {
        return toCn;
    }

    public void setToCn(String toCn) {
        this.toCn = toCn;
    }

    private String to_name;
    private String memo;
    private String sndtime;

    public String getCn() {
        return cn;
    }

    public String getFrom() {
        return from;
    }

    public String getMemo() {
        String me = memo;
        try {
            // Decodes as UTF-8, e.g. "a%20b" reads "a b"; a malformed escape returns the stored
            // text unchanged.
            me = URLDecoder.decode(me, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignore) {
        }
        return me;
    }

    public String getNo() {
        return no;
    }

    public String getSndtime() {
        return sndtime;
    }

    public String getTo() {
        return to;
    }

    public String getTo_name() {
        return to_name;
    }

    public String getTo_pname() {
        return to_pname;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public void setSndtime(String sndtime) {
        this.sndtime = sndtime;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setTo_name(String to_name) {
        this.to_name = to_name;
    }

    public void setTo_pname(String to_pname) {
        this.to_pname = to_pname;
    }

    public String getUserKey() {
        // Zero-pads cn to three digits and from to five, e.g. cn "12" and from "345" give
        // "01200345". Both must parse as decimal ints, or Integer.parseInt throws
        // NumberFormatException. Values wider than their pad are printed in full, which makes the
        // key longer.
        return String.format(Locale.ENGLISH, "%03d%05d", Integer.parseInt(cn), Integer.parseInt(from));
    }
}
