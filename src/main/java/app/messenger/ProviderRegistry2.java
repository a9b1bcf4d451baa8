/*
 * Keys keyword groups by getKey; a later group with the same key replaces the earlier one.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.KeywordGroup;

import java.util.HashMap;

public class ProviderRegistry2 extends HashMap<String, KeywordGroup> {

    public void register(KeywordGroup rule) {
        put(rule.getKey(), rule);
    }
}
