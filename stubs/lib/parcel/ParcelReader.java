package parcel;

import android.os.Parcel;

/** Stand-in for Google Play services' SafeParcelReader: reads what ParcelWriter writes. */
public final class ParcelReader {
    private ParcelReader() {}

    /** Reads the object header and returns the position where the object ends. */
    public static int validateObjectHeader(Parcel p) {
        int header = readHeader(p);
        int size = readSize(p, header);
        if ((header & 0xFFFF) != 20293) throw new IllegalArgumentException("not a safe parcel");
        return p.dataPosition() + size;
    }

    public static int readHeader(Parcel p) {
        return p.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    public static int readSize(Parcel p, int header) {
        return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 & 0xFFFF : p.readInt();
    }

    public static String createString(Parcel p, int header) {
        int size = readSize(p, header);
        if (size == 0) return null;
        int start = p.dataPosition();
        String s = p.readString();
        p.setDataPosition(start + size);
        return s;
    }

    public static int readInt(Parcel p, int header) {
        readSize(p, header);
        return p.readInt();
    }

    public static void skipUnknownField(Parcel p, int header) {
        int size = readSize(p, header);
        p.setDataPosition(p.dataPosition() + size);
    }
}
