package app.api2;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class UnregisterCheck
implements Continuation<Boolean, Void> {
    @Override
    public final Void then(Task<Boolean> task) throws ApiException {
        // A true task result passes with null; otherwise ApiException is thrown with status 13 and
        // the message.
        if (task.getResult().booleanValue()) {
            return null;
        }
        throw new ApiException(new Status(CommonStatusCodes.ERROR, "listener already unregistered"));
    }
}
