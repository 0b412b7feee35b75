/*
 * Placeholder content for an empty list: a title, two message lines, an image, a button and a
 * floating action button, all inflated in the constructor. Each show method sets the texts and
 * then shows or hides the image, button and fab for one arrangement, so the last call decides what
 * is seen. Helpers such as setDescriptionRes, setmImage and setButton change one part and leave
 * the visibility of the others as it was, which is why the show methods hide parts explicitly.
 */
package com.zalretix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class EmptyView extends LinearLayout {

    private ImageView image;
    private TextView description;
    private TextView descMessage;
    private TextView descMessageSubmit;
    private Button button;
    private FloatingActionButton fab;


    public EmptyView(Context context,
                     AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Guards against findViewById having found no fab view.
     */
    public void hideFab() {
        if(fab != null)
            fab.hide();
    }

    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.empty_view_layout, this, true);
        image = (ImageView) findViewById(R.id.empty_view_image);
        description = (TextView) findViewById(R.id.empty_view_description);
        button = (Button) findViewById(R.id.empty_view_button);
        fab = (FloatingActionButton) findViewById(R.id.empty_view_fab);
        descMessage = (TextView) findViewById(R.id.empty_view_desc_message);
        descMessageSubmit = (TextView) findViewById(R.id.empty_view_desc_message_submit);
    }


    /**
     * text is a string resource id that setText(int) looks up, so an int that is not a valid
     * resource throws at runtime.
     */
    public void setDescriptionRes(int text, String desc) {
        description.setText(text);
        descMessage.setText(desc);
    }

    public void setDescriptionText(String text, String desc) {
        description.setText(text);
        descMessage.setText(desc);
    }

    public void setDescriptions(String text, String desc, String submitDesc) {
        description.setText(text);
        descMessage.setText(desc);
        descMessageSubmit.setText(submitDesc);
    }

    public void setButton(int buttonText, OnClickListener onClick) {
        button.setText(buttonText);
        button.setOnClickListener(onClick);
    }

    /**
     * The texts are blanked rather than hidden, so their views keep their space. The fab is
     * INVISIBLE and also keeps its space, while the button and image are GONE and take none.
     */
    public void hideAll() {
        fab.setVisibility(INVISIBLE);
        setDescriptions("", "", "");
        button.setVisibility(GONE);
        image.setVisibility(GONE);
    }

    /**
     * Leaves descMessageSubmit with whatever text it held before.
     */
    public void showDescriptionOnly(int res, String desc) {
        setDescriptionRes(res,desc);
        image.setVisibility(GONE);
        hideFab();
        button.setVisibility(GONE);
    }

    /**
     * The fab's visibility is left unchanged.
     */
    public void showImageAndDescription(int res,String desc, int imageRes) {
        setDescriptionRes(res, desc);
        setmImage(imageRes);
        button.setVisibility(GONE);
    }

    /**
     * setButton sets only text and listener, so the button shows only if an earlier call left it
     * visible.
     */
    public void showButtonWithImage(int des,String desc, int imageRes, int buttonText, OnClickListener onClick) {
        setDescriptionRes(des,desc);
        setmImage(imageRes);
        setButton(buttonText, onClick);
    }

    public void showImageAndText(String descText,String desc, int imageRes) {
        setDescriptionText(descText, desc);
        setmImage(imageRes);
        button.setVisibility(GONE);
    }

    public void showImageAndTexts(String descText,String desc1, String desc2, int imageRes) {
        setDescriptions(descText,desc1, desc2);
        setmImage(imageRes);
        button.setVisibility(GONE);
    }

    /**
     * is picks the title colour: primary when true, hint blue when false. The message, image,
     * button and fab are hidden, and the description container gets a bottom margin of 20 scaled
     * pixels, for example 60 px at a scaledDensity of 3.
     */
    public void setTitleStyle(String s, boolean is) {

        description.setText(s);
        if(is)
            description.setTextColor(getRootView().getContext().getResources().getColor(R.color.ColorPrimary));
        else
            description.setTextColor(getRootView().getContext().getResources().getColor(R.color.color_hint_blue));
        descMessage.setVisibility(GONE);
        image.setVisibility(GONE);
        button.setVisibility(GONE);
        hideFab();

        // The cast requires the container's parent to be a FrameLayout; any other parent type
        // throws ClassCastException here.
        ViewGroup.MarginLayoutParams marginLayoutParams =  (FrameLayout.LayoutParams) findViewById(R.id.ll_discription).getLayoutParams();
        marginLayoutParams.setMargins(0,0,0,(int)(descMessage.getResources().getDisplayMetrics().scaledDensity * 20f));
        findViewById(R.id.ll_discription).setLayoutParams(marginLayoutParams);
    }

    public void showFabWithImage(String desc, String desc1, String desc2, int icon, OnClickListener onClick) {
        setDescriptions(desc, desc1, desc2);
        setmImage(icon);
        setupFabButton(onClick);
    }

    public void setmImage(int icon) {
        image.setVisibility(VISIBLE);
        image.setImageResource(icon);
    }

    /**
     * The button is hidden so that the fab is the only action shown.
     */
    public void setupFabButton(OnClickListener onClick) {
        button.setVisibility(GONE);
        fab.setVisibility(VISIBLE);
        fab.setOnClickListener(onClick);
    }

    public FloatingActionButton getFabButton() {
        return fab;
    }
}
