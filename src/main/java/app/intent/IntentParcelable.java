package app.intent;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentParcelable extends y5.a_2 {
    public static final Parcelable.Creator<IntentParcelable> CREATOR = new IntentParcelableCreator();

    Intent intent;

    public IntentParcelable(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return this.intent;
    }

    /**
     * The header value from the first call is passed to the last, so these three calls must stay
     * in this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = y5.c_2.a(parcel);
        // The intent is written as field 1, with the caller's flags passed through.
        y5.c_2.n(parcel, 1, this.intent, flags, false);
        y5.c_2.b(parcel, header);

    }
}
