/*
 * Declares what a form host provides for validating fields, switching modes and visibility, and
 * submitting. It extends Serializable, so an implementation serializes only if its own fields do
 * too.
 */
package form;

import android.app.Activity;

import java.io.Serializable;

import app.form.Widget;

public interface FormSubmitter extends Serializable  {
    void requestSubmit(boolean isAutoSubmit);
    void setMode(int mode);
    void validateAndSubmit();
    boolean isSubmitEnabled();
    boolean checkField(Widget widget);
    void setFieldState(int fieldState);

    void onSubmit(boolean isAutoSubmit);
    boolean isValid();
    void updateVisibility(int id[]);

    public void setNotSavedItemsToModelBeforeVisibility(String fieldName);
    Activity getCurrentActivity();

}
