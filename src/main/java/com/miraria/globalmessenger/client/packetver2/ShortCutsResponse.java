/*
 * Holds the ShortCut entries of a shortcuts reply, each a name and a URL; the list starts as an
 * empty Vector, not null.
 */
package com.miraria.globalmessenger.client.packetver2;

import androidx.annotation.Nullable;

import java.util.Vector;

import app.messenger.BaseItem;

public class ShortCutsResponse extends BaseItem {

    private Vector<ShortCut> shortCutsList = new Vector<>();

    public Vector<ShortCut> getShortCutsList() {
        return shortCutsList;
    }

    public void setShortCutsList(Vector<ShortCut> shortCutsList) {
        this.shortCutsList = shortCutsList;
    }

    public static class ShortCut {
        private String name;
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof ShortCut) {
                ShortCut o = (ShortCut) obj;
                // Only URLs are compared and names are ignored, so contains or indexOf on the list
                // matches a shortcut by URL alone.
                return url.equals(o.url);
            }
            // For any other object Object.equals compares identity, which is false here because
            // obj is not a ShortCut.
            return super.equals(obj);
        }

        public static final String SOP_URL = "SOP_URL";
    }
}
