/*
 * Value holder with numeric status, offset, size and total, descriptive strings such as name,
 * title, MIME type, path, URL and token, several integrity strings, and an optional byte array. It
 * only stores and returns values, with no checks or derived fields, so any relation between
 * offset, size and total must be kept by the code that fills it.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class HttpFileRequest extends BaseItem {
    private int status;
    private long offset;
    private long size;
    private long total;
    private String name;
    private String title;
    private String mime;
    private String path;
    /**
     * The array is stored and returned by reference with no copy, so a change made through one
     * holder of it shows up for every other holder.
     */
    private byte[] content;
    private String url;
    private String token;
    private String digest;
    private String checksum;
    private String signature;
    private String hash;

    public String getName() { return name; }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public String getHash() {
        return hash;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() { return path; }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public byte[] getContent() {
        return content;
    }

    public long getSize() {
        return size;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getOffset() {
        return offset;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getDigest() { return digest; }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMime() {
        return mime;
    }

    /**
     * Unlike setTitle, this leaves the title field as it was.
     */
    public void noopTitle(String title) {
        // The value is ignored.
    }

    /**
     * The string is stored as given; its format and length are not checked.
     */
    public void setDigest(String sha1Digest) {
        this.digest = sha1Digest;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setContent(byte[] content) { this.content = content; }

    public void setPath(String path) { this.path = path; }

    public long getTotal() {
        return total;
    }

    public String getUrl() {
        return url;
    }
}
