/*
 * Supplies a handler that shows a widget's help text in an alert dialog. setActivity must be
 * called before showDialog, because the dialog is built on that Activity. The prompt becomes the
 * title, and the help text is rendered as HTML in a WebView placed in the dialog body.
 */
package app.widget2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.webkit.WebView;

import app.form.Widget;
import app.form.ui.WidgetMarker;

public class DialogProvider
{

    public DialogHandler createHandler()
    {
        return new AlertDialogHandler();
    }

    public interface ActivityAware extends WidgetMarker
    {
        void setActivity(Activity activity);
    }

    public interface DialogShower extends WidgetMarker
    {
        void showDialog(Widget widget);
    }

    public interface DialogHandler extends DialogShower, ActivityAware
    {

    }

    class AlertDialogHandler implements DialogHandler
    {
        Activity activity;

        @Override
        public void showDialog(Widget widget)
        {
            // Calling showDialog before setActivity, or after setting null, throws
            // ActivityNotFoundException instead of building a dialog.
            if (activity == null)
            {
                throw new ActivityNotFoundException();
            }

            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(widget.getPrompt())
                .setNegativeButton("OK", null).create();
            WebView wv = new WebView(dialog.getContext());
            wv.loadData(widget.getHelpText(), "text/html", "utf-8");
            // Adds 20 pixels of spacing left and right of the WebView and none above or below.
            dialog.setView(wv, 20, 0, 20, 0);
            dialog.show();
        }

        @Override
        public void setActivity(Activity activity)
        {
            this.activity = activity;
        }
    }
}
