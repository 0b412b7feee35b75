package app.filter;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.apps.AppTile;
import app.callback.ResultCallback;

/**
 * Filters the app tiles of the home grid by the search text: a tile stays when its title
 * contains the text, ignoring case. A blank text keeps every tile. The matches go to publisher
 * on the main thread.
 */
public class TileListFilter extends Filter {

    private final List<AppTile> source;
    private final ResultCallback<List<AppTile>> publisher;

    /** source is read at each filtering, so later changes to it are searched too. */
    public TileListFilter(List<AppTile> source, ResultCallback<List<AppTile>> publisher) {
        this.source = source;
        this.publisher = publisher;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
        List<AppTile> matches = new ArrayList<>();
        for (AppTile tile : new ArrayList<>(source)) {
            String title = tile.getTitle();
            if (query.isEmpty() || (title != null && title.toLowerCase(Locale.getDefault()).contains(query))) {
                matches.add(tile);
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
        publisher.onResult((List<AppTile>) results.values);
    }
}
