/*
 * Links work that needs a network that is not roaming to the shared network state tracker.
 * isSatisfiedBy() returns true when the current state falls short.
 */
package constraints;

import android.content.Context;
import android.os.Build;

import AppContext2.Logger;
import AppContext2.NetworkType;

import constraintstate.NetworkState;

import trackers.TrackerProvider;

import workmodel.WorkSpec;

import taskexecutor.TaskExecutor;

public class NetworkNotRoamingController extends ConstraintController<NetworkState> {

    /**
     * Log tag built through Logger's prefix helper, used for the warning below.
     */
    private static final String tag = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(
            Context context,
            TaskExecutor taskExecutor) {
        super(TrackerProvider.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean matchesRequirement(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    boolean isSatisfiedBy(NetworkState workInfo) {
        // Before API 24 the roaming flag is ignored and only disconnection returns true. From API
        // 24, a connected but roaming network also returns true.
        if (Build.VERSION.SDK_INT < 24) {
            Logger.get().warning(tag, "Not-roaming network constraint is not supported before API 24, only checking for connected state.");
            return !workInfo.isConnected();
        }

        return !(workInfo.isConnected() && workInfo.isNotRoaming());
    }
}
