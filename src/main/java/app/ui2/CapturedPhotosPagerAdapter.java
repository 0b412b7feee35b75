/*
 * Pages through captured photos, one page per entry in the photo list. Each page asks a download
 * overlay for the photo's image, at the base URL plus its image name, and starts polling its
 * progress. When the overlay reports completion, the page loads the local file into the plain
 * image view and hides that view, fills an annotation view read-only with the decoded bitmap and
 * the photo's annotations, and dismisses the overlay. Taps on the image or on the edit icon report
 * the page position to the listener.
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
import app.listener.OnItemClickListener;
import app.util.AppUtils;
import app.util.ImageUtils;
import com.zalretix.Utilities.downloader.DownloadOverlay;
import com.zalretix.custom.imageannotation.AnnotationDrawingView;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.util.ArrayList;

public class CapturedPhotosPagerAdapter extends PagerAdapter {

    /**
     * The caller's list is kept as given, not copied; getCount and every page read it by position.
     */
    ArrayList<AnnotatedPhoto> photos;
    Context context;
    private OnItemClickListener listener;

    public CapturedPhotosPagerAdapter(Context context, ArrayList<AnnotatedPhoto> photos) {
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
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
        // keeping the existing ones.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ViewGroup layout = (ViewGroup) LayoutInflater
                .from(context)
                .inflate(R.layout.captured_photos_pager_item, container, false);

        final ImageView imageView = (ImageView) layout.findViewById(R.id.captured_image_view);
        final AnnotationDrawingView imageView2 = (AnnotationDrawingView) layout.findViewById(R.id.ivImage);
        // Zoom is switched off on the annotation view, and it is made read-only once the image
        // arrives.
        imageView2.setDisableZoom(true);
        ImageView tap_to_edit = (ImageView) layout.findViewById(R.id.imageView_edit);

        final DownloadOverlay downloadOverlay = ((DownloadOverlay) layout.findViewById(R.id.downloadOverlay));
        downloadOverlay.setDownloadCompletionListener(new DownloadOverlay.DownloadCompletionListener() {
            @Override
            public void onDownloadComplete() {
                // decode image and update view
                final String filePath = photos.get(position).getFilePath();
                imageView.setVisibility(View.GONE);
                final AnnotatedPhoto indicatorPhoto = photos.get(position);
                final ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.loadFile(new File(filePath), 2131230981, imageView);
                imageView2.setImageObject(indicatorPhoto);
                imageView2.setReadOnly(true);
                // The bitmap is decoded from the photo's file path with 600 and 400 as size
                // arguments and the photo passed along, and the photo's annotations are then set
                // on the view.
                imageView2.setBitmap(ImageUtils.decodeBitmap(indicatorPhoto.getFilePath(), 600, 400, indicatorPhoto));
                imageView2.setAnnotations(indicatorPhoto.getAnnotations());
                downloadOverlay.dismiss();
            }
        });
        AnnotatedPhoto capturedPhoto = photos.get(position);
        // The completion listener is attached above, before the download is queried and polling
        // starts.
        downloadOverlay.queryDownload(AppUtils.baseUrl + capturedPhoto.getImageName(), capturedPhoto.getName());
        downloadOverlay.startProgressPolling();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image and the edit icon both report the same position; taps do nothing until
                // setListener has been called.
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        tap_to_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        // The page view itself is returned as the key object, which isViewFromObject matches by
        // identity.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
