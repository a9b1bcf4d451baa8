/*
 * Holds a group name and its KeywordGroup provider as BaseItem data, through plain getters and
 * setters.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.KeywordGroup;

public class CompanyGroupResult extends BaseItem {
    private KeywordGroup provider;
    private String name;

    public CompanyGroupResult() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public KeywordGroup getProvider() {
        return provider;
    }

    public void setProvider(KeywordGroup provider) {
        this.provider = provider;
    }

    public void setVersion(long version) {
    }
}
