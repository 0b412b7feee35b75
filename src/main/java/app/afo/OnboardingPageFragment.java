/*
 * Shows one of three onboarding pages. newInstance stores the page position in the arguments,
 * onCreate reads it back, and onCreateView fills the title, description and image for positions 0,
 * 1 and 2.
 */
package app.afo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalretix.digitalclipboard.R;

public class OnboardingPageFragment extends Fragment {

    /**
     * Stays 0, the first page, when the fragment has no arguments.
     */
    private int pagePosition;

    private ImageView imageView;

    private TextView titleView;

    private TextView descriptionView;

    public static OnboardingPageFragment newInstance(int position){
        OnboardingPageFragment onboardingPageFragment = new OnboardingPageFragment();
        Bundle args = new Bundle();
        args.putInt("com.axonator.PAGE_POSITION", position);
        onboardingPageFragment.setArguments(args);
        return onboardingPageFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            pagePosition = getArguments().getInt("com.axonator.PAGE_POSITION");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String imageTitle = null;
        String imageDescription = null;
        Drawable drawable = null;
        View root = inflater.inflate(R.layout.fragment_onboarding, container, false);
        // The root view carries the page position as its tag.
        root.setTag(pagePosition);
        imageView = (ImageView) root.findViewById(R.id.onboarding_image);
        titleView = (TextView) root.findViewById(R.id.onboarding_title);
        descriptionView = (TextView) root.findViewById(R.id.onboarding_description);
        // Positions 0, 1 and 2 each choose a title, a description and a drawable; other values
        // leave all three null.
        switch (pagePosition){
            case 0:{
                imageTitle = getString(R.string.onboarding_create_account_title);
                imageDescription = getString(R.string.onboarding_create_account_description);
                drawable = getResources().getDrawable(R.drawable.create_account);
                break;
            }
            case 1:{
                imageTitle = getString(R.string.onboarding_build_and_publish_title);
                imageDescription = getString(R.string.onboarding_build_and_publish_description);
                drawable = getResources().getDrawable(R.drawable.build_and_publish);
                break;
            }
            case 2:{
                imageTitle = getString(R.string.onboarding_fill_and_submit_form_title);
                imageDescription = getString(R.string.onboarding_fill_and_submit_form_description);
                drawable = getResources().getDrawable(R.drawable.fill_and_submit_form);
                break;
            }
            default:
                break;
        }
        // Null text shows as empty in a TextView, so an unknown position gives blank labels.
        titleView.setText(imageTitle);
        descriptionView.setText(imageDescription);
        // With no drawable chosen, the image set in the layout is kept.
        if(drawable != null){
            imageView.setImageDrawable(drawable);
        }
        return root;
    }
}
