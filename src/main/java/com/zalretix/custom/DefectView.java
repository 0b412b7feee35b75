/*
 * A tap on the image button flips it between two warning images and tells a DefectErrorListener
 * whether errors are now shown or hidden. errorShowing holds the current state, and resetError and
 * setErrorShowing change it either before a simulated tap or with no tap at all.
 */
package com.zalretix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalretix.digitalclipboard.R;

public class DefectView extends LinearLayout {

    private ImageView errorButton;
    private DefectErrorListener errorListener;
    private boolean errorShowing = false;


    public DefectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.defects_error_view, this, true);
        errorButton=(ImageView)findViewById(R.id.btn_error_count);
        errorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the flag is true, the tap takes the hide path: amber image and
                // onErrorHidden. Otherwise it takes the show path. The flag flips only afterwards,
                // and a listener must be set before the first tap, including one triggered by
                // resetError.
                if(errorShowing) {
                    errorButton.setImageResource(R.drawable.warning_amber);
                    errorListener.onErrorHidden();
                }
                else {
                    errorButton.setImageResource(R.drawable.warning);
                    errorListener.onErrorShown();
                }
                errorShowing = !errorShowing;
            }
        });
    }

    public void resetError(){
        // Trace: the flag is forced to false, so the click takes the show path, the warning image
        // appears, onErrorShown fires and the flag ends true.
        errorShowing = false;
        errorButton.performClick();
    }

    public void setDefectErrorViewListner(DefectErrorListener listner){
        errorListener = listner;
    }

    /**
     * Changes only the flag, not the image, so the next tap acts on this value.
     */
    public void setErrorShowing(boolean errorShowing) {
        this.errorShowing = errorShowing;
    }


    public interface DefectErrorListener{
        void onErrorShown();
        void onErrorHidden();
    }

}
