/*
 * Manages a list of annotated photos for a form widget, shown in a view pager and stored as a JSON
 * array of photo objects. refreshWidget() builds the adapter over the shared images list, loads it
 * from the widget value and sets up buttons and the permission prompt. Photos come in from a
 * picker through onImagePicked(), and leave through the remove dialog. The annotation screen
 * returns an edited photo that replaces the one at its index. Every change goes back through
 * onValueChanged(), which serializes the whole list.
 */
package app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.imagepicker.BaseImagePicker;
import app.imagepicker.ImagePickListener;
import app.imagepicker.PickerConfig;
import app.listener.OnItemClickListener;
import app.permission2.PhotoCapturePrompt;
import app.ui2.CapturedPhotosPagerAdapter;
import com.zalretix.Acts.ActImageAnnotate;
import com.zalretix.digitalclipboard.R;
import app.form.AnnotatedPhoto;
import app.form.TextSizeUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageCaptureWidget extends BaseWidgetFragment<app.form.ImageCaptureWidget> implements View.OnClickListener,
        ImagePickListener {

    private ViewPager pager;
    private TextView emptyHint;
    private ImageButton captureButton, galleryButton, removeButton;
    private PhotoCapturePrompt permissionGuard;

    /**
     * The adapter is built over this same list, so the list is changed in place and the adapter is
     * notified after each change.
     */
    private ArrayList<AnnotatedPhoto> images = new ArrayList<>();
    private CapturedPhotosPagerAdapter pagerAdapter;
    private TextView countLabel;
    private LinearLayout thumbContainer;

    /**
     * Appends, notifies the adapter and pages to the end; passing the size, one past the last
     * index, still lands on the new last page because ViewPager clamps to the adapter count.
     */
    private void addImage(AnnotatedPhoto p) {
        images.add(p);
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(images.size());

        // The remove button can be hidden when the list is empty, so it is shown again once a
        // photo exists.
        if (images.size() > 0 && removeButton.getVisibility() == View.GONE) {
            removeButton.setVisibility(View.VISIBLE);
        }

        updateCountLabel();
        onValueChanged();

    }

    /**
     * Capture needs the permission; without it, a tap only raises the request.
     */
    private void captureImage() {

        if (!permissionGuard.isGranted()) {
            permissionGuard.requestPermission();
            return;
        }

        PickerConfig pickerConfig = new PickerConfig(currentWidgetIndex, widget.isIaaEnabled(), "C");
        imagePicker = new PickerConfig.PickerFactory(pickerConfig).create();
        imagePicker.startFromFragment(this);

    }

    /**
     * Parses the stored JSON array into the list. Entries are appended, and a parse error keeps
     * whatever was added before it.
     */
    private void initImages() {
        removeButton.setOnClickListener(this);
        if (widget.getValue() != null && widget.getValue().length() > 0) {
            emptyHint.setVisibility(View.GONE);

            try {
                JSONArray photos = new JSONArray(widget.getValue().toString());
                for (int i = 0; i < photos.length(); i++) {
                    AnnotatedPhoto p = new AnnotatedPhoto(photos.getJSONObject(i));
                    images.add(p);
                }

                // The remove button appears only when isValid() is true and at least one photo was
                // parsed.
                if (isValid() && photos.length() > 0) {
                    removeButton.setVisibility(View.VISIBLE);
                } else {
                    removeButton.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            pagerAdapter.notifyDataSetChanged();
        } else {
            emptyHint.setVisibility(View.VISIBLE);
            emptyHint.setHint(getResources().getString(R.string.WidgetCaptureImageFragTapMessage));
        }

        // Capture and gallery buttons, and taps on the thumbnail area, are wired only for
        // ACTION_MODIFY.
        if (action.equals("ACTION_MODIFY")) {
            captureButton.setVisibility(View.VISIBLE);
            galleryButton.setVisibility(View.VISIBLE);
            galleryButton.setOnClickListener(this);
            captureButton.setOnClickListener(this);
            thumbContainer.setOnClickListener(this);
        } else {
            captureButton.setVisibility(View.GONE);
            galleryButton.setVisibility(View.GONE);
        }

        pagerAdapter.setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Annotation opens only when the flag is "1"; in ACTION_DISPLAY the screen is
                // started with the show-annotations action.
                if (widget.getAllowAnnotation().equals("1")) {
                    Intent i = new Intent(context, ActImageAnnotate.class);
                    if ("ACTION_DISPLAY".equals(action)) {
                        i.setAction("com.axonator.actions.SHOW_ANNOTATIONS");
                    }
                    i.putExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT, (Serializable) images.get(position));
                    i.putExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT_INDEX, position);
                    i.putExtra(ActImageAnnotate.EXTRA_ALLOW_INCLUDE_NOTE, widget.getTitle());
                    startActivityForResult(i, 1081);
                }
            }
        });
        updateCountLabel();
    }

    /**
     * OK removes the photo on the current pager page. If that empties the list, clearImages()
     * reports an empty value and resets the view; otherwise the remaining photos are reported.
     */
    private void confirmRemove() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (images.size() > 0) {
                    images.remove(pager.getCurrentItem());
                    pagerAdapter.notifyDataSetChanged();
                    updateCountLabel();
                    if (images.size() == 0) {
                        clearImages();
                    } else {
                        onValueChanged();
                    }
                } else {
                    clearImages();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.setTitle("Alert");
        builder.setMessage("Are you sure you want to remove this image?");
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void pickFromGallery() {

        // Same picker flow as captureImage() with a different mode string, but without the
        // permission check.
        PickerConfig pickerConfig = new PickerConfig(currentWidgetIndex, widget.isIaaEnabled(), "B");
        imagePicker = new PickerConfig.PickerFactory(pickerConfig).create();
        imagePicker.startFromFragment(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When this fragment's permission request is granted, the capture flow is retried.
        if (requestCode == ImageCaptureWidget.REQUEST_PERMISSIONS_REQUEST && permissionGuard.isGranted()) {
            captureImage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved only when non-empty. j1 restores the list by replacing the contents of images.
        if (images.size() > 0) {
            // The list is stored under "images", and onActivityCreated() reads it back under the
            // same key.
            savedInstanceState.putSerializable("images", images);
        }
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_capture_image;
    }

    @Override
    protected void registerCallbacks() {
        // NOP
    }

    @Override
    protected void bindViews() {
        View v = getView();

        if (v == null) {
            return;
        }
        emptyHint = v.findViewById(R.id.tvPromptMainWidgetCaptureImageFrag);
        captureButton = v.findViewById(R.id.btnCaptureImageWidgetCaptureImageFrag);
        galleryButton = v.findViewById(R.id.btnSelectImageFromGallery);
        removeButton = v.findViewById(R.id.btnRemoveWidgetCaptureImageFrag);
        pager = v.findViewById(R.id.vpWidgetCaptureImageFrag);
        thumbContainer = v.findViewById(R.id.captureImageContainer);
        countLabel = v.findViewById(R.id.pictureTakenCount);
    }

    @Override
    protected void bindListeners() {
        // NOP
    }


    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        TextSizeUtils.applyHintSize(emptyHint, widget);

        // A new adapter is bound over the images list before initImages() fills it, so parsed
        // photos appear once the adapter is notified.
        pagerAdapter = new CapturedPhotosPagerAdapter(context, images);
        pager.setAdapter(pagerAdapter);

        initImages();
        // The prompt is created after initImages() and requested right away, so it exists before
        // any tap reaches captureImage().
        permissionGuard = new PhotoCapturePrompt(getActivity(), promptMessage, REQUEST_PERMISSIONS_REQUEST);

        permissionGuard.requestPermission();

    }

    @Override
    public void onValueChanged() {
        // An empty list reports an empty string and returns early, without calling
        // forceValidation(). Otherwise each photo's JSON is collected into one array string.
        super.onValueChanged();
        permissionGuard.dismissPrompt();
        if (images.size() == 0) {
            valueListener.onValueChanged("", currentWidgetIndex);
            return;
        } else {
            JSONArray photos = new JSONArray();
            for (int i = 0; i < images.size(); i++) {
                photos.put(images.get(i).toJson());
            }
            valueListener.onValueChanged(photos.toString(), currentWidgetIndex);
        }

        forceValidation();
    }

    @Override
    public void onConfigReady(PickerConfig pickerConfig) {
        if (!permissionGuard.isGranted()) {
            permissionGuard.requestPermission();
            return;
        }

        imagePicker = new PickerConfig.PickerFactory(pickerConfig).create();
        imagePicker.startFromFragment(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCaptureImageWidgetCaptureImageFrag:
                captureImage();
                break;

            case R.id.btnSelectImageFromGallery:
                pickFromGallery();
                break;

            case R.id.btnRemoveWidgetCaptureImageFrag:
                confirmRemove();
                break;
        }
    }

    /**
     * Reports the now-empty value and restores the empty-state hint.
     */
    public void clearImages() {
        onValueChanged();
        removeButton.setVisibility(View.GONE);
        emptyHint.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<AnnotatedPhoto> imgs = (ArrayList<AnnotatedPhoto>) savedInstanceState.getSerializable("images");
            if (imgs != null && imgs.size() > 0) {
                images.clear();
                images.addAll(imgs);
                pagerAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Zero photos uses a fixed string; otherwise the plural resource receives the count twice,
     * once to pick the form and once as the format argument, e.g. 3 gives the plural text for 3.
     */
    public void updateCountLabel() {
        String label = "";
        if (images.size() == 0) {
            label = context.getString(R.string.no_picture_taken_text);
        } else {
            label = context.getResources().getQuantityString(R.plurals.number_of_pictures_taken, images.size(), images.size());
        }

        countLabel.setText(label);
    }

    // Permission request code
    public static final int REQUEST_PERMISSIONS_REQUEST = 117;
    /**
     * Holds the most recently created picker, so a result with request code 1 can be forwarded to
     * it.
     */
    BaseImagePicker imagePicker;

    @Override
    public void onImagePicked(AnnotatedPhoto p, PickerConfig pickerConfig) {
        addImage(p);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with code 1 belong to the picker and are passed on to it; the hint is hidden
        // only on RESULT_OK.
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                emptyHint.setVisibility(View.GONE);
            }

            imagePicker.onActivityResult(requestCode, resultCode, data);

        } else {
            if (resultCode == Activity.RESULT_OK) {

                emptyHint.setVisibility(View.GONE);
                switch (requestCode) {
                    case 1081:
                        AnnotatedPhoto p = (AnnotatedPhoto) data.getSerializableExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT);
                        // The annotation screen returns the edited photo with its index, and the
                        // photo at that index is replaced. A missing index (-1) leaves the list
                        // unchanged.
                        int index = data.getIntExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT_INDEX, -1);
                        if(index != -1) {
                            images.remove(index);
                            images.add(index, p);
                            onValueChanged();
                        }
                        pagerAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }

}
