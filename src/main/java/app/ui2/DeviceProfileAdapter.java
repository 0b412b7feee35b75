/*
 * Renders each FieldValue as a scan button. Its enabled state comes from isVisible, its label
 * shows a value or a start/stop prompt plus an elapsed-seconds suffix, and its left icon marks
 * required entries. selectPosition, resetAll and selectAll rewrite the visible flag and timestamp
 * on the entries, and resetAll also clears editing. When the list is not empty, each of them then
 * refreshes the whole list. Clicks on enabled buttons go to the OnScanClickListener with the entry
 * and its position.
 */
package app.ui2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.form.FieldValue;
import app.util.AppUtils2;

import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;

public class DeviceProfileAdapter extends RecyclerView.Adapter<DeviceProfileAdapter.ScanButtonHolder> {


    public ArrayList<FieldValue> devices = null;
    /**
     * Taken from the parent in onCreateViewHolder and used in onBindViewHolder to load the scanner
     * drawable, so it is set before any bind.
     */
    private Context context = null;

    public DeviceProfileAdapter(ArrayList<FieldValue> devices) {
        this.devices = devices;
    }

    @Override
    public DeviceProfileAdapter.ScanButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_profile, null);
        this.context = parent.getContext();
        return new DeviceProfileAdapter.ScanButtonHolder(view);
    }

    @Override
    public void onBindViewHolder(ScanButtonHolder holder, int position) {
        // A positive timestamp becomes a suffix such as " 12 s", so value "ABC" shows as "ABC 12
        // s". Zero or less adds nothing.
        String timeText = "";
        if (devices.get(position).getTimestamp() > 0) {
            timeText = " " + devices.get(position).getTimestamp() + " s";
        }
        if (devices.get(position).isVisible()) {
            // Enabled
            holder.button.setBackgroundResource(R.drawable.tap_to_scan_rounded_button);
            holder.button.setEnabled(true);
            holder.button.setText(devices.get(position).getHint() + timeText);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanListener != null) {
                        scanListener.onScanClick(devices.get(position), position);
                    }
                }
            });
            if (devices.get(position).getRequired()) {
                // setCompoundDrawables needs explicit bounds, so the drawable is first sized to
                // its intrinsic width and height.
                Drawable imgCancelEnable = context.getResources().getDrawable(R.drawable.ic_qr_code_scanner);
                imgCancelEnable.setBounds(0, 0, imgCancelEnable.getIntrinsicWidth(), imgCancelEnable.getIntrinsicHeight());
                holder.button.setCompoundDrawables(imgCancelEnable, null, null, null);
            } else {
                holder.button.setCompoundDrawables(null, null, null, null);
            }
            // Check is edit or not
            if (devices.get(position).isEditing()) {
                // While editing, the label shows the default value or "Stop Scan", and otherwise
                // the value or "Start Scan". Either choice replaces the hint text set above.
                holder.button.setText(!AppUtils2.isBlank(devices.get(position).getDefaultValue()) ? devices.get(position).getDefaultValue() + timeText : "Stop Scan");
            } else {
                holder.button.setText(!AppUtils2.isBlank(devices.get(position).getValue()) ? devices.get(position).getValue() + timeText : "Start Scan");
            }
        } else {
            // disabled
            holder.button.setBackgroundResource(R.drawable.tap_to_scan_rounded_button_disabled);
            holder.button.setEnabled(false);
            // A disabled required entry keeps whatever left icon the button already has; only
            // non-required entries have it cleared here.
            if (!devices.get(position).getRequired()) {
                holder.button.setCompoundDrawables(null, null, null, null);
            }
            // Check is edit or not
            if (devices.get(position).isEditing()) {
                holder.button.setText(!AppUtils2.isBlank(devices.get(position).getDefaultValue()) ? devices.get(position).getDefaultValue() + timeText : "Stop Scan");
            } else {
                holder.button.setText(!AppUtils2.isBlank(devices.get(position).getValue()) ? devices.get(position).getValue() + timeText : "Start Scan");
            }
        }
    }

    @Override
    public int getItemCount() {
        return devices != null ? devices.size() : 0;
    }

    /**
     * Enables only the entry at index and zeroes the timestamps of the others. That entry's own
     * timestamp and every editing flag stay as they are. An index outside the list disables all
     * entries.
     */
    public void selectPosition(int index) {
        if (devices != null && devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                FieldValue fieldValue = devices.get(i);
                if (i == index) {
                    fieldValue.setVisible(true);
                } else {
                    fieldValue.setTimestamp(0);
                    fieldValue.setVisible(false);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Enables every entry, zeroes its timestamp and ends editing, so each label falls back to its
     * value or "Start Scan".
     */
    public void resetAll() {
        if (devices != null && devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                FieldValue fieldValue = devices.get(i);
                fieldValue.setTimestamp(0);
                fieldValue.setVisible(true);
                fieldValue.setEditing(false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Works like resetAll but keeps each entry's editing flag.
     */
    public void selectAll() {
        if (devices != null && devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                FieldValue fieldValue = devices.get(i);
                fieldValue.setTimestamp(0);
                fieldValue.setVisible(true);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Compares titles with equals, so the first entry with the same title wins. Returns -1 when
     * nothing matches or the list is null or empty.
     */
    public int indexOfDevice(FieldValue device) {
        if (devices != null && devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getTitle().equals(device.getTitle())) {
                    return i;
                }
            }
        }
        return -1;
    }

    class ScanButtonHolder extends RecyclerView.ViewHolder {
        Button button;

        public ScanButtonHolder(View view) {
            super(view);
            button = view.findViewById(R.id.btnDeviceProfile);
        }
    }

    public interface OnScanClickListener {
        void onScanClick(FieldValue item, int itemIndex);
    }

    private DeviceProfileAdapter.OnScanClickListener scanListener;

    public void setScanListener(DeviceProfileAdapter.OnScanClickListener scanListener) {
        this.scanListener = scanListener;
    }
}
