package parcel;

import android.os.Parcel;

/**
 * Stand-in for Google Play services' SafeParcelWriter (see ParcelableBase). Writes the same layout:
 * an object header (0xFFFF0000 | 20293, then the object's size), and per field a header
 * (size << 16 | id, or 0xFFFF0000 | id followed by the size) and the value. ParcelReader reads it.
 */
public final class ParcelWriter {
    private ParcelWriter() {}

    private static int beginField(Parcel p, int id) {
        p.writeInt(0xFFFF0000 | id);
        p.writeInt(0);
        return p.dataPosition();
    }

    private static void finishField(Parcel p, int start) {
        int end = p.dataPosition();
        p.setDataPosition(start - 4);
        p.writeInt(end - start);
        p.setDataPosition(end);
    }

    public static int beginHeader(Parcel p) {
        return beginField(p, 20293);
    }

    public static void finishHeader(Parcel p, int start) {
        finishField(p, start);
    }

    public static void writeString(Parcel p, int id, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) p.writeInt(id); // size 0
            return;
        }
        int start = beginField(p, id);
        p.writeString(value);
        finishField(p, start);
    }

    public static void writeInt(Parcel p, int id, int value) {
        p.writeInt(4 << 16 | id);
        p.writeInt(value);
    }
}
