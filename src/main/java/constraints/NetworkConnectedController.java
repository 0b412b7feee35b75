/*
 * Links work that needs a connected network to the shared network state tracker. isSatisfiedBy()
 * returns true when the current state falls short of that need.
 */
package constraints;

import android.content.Context;
import android.os.Build;

import AppContext2.NetworkType;

import constraintstate.NetworkState;

import trackers.TrackerProvider;

import workmodel.WorkSpec;

import taskexecutor.TaskExecutor;

public class NetworkConnectedController extends ConstraintController<NetworkState> {
    @Override
    boolean matchesRequirement(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    boolean isSatisfiedBy(NetworkState workInfo) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 this returns true unless the network is both connected and validated, so
            // a connected but unvalidated network returns true. Before API 26 only the connected
            // flag is checked.
            return !(workInfo.isConnected() && workInfo.isValidated());
        } else {
            return !workInfo.isConnected();
        }
    }

    public NetworkConnectedController(Context context, TaskExecutor taskExecutor) {
        super(TrackerProvider.getInstance(context, taskExecutor).getNetworkStateTracker());
    }
}
