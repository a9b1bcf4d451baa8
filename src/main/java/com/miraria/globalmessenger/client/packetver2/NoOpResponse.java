/*
 * Response item holding one string through getItem and setItem; onResponse ignores the message it
 * receives.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class NoOpResponse extends BaseItem {
    public void onResponse(String message) {
    }

    private String item;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }
}
