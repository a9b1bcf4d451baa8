/*
 * A plain holder on top of BaseItem for several strings and longs. Every setter stores its
 * argument without checks, so strings start null and longs start 0 until set. Its one derived
 * accessor, getCreateTime, reads the total field rather than a field of its own.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class RecordPacket extends BaseItem {
    private String title;
    private String message;
    private String url;
    private String code;
    private String owner;
    private String summary;
    private String detail;
    private String label;
    /**
     * Shared by getTotal and getCreateTime; no separate create-time field exists.
     */
    private long total;
    private long timestamp;
    private long version;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDetail() {
        return detail;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOwner() {
        return owner;
    }

    public String getSummary() {
        return summary;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Also changes what getCreateTime returns, since both read this field.
     */
    public void setTotal(long total) {
        this.total = total;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTotal() {
        return total;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Kept as text; nothing here parses it into a number.
     */
    private String port;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Independent of total; setSize does not touch the value getCreateTime returns.
     */
    private long size;

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The TIME of the file message, kept as the total.
     */
    public long getCreateTime() {
        return total;
    }
}
