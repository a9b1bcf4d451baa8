/*
 * Declares no members of its own, so it holds only what BaseItem defines.
 */
package app.messenger;

public class EmptyResult extends BaseItem {
}
