/*
 * Stand-in for the Firebase Realtime Database client and its server, which can't be had here:
 * one in-memory tree per process. Values are Strings, numbers, Booleans and maps of them; listeners
 * get the current value when added and again, on the main thread, after every write at, above or below their path.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    // the database's key order: keys that are whole numbers first, by value, then the others as text
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        // The server orders any 32-bit integer key by value, but here negative keys and ten-digit
        // keys sort as text.
        boolean aNumber = a.matches("\\d{1,9}"), bNumber = b.matches("\\d{1,9}");
        if (aNumber && bNumber) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        if (aNumber != bNumber) return aNumber ? -1 : 1;
        return a.compareTo(b);
    };

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<ValueEventListener, String[]> listenedPaths = new LinkedHashMap<>();
    // written copy-on-write, so that a snapshot keeps the value it was made with
    private Object root;
    private long lastKeyTime;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    void write(String[] path, Object value) {
        root = with(root, path, 0, DataSnapshot.toTree(value));
        listenedPaths.forEach((listener, listened) -> {
            if (startsWith(listened, path) || startsWith(path, listened)) {
                notify(listened, listener);
            }
        });
    }

    void listen(String[] path, ValueEventListener listener) {
        listenedPaths.put(listener, path);
        notify(path, listener);
    }

    void unlisten(ValueEventListener listener) {
        listenedPaths.remove(listener);
    }

    // "-" and the time in ms, one more than the last key's where pushes come within the same ms
    String newKey() {
        // Real push keys are twenty characters, a time part followed by random ones, rather than
        // this decimal form.
        lastKeyTime = Math.max(System.currentTimeMillis(), lastKeyTime + 1);
        return String.format(Locale.US, "-%013d", lastKeyTime);
    }

    private void notify(String[] path, ValueEventListener listener) {
        Object value = root;
        for (int i = 0; i < path.length && value != null; i++) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(path[i]) : null;
        }
        DataSnapshot snapshot = new DataSnapshot(value);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    // the tree with value put at path; an empty map stands for no value, as in the database
    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] path, int depth, Object value) {
        if (depth == path.length) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = with(copy.get(path[depth]), path, depth + 1, value);
        if (child == null) {
            copy.remove(path[depth]);
        } else {
            copy.put(path[depth], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static boolean startsWith(String[] path, String[] prefix) {
        if (prefix.length > path.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (!path[i].equals(prefix[i])) return false;
        }
        return true;
    }
}
