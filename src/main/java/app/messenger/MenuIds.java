/*
 * Holds the menu_media_chooser id as a compile-time constant.
 */
package app.messenger;

public final class MenuIds {

    public static final int menu_media_chooser = 2131558424;
}
