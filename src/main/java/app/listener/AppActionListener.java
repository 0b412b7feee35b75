package app.listener;

import android.view.View;

/**
 * Shows the onboarding prompt that points at view (the first app tile).
 */
public interface AppActionListener {
    void showOnboarding(View view);
}
