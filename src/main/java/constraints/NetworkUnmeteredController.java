/*
 * Links work that needs an unmetered network to the shared network state tracker. isSatisfiedBy()
 * returns true when the network is disconnected or metered.
 */
package constraints;

import android.content.Context;
import android.os.Build;

import AppContext2.NetworkType;

import constraintstate.NetworkState;

import trackers.TrackerProvider;

import workmodel.WorkSpec;

import taskexecutor.TaskExecutor;

public class NetworkUnmeteredController extends ConstraintController<NetworkState> {

    public NetworkUnmeteredController(
            Context context,
            TaskExecutor taskExecutor) {
        super(TrackerProvider.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean matchesRequirement(WorkSpec workSpec) {
        // From API 30 (R), work asking for a temporarily unmetered network is handled here as
        // well. Below that level, only UNMETERED matches.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED);
    }

    @Override
    boolean isSatisfiedBy(NetworkState workInfo) {
        // There is no version split here: a connected, metered network returns true at every API
        // level.
        return !workInfo.isConnected() || workInfo.isMetered();
    }
}
