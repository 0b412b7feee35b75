/*
 * Stands in for the Firebase Realtime Database (com.google.firebase:firebase-database), which
 * cannot be had here and is a cloud service; see FirebaseDatabase for how values are kept.
 * DatabaseReference: a path in a database. setValue stores the value the way Firebase does: maps
 * become HashMaps (null and empty entries dropped), whole numbers become Long, other numbers
 * Double, and a null or empty value deletes the path.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;

    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
    }

    /**
     * A reference below this one; the path may hold several segments separated by "/".
     */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            for (char c : new char[]{'.', '#', '$', '[', ']'}) {
                if (segment.indexOf(c) >= 0) {
                    throw new IllegalArgumentException("Invalid Firebase Database path: " + pathString
                            + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
                }
            }
            childPath.add(segment);
        }
        return new DatabaseReference(database, childPath);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, normalize(value));
        return Tasks.forResult(null);
    }

    /**
     * Calls the listener with the current value, then after each change on this path's branch.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.addListener(path, listener);
        return listener;
    }

    /**
     * Stops the listener's calls for this path; a delivery not yet made is not made.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) <= Long.MAX_VALUE) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            // Firebase keeps a list as a branch keyed by index.
            HashMap<String, Object> map = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        throw new IllegalArgumentException("Unsupported value type for the database: " + value.getClass().getName());
    }
}
