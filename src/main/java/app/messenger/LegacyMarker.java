/*
 * Empty interface with no members, marked deprecated, that only tags the types implementing it.
 */
package app.messenger;

@Deprecated
interface LegacyMarker {}
