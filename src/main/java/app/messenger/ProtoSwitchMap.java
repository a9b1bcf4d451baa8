/*
 * Holds two lookup tables from enum ordinals to case numbers. The first is indexed by a
 * WireFormat.JavaType ordinal and gives 1 for BYTE_STRING, 2 for MESSAGE and 3 for STRING. The
 * second is indexed by a FieldKind ordinal and gives 1 for MAP, 2 for VECTOR and 3 for SCALAR. Any
 * constant not listed keeps the value 0.
 */
package app.messenger;

final class ProtoSwitchMap {
    static final int[] $SwitchMap$app$messenger$FieldKind = new int[com.google.protobuf.WireFormat.JavaType.values().length];
    static final int[] $SwitchMap$app$messenger$CollectionKind;

    static {
        // Catching NoSuchFieldError leaves a missing constant's slot at 0 instead of failing class
        // initialization.
        try {
            $SwitchMap$app$messenger$FieldKind[com.google.protobuf.WireFormat.JavaType.BYTE_STRING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$messenger$FieldKind[com.google.protobuf.WireFormat.JavaType.MESSAGE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$messenger$FieldKind[com.google.protobuf.WireFormat.JavaType.STRING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // The table is sized from FieldKind.values(), so every FieldKind ordinal has a slot.
        $SwitchMap$app$messenger$CollectionKind = new int[FieldKind.values().length];
        try {
            $SwitchMap$app$messenger$CollectionKind[FieldKind.MAP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$messenger$CollectionKind[FieldKind.VECTOR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$messenger$CollectionKind[FieldKind.SCALAR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
