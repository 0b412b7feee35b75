/*
 * Shows an image-capture widget's photos in a swipeable pager with a count caption, and rebuilds
 * both from the widget's JSON array value on every bind. bind sets the status icon, then bindData
 * resets the photo list and pager adapter before loadPhotos parses the value into that list and
 * shows or hides the remove, capture and gallery buttons according to whether the row is editable.
 * Tapping remove asks for confirmation, drops the photo on the current page, and writes the photos
 * that remain back into the widget.
 */
package app.form.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.form.AnnotatedPhoto;
import app.form.ImageCaptureWidget;
import app.form.Widget;
import app.ui2.CapturedPhotosPagerAdapter;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureImageHolder extends WidgetViewHolder implements View.OnClickListener, Recyclable
{
    private ViewPager pager;
    private LinearLayout photoContainer;
    private ImageButton removeButton;
    private ImageButton captureButton;
    private ImageButton galleryButton;
    private CapturedPhotosPagerAdapter pagerAdapter;
    private TextView countText;
    /**
     * Backing list shared with the pager adapter. It is cleared and refilled in place, so the
     * adapter sees changes once notifyDataSetChanged is called.
     */
    private ArrayList<AnnotatedPhoto> photos = new ArrayList<>();
    /**
     * The widget last bound; the remove dialog writes the remaining photos into it.
     */
    private ImageCaptureWidget selectedWidget;

    public CaptureImageHolder(View itemView, boolean editable)
    {
        super(itemView, editable);
        statusIcon = itemView.findViewById(R.id.mandatoryIcon);
        pager = itemView.findViewById(R.id.vpWidgetCaptureImageFrag);
        photoContainer = itemView.findViewById(R.id.captureImageContainer);
        countText = itemView.findViewById(R.id.pictureTakenCount);
        removeButton = itemView.findViewById(R.id.btnRemoveWidgetCaptureImageFrag);
        captureButton = itemView.findViewById(R.id.btnCaptureImageWidgetCaptureImageFrag);
        galleryButton = itemView.findViewById(R.id.btnSelectImageFromGallery);
    }

    private void bindData(Widget widget)
    {
        selectedWidget = (ImageCaptureWidget) widget;
        // The list is emptied before a new adapter is built over it, so a recycled row never shows
        // the previous widget's photos.
        photos.clear();
        pagerAdapter = new CapturedPhotosPagerAdapter(itemView.getContext(), photos);
        pager.setAdapter(pagerAdapter);
        loadPhotos(selectedWidget);
    }

    private void loadPhotos(ImageCaptureWidget captureWidget)
    {
        removeButton.setOnClickListener(this);
        removeButton.setVisibility(View.GONE);
        JSONArray photosArray;
        // A null or empty value skips parsing and the notify call, which leaves the list empty and
        // the remove button hidden.
        if (captureWidget.getValue() != null && captureWidget.getValue().length() > 0)
        {
            try
            {
                // The value must be a JSON array of photo objects, and each object becomes one
                // AnnotatedPhoto in array order.
                photosArray = new JSONArray(captureWidget.getValue().toString());

                for (int i = 0; i < photosArray.length(); i++)
                {
                    JSONObject photoJson = photosArray.getJSONObject(i);
                    AnnotatedPhoto annotatedPhoto = new AnnotatedPhoto(photoJson);
                    photos.add(annotatedPhoto);
                }
                // The remove button is shown only for an editable row whose array has at least one
                // entry.
                if (editable)
                {
                    if (photosArray.length() > 0)
                        removeButton.setVisibility(View.VISIBLE);
                    else
                        removeButton.setVisibility(View.GONE);
                } else
                    removeButton.setVisibility(View.GONE);
            }
            catch (JSONException e)
            {
                // On malformed JSON, the photos parsed before the failure stay in the list, the
                // remove button stays hidden, and the pager is still notified below.
                e.printStackTrace();
            }

            pagerAdapter.notifyDataSetChanged();
        }

        if (editable)
        {
            captureButton.setVisibility(View.VISIBLE);
            galleryButton.setVisibility(View.VISIBLE);
            galleryButton.setOnClickListener(this);
            captureButton.setOnClickListener(this);
            photoContainer.setOnClickListener(this);
        }
        else
        {
            captureButton.setVisibility(View.GONE);
            galleryButton.setVisibility(View.GONE);
        }
        updateCountText();
    }

    private void clearPhotos()
    {
        // onImagesCleared has an empty body here and is public, so a subclass can override it to
        // react when the last photo is removed.
        onImagesCleared();
        removeButton.setVisibility(View.GONE);
    }

    private void updateCountText()
    {
        String text;

        // Zero photos uses its own string. Otherwise the count is passed twice: once to choose the
        // plural form and once as the format argument.
        if (photos.size() == 0)
            text = itemView.getContext().getString(R.string.no_picture_taken_text);
        else
            text = itemView.getContext().getResources().getQuantityString(R.plurals.number_of_pictures_taken, photos.size(), photos.size());

        countText.setText(text);
    }

    @Override
    public void bind(final Widget widget)
    {
        super.bind(widget);
        setStatusIcon(widget.isRequired(), widget.isValueEmpty());
        bindData(widget);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnRemoveWidgetCaptureImageFrag)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The page currently shown is removed, and the widget keeps the photos that
                    // are left ("" when none are).
                    if (photos.size() > 0)
                    {
                        // The pager's current page index is used as the list index. For example,
                        // with 3 photos and page 1 showing, photo 1 is removed and 2 remain, and
                        // they are written back as a 2-element array.
                        photos.remove(pager.getCurrentItem());
                        pagerAdapter.notifyDataSetChanged();
                        updateCountText();
                        JSONArray remaining = new JSONArray();
                        for (AnnotatedPhoto photo : photos)
                            remaining.put(photo.toJson());
                        selectedWidget.setValue(photos.size() == 0 ? "" : remaining.toString());
                        // The listener is told this row's position only after the widget value has
                        // been updated.
                        if (selectionListener != null)
                            selectionListener.onItemSelected(getAdapterPosition());

                        if (photos.size() == 0)
                            clearPhotos();
                    }
                    else
                    {
                        // Reached when the list was already empty when Ok was pressed; only the
                        // remove button is hidden.
                        clearPhotos();
                    }
                }
            });

            builder.setNegativeButton("Cancel", null);
            builder.setTitle("Alert");
            builder.setMessage("Are you sure you want to remove this image?");
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void onImagesCleared()
    {
    }

    @Override
    public void requestFocus()
    {
    }
}
