/*
 * Holds two int identifiers as compile-time constants, copied into each class that reads them when
 * that class is compiled.
 */
package com.garteno.multipleselection;

public final class MenuResIds {

    public static final int contextual_actions = 2131558400;
    public static final int multi_files_chooser_menu = 2131558449;
}
