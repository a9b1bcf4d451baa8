/*
 * Immutable pair of strings with value equality and a matching hash code, where either part may be
 * null.
 */
package app.messenger;

public final class StringPair2 {
    public final String first;
    public final String second;

    public StringPair2(String first, String second) {
        this.first  = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StringPair2)) return false;

        StringPair2 that = (StringPair2) o;
        // A null part equals only a null part; a non-null part is compared with String.equals.
        if (first != null ? !first.equals(that.first)
                : that.first != null) return false;
        if (second != null ? !second.equals(that.second)
                : that.second != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (first != null ? first.hashCode() : 0);
        // Combines the parts as 31 times the first hash plus the second, with 0 for null. For
        // example, "a" and "b" give 31 × 97 + 98 = 3105, and two nulls give 0.
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }
}
