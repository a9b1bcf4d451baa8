/*
 * Contract for objects that re-apply the current theme when called.
 */
package com.miraria.core.widget.theme;

public interface IThemeDynamic {
	public void applyTheme();
}
