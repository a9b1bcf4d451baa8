/*
 * Writes typed fields into a Parcel in a tagged layout that lets a reader skip fields it does not
 * know. Each field starts with an int whose low 16 bits hold the field id and whose high 16 bits
 * hold the byte size. Variable-length values write a placeholder header and their data, then
 * patchSize backfills the real size. A whole object is framed the same way, with beginObjectHeader
 * before its fields and endObjectHeader after them. A null value writes either a zero-size header
 * or nothing, depending on nullSafe.
 */
package app.messenger;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelUtil {

    /**
     * Sizes up to 65534 fit in the header int itself. For 65535 and above, the high half is set to
     * all ones and the size goes in a following int. For example, field 3 with size 4 gives
     * 0x00040003.
     */
    private static void writeHeader(Parcel out, int field, int size) {
        if (size >= 65535) {
            out.writeInt(field | 0xffff0000);
            out.writeInt(size);
        } else {
            out.writeInt(field | (size << 16));
        }
    }

    /**
     * Returns the position just after the placeholder; the caller must pass it to endObjectHeader
     * once all fields are written.
     */
    public static int beginObjectHeader(Parcel out) {
        return writeHeaderPlaceholder(out, 20293);
    }

    /**
     * start is the position after the size int, so the size is written at start - 4 and counts
     * only the bytes after it. The position is then restored to end so writing can continue. For
     * example, a header at 0 gives start 8, and data ending at 28 stores 20 at offset 4.
     */
    private static void patchSize(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }

    public static void endObjectHeader(Parcel out, int start) {
        patchSize(out, start);
    }

    public static void writeBoolean(Parcel out, int field, boolean value) {
        writeHeader(out, field, 4);
        out.writeInt(value ? 1 : 0);
    }

    /**
     * Always uses the long form, with an all-ones high half and a separate size int, because the
     * size is not yet known. It returns the position where the data begins.
     */
    private static int writeHeaderPlaceholder(Parcel out, int field) {
        out.writeInt(field | 0xffff0000);
        out.writeInt(0);
        return out.dataPosition();
    }

    public static void writeBooleanObject(Parcel out, int field, Boolean value, boolean nullSafe) {
        // With nullSafe false a null writes nothing at all, so the field is absent rather than
        // present with size 0.
        if (value == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            writeHeader(out, field, 4);
            out.writeInt(value ? 1 : 0);
        }
    }

    public static void writeByte(Parcel out, int field, byte value) {
        // A byte occupies a full 4-byte int slot, which matches the size in the header.
        writeHeader(out, field, 4);
        out.writeInt(value);
    }

    public static void writeInt(Parcel out, int field, int value) {
        writeHeader(out, field, 4);
        out.writeInt(value);
    }

    public static void writeLong(Parcel out, int field, long value) {
        writeHeader(out, field, 8);
        out.writeLong(value);
    }

    public static void writeLongObject(Parcel out, int field, Long value, boolean nullSafe) {
        if (value == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            writeHeader(out, field, 8);
            out.writeLong(value);
        }
    }

    public static void writeFloat(Parcel out, int field, float value) {
        writeHeader(out, field, 4);
        out.writeFloat(value);
    }

    public static void writeFloatObject(Parcel out, int field, Float value, boolean nullSafe) {
        if (value == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            writeHeader(out, field, 4);
            out.writeFloat(value);
        }
    }

    public static void writeDouble(Parcel out, int field, double value) {
        writeHeader(out, field, 8);
        out.writeDouble(value);
    }

    public static void writeDoubleObject(Parcel out, int field, Double value, boolean nullSafe) {
        if (value == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            writeHeader(out, field, 8);
            out.writeDouble(value);
        }
    }

    public static void writeString(Parcel out, int field, String value, boolean nullSafe) {
        if (value == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            int start = writeHeaderPlaceholder(out, field);
            out.writeString(value);
            patchSize(out, start);
        }
    }

    public static void writeStrongBinder(Parcel out, int field, IBinder binder, boolean nullSafe) {
        if (binder == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            int start = writeHeaderPlaceholder(out, field);
            out.writeStrongBinder(binder);
            patchSize(out, start);
        }
    }

    public static void writeParcelable(Parcel out, int field, Parcelable value, int parcelFlags, boolean nullSafe) {
        if (value == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            int start = writeHeaderPlaceholder(out, field);
            value.writeToParcel(out, parcelFlags);
            patchSize(out, start);
        }
    }

    public static void writeBundle(Parcel out, int field, Bundle bundle, boolean nullSafe) {
        if (bundle == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            int start = writeHeaderPlaceholder(out, field);
            out.writeBundle(bundle);
            patchSize(out, start);
        }
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel out, int field, T[] array, int parcelFlags, boolean nullSafe) {
        if (array == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            int start = writeHeaderPlaceholder(out, field);
            int count = array.length;
            out.writeInt(count);
            // Writes the element count, then for each element either a bare 0 for null or a
            // length-prefixed nested parcelable.
            for (int i = 0; i < count; ++i) {
                Parcelable item = array[i];
                if (item == null) {
                    out.writeInt(0);
                } else {
                    writeNestedParcelable(out, item, parcelFlags);
                }
            }
            patchSize(out, start);
        }
    }

    public static void writeStringList(Parcel out, int field, List<String> list, boolean nullSafe) {
        if (list == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            int start = writeHeaderPlaceholder(out, field);
            out.writeStringList(list);
            patchSize(out, start);
        }
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel out, int field, List<T> list, boolean nullSafe) {
        if (list == null) {
            if (nullSafe) {
                writeHeader(out, field, 0);
            }
        } else {
            int start = writeHeaderPlaceholder(out, field);
            int count = list.size();
            out.writeInt(count);
            for (int i = 0; i < count; ++i) {
                Parcelable item = list.get(i);
                if (item == null) {
                    out.writeInt(0);
                } else {
                    // List elements are written with flags 0, whereas the array variant passes
                    // parcelFlags through.
                    writeNestedParcelable(out, item, 0);
                }
            }
            patchSize(out, start);
        }
    }

    /**
     * Writes 1 as a placeholder int, writes the value, then overwrites that int with the value's
     * byte length, so each non-null element is prefixed by its size.
     */
    private static <T extends Parcelable> void writeNestedParcelable(Parcel p, T value, int parcelFlags) {
        int placeholder = p.dataPosition();
        p.writeInt(1);
        int start = p.dataPosition();
        value.writeToParcel(p, parcelFlags);
        int end = p.dataPosition();
        p.setDataPosition(placeholder);
        p.writeInt(end - start);
        p.setDataPosition(end);
    }
}
