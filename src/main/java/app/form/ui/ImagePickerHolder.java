/*
 * Shows an image-capture widget as a pager of photos with a count, or a placeholder image when
 * there are none, and offers camera and browse buttons in editable mode. bind parses the widget
 * value, a JSON array, into the list the pager adapter was built on in the constructor. When
 * photos exist the status icon becomes a green tick; otherwise it is shown only for required
 * widgets. Both buttons send a PickerConfig with the adapter position and the widget's
 * isIaaEnabled value to the listener set through setActionListener.
 */
package app.form.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.form.AnnotatedPhoto;
import app.form.ImageCaptureWidget;
import app.form.Widget;
import app.imagepicker.ImagePickListener;
import app.imagepicker.PickerConfig;
import app.ui2.ImagePagerAdapter;
import app.util.AppUtils2;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePickerHolder extends WidgetViewHolder
{
    private ViewPager pager;
    private TextView countText;
    private Button cameraButton;
    private Button browseButton;
    private View view;
    private ImagePickListener pickListener;
    private LinearLayout placeholderContainer;
    private ImageView placeholder;
    ImagePagerAdapter pagerAdapter;
    /**
     * Shared with pagerAdapter. It is changed in place and followed by notifyDataSetChanged, so
     * the adapter keeps reading the same list.
     */
    List<AnnotatedPhoto> photos = new ArrayList<>();

    public ImagePickerHolder(View view, boolean editable)
    {
        super(view, editable);
        this.view = view;
        statusIcon = view.findViewById(R.id.mandatoryIcon);
        countText = view.findViewById(R.id.pictureTakenCount);
        pager = view.findViewById(R.id.imageViewPager);
        placeholder = view.findViewById(R.id.imagePlaceholder);
        cameraButton = view.findViewById(R.id.btn_camera);
        browseButton = view.findViewById(R.id.btn_browse);
        placeholderContainer = view.findViewById(R.id.ll_placeholder_pager);

        pagerAdapter = new ImagePagerAdapter(view.getContext(), photos);
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Parses the objects in order. A JSONException stops the loop and returns the photos parsed so
     * far, so the result is never null.
     */
    private List<AnnotatedPhoto> parsePhotos(JSONArray photoArray)
    {
        List<AnnotatedPhoto> photos = new ArrayList<>();

        try
        {
            for (int i = 0; i < photoArray.length(); i++)
            {
                JSONObject photoJson = photoArray.getJSONObject(i);
                AnnotatedPhoto annotatedPhoto = new AnnotatedPhoto(photoJson);
                photos.add(annotatedPhoto);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return photos;
    }

    @Override
    public void bind(final Widget rowWidget)
    {
        super.bind(rowWidget);

        ImageCaptureWidget widget = (ImageCaptureWidget) rowWidget;
        // array stays null for a blank or malformed value, and that case falls through to the
        // placeholder branch.
        JSONArray array = null;

        try
        {
            if (!AppUtils2.isBlank(widget.getValue()))
                array = new JSONArray(widget.getValue());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String count;

        if (array != null && array.length() > 0)
        {
            List<AnnotatedPhoto> lst = parsePhotos(array);
            photos.clear();

            if (lst != null)
                photos.addAll(lst);

            pagerAdapter.notifyDataSetChanged();
            // The count is the number of photos parsed, which can be below array.length(). For
            // example, 3 entries with the second one malformed give a count of 1.
            count = photos.size() + "";
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_widget_green_tick);
            placeholder.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            placeholderContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            pager.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);

            // Compact mode hides the whole placeholder area instead of showing an empty picture.
            if(widget.isCompactMode())
                placeholderContainer.setVisibility(View.GONE);
            else
                placeholderContainer.setVisibility(View.VISIBLE);
            
            // The icon is shown only when getRequired() returns exactly "1".
            if (rowWidget.getRequired().equals("1"))
                statusIcon.setVisibility(View.VISIBLE);
            else
                statusIcon.setVisibility(View.INVISIBLE);

            count = 0 + "";
        }

        countText.setText(count);

        if(editable)
        {
            // A recycled holder may come from a read-only row that hid the buttons.
            cameraButton.setVisibility(View.VISIBLE);
            browseButton.setVisibility(View.VISIBLE);
            // The listeners are replaced on every bind so they capture the current rowWidget.
            // pickListener must be set before a tap, because it is used without a null check.
            cameraButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (rowWidget instanceof ImageCaptureWidget)
                        pickListener.onConfigReady(new PickerConfig(getAdapterPosition(), ((ImageCaptureWidget)rowWidget).isIaaEnabled(), "C"));
                }
            });

            // Same as the camera button except for the last PickerConfig argument.
            browseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (rowWidget instanceof ImageCaptureWidget)
                        pickListener.onConfigReady(new PickerConfig(getAdapterPosition(), ((ImageCaptureWidget) rowWidget).isIaaEnabled(), "B"));
                }
            });
        }
        else
        {
            browseButton.setVisibility(View.GONE);
            cameraButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the ImagePickListener used by the two buttons; it is separate from the inherited
     * action listener.
     */
    public void setActionListener(ImagePickListener pickListener)
    {
        this.pickListener = pickListener;
    }

    @Override
    public void requestFocus()
    {
    }
}
