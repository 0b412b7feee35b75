/*
 * Host contract that stores LifecycleCallback objects by string key, returns them typed by class,
 * and exposes its activity and startActivityForResult.
 */
package app.api2;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleFragment {
    void addCallback(String key, LifecycleCallback lifecycleCallback);

    <T extends LifecycleCallback> T getCallback(String key, Class<T> callbackType);

    void startActivityForResult(Intent intent, int requestCode);

    Activity getActivity();
}
