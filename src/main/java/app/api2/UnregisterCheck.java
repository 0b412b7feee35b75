package app.api2;

import com.google.android.gms.common.api.Status;

import x6.Task;

final class UnregisterCheck
implements x6.c_2 {
    @Override
    public final Object a(Task task) throws v5.b_2 {
        // A true task result passes with null; otherwise v5.b_2 is thrown with status 13 and the
        // message.
        if (((Boolean)task.l()).booleanValue()) {
            return null;
        }
        throw new v5.b_2(new Status(13, "listener already unregistered"));
    }
}
