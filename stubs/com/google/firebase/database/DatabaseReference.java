// Stand-in for the Firebase Realtime Database reference (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, 0);
    }

    /** As in Firebase, a key can't hold '.', '#', '$', '[' or ']'. */
    public DatabaseReference child(String path) {
        if (path.matches(".*[.#$\\[\\]].*")) {
            throw new IllegalArgumentException("Invalid Firebase Database path: " + path);
        }
        return new DatabaseReference(db, FirebaseDatabase.plus(this.path, path));
    }

    /** Null removes the value; ServerValue.TIMESTAMP stores the server's time in ms. */
    public void setValue(Object value) {
        db.set(path, value);
    }
}
