/*
 * Lets the user view or edit the annotations drawn on one photo. The AnnotatedPhoto, its list
 * index and a note mode come from the launch intent, and a SHOW_ANNOTATIONS action makes the view
 * read-only. Region callbacks from AnnotationDrawingView keep the selected annotation in two
 * fields that the delete, clear, hide and note-save buttons act on. Done stores the pending note,
 * copies the view's annotations back into the photo and returns photo and index; Cancel finishes
 * without a result, so the caller gets RESULT_CANCELED.
 */
package com.zalretix.Acts;

import android.content.Intent;
import android.graphics.Region;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.annotation.Annotation;
import app.annotation.RegionListener;
import app.annotation.TouchMode;

import app.util.AppUtils;
import app.util.ImageUtils;
import app.util.KeyboardHeightObserver;

import com.zalretix.custom.imageannotation.AnnotationDrawingView;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;

import app.form.AnnotatedPhoto;

public class ActImageAnnotate extends AppCompatActivity implements View.OnClickListener {
    /**
     * These keys serve both for the incoming extras and for the result intent that
     * finishWithResult returns.
     */
    public static String EXTRA_IMAGE_OBJECT = "com.axonator.DATA_IMAGE_OBJECT";
    public static String EXTRA_IMAGE_OBJECT_INDEX = "com.axonator.DATA_IMAGE_OBJECT_INDEX";
    public static String EXTRA_ALLOW_INCLUDE_NOTE = "com.axonator.ALLOW_INCLUDE_NOTE";
    /**
     * Defaults to -1 when the extra is absent and is passed back unchanged in the result.
     */
    private int imageIndex;
    private Button cancelButton;
    private Button doneButton;
    private AnnotationDrawingView drawingView;
    private ImageView deleteButton;
    private ImageView clearNoteButton;
    private Button hideButton;
    private Button doneNoteButton;
    private EditText noteEdit;
    private LinearLayout notePanel;
    /**
     * The annotation and region last reported by the drawing view; set by the region callbacks and
     * cleared by gesture start, delete and hide.
     */
    private Annotation selectedAnnotation;
    private Region selectedRegion;
    private ImageView drawModeButton;
    /**
     * True while the draw-mode button has put the view into its read-only drag state.
     */
    private boolean dragMode;
    /**
     * With "1" the panel and keyboard open on region entry, and with "2" the keyboard opens on
     * exit; any other value, including null, leaves only the exit to show the panel, without the
     * keyboard.
     */
    private String allowIncludeNote;
    private AnnotatedPhoto imageObject;
    private ArrayList<AnnotatedPhoto> images = new ArrayList<>();

    /**
     * Hides the panel without saving the typed note or clearing the selection.
     */
    private void hideNotePanel() {
        slideDown(this.notePanel);
        AppUtils.hideKeyboard(this, this.noteEdit);
    }

    private void setupViews() {
        this.cancelButton = (Button) findViewById(R.id.ivCancelActImageTraverser);
        this.doneButton = (Button) findViewById(R.id.ivDoneActImageTraverser);
        this.drawingView = (AnnotationDrawingView) findViewById(R.id.ivImage);
        this.deleteButton = (ImageView) findViewById(R.id.ivDeleteActImageTraverser);
        this.clearNoteButton = (ImageView) findViewById(R.id.ivClearNoteActImageTraverser);
        this.noteEdit = (EditText) findViewById(R.id.edtNoteActImageTraverser);
        this.hideButton = (Button) findViewById(R.id.ivHideActImageTraverser);
        this.doneNoteButton = (Button) findViewById(R.id.ivDoneNoteActImageTraverser);
        this.notePanel = (LinearLayout) findViewById(R.id.llPanelActImageAnnotation);
        this.notePanel.setVisibility(View.INVISIBLE);
        this.drawModeButton = (ImageView) findViewById(R.id.ivDrawActImageTraverser);
        Intent intent = getIntent();
        // This flag is fixed for the session and captured by the listener, so it alone decides the
        // delete button later, even after the draw-mode toggle changes the view's own read-only
        // state.
        boolean readOnly = "com.axonator.actions.SHOW_ANNOTATIONS".equals(intent.getAction());
        this.imageObject = (AnnotatedPhoto) intent.getSerializableExtra(EXTRA_IMAGE_OBJECT);
        this.drawingView.setImageObject(this.imageObject);
        this.imageIndex = intent.getIntExtra(EXTRA_IMAGE_OBJECT_INDEX, -1);
        this.allowIncludeNote = intent.getStringExtra(EXTRA_ALLOW_INCLUDE_NOTE);
        this.drawingView.setReadOnly(readOnly);
        this.drawingView.setBitmap(ImageUtils.decodeBitmap(this.imageObject.getFilePath(), 600, 400, this.imageObject));
        this.drawingView.setAnnotations(this.imageObject.getAnnotations());
        this.drawingView.setAnnotationEventListener(new RegionListener() {
            @Override
            public void onRegionEntered(Region region, Annotation annotation) {
                super.onRegionEntered(region, annotation);
                ActImageAnnotate.this.selectedRegion = region;
                ActImageAnnotate.this.selectedAnnotation = annotation;
                // Mode "1" opens the panel and keyboard as soon as a region is entered, before
                // onRegionExited loads that annotation's note into the field.
                if ("1".equals(ActImageAnnotate.this.allowIncludeNote)) {
                    ActImageAnnotate.this.slideUp(ActImageAnnotate.this.notePanel);
                    ActImageAnnotate.this.showKeyboard();
                }
            }

            @Override
            public void onRegionExited(Region region, Annotation annotation) {
                super.onRegionExited(region, annotation);
                ActImageAnnotate.this.selectedRegion = region;
                ActImageAnnotate.this.selectedAnnotation = annotation;
                // The field is loaded from the selected annotation here, so the panel always opens
                // showing that annotation's current note.
                ActImageAnnotate.this.noteEdit.setText(ActImageAnnotate.this.selectedAnnotation.getNotes());
                ActImageAnnotate.this.slideUp(ActImageAnnotate.this.notePanel);
                if ("2".equals(ActImageAnnotate.this.allowIncludeNote)) {
                    ActImageAnnotate.this.showKeyboard();
                }
                if (readOnly) {
                    ActImageAnnotate.this.deleteButton.setVisibility(View.INVISIBLE);
                } else {
                    ActImageAnnotate.this.deleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onGestureStart() {
                super.onGestureStart();
                // A new gesture drops the selection and clears the field, so a note typed but not
                // saved is not written to any annotation.
                ActImageAnnotate.this.deleteButton.setVisibility(View.INVISIBLE);
                ActImageAnnotate.this.hideNotePanel();
                ActImageAnnotate.this.selectedRegion = null;
                ActImageAnnotate.this.selectedAnnotation = null;
                ActImageAnnotate.this.noteEdit.getText().clear();
            }

            @Override
            public void onGestureEnd() {
                super.onGestureEnd();
            }
        });
        this.deleteButton.setVisibility(View.INVISIBLE);
        this.cancelButton.setOnClickListener(this);
        this.doneButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.clearNoteButton.setOnClickListener(this);
        this.hideButton.setOnClickListener(this);
        this.doneNoteButton.setOnClickListener(this);
        // Toggles between drawing and dragging the image
        this.drawModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving drag mode restores drawing with gesture mode NONE; entering it only
                // swaps the icon and makes the view read-only; the flag flips after either branch.
                if (ActImageAnnotate.this.dragMode) {
                    ActImageAnnotate.this.drawingView.setGestureMode(TouchMode.NONE);
                    ActImageAnnotate.this.drawModeButton.setImageDrawable(ContextCompat.getDrawable(ActImageAnnotate.this.getApplicationContext(),
                            R.drawable.ic_edit));
                    ActImageAnnotate.this.drawingView.setReadOnly(false);
                } else {
                    ActImageAnnotate.this.drawModeButton.setImageDrawable(ContextCompat.getDrawable(ActImageAnnotate.this.getApplicationContext(),
                            R.drawable.ic_drag));
                    ActImageAnnotate.this.drawingView.setReadOnly(true);
                }
                ActImageAnnotate.this.dragMode = !ActImageAnnotate.this.dragMode;
            }
        });
        // Delete starts hidden either way and appears only on selection.
        if (this.drawingView.isReadOnly()) {
            this.drawModeButton.setVisibility(View.INVISIBLE);
            this.deleteButton.setVisibility(View.INVISIBLE);
            this.clearNoteButton.setVisibility(View.INVISIBLE);
            this.doneNoteButton.setVisibility(View.INVISIBLE);
            this.hideButton.setVisibility(View.INVISIBLE);
        } else {
            this.drawModeButton.setVisibility(View.VISIBLE);
            this.deleteButton.setVisibility(View.INVISIBLE);
            this.clearNoteButton.setVisibility(View.VISIBLE);
            this.doneNoteButton.setVisibility(View.VISIBLE);
            this.hideButton.setVisibility(View.VISIBLE);
        }
        this.noteEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Actions other than Done get the default handling.
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                ActImageAnnotate.this.saveNote();
                return true;
            }
        });
        // In read-only mode the note can be read but not edited.
        this.noteEdit.setEnabled(!this.drawingView.isReadOnly());
        // Starts in the drawing state, matching dragMode false as the toggle expects.
        this.drawingView.setGestureMode(TouchMode.NONE);
        this.dragMode = false;
        // Keeps the note panel above the soft keyboard
        new KeyboardHeightObserver(this).start().setListener(new KeyboardHeightObserver.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                // A negative translation lifts the panel by the keyboard height, for example a
                // 700-pixel keyboard moves it up 700 pixels, and 0 puts it back.
                ActImageAnnotate.this.notePanel.setTranslationY(-height);
            }
        });
    }

    private void deleteAnnotation() {
        this.deleteButton.setVisibility(View.INVISIBLE);
        // Acts on whatever region and annotation the last callback selected; clearing both
        // afterwards stops later buttons acting on the removed annotation.
        this.drawingView.removeAnnotation(this.selectedRegion, this.selectedAnnotation);
        this.selectedAnnotation = null;
        this.selectedRegion = null;
        slideDown(this.notePanel);
    }

    private void clearNote() {
        // Empties the stored note at once, without waiting for Done or the keyboard's Done action.
        this.selectedAnnotation.setNotes("");
        this.noteEdit.getText().clear();
    }

    /**
     * Unlike saveNote, this clears the selection and does not store the typed text.
     */
    private void hideNote() {
        slideDown(this.notePanel);
        this.selectedRegion = null;
        this.selectedAnnotation = null;
        AppUtils.hideKeyboard(this, this.noteEdit);
    }

    private void finishWithResult() {
        // Saving first writes a note still in the field to its annotation before the view's
        // annotations are copied into the photo; otherwise the last edit would be lost.
        saveNote();
        this.imageObject.setAnnotations(this.drawingView.getAnnotations());
        Intent intent = new Intent();
        intent.putExtra(EXTRA_IMAGE_OBJECT, this.imageObject);
        intent.putExtra(EXTRA_IMAGE_OBJECT_INDEX, this.imageIndex);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void saveNote() {
        Annotation annotation = this.selectedAnnotation;
        // Without a selection there is nothing to attach the text to, so the panel and keyboard
        // are left as they are.
        if (annotation == null) {
            return;
        }
        // The selection is kept, so saving again overwrites the same annotation's note.
        annotation.setNotes(this.noteEdit.getText().toString());
        slideDown(this.notePanel);
        AppUtils.hideKeyboard(this, this.noteEdit);
    }

    private void showKeyboard() {
        this.noteEdit.requestFocus();
        AppUtils.showKeyboard(this.noteEdit);
    }

    @Override
    public void onClick(View view) {
        // Dispatches the shared listener by view id; the draw-mode button has its own listener and
        // never comes here.
        switch (view.getId()) {
            case R.id.ivHideActImageTraverser:
                hideNote();
                break;
            case R.id.ivCancelActImageTraverser:
                cancel();
                break;
            case R.id.ivClearNoteActImageTraverser:
                clearNote();
                break;
            case R.id.ivDeleteActImageTraverser:
                deleteAnnotation();
                break;
            case R.id.ivDoneActImageTraverser:
                finishWithResult();
                break;
            case R.id.ivDoneNoteActImageTraverser:
                saveNote();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_traverser);
        // The window neither resizes nor pans, and the keyboard observer
        // moves the note panel instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // setupViews must follow setContentView because every view lookup depends on the inflated
        // layout.
        setupViews();
    }

    private void cancel() {
        finish();
    }

    public void slideDown(View view) {
        // Only visibility changes, with no animation; INVISIBLE keeps the panel's layout space.
        view.setVisibility(View.INVISIBLE);
    }

    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
