/*
 * Checks rules without a game screen: lock must turn numbers into strings and back, and
 * CustomListAdapter, fed plain arrays, must build each row's rank label, value text and last-seen
 * format.
 */
package com.beltelix.android.grassleft;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends AppTestBase {

    @Test
    public void lockRoundTripsAndReadsInvalidValuesAsMinusOne() {
        for (long value : new long[]{-710, -1, 0, 3, 123456789012L}) {
            // The cast makes the compiler pick assertEquals(long, long) over the Object overload.
            // The values cover negatives, zero and one value beyond int range.
            assertEquals(value, (long) lock.unlock(lock.lock(value)));
        }
        assertEquals("8904", lock.lock(0));
        // Changing the last digit of the lock of 0 makes unlock reject the string and give -1.
        assertEquals(-1L, (long) lock.unlock("8905"));
    }

    /**
     * Builds a 100-row adapter with one player and returns the texts of the row at position. P
     * goes at index 99 - position because the adapter reads its arrays from the end. whatmessage
     * picks the value text, as the tests below show: 0 grass, 1 GPS, 2 last seen, 3 login days.
     * language 1 gives English.
     */
    private String[] row(int whatmessage, int language, long desc, int image, int position) {
        String[] names = new String[100];
        long[] descs = new long[100];
        int[] images = new int[100];
        names[99 - position] = "P";
        descs[99 - position] = desc;
        images[99 - position] = image;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return row(new CustomListAdapter(activity, names, descs, images, whatmessage, language, false, null)
                .getView(position, null, new ListView(activity)));
    }

    @Test
    public void rankingRowsNameTheirPlace() {
        // Position 0 is rank 1; English adds st, nd and rd, then th.
        assertEquals("1位: P", row(0, 0, 5, R.drawable.star, 0)[0]);
        assertEquals("1st: P", row(0, 1, 5, R.drawable.star, 0)[0]);
        assertEquals("2nd: P", row(0, 1, 5, R.drawable.star, 1)[0]);
        assertEquals("3rd: P", row(0, 1, 5, R.drawable.star, 2)[0]);
        assertEquals("4th: P", row(0, 1, 5, R.drawable.star, 3)[0]);
        assertEquals("Have 5 grasses", row(0, 1, 5, R.drawable.star, 0)[1]);
        assertEquals("GPS:5 grasses/s", row(1, 1, 5, R.drawable.star, 0)[1]);
        assertEquals("Login:5 days", row(3, 1, 5, R.drawable.star, 0)[1]);
    }

    @Test
    public void lastSeenIsShownInItsLargestUnit() {
        // Times are cut down, not rounded: 42999 ms shows as 42s and 5m 59.999s as 5m.
        assertEquals("42s", row(2, 0, 42999, R.drawable.star, 0)[1]);
        assertEquals("5m", row(2, 0, 5 * 60000 + 59999, R.drawable.star, 0)[1]);
        assertEquals("3h", row(2, 0, 3 * 3600000 + 1, R.drawable.star, 0)[1]);
        assertEquals("2d", row(2, 0, 2 * 86400000L + 1, R.drawable.star, 0)[1]);
        // 45 days is past the cap and shows as 30d~.
        assertEquals("30d~", row(2, 0, 45 * 86400000L, R.drawable.star, 0)[1]);
        // The online icon replaces the time, whatever the time is.
        assertEquals("Online", row(2, 0, 45 * 86400000L, R.drawable.ic_online, 0)[1]);
    }
}
