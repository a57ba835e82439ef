package ads.error;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.AdErrorMapper;

import client.ErrorInfo;

public final class ErrorParcel extends AbstractSafeParcelable {
    public final String message;
    public final int code;
    public static final Parcelable.Creator<ErrorParcel> CREATOR = new ErrorParcelCreator();

    ErrorParcel(String message, int code) {
        // A null message is stored as an empty string, so message is never null.
        this.message = message == null ? "" : message;
        this.code = code;
    }

    public static ErrorParcel fromThrowable(Throwable throwable) {
        ErrorInfo error = AdErrorMapper.toErrorInfo(throwable);
        // The code always comes from the mapped error; its message replaces the throwable's own
        // only when that is null or empty.
        String message = TextUtils.isEmpty(throwable.getMessage()) ? error.message : throwable.getMessage();
        return new ErrorParcel(message, error.code);
    }

    public final ErrorDetails toDetails() {
        return new ErrorDetails(message, code);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // finishObjectHeader needs the offset returned here, so field writes must stay between the two
        // calls; ids 1 and 2 name message and code.
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, this.message, false);
        SafeParcelWriter.writeInt(dest, 2, this.code);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
