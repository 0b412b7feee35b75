/*
 * A tap on the image button swaps it between two validation icons and tells a
 * ValidationErrorListener whether errors are now shown or hidden. errorShowing holds the state:
 * showError and resetError set it and then simulate a tap, and isErrorShowing reports it.
 */
package com.zalretix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalretix.digitalclipboard.R;

public class ValidationErrorView extends LinearLayout {

    private ImageView errorButton;
    private ValidationErrorListener errorListener;
    private boolean errorShowing = false;


    public ValidationErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Trace: the flag is set to true, so the click takes the hide path, the holo icon appears,
     * onErrorHidden fires and the flag ends false.
     */
    public void showError(){
        errorShowing=true;
        errorButton.performClick();
    }

    public void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.validation_error_view, this, true);
        errorButton=(ImageView)findViewById(R.id.btn_error_count);
        errorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener must be set before any tap, including those made by showError and
                // resetError.
                if(errorShowing) {
                    errorButton.setImageResource(R.drawable.ic_validation_error_holo_24dp);
                    errorListener.onErrorHidden();
                }
                else {
                    errorButton.setImageResource(R.drawable.ic_validation_error_24dp);
                    errorListener.onErrorShown();
                }
                errorShowing = !errorShowing;
            }
        });
    }

    public void resetError(){
        // Trace: the flag is set to false, so the click takes the show path, the error icon
        // appears, onErrorShown fires and the flag ends true.
        errorShowing = false;
        errorButton.performClick();
    }

    public boolean isErrorShowing(){
        return this.errorShowing;
    }

    /**
     * Changes only the flag, not the icon, so the next tap acts on the new value.
     */
    public void setErrorShowing(boolean errorShowing) {
        this.errorShowing = errorShowing;
    }

    public void setValidationErrorViewListner(ValidationErrorListener listner){
        errorListener = listner;
    }


    public interface ValidationErrorListener{
        void onErrorShown();
        void onErrorHidden();
    }

}
