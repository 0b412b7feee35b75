/*
 * Holds one row that shows an image beside a checkable title for a ListItem, and a click on either
 * view is handled the same way. Selection is mirrored in three places: the item's selected flag,
 * the text view's check mark, and a light gray background on both views. bind fills in the image
 * and the title. The item field must be assigned separately before any click or setChecked call,
 * because both write to it.
 */
package app.ui2;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import app.image.ImageLoader;
import app.model.ListItem;
import app.util.AppUtils;

public class ImageChoiceViewHolder extends RecyclerView.ViewHolder {
    CheckedTextView checkedTextView;
    private ImageView imageView;
    ListItem item;
    boolean selectable;
    ImageChoiceListener listener;

    public ImageChoiceViewHolder(View itemView, ImageChoiceListener listener, boolean selectable) {
        super(itemView);
        this.listener = listener;
        this.selectable = selectable;
        checkedTextView = (CheckedTextView) itemView.findViewById(R.id.checked_text_with_item);
        imageView = (ImageView) itemView.findViewById(R.id.choiceListImageItem);
        if (selectable) {
            // Both views share one listener object; it is created by the field initializer, which
            // runs before this constructor body, so it is non-null here.
            checkedTextView.setOnClickListener(clickListener);
            imageView.setOnClickListener(clickListener);
        } else {
            checkedTextView.setOnClickListener(null);
            imageView.setOnClickListener(null);
        }
    }

    /**
     * Deselects only if the item is already selected and getItemViewType() returns 2; otherwise it always
     * selects. The listener is told on every click, so item and listener must be non-null by then.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (item.isSelected() && ImageChoiceViewHolder.this.getItemViewType() == 2) {
                setChecked(false);
            } else {
                setChecked(true);
            }
            listener.onItemClicked(item);
        }
    };

    /**
     * Sets the background on the image and the text, updates the item's selected flag and the
     * check mark together; item must already be assigned.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            imageView.setBackgroundColor(Color.LTGRAY);
            checkedTextView.setBackgroundColor(Color.LTGRAY);
        } else {
            imageView.setBackground(null);
            checkedTextView.setBackground(null);
        }
        item.setSelected(checked);
        checkedTextView.setChecked(checked);
    }

    /**
     * The image address is AppUtils.baseUrl joined directly with the item's subtitle, so the
     * subtitle supplies the path part.
     */
    public void bind(ListItem data, boolean isChecked) {
        String imageUrl = AppUtils.baseUrl + data.getSubtitle();
        ImageLoader.getInstance().loadUrl(imageUrl, 2131231058, imageView);
        // isChecked only sets the image view's selected state; the item flag, the backgrounds and
        // the check mark are left to setChecked.
        imageView.setSelected(isChecked);
        checkedTextView.setText(data.getTitle());
    }

    public interface ImageChoiceListener {
        void onItemClicked(ListItem item);
    }
}
