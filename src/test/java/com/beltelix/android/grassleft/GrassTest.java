/*
 * Checks grass production by running the real game screen. It covers the base rate per second, its
 * doubling while fever time lasts, the daily login bonus and its streak, hiring the mower with
 * diamonds, and the grass the mower brings for time spent away. Each test sets stored values
 * before startGame and then reads the stored values and the screen texts back. Ticks wait on the
 * real clock, so the expected numbers are computed from the values found instead of from an exact
 * tick count.
 */
package com.beltelix.android.grassleft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GrassTest extends AppTestBase {

    /**
     * Puts the last play on the previous calendar day, with the last timestamp secondsAgo before
     * now. 3600 reads as a consecutive day, while 2*86400 reads as a missed day.
     */
    private void yesterday(long secondsAgo) {
        prefs().edit().putString("beforedate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)))
                .putInt("beforetimestamp", (int) (System.currentTimeMillis() / 1000L - secondsAgo)).commit();
    }

    @Test
    public void grassGrowsByGpsAndTwiceAsFastInFeverTime() throws Exception {
        sameDay();
        put("grass", 100);
        put("kpsgrass", 5);
        put("fevertime", 4);
        MainActivity main = startGame();
        ticks(main, 2);
        Thread.sleep(200); // the home screen reads the texts every 100 ms
        idle();
        long fever = stored("fevertime");
        // Fever doubles the rate of 5 to 10 and loses one second per tick. If 2 seconds are left,
        // two have passed, and grass is 100 + 10 * 2 = 120.
        assertEquals(100 + 10 * (4 - fever), stored("grass"));
        assertEquals("フィーバータイム！残り:" + fever + "秒", text(main, R.id.fevertext));
        assertEquals("<<生産効率:10本/秒>>", text(main, R.id.kpsgrasstext));
        // Four more ticks use up what is left of the four seconds of fever, so production returns
        // to 5 per second.
        ticks(main, 4);
        assertEquals(0, stored("fevertime"));
        long grass = stored("grass");
        ticks(main, 1);
        assertEquals(grass + 5, stored("grass"));
        assertEquals("生産効率:5本/秒", text(main, R.id.kpsgrasstext));
        // Only the start is compared because the label carries more text after the count.
        assertTrue(text(main, R.id.grasstext).startsWith("草:" + (grass + 5) + "本"));
    }

    @Test
    public void dailyBonusCountsTheStreak() {
        yesterday(3600);
        put("repeatday", 2);
        put("allday", 5);
        startGame();
        // The streak goes from 2 to 3 and the total from 5 to 6; a third day gives one diamond and
        // 180 seconds of fever.
        assertEquals(3, stored("repeatday"));
        assertEquals(6, stored("allday"));
        assertEquals(1, stored("diamond"));
        assertEquals(180, stored("fevertime"));
        assertTrue(message(dialog()).contains("現在の連続ログイン日数:3日\n通算ログイン日数:6日"));
        // The player is user 1 because the fresh usercount gives the first id 1.
        assertEquals(6L, (long) read("user/1/allday").getValue(Long.class));
    }

    @Test
    public void dailyBonusAfterAWeekGivesTwoDiamondsAndSevenMinutes() {
        yesterday(3600);
        put("repeatday", 7);
        startGame();
        // A streak reaching 8 gives two diamonds and 420 seconds, against one diamond and 180 s on
        // day 3 and none with 60 s on day 1.
        assertEquals(8, stored("repeatday"));
        assertEquals(2, stored("diamond"));
        assertEquals(420, stored("fevertime"));
    }

    @Test
    public void aGapOfMoreThanADayRestartsTheStreak() {
        yesterday(2 * 86400);
        put("repeatday", 5);
        put("allday", 5);
        startGame();
        // Two days away resets the streak to 1, but the total still rises.
        assertEquals(1, stored("repeatday"));
        assertEquals(6, stored("allday"));
        assertEquals(0, stored("diamond"));
        assertEquals(60, stored("fevertime"));
    }

    @Test
    public void mowerIsHiredForTwoDiamonds() {
        // The three diamonds come from the video watched on the same home screen.
        MainActivity main = open(R.id.add);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.peoplebutton);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Hiring costs two of the three diamonds and gives 3600 seconds of mower time.
        assertEquals(1, stored("diamond"));
        assertEquals(3600, stored("peopletimesec"));
        assertEquals("1", text(main, R.id.diamondtext));
        assertEquals(1L, (long) read("user/1/diamond").getValue(Long.class));

        // One diamond left: nothing happens.
        click(main, R.id.kusa);
        click(main, R.id.peoplebutton);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stored("diamond"));
        assertEquals(3600, stored("peopletimesec"));
    }

    @Test
    public void mowerBringsGrassForTheTimeAway() {
        sameDay();
        // The same day, 105 s ago, so no bonus is given but the time away is credited.
        prefs().edit().putInt("beforetimestamp", (int) (System.currentTimeMillis() / 1000L - 105)).commit();
        put("peopletimesec", 3600);
        put("kpsgrass", 10);
        put("grass", 0);
        startGame();
        // 105 s away: a tenth of the GPS for each whole ten seconds.
        assertEquals(100, stored("grass"));
        // Either 105 or 106, because a second boundary may pass between setting the timestamp and
        // the game starting.
        long away = 3600 - stored("peopletimesec");
        assertTrue(away == 105 || away == 106);

        // A new server time offset, as after a reconnect, credits nothing more.
        write(".info/serverTimeOffset", 2000L);
        idle();
        assertEquals(3600 - away, stored("peopletimesec"));
        // Grass stays below 200, so the 100 already credited is not added a second time.
        assertTrue(stored("grass") < 200);
    }

    @Test
    public void aHomeScreenLeftStopsUpdating() throws Exception {
        sameDay();
        put("fevertime", 30);
        MainActivity main = startGame();
        // The fragment is kept so its text can still be read after the shop replaces it on screen.
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        click(main, R.id.shop);
        Thread.sleep(200);
        idle();
        String left = home.fevertext.getText().toString();
        ticks(main, 2);
        Thread.sleep(200);
        idle();
        // An unchanged text after two ticks shows that the fragment's 100 ms update stopped once
        // it left the screen.
        assertEquals(left, home.fevertext.getText().toString());
    }

    @Test
    public void mowerStopsWhenItsTimeRunsOut() {
        sameDay();
        // The player was away 100 s but only 55 s of mower time is left, so only 55 s count: five
        // whole tens of 10 give 50 grass, and the time ends at 0.
        prefs().edit().putInt("beforetimestamp", (int) (System.currentTimeMillis() / 1000L - 100)).commit();
        put("peopletimesec", 55);
        put("kpsgrass", 10);
        put("grass", 0);
        startGame();
        assertEquals(50, stored("grass"));
        assertEquals(0, stored("peopletimesec"));
    }
}
