/*
 * Holds an account-related message as a KeywordGroup for the account plus a text body, and
 * getAction reads that same body back. Values pass through unchanged, with no checks.
 */
package com.miraria.globalmessenger.client.packetver2;

import com.miraria.globalmessenger.provider.KeywordGroup;

import app.messenger.BaseItem;

public class AccountMessage extends BaseItem
{
    private KeywordGroup account;
    private String body;

    public String getBody()
    {
        return body;
    }

    /**
     * The body is also what getAction returns.
     */
    public void setBody(String s)
    {
        body = s;
    }

    public KeywordGroup getAccount()
    {
        return account;
    }

    public void setAccount(KeywordGroup keywordgroup)
    {
        account = keywordgroup;
    }

    public void setTimestamp(long l)
    {
    }

    /**
     * The MODE of the group change, kept as the body.
     */
    public String getAction()
    {
        return body;
    }
}
