/*
 * Dialog fragment that shows a server-under-maintenance message and closes itself when the OK
 * button is tapped. onCreateView inflates the layout and onViewCreated then looks up ok_button in
 * that view and wires it to dismiss(), so the layout must contain that id.
 */
package app.afo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.zalretix.digitalclipboard.R;

public class MaintenanceFragment extends AppCompatDialogFragment {

    private Button okButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here: the fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.server_under_maintenance_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(this::onOkClicked);
    }

    private void onOkClicked(View view) {
        dismiss();
    }

    /**
     * No arguments Bundle is set, so the fragment carries no state to restore.
     */
    public static MaintenanceFragment newInstance() {
        return new MaintenanceFragment();
    }

}
