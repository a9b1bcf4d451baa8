/*
 * Declares an empty interface with no methods in this package.
 */
package com.garteno.lib.widget.popupmenuchat.emoj;

public interface IEmoj {
}
