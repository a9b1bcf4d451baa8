/*
 * Wraps a single text string in a BaseItem so it can travel wherever a BaseItem is expected.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class TextItem extends BaseItem
{
    private String text;

    public String getText()
    {
        return text;
    }

    public void setText(String s)
    {
        text = s;
    }
}
