package parcel;

import android.os.Parcelable;

/**
 * Stand-in for Google Play services' AbstractSafeParcelable (play-services-basement internals the
 * ads error parcel in ads/error extends; the ads SDK is not used here): a Parcelable without
 * special contents.
 */
public abstract class ParcelableBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
