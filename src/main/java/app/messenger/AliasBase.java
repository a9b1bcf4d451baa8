/*
 * Subclass of Stroke that declares no members of its own.
 */
package app.messenger;

public class AliasBase extends Stroke {
}
