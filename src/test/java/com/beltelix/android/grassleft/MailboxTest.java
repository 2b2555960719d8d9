/*
 * Tests the mailbox on the game screen. Slot 1 holds the server announcement under
 * announcement/jp, shown with the closed-mail icon until it is opened, and slot 2 shows an opened
 * message. Opening an announcement grants its gift of diamonds only once per announcement id.
 * Raising the id makes a new announcement that pushes the old one down a slot.
 */
package com.beltelix.android.grassleft;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ImageView;

import org.junit.Test;

public class MailboxTest extends AppTestBase {

    /**
     * The resource the icon was inflated from tells the unread mail drawable from the opened one.
     */
    private int icon(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void announcementArrivesUnreadAndItsGiftIsGivenOnce() {
        MainActivity main = open(R.id.mailbox);
        assertEquals("草刈り放置ゲームへようこそ", text(main, R.id.mail1title));
        assertEquals(R.drawable.mail, icon(main, R.id.mail1icon));
        assertEquals(R.drawable.openmail, icon(main, R.id.mail2icon));

        click(main, R.id.bmail1);
        assertEquals("遊んでくれてありがとう！ダイヤを3個プレゼントします。", message(dialog()));
        assertEquals(3, stored("diamond"));
        assertEquals("3", text(main, R.id.diamondtext));
        assertEquals(3L, (long) read("user/1/diamond").getValue(Long.class));
        assertEquals(R.drawable.openmail, icon(main, R.id.mail1icon));
        // A second open of the same announcement adds nothing.
        click(main, R.id.bmail1);
        assertEquals(3, stored("diamond"));

        // Diamonds from a video watched here are kept when the next gift is opened.
        write("announcement/jp/id", 2);
        click(main, R.id.kusa);
        click(main, R.id.mailbox);
        click(main, R.id.add);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.bmail1);
        // The video adds 3 and the new gift adds 3 on top of the first 3, giving 9.
        assertEquals(9, stored("diamond"));

        // A newer announcement takes slot 1 and shifts the old one down.
        write("announcement/jp/id", 3);
        write("announcement/jp/title", "新しいお知らせ");
        write("announcement/jp/gift", 0);
        // Leaving and reopening the mailbox makes it read the announcement again from the server.
        click(main, R.id.kusa);
        click(main, R.id.mailbox);
        assertEquals("新しいお知らせ", text(main, R.id.mail1title));
        assertEquals(R.drawable.mail, icon(main, R.id.mail1icon));
        assertEquals("草刈り放置ゲームへようこそ", text(main, R.id.mail2title));
        assertEquals(R.drawable.openmail, icon(main, R.id.mail2icon));
    }

    @Test
    public void englishPlayersReadTheEnglishAnnouncement() {
        prefs().edit().putInt("language", 1).commit();
        MainActivity main = open(R.id.mailbox);
        // With language 1 the English announcement is read instead of the Japanese one.
        assertEquals("Welcome to Grass Left", text(main, R.id.mail1title));
    }
}
