/*
 * Launches a pick or capture screen from either an Activity or a Fragment and turns its outcome
 * into an AnnotatedPhoto for an ImagePickListener. startFromActivity or startFromFragment records
 * the host, its context and, if the host implements it, the listener, then starts the subclass's
 * createIntent with request code 1. The subclass's onActivityResult builds a file and calls
 * savePicture, which either delivers the photo at once or opens the annotation screen and sets
 * requestState to 2. The next result then goes to handleResult, which reads the annotated photo
 * from the returned extras. Both launches use request code 1, so requestState alone tells them
 * apart.
 */
package app.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.form.AnnotatedPhoto;
import app.prefs.LocationPrefs;

import com.zalretix.Acts.ActImageAnnotate;
import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.File;

public abstract class BaseImagePicker {

    /**
     * Set only when the host implements ImagePickListener; while it stays null, deliverResult
     * drops every result.
     */
    protected ImagePickListener listener;
    /**
     * savePicture uses this when it is set and falls back to fragment otherwise.
     */
    Activity activity;
    Fragment fragment;

    Context context;

    PickerConfig config;

    /**
     * 1 means the pick or capture result is awaited and 2 means the annotation result is awaited.
     */
    protected int requestState = 1;

    /**
     * Read once, when the picker is built; subclasses write and read their image files here.
     */
    protected String storageDir = Axonator.getStorageDirectory();

    BaseImagePicker(PickerConfig config) {
        this.config = config;
    }

    private void deliverResult(AnnotatedPhoto object) {
        // Hand the picked photo over to the listener, when there are both.
        if(listener != null && object != null) {
            listener.onImagePicked(object, config);
        }
    }

    /**
     * If the extra is absent the cast yields null, and deliverResult then hands nothing on.
     */
    protected void handleResult(Intent data) {
        deliverResult((AnnotatedPhoto) data.getSerializableExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT));
    }

    protected void savePicture(String fileName, String dateTakenStr) {
        // Latitude and longitude come from stored location prefs, not from the image itself.
        LocationPrefs camprefs = new LocationPrefs(Axonator.getContext());
        double lat = camprefs.getLatitude();
        double lng = camprefs.getLongitude();

        AnnotatedPhoto obj = new AnnotatedPhoto();
        obj.setName(fileName);
        obj.setFilePath(storageDir + File.separator + fileName);
        obj.setDate(dateTakenStr);
        obj.setLatitude(lat);
        obj.setLongitude(lng);

        if(config.needsAnnotation()){
            Intent intent;
            if (activity != null) {
                intent = new Intent(activity, ActImageAnnotate.class);
            } else {
                intent = new Intent(fragment.getActivity(), ActImageAnnotate.class);
            }
            intent.putExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT, obj);
            // Index 0 marks this as the only image sent to the annotation screen.
            intent.putExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT_INDEX, 0);
            if (activity != null) {
                activity.startActivityForResult(intent, 1);
            } else {
                fragment.startActivityForResult(intent, 1);
            }

            // Set after the launch, so the annotation screen's result is routed to handleResult
            // rather than treated as a new picture.
            requestState = 2;
        } else {
            deliverResult(obj);
        }
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    //creates intent for operation
    protected abstract Intent createIntent();


    /**
     * Nothing registers for the result, so the host must pass its own onActivityResult call on to
     * this picker's onActivityResult.
     */
    public void startFromActivity(Activity activity) {
        this.activity = activity;
        this.context = activity;
        if (activity instanceof ImagePickListener) {
            this.listener = (ImagePickListener) activity;
        }
        requestState = 1;
        activity.startActivityForResult(createIntent() , 1);
    }

    public void startFromFragment(Fragment fragment) {
        this.fragment = fragment;
        // The context is the fragment's activity, which is null while the fragment is not
        // attached.
        this.context = fragment.getActivity();
        if (fragment instanceof ImagePickListener) {
            listener = (ImagePickListener) fragment;
        }
        requestState = 1;
        this.fragment.startActivityForResult(createIntent() , 1);
    }

}
