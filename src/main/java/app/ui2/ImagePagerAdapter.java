/*
 * Pages through annotated photos, one page per list entry. Each page asks a download overlay for
 * the image named by the photo and starts polling its progress. On completion it loads the local
 * file when the photo has a file path, dismisses the overlay, and shows an annotation indicator
 * only when the photo has annotations. Pages get no click handling.
 */
package app.ui2;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.form.AnnotatedPhoto;
import app.image.ImageLoader;
import app.util.AppUtils;
import app.util.AppUtils2;
import com.zalretix.Utilities.downloader.DownloadOverlay;
import com.zalretix.custom.ProportionalImageView;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    List<AnnotatedPhoto> photos;
    Context context;

    public ImagePagerAdapter(Context context, List<AnnotatedPhoto> photos) {
        this.photos = photos;
        this.context = context;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager recreate every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ViewGroup layout = (ViewGroup) LayoutInflater
                .from(context)
                .inflate(R.layout.row_form_image_capture_widget, container, false);

        final ProportionalImageView imageView = (ProportionalImageView) layout.findViewById(R.id.captured_image_view);
        final ImageView annotationIndicator = (ImageView) layout.findViewById(R.id.imageview_annotation_indicator);

        final DownloadOverlay downloadOverlay = ((DownloadOverlay) layout.findViewById(R.id.downloadOverlay));
        downloadOverlay.setDownloadCompletionListener(new DownloadOverlay.DownloadCompletionListener() {
            @Override
            public void onDownloadComplete() {
                // decode image and update view
                final String filePath = photos.get(position).getFilePath();
                final AnnotatedPhoto indicatorPhoto = photos.get(position);
                // A blank file path skips loading and leaves the image view as it was, but the
                // overlay is still dismissed and the indicator still updated.
                if (!AppUtils2.isBlank(filePath)) {
                    final ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.loadFile(new File(filePath), 2131230981, imageView);
                }
                downloadOverlay.dismiss();
                updateAnnotationIndicator(annotationIndicator, indicatorPhoto);
            }
        });
        AnnotatedPhoto capturedPhoto = photos.get(position);
        // The remote address is the base URL plus the photo's image name; the photo's name is the
        // second argument to the overlay.
        downloadOverlay.queryDownload(AppUtils.baseUrl + capturedPhoto.getImageName(), capturedPhoto.getName());
        downloadOverlay.startProgressPolling();

        container.addView(layout);
        return layout;
    }

    /**
     * Visible for one or more annotations and gone for zero; a null photo or indicator leaves
     * everything unchanged.
     */
    private void updateAnnotationIndicator(ImageView indicator, AnnotatedPhoto capturedPhoto) {
        if (capturedPhoto != null && indicator != null) {
            indicator.setVisibility(capturedPhoto.getAnnotations().size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
