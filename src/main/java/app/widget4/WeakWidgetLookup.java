/*
 * Finds widgets by identifier in a weakly held map, so it does not keep the map reachable; once
 * the map is collected, or for a null identifier, lookups return null.
 */
package app.widget4;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.form.Widget;

public class WeakWidgetLookup implements WidgetLookup {
    private WeakReference<HashMap<String, Widget>> mapRef;

    public WeakWidgetLookup(HashMap<String, Widget> map) {
        mapRef = new WeakReference<>(map);
    }

    @Override
    public Widget findWidget(String identifier) {
        if (mapRef == null) return null;
        HashMap<String, Widget> map = mapRef.get();
        if (map == null) return null;

        if (identifier != null) {
            return map.get(identifier);
        }
        return null;
    }
}
