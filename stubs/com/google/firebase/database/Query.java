// Stand-in for the Firebase Realtime Database query (see FirebaseDatabase): children ordered as
// Firebase orders the values used here (missing, false, true, numbers, text, objects; ties by key),
// optionally the last n of them.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    static final String VALUE = "$value";
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final int limit;

    Query(FirebaseDatabase db, List<String> path, String orderBy, int limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, limit);
    }

    public Query orderByValue() {
        return new Query(db, path, VALUE, limit);
    }

    /**
     * There is no check on n here; Firebase throws IllegalArgumentException for a limit that is
     * not positive, while this stub treats such a limit as no limit at all.
     */
    public Query limitToLast(int n) {
        return new Query(db, path, orderBy, n);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        db.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot());
            }
        });
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.watch(new Watch(listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.watch(new Watch(null, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unwatch(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unwatch(path, listener);
    }

    /**
     * The snapshot holds the whole node at the path, so orderByChild, orderByValue and limitToLast
     * do not narrow value events in this stub, unlike Firebase, where a query's value event holds
     * only the children the query selects; onCancelled is never called here either.
     */
    DataSnapshot snapshot() {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), db.get(path));
    }

    private List<DataSnapshot> children() {
        List<DataSnapshot> children = new ArrayList<>();
        Object node = db.get(path);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
            }
        }
        if (orderBy != null) {
            Collections.sort(children, new Comparator<DataSnapshot>() {
                @Override
                public int compare(DataSnapshot a, DataSnapshot b) {
                    int order = compareValues(sortValue(a), sortValue(b));
                    return order != 0 ? order : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (limit > 0 && children.size() > limit) {
            children = children.subList(children.size() - limit, children.size());
        }
        return children;
    }

    private Object sortValue(DataSnapshot child) {
        return VALUE.equals(orderBy) ? child.value : child.child(orderBy).value;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }

    private static int compareValues(Object a, Object b) {
        int order = Integer.compare(rank(a), rank(b));
        if (order != 0) {
            return order;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    /** A listener that stays: it is told what changed since it was last told. */
    class Watch implements Runnable {
        final Query query = Query.this;
        private final ValueEventListener values;
        private final ChildEventListener children;
        private boolean told;
        private Object value;
        private Map<String, Object> known = new LinkedHashMap<>();
        boolean pending;

        Watch(ValueEventListener values, ChildEventListener children) {
            this.values = values;
            this.children = children;
        }

        boolean of(Object listener) {
            return values == listener || children == listener;
        }

        @Override
        public void run() {
            pending = false;
            if (!db.watches.contains(this)) {
                return;
            }
            if (values != null) {
                DataSnapshot now = snapshot();
                if (!told || !Objects.equals(value, now.value)) {
                    told = true;
                    value = now.value;
                    values.onDataChange(now);
                }
                return;
            }
            List<DataSnapshot> now = children();
            Map<String, Object> next = new LinkedHashMap<>();
            for (DataSnapshot child : now) {
                next.put(child.getKey(), child.value);
            }
            Map<String, Object> before = known;
            known = next;
            for (Map.Entry<String, Object> old : before.entrySet()) {
                if (!next.containsKey(old.getKey())) {
                    children.onChildRemoved(new DataSnapshot(old.getKey(), old.getValue()));
                }
            }
            String previous = null;
            // A child whose position in the order changes gets no onChildMoved call in this stub,
            // unlike Firebase.
            for (DataSnapshot child : now) {
                if (!before.containsKey(child.getKey())) {
                    children.onChildAdded(child, previous);
                } else if (!Objects.equals(before.get(child.getKey()), child.value)) {
                    children.onChildChanged(child, previous);
                }
                previous = child.getKey();
            }
        }
    }
}
