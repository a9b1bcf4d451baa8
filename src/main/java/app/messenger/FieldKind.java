/*
 * Enumerates four field kinds, each given a repeated flag when constructed.
 */
package app.messenger;

enum FieldKind {
    SCALAR(false),
    VECTOR(true),
    PACKED_VECTOR(true),
    MAP(false);

    private FieldKind(boolean repeated) {
    }
}
