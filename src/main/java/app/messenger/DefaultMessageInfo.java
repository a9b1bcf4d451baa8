/*
 * Subclass of BaseItem that adds no fields or behaviour.
 */
package app.messenger;

public class DefaultMessageInfo extends BaseItem {

}
