// Stand-in for the Firebase Realtime Database error; this in-process database reports none.
package com.google.firebase.database;

public class DatabaseError {
}
