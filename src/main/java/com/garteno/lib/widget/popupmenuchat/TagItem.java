/*
 * Holder pairing a fixed numeric id with a name that can be changed after construction.
 */
package com.garteno.lib.widget.popupmenuchat;

public class TagItem {
    private int id;
    private String name;
    public TagItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
