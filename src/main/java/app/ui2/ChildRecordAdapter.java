/*
 * Lists child records, each with a serial number, title, hint, an icon with an optional badge, an
 * error state, a highlight label and a status icon. setSelectedPosition marks one item as not
 * enabled, and bindRow draws such an item with a red background and a prompt to correct its
 * fields. The main icon comes from a local file in Axonator's storage directory when that file
 * exists, and otherwise from server paths on the item's source. Row clicks go to the
 * OnItemClickListener with the bound position. Delete clicks go through each holder to the
 * OnDeleteListener with the holder's adapter position.
 */
package app.ui2;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.input.Selection;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.validation.ElementInfo;
import app.listener.OnItemClickListener;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChildRecordAdapter extends RecyclerView.Adapter< ChildRecordAdapter.ChildRecordHolder> {
    private List<Selection> items;
    private boolean editable;
    private ChildRecordAdapter.OnDeleteListener deleteListener;
    /**
     * Titles of items that show the status label in bindHighlight; null shows the label on no row.
     */
    public ArrayList<String> highlightedIds;
    private int selectedPosition;

    /**
     * Enabled is the normal state. bindRow gives a disabled item the error background and message.
     */
    private void resetSelection() {
        // Mark every item as enabled
        for (Selection item : items) {
            item.setEnabled(true);
        }
    }
    /**
     * Does not notify the adapter, so rows show the new mark only after the caller refreshes them.
     * A position of -1 only clears the marks, and an empty list is left unmarked.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        resetSelection(); // Ensure only the new selected item is marked
        if(position != -1) {
            if (items.size()>0)
                 items.get(position).setEnabled(false);
        } // Mark the new selected item

    }

    public ChildRecordAdapter(List<Selection> items) {
        this.items = items;
    }


    @Override
    public void onBindViewHolder(@NonNull ChildRecordHolder holder, int position) {
        Selection item = items.get(position);
        holder.bindRow(item, editable, position);
        holder.bindHighlight(item, highlightedIds);
        // The click handler keeps the position from this bind. It reads the item listener on each
        // click, so setItemListener can be called after binding.
        holder.getRowView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
            }
        });
        // Passing the listener to the holder on every bind lets a later setDeleteListener reach
        // rows once they are rebound.
        holder.setDeleteListener(deleteListener);
    }

    @NonNull
    @Override
    public ChildRecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_child_record, null);
        return new ChildRecordAdapter.ChildRecordHolder(view);
    }

    public void setDeleteListener(ChildRecordAdapter.OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
    private OnItemClickListener listener;
    public void setItemListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public void setHighlightedIds(ArrayList<String> selectedIds) {
        highlightedIds = selectedIds;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ChildRecordHolder extends RecyclerView.ViewHolder {
        private TextView serialText;
        private ImageView taskIcon, deleteButton,choiceStatusIcon,errorIcon;
        private TextView titleText, dateTimeText, subtitleText, statusText,timeText;
        private View rowView;
        private  ChildRecordAdapter.OnDeleteListener deleteListener;
        private FrameLayout statusContainer;
        ChildRecordHolder(View layout) {
            super(layout);
            rowView=layout;
             titleText=layout.findViewById(R.id.tvTitle);
             subtitleText=layout.findViewById(R.id.tvSubTitle);
             timeText=layout.findViewById(R.id.txttime);
             dateTimeText=layout.findViewById(R.id.txtdateandtime);
             statusText = layout.findViewById(R.id.tvStatus);
             taskIcon=layout.findViewById(R.id.ivtask);
             deleteButton=layout.findViewById(R.id.deleteChildRecord);
             errorIcon = layout.findViewById(R.id.imageview_error);
             serialText = layout.findViewById(R.id.tvSerialNumber);
            statusContainer = layout.findViewById(R.id.choiceListStatusContainer);
                choiceStatusIcon = layout.findViewById(R.id.asset_object_choice_list_status);

            // Reads the holder's listener at click time and reports getAdapterPosition, the row's
            // current position rather than the one from its last bind.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteClick(getAdapterPosition());
                    }
                }
            });
        }


        /**
         * A blank path, or one containing data-collection.png, counts as a placeholder and is not
         * loaded. For example, "img/data-collection.png" is a placeholder and "img/pump.png" is
         * not.
         */
        public boolean isDefaultImage(String image){
            if(AppUtils2.isBlank(image))
                return true;
            return image.contains("data-collection.png");
        }
          public void bindRow(Selection item, boolean editable, int position) {
              // Serial numbers are 1-based, so position 0 shows "1".
              serialText.setText(String.valueOf(position+1));
              titleText.setText(AppUtils2.isBlank(item.getSubtitle()) ? "Untitled" : item.getSubtitle());
              subtitleText.setText(item.getHint());

              // The local file name is the item's text, or getFallbackFileName when the text is
              // blank.
              String fileName = AppUtils2.isBlank(item.getText()) ? item.getFallbackFileName() : item.getText();
              String filePath = Axonator.getStorageDirectory() + File.separator + fileName;
              File file = new File(filePath);
              // Resetting the main icon to the default and hiding the badge first means a recycled
              // holder does not keep the previous row's images when no branch below loads new
              // ones.
              ImageLoader.getInstance().loadUrl(null, R.drawable.ic_default_form, taskIcon);
              statusContainer.setVisibility(View.GONE);

              // A local file takes precedence for the main icon. The form origin image still
              // becomes the badge when it is not a placeholder.
              if (file.exists()) {
                  // Load from local storage
                  ImageLoader.getInstance().loadFile(file, R.drawable.ic_default_form, taskIcon);
                  if(!isDefaultImage(item.getSource().getFormOrigin())){
                      ImageLoader.getInstance().loadUrl(AppUtils.baseUrl + item.getSource().getFormOrigin(), R.drawable.ic_default_form, choiceStatusIcon);
                      statusContainer.setVisibility(View.VISIBLE);
                  }else{
                      statusContainer.setVisibility(View.GONE);
                  }
              } else {
                  // Load from server
                  String imageUrl = AppUtils.apiV2Url;
                  // From the server, the large image becomes the main icon and the small one goes
                  // into the badge. If only the small image exists, it becomes the main icon and
                  // the badge is hidden. If both are placeholders, the default icon is shown.
                  if (item.getSource() != null) {
                      if (!isDefaultImage(item.getSource().getPicture())) {
                          ImageLoader.getInstance().loadUrl(AppUtils.baseUrl + item.getSource().getPicture(), R.drawable.ic_default_form, taskIcon);
                          if(!isDefaultImage(item.getSource().getFormOrigin())){
                              ImageLoader.getInstance().loadUrl(AppUtils.baseUrl + item.getSource().getFormOrigin(), R.drawable.ic_default_form, choiceStatusIcon);
                              statusContainer.setVisibility(View.VISIBLE);
                          }else{
                              statusContainer.setVisibility(View.GONE);
                          }
                      } else if(!isDefaultImage(item.getSource().getFormOrigin())){
                          ImageLoader.getInstance().loadUrl(AppUtils.baseUrl + item.getSource().getFormOrigin(), R.drawable.ic_default_form, taskIcon);
                          statusContainer.setVisibility(View.GONE);
                      }
                  }
              }

              // timeText doubles as the error message line. It is cleared for enabled rows so a
              // recycled holder does not keep the message.
              if(item.isEnabled()) {
                  rowView.setBackgroundColor(ContextCompat.getColor(rowView.getContext(), R.color.white));
                  timeText.setText("");
              }else{
                  rowView.setBackgroundColor(ContextCompat.getColor(rowView.getContext(), R.color.red_error_bg));
                  timeText.setText("This record has incomplete fields. Click to correct the fields");
              }
              // Follows the adapter-wide flag from setEditable, which rows pick up only when
              // rebound.
              if(editable)
                  deleteButton.setVisibility(View.VISIBLE);
                else
                  deleteButton.setVisibility(View.GONE);
                // Uses the same fallback as the title, so the input is never blank here and the
                // icon depends only on the handler's info.
                String title=AppUtils2.isBlank(item.getSubtitle())? "Untitled" : item.getSubtitle();
                bindStatusIcon(title,item.getHandler(),titleText);
                  }

        public void bindHighlight(Selection item, ArrayList<String> highlightedIds) {
            try {
                // Hidden first so a recycled holder loses the label unless this item matches.
                // Matching uses getTitle, not the subtitle shown as the row title.
                statusText.setVisibility(View.GONE);
                if (highlightedIds != null && highlightedIds.contains(item.getTitle())) {
                    statusText.setVisibility(View.VISIBLE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Kinds 0 and 2 show a tinted arrow: height 1 points up, -1 points down, and any other
         * height hides it. Kind 1 shows a green tick. Other kinds, a null info or a blank title
         * hide the icon.
         */
        public void bindStatusIcon(String input, ElementInfo elementInfo, TextView textView) {
         // Starting hidden is what hides the icon for a null info, a blank input or an unmatched
         // kind, since the switch has no default branch.
         errorIcon.setVisibility(View.GONE);
         if(elementInfo != null && !AppUtils2.isBlank(input)){
             switch (elementInfo.kind) {
                 case 0:
                 case 2:
                     errorIcon.setVisibility(View.VISIBLE);
                     // SRC_IN replaces the arrow drawable's own colors with the failed color.
                     errorIcon.setColorFilter(ContextCompat.getColor(textView.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                     if(elementInfo.height == 1) {
                         errorIcon.setImageResource(R.drawable.ic_arrow_upward_24);
                     }else if(elementInfo.height == -1){
                         errorIcon.setImageResource(R.drawable.ic_arrow_downward_24);
                     }else{
                         errorIcon.setVisibility(View.GONE);
                     }
                     break;

                 case 1: // PASS
                     errorIcon.setColorFilter(ContextCompat.getColor(textView.getContext(), R.color.color_widget_green_tick), PorterDuff.Mode.SRC_IN);
                     errorIcon.setImageResource(R.drawable.ic_widget_green_tick);
                     errorIcon.setVisibility(View.VISIBLE);
                     break;
             }
         }

        }

        public View getRowView() {
            return rowView;
        }

        public void setDeleteListener(ChildRecordAdapter.OnDeleteListener deleteListener) {
            this.deleteListener = deleteListener;
        }
    }

    /**
     * Receives the delete button's clicks, with the holder's adapter position at click time.
     */
    public interface OnDeleteListener {
        void onDeleteClick(int position);
    }
}
