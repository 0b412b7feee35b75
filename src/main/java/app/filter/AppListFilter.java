package app.filter;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.apps.AppItem;
import app.callback.ResultCallback;

/**
 * Filters the workflows of an app home by the search text: an entry stays when its title or its
 * label contains the text, ignoring case. A blank text keeps every entry. The matches go to
 * publisher on the main thread.
 */
public class AppListFilter extends Filter {

    private final List<AppItem> source;
    private final ResultCallback<List<AppItem>> publisher;

    /** source is read at each filtering, so later changes to it are searched too. */
    public AppListFilter(List<AppItem> source, ResultCallback<List<AppItem>> publisher) {
        this.source = source;
        this.publisher = publisher;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
        List<AppItem> matches = new ArrayList<>();
        for (AppItem item : new ArrayList<>(source)) {
            if (query.isEmpty() || contains(item.getTitle(), query) || contains(item.getLabel(), query)) {
                matches.add(item);
            }
        }
        FilterResults results = new FilterResults();
        results.values = matches;
        results.count = matches.size();
        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        publisher.onResult((List<AppItem>) results.values);
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }
}
