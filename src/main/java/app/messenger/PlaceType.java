/*
 * Lists four place categories, each carrying the lowercase label string used for it.
 */
package app.messenger;

public enum PlaceType {

    GEOCODE("geocode"),

    ADDRESS("address"),

    ESTABLISHMENT( "establishment"),

    NO_TYPE("no_type");

    private final String label;

    private PlaceType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public static PlaceType fromIndex(int index)
    {
        // The index is the declaration order, 0 GEOCODE to 3 NO_TYPE; any other value throws
        // ArrayIndexOutOfBoundsException.
        return PlaceType.values()[index];
    }
}
