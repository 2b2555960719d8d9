package com.beltelix.android.grassleft;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** Drives the app as the host does: the launcher `first`, then the activity that it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    final lock lock = new lock();
    Application app;
    /** The host's handle on the activity last started, to stop and restart it. */
    ActivityController<? extends Activity> controller;

    @Before
    public void freshServer() throws Exception {
        // Each test starts from the database's data file.
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Stored as the app stores numbers. */
    void put(String key, long value) {
        prefs().edit().putString(key, lock.lock(value)).commit();
    }

    long stored(String key) {
        return lock.unlock(prefs().getString(key, "8904"));
    }

    /** Skips the daily bonus, as on a second start the same day. */
    void sameDay() {
        prefs().edit().putString("beforedate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .putInt("beforetimestamp", (int) (System.currentTimeMillis() / 1000L)).commit();
    }

    /** The player leaves the app and comes back to the same screen. */
    void background() {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the launcher and returns the activity that it started, or null. */
    Activity launch() {
        Robolectric.buildActivity(first.class).setup();
        idle();
        return follow();
    }

    Activity follow() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller = Robolectric.buildActivity(type, next).setup();
        idle();
        return controller.get();
    }

    MainActivity startGame() {
        Activity activity = launch();
        assertNotNull("first started no game", activity);
        return (MainActivity) activity;
    }

    /** Waits on the real clock for the game's one-second timer to tick n times. */
    static void ticks(MainActivity main, int n) throws InterruptedException {
        int until = main.nowtimestamp + n;
        while (main.nowtimestamp < until) {
            Thread.sleep(20);
            idle();
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Starts the game on a day already played and taps one of its controls. */
    MainActivity open(int control) {
        sameDay();
        MainActivity main = startGame();
        click(main, control);
        return main;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A list row's title and description. */
    static String[] row(View row) {
        return new String[]{text(row, R.id.item), text(row, R.id.textView1)};
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void button(Dialog dialog, int which) {
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** Types into the dialog's input box and presses one of its buttons. */
    static void answer(Dialog dialog, String input, int which) {
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(input);
        button(dialog, which);
    }

    /** The first view of that type under the given one, showing the text unless it is null. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (message(dialog).contains(text)) {
                return true;
            }
        }
        return false;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** What the database holds at a path, as the app would read it. */
    static DataSnapshot read(String path) {
        final DataSnapshot[] got = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                got[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return got[0];
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }
}
