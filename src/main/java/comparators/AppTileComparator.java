package comparators;

import java.util.Comparator;

import app.apps.AppTile;

/**
 * Orders the home screen's app tiles by title, ignoring case; untitled tiles go last.
 */
public class AppTileComparator implements Comparator<AppTile> {

    @Override
    public int compare(AppTile first, AppTile second) {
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
