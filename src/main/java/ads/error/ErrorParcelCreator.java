package ads.error;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/** Reads back what ErrorParcel.writeToParcel writes: field 1 the message, field 2 the code. */
final class ErrorParcelCreator implements Parcelable.Creator<ErrorParcel> {
    @Override
    public ErrorParcel createFromParcel(Parcel source) {
        int end = ParcelReader.validateObjectHeader(source);
        String message = null;
        int code = 0;
        while (source.dataPosition() < end) {
            int header = ParcelReader.readHeader(source);
            switch (ParcelReader.getFieldId(header)) {
                case 1: message = ParcelReader.createString(source, header); break;
                case 2: code = ParcelReader.readInt(source, header); break;
                default: ParcelReader.skipUnknownField(source, header);
            }
        }
        return new ErrorParcel(message, code);
    }

    @Override
    public ErrorParcel[] newArray(int size) {
        return new ErrorParcel[size];
    }
}
