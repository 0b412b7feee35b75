package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

/**
 * A small error box: a message and an OK button (the custom_error_dialogbox layout). The OK
 * button dismisses the dialog unless the caller sets its own listener.
 */
public class ErrorDialog2 extends Dialog {

    private final TextView messageView;
    private final Button okButton;

    public ErrorDialog2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_error_dialogbox);
        messageView = findViewById(R.id.alert_msg);
        okButton = findViewById(R.id.btnok);
        okButton.setOnClickListener(v -> dismiss());
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setOkListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }
}
