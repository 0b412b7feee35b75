/*
 * Wraps an Android Intent so it can travel in a Parcel using the safe-parcel format. writeToParcel
 * opens an object header, writes the intent as field 1 and closes the header. CREATOR rebuilds
 * instances on the reading side.
 */
package app.intent;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntentParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IntentParcelable> CREATOR = new IntentParcelableCreator();

    Intent intent;

    public IntentParcelable(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return this.intent;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Field id 1 is how the reader finds the intent. With writeNull false, a null intent is
        // left out of the parcel rather than written as a null entry.
        SafeParcelWriter.writeParcelable(parcel, 1, this.intent, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);

    }
}
