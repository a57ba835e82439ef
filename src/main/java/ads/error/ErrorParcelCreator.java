/*
 * Rebuilds an ErrorParcel from a safe-parcel stream. It reads the object header to learn where the
 * object ends, then reads field-tagged entries up to that position, so the fields may come in any
 * order and unknown ids are skipped.
 */
package ads.error;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads back what ErrorParcel.writeToParcel writes: field 1 the message, field 2 the code. */
final class ErrorParcelCreator implements Parcelable.Creator<ErrorParcel> {
    @Override
    public ErrorParcel createFromParcel(Parcel source) {
        int end = SafeParcelReader.validateObjectHeader(source);
        String message = null;
        // These defaults stand when a field is absent, so an object without fields yields
        // ErrorParcel(null, 0).
        int code = 0;
        while (source.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: message = SafeParcelReader.createString(source, header); break;
                case 2: code = SafeParcelReader.readInt(source, header); break;
                default: SafeParcelReader.skipUnknownField(source, header);
            }
        }
        return new ErrorParcel(message, code);
    }

    @Override
    public ErrorParcel[] newArray(int size) {
        return new ErrorParcel[size];
    }
}
