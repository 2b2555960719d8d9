/*
 * Tests the shared map. On opening, the player claims a slot in mapusers and map and mows grass
 * while walking. Leaving the map deletes the slot. The tests also cover other players' markers,
 * the special event item and who picks it up, the maintenance flag, and a refused app version.
 * Taps use map coordinates from 0 to 100, which are turned into pixels of the fragment area. Waits
 * with idleFor let the app's delayed steps run, such as building the map, finishing a walk or the
 * item appearing.
 */
package com.beltelix.android.grassleft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MapTest extends AppTestBase {

    /**
     * Opening the map always goes through the home screen on an already played day, so no bonus
     * dialog gets in the way.
     */
    private MainActivity map() {
        MainActivity main = open(R.id.mapbutton);
        idleFor(6000); // the map is built in about five seconds
        return main;
    }

    /** Taps the field at map coordinates (0-100), as the player's finger does. */
    private void tap(MainActivity main, int x, int y) {
        View field = main.findViewById(R.id.fragment);
        // Turns the map coordinate into a pixel, rounding up: with a width of 480, x 50 gives
        // (24000 + 99) / 100 = 240 and x 1 gives 5.
        int px = field.getLeft() + (x * field.getWidth() + 99) / 100;
        int py = field.getTop() + (y * field.getHeight() + 99) / 100;
        // Only a down event is sent, given to the activity as a real finger press would be.
        main.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, px, py, 0));
        idle();
    }

    @Test
    public void playerTakesASlotAndMowsAlongTheWay() {
        put("kpsgrass", 10);
        put("grass", 0);
        MainActivity main = map();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MapFragment);
        // The first player on an empty map takes slot 0 in both the slot list and the map.
        assertEquals(1, (int) read("mapusers/0").getValue(Integer.class));
        assertEquals(1, (int) read("map/0/userid").getValue(Integer.class));

        tap(main, 0, 50); // the first tap measures the field
        tap(main, 0, 50);
        assertEquals(true, read("map/0/moving").getValue(Boolean.class));
        // 2100 ms covers the two-second walk of 50 units with a small margin.
        idleFor(2100);
        assertEquals(0, (int) read("map/0/coordinateX").getValue(Integer.class));
        assertEquals(false, read("map/0/moving").getValue(Boolean.class));
        // 50 units take two seconds of mowing: one second of GPS.
        assertNotNull(find(main.getWindow().getDecorView(), TextView.class, "草を10本ゲット！"));
        assertTrue(stored("grass") >= 10);

        // Leaving the map frees the slot.
        click(main, R.id.kusa);
        // A null value means the player's map node was deleted.
        assertNull(read("map/0").getValue(Object.class));
    }

    @Test
    public void aSlotClaimedMeanwhileByAnotherLeavesTheOthersFree() {
        // Another player claims the same free slot at the same moment.
        final boolean[] claimed = {false};
        // Reacts to the first claim of slot 0 by overwriting it with player 9; the flag stops it
        // from reacting to its own write.
        FirebaseDatabase.getInstance().getReference("mapusers/0").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!claimed[0] && dataSnapshot.getValue(Integer.class) != null) {
                    claimed[0] = true;
                    write("mapusers/0", 9);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        map();
        // The app still holds map/0 and has not moved on to claim slot 1.
        assertEquals(1, (int) read("map/0/userid").getValue(Integer.class));
        assertNull(read("map/1").getValue(Object.class));
        assertNull(read("mapusers/1").getValue(Object.class));
    }

    @Test
    public void otherPlayersAppearOnTheMap() {
        // Slot 3 is filled directly, so the app must draw this player and still take the free slot
        // 0.
        write("map/3/userid", 9);
        write("map/3/name", "Hanako");
        write("map/3/coordinateX", 20);
        write("map/3/coordinateY", 20);
        MainActivity main = map();
        assertNotNull(find(main.findViewById(R.id.spawnlayout), TextView.class, "Hanako"));
        assertEquals(1, (int) read("map/0/userid").getValue(Integer.class));
    }

    /** The map during a special event, once its diamond item has appeared. */
    private MainActivity eventMap() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // Event times are numbers in yyyyMMddHHmmss form; one hour before and after now puts the
        // present inside the event.
        write("mapevent/special/timestart", Long.parseLong(format.format(new Date(System.currentTimeMillis() - 3600000L))));
        write("mapevent/special/timeend", Long.parseLong(format.format(new Date(System.currentTimeMillis() + 3600000L))));
        write("mapevent/special/itemkind", 0);
        write("mapevent/special/duration", 1000);
        MainActivity main = map();
        // The extra three seconds let the item appear after the map is built.
        idleFor(3000);
        assertEquals("アイテム[ダイヤ]が現れました！", toast());
        assertEquals(true, read("map/-1/available").getValue(Boolean.class));
        return main;
    }

    @Test
    public void duringAnEventTheItemAppearsAndWalkingOverItGivesADiamond() {
        MainActivity main = eventMap();
        // The item's position is read back because the app chooses it.
        int x = read("map/-1/coordinateX").getValue(Integer.class);
        int y = read("map/-1/coordinateY").getValue(Integer.class);

        tap(main, 50, 50);
        tap(main, 50, 50); // a step in place shows the player's own icon
        // The pause lets the step in place finish before the walk to the item starts.
        idleFor(600);
        tap(main, x, y);
        idleFor(1000);
        assertEquals(true, read("map/-1/took").getValue(Boolean.class));
        assertEquals(1, (int) read("map/-1/tookuserid").getValue(Integer.class));
        assertEquals(1, stored("diamond"));
        assertEquals("アイテムをゲットしました！(ダイヤ+1)", toast());
    }

    @Test
    public void walkingStraightAwayFromTheItemLeavesIt() {
        MainActivity main = eventMap();
        // The item is put directly below the start at (50, 50). Walking up to (50, 20) moves away
        // from it and takes nothing, and walking down to (50, 80) crosses it.
        write("map/-1/coordinateX", 50);
        write("map/-1/coordinateY", 80);
        idle();
        tap(main, 50, 50);
        tap(main, 50, 50);
        idleFor(600);
        tap(main, 50, 20);
        idleFor(3000);
        assertEquals(0, stored("diamond"));
        tap(main, 50, 80);
        idleFor(3000);
        assertEquals(1, stored("diamond"));
    }

    @Test
    public void aPlayerWhoLeftTheMapNoLongerFollowsIt() {
        MainActivity main = eventMap();
        click(main, R.id.kusa);
        // The toast count is noted so that any message about the other player's pickup would show
        // up as a change.
        int toasts = ShadowToast.shownToastCount();
        // Another player takes the item.
        write("user/9/name", "Hanako");
        write("map/-1/tookuserid", 9);
        write("map/-1/took", true);
        idleFor(4000);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(true, read("map/-1/took").getValue(Boolean.class));
    }

    @Test
    public void eventHoursBeforeTenAreShown() {
        // 93000 is 09:30:00 without its leading zero; the dialog must still show the hour as two
        // digits.
        write("mapevent/regular/timestart", 93000);
        write("mapevent/regular/timeend", 95959);
        MainActivity main = map();
        click(main, R.id.imageButton2);
        assertTrue(message(dialog()).contains("開催期間:(毎日)09時30分00秒～09時59分59秒"));
    }

    @Test
    public void maintenanceKeepsTheMapClosed() {
        write("mapevent/maintenance", true);
        MainActivity main = open(R.id.mapbutton);
        assertEquals("メンテナンス中です", toast());
        // The home fragment stays in place because the map does not open during maintenance.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof HomeFragment);
    }

    @Test
    public void refusedVersionRestartsThroughFirst() {
        sameDay();
        MainActivity main = startGame();
        // A server version of 10 is below the accepted 11 to 13 for the default stored 13, so
        // first shows the update dialog.
        write("version/data", 10);
        click(main, R.id.mapbutton);
        assertTrue(follow() instanceof first);
        assertTrue(message(dialog()).contains("アップデート"));
    }
}
