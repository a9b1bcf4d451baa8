/*
 * Pairs a name with a LoginProvider and compares the pair by value, so it can serve as a hash key
 * or a set member. equals and hashCode both treat a null name or provider as equal only to another
 * null, which keeps the two methods consistent.
 */
package app.messenger;

public final class Category {
    public final String name;
    public final LoginProvider provider;

    public Category(String name, LoginProvider provider) {
        this.name = name;
        this.provider = provider;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Category)) {
            return false;
        }
        Category category = (Category) o;
        String str = this.name;
        if (str != null ? !str.equals(category.name) : category.name != null) {
            return false;
        }
        LoginProvider loginProvider = this.provider;
        LoginProvider loginProvider2 = category.provider;
        if (loginProvider != null ? !loginProvider.equals(loginProvider2) : loginProvider2 != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.name;
        int i = 0;
        // The result is the name's hash times 31 plus the provider's hash, with 0 used for any
        // null part; a null name and a null provider give 0.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        LoginProvider loginProvider = this.provider;
        if (loginProvider != null) {
            i = loginProvider.hashCode();
        }
        return hashCode + i;
    }
}
