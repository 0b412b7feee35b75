/*
 * onCreate first marks the result as cancelled, wires Done and Retake, then either shows a photo
 * kept from before recreation or starts the camera. onActivityResult keeps the camera's thumbnail
 * in photo, and onSaveInstanceState carries it over when the activity is recreated. Done only
 * returns once the input holds non-blank text.
 */
package com.zalretix.Acts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalretix.digitalclipboard.R;

/**
 * Reads text off a label for a text field. It takes a photo with the camera app and shows it
 * beside an input where the text is read into (no on-device text recogniser is part of the
 * build, so the text is confirmed by the user). Done returns RESULT_OK with the text in
 * "resultString" and the caller's "com.axonator.extras.POSITION"; Retake takes a new photo.
 */
public class OcrActivity extends AppCompatActivity {

    public static final String EXTRA_RESULT = "resultString";
    private static final String EXTRA_POSITION = "com.axonator.extras.POSITION";
    private static final int REQUEST_CAPTURE = 1;
    private static final String STATE_PHOTO = "photo";

    private ImageView photoView;
    private EditText textInput;
    /**
     * The small bitmap the camera app returns under "data"; it is kept across recreation through
     * STATE_PHOTO.
     */
    private Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);
        photoView = findViewById(R.id.ocrPhoto);
        textInput = findViewById(R.id.ocrText);
        Button doneButton = findViewById(R.id.ocrDone);
        Button retakeButton = findViewById(R.id.ocrRetake);
        // Cancelled is the default, so the back key or a finish after a failed capture reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text is checked, so input of only spaces is rejected with an error on
                // the field.
                String text = textInput.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    textInput.setError(getString(R.string.ocr_no_text));
                    return;
                }
                Intent result = new Intent();
                result.putExtra(EXTRA_RESULT, text);
                // -1 when the caller sent no position.
                result.putExtra(EXTRA_POSITION, getIntent().getIntExtra(EXTRA_POSITION, -1));
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        if (savedInstanceState != null) {
            photo = savedInstanceState.getParcelable(STATE_PHOTO);
        }
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else if (savedInstanceState == null) {
            takePhoto();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photo != null) {
            outState.putParcelable(STATE_PHOTO, photo);
        }
    }

    private void takePhoto() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            // With no camera app the screen stays open without a photo, and the text can still be
            // typed in.
            Toast.makeText(this, R.string.ocr_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            Object thumbnail = data.getExtras().get("data");
            if (thumbnail instanceof Bitmap) {
                photo = (Bitmap) thumbnail;
                photoView.setImageBitmap(photo);
            }
        } else if (photo == null) {
            finish();
        }
    }
}
