/*
 * Shows Android dialogs for an AlertData and routes button presses back to widget or panel
 * listeners. showOkDialog and showConfirmDialog decide from the alert alone. showActionDialog
 * builds up to three buttons from the alert's action key and the panel's subtitle and title. Panel
 * callbacks reach the panel through a WeakReference, and each one first clears the panel's state
 * and may then show, refresh, hide or dismiss it.
 */
package app.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalretix.digitalclipboard.R;

import java.lang.ref.WeakReference;

import app.state.PanelView;
import app.util.AppUtils;
import app.widget3.WidgetChangeListener;
import app.widget3.WidgetVisibilityListener;

public class AlertHelper {


    public static void showOkDialog(Context context, AlertData alertData, WeakReference<WidgetChangeListener> listenerRef) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(alertData.getTitle());
        // Not cancelable, so a back press or an outside touch cannot close it; only OK closes it,
        // and OK is the press that triggers notifyChanged.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(alertData.getMessage());
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Does nothing if no reference was passed or its listener has already been
                // collected.
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().notifyChanged();
                }
            }
        });
        alertDialog.show();
    }

    public static void showConfirmDialog(Context context, AlertData alertData, final WidgetVisibilityListener listener) {
        // Type 1 gets OK and Cancel, and only OK calls onShow; types 2 and 3 get a single OK with
        // no callback; any other type shows nothing.
        if (alertData.getType() == 1) {
            AppUtils.showTwoButtonDialog(context, alertData.getTitle(), alertData.getMessage(), R.string.ok, R.string.alert_dialog_cancel, true, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    listener.onShow();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        } else if (alertData.getType() == 2 || alertData.getType() == 3) {
            AppUtils.showAlertDialog(context, alertData.getTitle(), alertData.getMessage(), context.getResources().getString(R.string.ok));
        }
    }

    public static void showActionDialog(Context context, AlertData alertData, PanelView panel) {
        if (panel != null) {
            // Weak, so pending dialog callbacks do not keep the panel alive; each handler checks
            // that the panel still exists before using it.
            WeakReference<PanelView> weakReference = new WeakReference<PanelView>(panel);
            DialogInterface.OnClickListener onNext = null;
            String nextLabel = null;

            // The extra button appears only for the action key "warning", labelled with the
            // panel's subtitle, which handleNavigation later matches to pick its action.
            boolean hasActionKey = alertData.getActionKey().equals("warning");
            if (hasActionKey) {
                final String subtitle = panel.getSubtitle(); // sub title indicate next
                nextLabel = subtitle;
                onNext = (dialog, which) -> {
                    handleNavigation(weakReference, subtitle, dialog, which);
                };
            }

            String negtiveTitle = panel.getPanelTitle();
            // A null panel title also leaves the cancel listener null.
            DialogInterface.OnClickListener onCancel = negtiveTitle == null ? null : (dialog, which) -> {
                    handleCancel(weakReference, dialog, which);
                };

            AppUtils.createDialog(context, alertData.getTitle(), alertData.getMessage(), "ok",
                    nextLabel, negtiveTitle, true,
                    (dialog, which) -> {
                        handleDismiss(weakReference, dialog, which);
                    },
                    onNext,
                    onCancel);


        } else if (alertData != null) {
            // Without a panel, this falls back to a plain OK alert with no callback.
            AppUtils.showAlertDialog(context, alertData.getTitle(), alertData.getMessage(), context.getResources().getString(R.string.ok));
        }
    }

    private static void handleDismiss(WeakReference<PanelView> weakReference, DialogInterface dialog, int which) {
        if (weakReference.get() != null) {
            weakReference.get().clearState();
        }
    }

    private static void handleCancel(WeakReference<PanelView> weakReference, DialogInterface dialog, int which) {
        if (weakReference.get() != null) {
            weakReference.get().clearState();
            weakReference.get().showPanel();
        }
    }

    private static void handleNavigation(WeakReference<PanelView> weakReference, String nextLabel, DialogInterface dialog, int which) {
        if (weakReference.get() != null) {
            weakReference.get().clearState();
            // For example, subtitle "Next" refreshes the view, "Submit" hides the panel, and any
            // other text dismisses the dialog; the state is cleared first in all three cases.
            if(nextLabel.equals("Next")) {
                weakReference.get().refreshView();
            }else if(nextLabel.equals("Submit")) {
                weakReference.get().hidePanel();
            }else {
                weakReference.get().dismissDialog();
            }
        }
    }
}
