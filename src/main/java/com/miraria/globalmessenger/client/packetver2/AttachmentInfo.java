/*
 * Carries the metadata and optional raw bytes of one attachment as plain get/set pairs covering
 * its naming, identifiers, ownership, network location, path, type, flags, size and time values.
 * Setters store values as given, with no validation or conversion, so any field left unset keeps
 * its Java default of null or 0.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class AttachmentInfo extends BaseItem
{
    private int flags;
    private long createdAt;
    private long length;
    private long updatedAt;
    private String id;
    private String name;
    private String nickname;
    private String label;
    private String owner;
    private String address;
    private String path;
    private String type;
    private String code;
    /**
     * The array reference is kept as is: setPayload does not copy it, so later changes to the
     * caller's array show through getPayload.
     */
    private byte[] payload;

    public void setName(String s)
    {
        name = s;
    }

    public void setNickname(String s)
    {
        nickname = s;
    }

    public void setPath(String s)
    {
        path = s;
    }

    public void setCreatedAt(long l)
    {
        createdAt = l;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String s)
    {
        label = s;
    }

    public void setOwner(String s)
    {
        owner = s;
    }

    public String getPath()
    {
        return path;
    }

    public void setId(String s)
    {
        id = s;
    }

    public long getLength()
    {
        return length;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    public long getUpdatedAt()
    {
        return updatedAt;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setUpdatedAt(long l)
    {
        updatedAt = l;
    }

    public String getId()
    {
        return id;
    }

    public String getCode()
    {
        return code;
    }

    public void setPayload(byte[] bytes)
    {
        payload = bytes;
    }

    public void setCode(String s)
    {
        code = s;
    }

    public String getOwner()
    {
        return owner;
    }

    public long getCreatedAt()
    {
        return createdAt;
    }

    public void setAddress(String s)
    {
        address = s;
    }

    public String getAddress()
    {
        return address;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String s)
    {
        type = s;
    }

    public void setLength(long l)
    {
        length = l;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int i)
    {
        flags = i;
    }

    /**
     * fileKey is independent of id and code, and setting one never touches the others.
     */
    private String fileKey;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    /**
     * The port is kept as text, so nothing here parses it or checks its range.
     */
    private String port;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Written by setSent and read by getSentAt; despite the differing names both refer to this
     * single field, which is separate from createdAt and updatedAt.
     */
    private long sent;

    public long getSentAt() {
        return sent;
    }

    public void setSent(long sent) {
        this.sent = sent;
    }
}
