/*
 * Shows the build label and the full text of the raw release_notes resource. Its button marks the
 * notes as seen in UserPrefs and replaces this screen with a new login screen.
 */
package com.zalretix.Acts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.prefs.UserPrefs;

import com.zalretix.digitalclipboard.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActReleaseNotes extends AppCompatActivity {

    private Button dialogButton;
    private TextView featureNotesView, versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_release_notes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final UserPrefs prefs = new UserPrefs(this);

        featureNotesView =  findViewById(R.id.release_note_feature);

        versionText = findViewById(R.id.op);
        versionText.setText(getString(R.string.release_note_build, "2.0.0.8293"));

        // Reads the resource one byte at a time until read returns -1. After an IOException, the
        // bytes read so far are still shown, and toString decodes them with the platform default
        // charset.
        InputStream inputStream = getResources().openRawResource(R.raw.release_notes);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        featureNotesView.setText(byteArrayOutputStream.toString());

        try {
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        dialogButton = findViewById(R.id.release_btn_dialog);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records that the notes were acknowledged before starting a new login screen and
                // finishing this one.
                prefs.setReleaseNote(true);
                startActivity(new Intent(ActReleaseNotes.this,ActLogin.class));
                finish();
            }
        });
    }

}
