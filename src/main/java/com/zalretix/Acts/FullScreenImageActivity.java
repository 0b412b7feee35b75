package com.zalretix.Acts;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalretix.digitalclipboard.R;

import app.image.ImageLoader;
import app.util.AppUtils;

/**
 * Shows one image over the whole screen: the "uri" extra is a web address or a server-relative
 * path, which is loaded from AppUtils.baseUrl as the choice thumbnails are. A tap closes it.
 */
public class FullScreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        ImageView imageView = findViewById(R.id.full_screen_image);
        imageView.setOnClickListener(v -> finish());

        String uri = getIntent().getStringExtra("uri");
        if (TextUtils.isEmpty(uri)) {
            finish();
            return;
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            ImageLoader.getInstance().loadUrl(uri, R.drawable.image_placeholder, imageView);
        } else {
            ImageLoader.getInstance().loadUrl(AppUtils.baseUrl + uri, R.drawable.image_placeholder, imageView);
        }
    }
}
