/*
 * Checks the shop list: buying with grass or diamonds, how prices and grass per second follow the
 * stored counts, and the star code that raises the salamander's rank. Tests store values with put
 * before the shop opens, click list rows by position, then read stored values and row texts back.
 * Row 0 is fever time; rows 1, 2, 3 and 11 show item0, item1, item2 and item10; row 12 is the
 * salamander.
 */
package com.beltelix.android.grassleft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;

public class ShopTest extends AppTestBase {

    private MainActivity shop() {
        return open(R.id.shop);
    }

    private String[] row(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.listview);
        return row(list.getAdapter().getView(position, null, list));
    }

    private void buy(MainActivity main, int position) {
        shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(position);
    }

    @Test
    public void feverTimeCostsADiamond() {
        put("diamond", 1);
        MainActivity main = shop();
        buy(main, 0);
        assertEquals(0, stored("diamond"));
        // One diamond buys 60 of fever time, and the diamond count is also written to the server
        // under user/1.
        assertEquals(60, stored("fevertime"));
        assertEquals(0L, (long) read("user/1/diamond").getValue(Long.class));
        // With no diamond left, a second try is expected to add nothing.
        buy(main, 0);
        assertEquals(60, stored("fevertime"));
    }

    @Test
    public void anItemCostsGrassRaisesGpsAndItsPrice() {
        put("grass", 1000);
        MainActivity main = shop();
        // Row 1 is item0, and its first unit costs 10.
        assertTrue(row(main, 1)[1].startsWith("必要な草:10(現在:0台"));
        background();
        buy(main, 1);
        idle();
        assertEquals(990, stored("grass"));
        assertEquals(1, stored("item0"));
        assertEquals(1, stored("kpsgrass"));
        assertTrue(text(main, R.id.grasstext).endsWith("生産効率:1本/秒"));
        // The row on the screen shows the new price and count.
        assertTrue(row(((ListView) main.findViewById(R.id.listview)).getChildAt(1))[1].startsWith("必要な草:11(現在:1台"));
    }

    @Test
    public void notEnoughGrassChangesNothing() {
        put("grass", 49);
        MainActivity main = shop();
        // Row 2 is item1, whose price is above 49.
        buy(main, 2);
        assertEquals(49, stored("grass"));
        assertEquals(0, stored("item1"));
        assertEquals(0, stored("kpsgrass"));
    }

    @Test
    public void salamanderIsBoughtForTwentyThousandGrass() {
        put("grass", 20000);
        MainActivity main = shop();
        buy(main, 12);
        assertEquals(0, stored("grass"));
        assertEquals(1, stored("salamandercount"));
        assertEquals(100, stored("kpsgrass"));
        // The next salamander costs 22000, which is 20000 plus a tenth.
        assertTrue(row(main, 12)[1].startsWith("必要な草:22000(現在:1匹"));
    }

    @Test
    public void pricesGrowByATenthPerUnitAndGpsSumsEveryRow() {
        put("item0", 3);
        put("item2", 2);
        put("item10", 1);
        put("salamandercount", 1);
        put("salamanderrank", 2);
        MainActivity main = shop();
        // Row 3 is item2 with two units owned: 200 * 1.1 * 1.1 = 242. A rise of a flat 20 per unit
        // would give 240, so the tenth compounds.
        assertTrue(row(main, 3)[1].startsWith("必要な草:242("));
        // Row 11 is item10 with one unit owned: 1000000 * 1.1.
        assertTrue(row(main, 11)[1].startsWith("必要な草:1100000("));
        // The sum is three item0 at 1 each, two item2 at 10 each, one item10 at 5000, and one
        // salamander at rank 2 giving 400; the salamander test gets 100 at rank 0.
        assertEquals(3 + 20 + 5000 + 400, stored("kpsgrass"));
        assertTrue(row(main, 12)[1].contains("+400本/秒"));
    }

    /**
     * Opens the code dialog from the image button and sends the text with the positive button.
     */
    private void code(MainActivity main, String code) {
        click(main, R.id.imageButton);
        answer(dialog(), code, DialogInterface.BUTTON_POSITIVE);
    }

    /** The code that the other game gives: userid*1000+71 plus the rank squared, times 3, in octal. */
    private static String codeFor(int userid, int rank) {
        // For userid 1 and rank 3: 3 * (1000 + 71 + 9) = 3240, which is 6250 in octal.
        return Long.toOctalString(3L * (userid * 1000 + 71 + rank * rank));
    }

    @Test
    public void starCodeRaisesTheSalamandersRank() {
        MainActivity main = shop();
        // This install has id 1, so a code made for id 1 is accepted.
        code(main, codeFor(1, 3));
        assertEquals("☆の数が増えました！", toast());
        assertEquals(3, stored("salamanderrank"));
        idle();
        assertTrue(row(main, 12)[0].startsWith("【☆3】"));

        // Neither a lower rank nor 10 changes the stored 3.
        code(main, codeFor(1, 2));
        assertEquals("☆の数は変わりませんでした。", toast());
        code(main, codeFor(1, 10));
        assertEquals("☆の数は変わりませんでした。", toast());
        assertEquals(3, stored("salamanderrank"));
    }

    @Test
    public void wrongOrEmptyStarCodeFails() {
        MainActivity main = shop();
        // 1238 contains the digit 8, so it is not octal.
        code(main, "1238");
        assertEquals("コードの送信に失敗", toast());
        code(main, "");
        assertEquals("コードの送信に失敗", toast());
        // A code made for id 2 leaves this install's rank at 0.
        code(main, codeFor(2, 3));
        assertEquals(0, stored("salamanderrank"));
    }

    @Test
    public void englishShopIsTitledShop() {
        prefs().edit().putInt("language", 1).commit();
        MainActivity main = shop();
        assertEquals("Shop", text(main, R.id.textView));
    }
}
