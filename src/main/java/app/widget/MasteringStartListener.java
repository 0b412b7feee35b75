/*
 * Confirms the mastering dialog by calling the fragment's startMastering, touching no other state.
 */
package app.widget;

import android.content.DialogInterface;

class MasteringStartListener implements DialogInterface.OnClickListener {
    final WidgetActionHandler handler;

    MasteringStartListener(WidgetActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.fragment.startMastering();
    }
}
