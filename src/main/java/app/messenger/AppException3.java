/*
 * A checked exception type that adds no members to Exception.
 */
package app.messenger;

public class AppException3 extends Exception {
}
