// Stand-in for the Firebase Realtime Database (firebase-database is not served here, and its server
// can't be had): one tree held in the app's process, loaded at start from the server's own data in
// firebase-database.json. A write changes the tree at once; listeners are called later on the main
// thread with the data as it is when they run. Nodes are never changed in place, so a snapshot
// keeps the data it was taken with.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    /** Firebase's key order: keys that read as 32-bit integers first, by number, then the rest as text. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    final List<Query.Watch> watches = new ArrayList<>();
    private Object root;

    private FirebaseDatabase() {
        try {
            InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-database.json");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            root = fromJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("firebase-database.json can't be read", e);
        }
        // This server runs on the device's clock.
        set(path(".info/serverTimeOffset"), 0L);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path(path));
    }

    static List<String> path(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            TreeMap<String, Object> map = new TreeMap<>(KEYS);
            Iterator<String> keys = ((JSONObject) json).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        return normalize(json);
    }

    private static Object normalize(Object value) {
        if (value == ServerValue.TIMESTAMP) {
            return System.currentTimeMillis();
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    Object get(List<String> path) {
        return get(root, path);
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    void set(List<String> path, Object value) {
        root = put(root, path, 0, normalize(value));
        for (Query.Watch watch : watches) {
            List<String> other = watch.query.path;
            int n = Math.min(other.size(), path.size());
            if (other.subList(0, n).equals(path.subList(0, n))) {
                post(watch);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(KEYS);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    void watch(Query.Watch watch) {
        watches.add(watch);
        post(watch);
    }

    /** A removed listener is told nothing more, not even what was already on its way. */
    void unwatch(List<String> path, Object listener) {
        for (Iterator<Query.Watch> i = watches.iterator(); i.hasNext(); ) {
            Query.Watch watch = i.next();
            if (watch.query.path.equals(path) && watch.of(listener)) {
                i.remove();
            }
        }
    }

    void post(Runnable task) {
        if (task instanceof Query.Watch) {
            if (((Query.Watch) task).pending) {
                return;
            }
            ((Query.Watch) task).pending = true;
        }
        main.post(task);
    }

    static List<String> plus(List<String> path, String more) {
        List<String> keys = new ArrayList<>(path);
        keys.addAll(path(more));
        return keys;
    }
}
