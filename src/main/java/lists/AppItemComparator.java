package lists;

import java.util.Comparator;

import app.apps.AppItem;

/**
 * Orders the workflows of an app home by title, ignoring case; untitled entries go last.
 */
public class AppItemComparator implements Comparator<AppItem> {

    @Override
    public int compare(AppItem first, AppItem second) {
        String a = first.getTitle();
        String b = second.getTitle();
        if (a == null) {
            return b == null ? 0 : 1;
        }
        if (b == null) {
            return -1;
        }
        return a.compareToIgnoreCase(b);
    }
}
