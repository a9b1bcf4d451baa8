package com.garteno.lib.widget.popupmenuchat;

public class TagItem {
    private int id;
    private String name;
    /**
     * The name argument is ignored; name stays null until setName is called.
     */
    public TagItem(int id, String name) {
        this.id = id;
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
