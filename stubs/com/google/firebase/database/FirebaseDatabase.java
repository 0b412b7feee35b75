/*
 * Stands in for the Firebase Realtime Database (com.google.firebase:firebase-database), which
 * cannot be had here and is a cloud service. Each database (one per URL, plus the default one)
 * keeps its values in memory as a tree of maps, for as long as the process lives; writes replace
 * the value at their path, and the value listeners on that path, above it or below it are called
 * on the main thread with their path's new value.
 * FirebaseDatabase: the entry point. As in the library, an empty URL is refused.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final String DEFAULT_URL = "default";

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The root of the tree: keys are path segments, leaves are Long, Double, Boolean or String.
     */
    private final Map<String, Object> root = new HashMap<>();

    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    /**
     * The database named by the app's Firebase configuration.
     */
    public static FirebaseDatabase getInstance() {
        return instanceFor(DEFAULT_URL);
    }

    public static FirebaseDatabase getInstance(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("Failed to get FirebaseDatabase instance: Specify DatabaseURL "
                    + "within FirebaseApp or from your getInstance() call.");
        }
        String key = url.trim();
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        return instanceFor(key);
    }

    private static FirebaseDatabase instanceFor(String key) {
        synchronized (INSTANCES) {
            FirebaseDatabase database = INSTANCES.get(key);
            if (database == null) {
                database = new FirebaseDatabase();
                INSTANCES.put(key, database);
            }
            return database;
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /**
     * Stores a normalised value (null removes) at the path, drops maps left empty, and tells the
     * listeners whose path is on the same branch.
     */
    void write(List<String> path, Object value) {
        List<Registration> affected = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        synchronized (this) {
            if (path.isEmpty()) {
                root.clear();
                if (value instanceof Map) {
                    copyInto(root, asMap(value));
                }
            } else {
                List<Map<String, Object>> parents = new ArrayList<>();
                Map<String, Object> node = root;
                boolean missing = false;
                for (int i = 0; i < path.size() - 1 && !missing; i++) {
                    parents.add(node);
                    Object next = node.get(path.get(i));
                    if (!(next instanceof Map)) {
                        if (value == null) {
                            // Nothing stored there: deleting changes nothing.
                            missing = true;
                            continue;
                        }
                        next = new HashMap<String, Object>();
                        node.put(path.get(i), next);
                    }
                    node = asMap(next);
                }
                if (!missing) {
                    String last = path.get(path.size() - 1);
                    if (value == null) {
                        node.remove(last);
                    } else {
                        node.put(last, value);
                    }
                    // Firebase keeps no empty nodes: prune the branch upwards.
                    for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                        parents.get(i).remove(path.get(i));
                        node = parents.get(i);
                    }
                }
            }
            for (Registration registration : registrations) {
                if (isPrefix(registration.path, path) || isPrefix(path, registration.path)) {
                    affected.add(registration);
                    values.add(read(registration.path));
                }
            }
        }
        for (int i = 0; i < affected.size(); i++) {
            deliver(affected.get(i), values.get(i));
        }
    }

    void addListener(List<String> path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        Object value;
        synchronized (this) {
            registrations.add(registration);
            value = read(path);
        }
        deliver(registration, value);
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        registrations.removeIf(registration -> registration.listener == listener && registration.path.equals(path));
    }

    /**
     * A copy of the value at the path: a HashMap for a branch, null when nothing is there.
     */
    synchronized Object read(List<String> path) {
        Object node = root.isEmpty() ? null : root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = asMap(node).get(segment);
        }
        return copy(node);
    }

    /**
     * Hands the listener the value as it was when the event happened.
     */
    private void deliver(final Registration registration, final Object value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!registrations.contains(registration)) {
                        return;
                    }
                }
                registration.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static void copyInto(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            target.put(entry.getKey(), copy(entry.getValue()));
        }
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> copy = new HashMap<>();
            copyInto(copy, asMap(value));
            return copy;
        }
        return value;
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
