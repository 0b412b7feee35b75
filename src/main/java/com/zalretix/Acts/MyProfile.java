package com.zalretix.Acts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalretix.digitalclipboard.R;

import app.image.ImageLoader;
import app.model.UserSession;
import app.util.AppUtils;

/**
 * The logged-in user's profile, opened from the home drawer: picture, name, email and
 * organization from the stored session.
 */
public class MyProfile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        Toolbar toolbar = findViewById(R.id.toolBarMyProfile);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.my_profile_title);

        UserSession session = UserSession.getInstance(this);
        ((TextView) findViewById(R.id.my_profile_name)).setText(session.getUsername());
        ((TextView) findViewById(R.id.my_profile_email)).setText(session.getEmail());
        ((TextView) findViewById(R.id.my_profile_organization)).setText(session.getOrganization());

        ImageView picture = findViewById(R.id.my_profile_picture);
        // The picture path is relative to the API base URL, as in the drawer header; without one
        // the default user icon stays.
        if (!TextUtils.isEmpty(session.getProfilePic())) {
            ImageLoader.getInstance().loadUrlRounded(AppUtils.apiV2Url + session.getProfilePic(), R.drawable.ic_default_user_icon, picture, 150);
        } else {
            picture.setImageResource(R.drawable.ic_default_user_icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
