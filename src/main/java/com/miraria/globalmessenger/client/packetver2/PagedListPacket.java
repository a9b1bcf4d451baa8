/*
 * Holds one page of a list result together with its paging numbers, descriptive text, an enabled
 * flag, tags, a managed department, and separate favourite and group KeywordGroup lists. All
 * members are plain get/set pairs that store references as given, with no checks tying pageIndex,
 * pageCount and totalCount together.
 */
package com.miraria.globalmessenger.client.packetver2;

import com.miraria.globalmessenger.provider.KeywordGroup;
import java.util.Vector;

import app.messenger.BaseItem;

public class PagedListPacket extends BaseItem
{
    private boolean enabled;
    /**
     * headers and entries are raw Vectors, so their element type is not checked here and readers
     * must cast each element.
     */
    private Vector headers;
    private int pageCount;
    private int pageIndex;
    private Vector entries;
    private Vector<String> tags;
    private String title;
    private String url;

    public void setTitle(String s)
    {
        title = s;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public Vector getHeaders()
    {
        return headers;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String s)
    {
        url = s;
    }

    public void setEntries(Vector vector)
    {
        entries = vector;
    }

    public void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    public void setPageCount(int i)
    {
        pageCount = i;
    }

    /**
     * The Vector is kept by reference, so changes the caller makes afterwards show through
     * getTags.
     */
    public void setTags(Vector<String> vector)
    {
        tags = vector;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public String getTitle()
    {
        return title;
    }

    public Vector<String> getTags()
    {
        return tags;
    }

    public void setHeaders(Vector vector)
    {
        headers = vector;
    }

    public void setPageIndex(int i)
    {
        pageIndex = i;
    }

    public Vector getEntries()
    {
        return entries;
    }

    public int getPageCount()
    {
        return pageCount;
    }

    /**
     * favourites and groups are distinct lists; filling one leaves the other null until it is set.
     */
    private Vector<KeywordGroup> favourites;

    public Vector<KeywordGroup> getFavourites() {
        return favourites;
    }

    public void setFavourites(Vector<KeywordGroup> favourites) {
        this.favourites = favourites;
    }

    private Vector<KeywordGroup> groups;

    public Vector<KeywordGroup> getGroups() {
        return groups;
    }

    public void setGroups(Vector<KeywordGroup> groups) {
        this.groups = groups;
    }

    private String managedDept;

    public String getManagedDept() {
        return managedDept;
    }

    public void setManagedDept(String managedDept) {
        this.managedDept = managedDept;
    }

    /**
     * totalCount is stored separately from the size of entries, so the two can differ.
     */
    private int totalCount;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
