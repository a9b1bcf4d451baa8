package app.messenger;

import android.util.Log;

/**
 * Double-specific extension of {@link Flag}.
 */
final class DoubleFlag extends Flag<Double> {

    /**
     * Flag whose stored value is turned into a Double by parseValue.
     */
    DoubleFlag(FlagFactory factory, String name, Double defaultValue) {
        super(factory, name, defaultValue);
    }

    /**
     * Parses an object for a double value.
     *
     * <p> Accept {@link Double} and {@link Float} values as well as {@link String} representations of
     * them. Otherwise, logs an error and returns null.
     */
    private final Double parseDoubleValue(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }

        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }

        if (value instanceof String) {
            try {
                // Strings such as "1.5" parse. On failure the code falls through to the error log
                // and returns null.
                return Double.parseDouble((String) value);
            } catch (NumberFormatException nfe) {
            }
        }

        String name = super.getName();
        String valueText = String.valueOf(value);
        // The capacity is the 27-character fixed text plus the name and value lengths. For name
        // "x" and value "y", that gives 29.
        Log.e("PhenotypeFlag", new StringBuilder(27 + String.valueOf(name).length() + String.valueOf(valueText).length()).append("Invalid double value for ").append(name).append(": ").append(valueText).toString());
        return null;
    }

    @Override
    final Double parseValue(Object rawValue) {
        return parseDoubleValue(rawValue);
    }
}
