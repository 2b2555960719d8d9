// Stand-in for the Firebase Realtime Database server values: a write of TIMESTAMP stores the
// server's time in ms at the write.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
