package app.messenger;

/**
 * An entry of a paged list (see PairHolder and ListState); it brings only equals and hashCode.
 */
public interface Item {
}
