/*
 * Checks how the game starts: the id a new install gets, the header texts in Japanese and English,
 * the server version check, the diamonds from a rewarded video, and the drone gift for one listed
 * id. Ids come from the in-process database, which lasts through a whole test, so clearing the
 * prefs makes the next start a new install with the next id.
 */
package com.beltelix.android.grassleft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void newInstallGetsAnIdAndEntersTheGameWithItsHeader() throws Exception {
        MainActivity main = startGame();
        assertEquals(1, prefs().getInt("userid", -1));
        assertEquals("未登録", text(main, R.id.nametext));
        assertEquals("0", text(main, R.id.diamondtext));
        assertEquals("オンライン：1人", text(main, R.id.onlinetext));
        // This install registers itself online under its id with the name unknown.
        assertEquals("unknown", read("user/online/1").getValue(String.class));
        ticks(main, 2);
        assertEquals("草:10本　生産効率:0本/秒", text(main, R.id.grasstext));

        // The first-run language dialog, then the daily bonus.
        assertTrue(shown("歯車"));
        assertTrue(message(dialog()).contains("連続ログインボーナス"));

        // The next install counts on.
        prefs().edit().clear().commit();
        startGame();
        assertEquals(2, prefs().getInt("userid", -1));
    }

    @Test
    public void englishPlayerSeesGuest() {
        prefs().edit().putInt("language", 1).commit();
        MainActivity main = startGame();
        assertEquals("Guest", text(main, R.id.nametext));
        assertEquals("1players online", text(main, R.id.onlinetext));
    }

    @Test
    public void newerServerVersionAsksForAnUpdate() {
        write("version/data", 14);
        // With server version 14, launch gives no game screen and an update dialog appears
        // instead.
        assertNull(launch());
        assertTrue(message(dialog()).contains("アップデート"));
        // -1 is only the getInt default, so no id was stored.
        assertEquals(-1, prefs().getInt("userid", -1));
    }

    @Test
    public void olderAcceptedVersionStillStarts() {
        write("version/data", 11);
        // Passes as long as startGame gets through with version 11.
        startGame();
    }

    @Test
    public void rewardedVideoGivesThreeDiamonds() {
        MainActivity main = open(R.id.add);
        // The ads stub posts the whole video, reward included, to the main thread and hands over
        // one reward, which the app turns into 3 diamonds held both locally and on the server.
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, stored("diamond"));
        assertEquals("3", text(main, R.id.diamondtext));
        assertEquals(3L, (long) read("user/1/diamond").getValue(Long.class));
        assertEquals("報酬を獲得しました。現在のダイヤは3個", toast());
    }

    @Test
    public void giftForListedPlayerRefundsDronesAndGivesThem() {
        sameDay();
        prefs().edit().putInt("userid", 79).commit();
        put("item10", 2);
        startGame();
        Dialog gift = dialog();
        // For id 79 the dialog is expected to state that 47 drones were handed out.
        assertTrue(message(gift).contains("配布数:47台"));
        assertEquals(47, stored("item10"));
        // The two item10 already owned are refunded at what they cost, 1000000 for the first and
        // 1100000 for the second, and the count becomes 47.
        assertEquals(1000000 + 1100000, stored("grass"));
        // The flag is expected to be false afterwards; the getBoolean default of true would show
        // it was never written.
        assertEquals(false, prefs().getBoolean("giftforson", true));
    }

    @Test
    public void otherPlayersGetNoGift() {
        sameDay();
        put("item10", 2);
        startGame();
        // Another id keeps its drones, yet the flag is still written false.
        assertEquals(2, stored("item10"));
        assertEquals(false, prefs().getBoolean("giftforson", true));
    }
}
