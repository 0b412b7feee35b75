/*
 * Links work that needs a metered network to the shared network state tracker. isSatisfiedBy()
 * returns true when the current state falls short.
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

public class NetworkMeteredController extends ConstraintController<NetworkState> {

    /**
     * Log tag built through Logger's prefix helper, used for the warning below.
     */
    private static final String tag = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(
            Context context,
            TaskExecutor taskExecutor) {
        super(TrackerProvider.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean matchesRequirement(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    boolean isSatisfiedBy(NetworkState workInfo) {
        // Before API 26 the metered flag is not used: the method logs a warning and returns true
        // only when disconnected. From API 26 it returns true unless the network is connected and
        // metered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.get().warning(tag, "Metered network constraint is not supported before API 26, only checking for connected state.");
            return !workInfo.isConnected();
        }

        return !(workInfo.isConnected() && workInfo.isMetered());
    }
}
