package app.util;

import android.content.res.Resources;

import com.zalretix.Utilities.audiorecorder.Axonator;

/**
 * Count texts from resources: the zero text for a count of 0, otherwise the plural form for the
 * count, e.g. "No tasks pending" / "1 task submitted" / "3 tasks submitted".
 */
public class ResourceFormatter {

    public static String format(int pluralsResId, int zeroResId, int count, Object... formatArgs) {
        Resources resources = Axonator.getContext().getResources();
        if (count == 0) {
            return resources.getString(zeroResId);
        }
        return resources.getQuantityString(pluralsResId, count, formatArgs);
    }
}
