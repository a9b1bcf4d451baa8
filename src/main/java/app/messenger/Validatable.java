/*
 * Contract with one check, isValid, reporting whether the object is valid.
 */
package app.messenger;

public interface Validatable {
    boolean isValid();
}
