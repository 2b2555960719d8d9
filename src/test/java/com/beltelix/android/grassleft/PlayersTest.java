/*
 * Checks the online counter and its list of names, the four rankings on the ranking screen, and
 * paid entry into the grass ranking, all against the in-process database. Each test seeds server
 * data with write or ranked, opens a screen, then reads the header texts or builds list rows
 * through the adapter. Rows are counted from the list's end, because ranks fill the bottom of a
 * 100-row list. After a write made while a screen is open, a test runs idle before it asserts,
 * because the database hands changes to listeners through posts on the main thread.
 */
package com.beltelix.android.grassleft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

public class PlayersTest extends AppTestBase {

    @Test
    public void onlineCountAndTheirNames() {
        sameDay();
        write("user/online/7", "Taro");
        MainActivity main = startGame();
        // Two are online: the seeded Taro and this install itself, which StartTest shows is stored
        // online as unknown.
        assertEquals("オンライン：2人", text(main, R.id.onlinetext));
        click(main, R.id.onlinetext);
        assertEquals("[Taro, unknown]", message(dialog()));

        // Opened again while another player comes online.
        main.findViewById(R.id.onlinetext).performClick();
        write("user/online/8", "Jiro");
        idle();
        // Names are expected in alphabetical order, not in the key order of ids 1, 7 and 8, which
        // would put unknown first.
        assertEquals("[Jiro, Taro, unknown]", message(dialog()));
    }

    /**
     * Seeds one ranking entry and repeats the userid as a field beside its key.
     */
    private void ranked(int userid, String name, long grass, long kpsgrass) {
        write("ranking/" + userid + "/name", name);
        write("ranking/" + userid + "/grass", grass);
        write("ranking/" + userid + "/kpsgrass", kpsgrass);
        write("ranking/" + userid + "/userid", userid);
    }

    /** The list shows the arrays from their end, so the top rows stay empty below 100 players. */
    private String[] row(MainActivity main, int fromEnd) {
        ListView list = (ListView) main.findViewById(R.id.list);
        // Position is 100 - fromEnd. fromEnd 1 is position 99, labelled 100位, and fromEnd 2 is
        // position 98, labelled 99位. getView builds a new row, not the one on screen.
        return row(list.getAdapter().getView(100 - fromEnd, null, list));
    }

    @Test
    public void grassAndGpsRankings() {
        sameDay();
        ranked(5, "A", 500, 1);
        ranked(6, "B", 100, 50);
        write("user/online/6", "B");
        MainActivity main = open(R.id.ranking);
        assertEquals("所持草数ランキング", text(main, R.id.showtext));
        // With two players, A, who has more grass, takes the upper of the two bottom rows.
        assertEquals("99位: A", row(main, 2)[0]);
        assertEquals("持っている草:500本", row(main, 2)[1]);
        assertEquals("100位: B", row(main, 1)[0]);

        // Position 98 is the row read as row(main, 2), so the toast names A.
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(98);
        assertEquals("Aさんが500本", toast());

        background();
        click(main, R.id.bchange);
        assertEquals("生産効率ランキング", text(main, R.id.showtext));
        // Ranked by kpsgrass, B with 50 now comes above A with 1.
        assertEquals("99位: B", row(main, 2)[0]);
        assertEquals("生産効率:50本/秒", row(main, 2)[1]);

        // A player who ranks in now joins the GPS ranking once.
        ranked(7, "C", 300, 20);
        idle();
        // C shows in the row above the two that were already listed.
        assertEquals("98位: C", row(main, 3)[0]);
        assertEquals("生産効率:20本/秒", row(main, 3)[1]);
        // Position 96 stays empty; a second copy of C there would read 97位: C.
        assertEquals("97位: null", row(main, 4)[0]);
    }

    @Test
    public void loginAndOnlineRankingsOnLongPress() {
        write("user/5/name", "A");
        write("user/5/allday", 30);
        // 2 * 3600000 ms is two hours before now, which the online ranking is expected to show as
        // 2h.
        write("user/5/timestamp", System.currentTimeMillis() - 2 * 3600000L);
        write("user/6/name", "B");
        write("user/6/allday", 3);
        write("user/6/timestamp", System.currentTimeMillis());
        write("user/online/6", "B");
        ranked(7, "C", 1, 1);
        ranked(8, "D", 2, 1);
        ranked(9, "E", 3, 1);
        MainActivity main = open(R.id.ranking);
        // Three ranked players fill positions 97 to 99, so E is 98位 before the switch.
        assertEquals("98位: E", row(main, 3)[0]);
        // A long press leads to the login ranking; the click below then moves on to the online
        // ranking.
        main.findViewById(R.id.bchange).performLongClick();
        idle();
        assertEquals("ログイン日数ランキング", text(main, R.id.showtext));
        assertEquals("99位: A", row(main, 2)[0]);
        assertEquals("ログイン日数:30日", row(main, 2)[1]);
        assertEquals("ログイン日数:3日", row(main, 1)[1]);
        // Nothing is left over from the longer grass ranking.
        assertEquals("98位: null", row(main, 3)[0]);
        // The value array is reset as well, so the former E row reads 0 days.
        assertEquals("ログイン日数:0日", row(main, 3)[1]);

        click(main, R.id.bchange);
        assertEquals("オンラインランキング", text(main, R.id.showtext));
        // Ordered by last seen, the one online now at the top.
        assertEquals("Online", row(main, 2)[1]);
        // A, last seen two hours ago, takes the lower row.
        assertEquals("2h", row(main, 1)[1]);
    }

    @Test
    public void rankingInCostsADiamondAndRestarts() {
        put("diamond", 1);
        put("grass", 77);
        MainActivity main = open(R.id.ranking);
        click(main, R.id.logtext);
        assertEquals(0, stored("diamond"));
        // The entry goes under this install's id 1, with the name unknown because no name was set.
        assertEquals("unknown", read("ranking/1/name").getValue(String.class));
        // The stored grass must be at least the 77 that was put before the screen opened.
        assertTrue(read("ranking/1/grass").getValue(Long.class) >= 77);
        assertEquals("登録できました。再起動します。", toast());
        // The restart is checked by expecting first as the next activity started.
        assertEquals(first.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rankingInWithoutDiamondsIsRefused() {
        MainActivity main = open(R.id.ranking);
        click(main, R.id.logtext);
        assertEquals("ダイヤモンドが足りません。", toast());
        // There is no node at all under ranking/1; the database's snapshot of a missing path gives
        // null.
        assertEquals(null, read("ranking/1").getValue(Object.class));
    }
}
