/*
 * Tests the options screen. A new name is registered in user/namelist under the player's id, the
 * old name is freed, and the ranking entry is updated. Rules for names are checked: empty, taken,
 * or containing characters that database keys do not allow. Other checks cover the language
 * switch, which restarts through first, the external pages, and both ends of a data transfer. The
 * transfer test issues an ID on one install, checks that first then blocks that install, and
 * imports the data on a cleared second install.
 */
package com.beltelix.android.grassleft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;

public class OptionsTest extends AppTestBase {

    private MainActivity options() {
        return open(R.id.option);
    }

    /**
     * Opens the rename dialog, types the name and confirms it.
     */
    private void rename(MainActivity main, String name) {
        click(main, R.id.bchangename);
        answer(dialog(), name, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aFreeNameIsTakenAndTheOldOneFreed() {
        MainActivity main = options();
        rename(main, "Taro");
        assertEquals("Taro", prefs().getString("name", ""));
        assertEquals("Taro", text(main, R.id.nametext));
        // The name list maps each taken name to its owner's user id.
        assertEquals(1, (int) read("user/namelist/Taro").getValue(Integer.class));
        assertEquals("Taro", read("user/1/name").getValue(String.class));

        rename(main, "Jiro");
        // Renaming deletes the old name's entry, so that name can be taken again.
        assertNull(read("user/namelist/Taro").getValue(Integer.class));
        assertEquals(1, (int) read("user/namelist/Jiro").getValue(Integer.class));
    }

    @Test
    public void aRankedPlayersNewNameReachesTheRanking() {
        write("ranking/1/name", "unknown");
        write("ranking/1/grass", 5);
        MainActivity main = options();
        rename(main, "Taro");
        // A player who already has a ranking entry gets the new name written there too.
        assertEquals("Taro", read("ranking/1/name").getValue(String.class));
    }

    @Test
    public void aUsedOrEmptyNameIsRefused() {
        write("user/namelist/Jiro", 9);
        MainActivity main = options();
        rename(main, "Jiro");
        assertEquals("既に登録されています。", toast());
        rename(main, "");
        assertEquals("入力してください", toast());
        rename(main, "Mr.X");
        assertEquals("使えない文字(. / # $ [ ])が入っています。", toast());
        // None of the refused names changed the stored name, which is still absent.
        assertEquals("unknown", prefs().getString("name", "unknown"));
    }

    @Test
    public void languageChangeRestartsInEnglish() {
        MainActivity main = options();
        click(main, R.id.bchangelanguage);
        assertEquals("Rebooting...", toast());
        // Switching language restarts through first, which then starts the game again.
        Activity restarted = follow();
        assertTrue(restarted instanceof first);
        MainActivity english = (MainActivity) follow();
        // A player with no name is shown as Guest in English.
        assertEquals("Guest", text(english, R.id.nametext));
        click(english, R.id.option);
        assertEquals("See Twitter", text(english, R.id.mail1title));
    }

    private String opened() {
        // Each call consumes one started intent, so the pages must be checked in the order they
        // were opened.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void twitterReviewAndBugReportOpenTheirPages() {
        MainActivity main = options();
        click(main, R.id.btwitter);
        assertEquals("https://twitter.com/ExampleStudioApps", opened());
        click(main, R.id.breview);
        assertTrue(opened().startsWith("https://play.google.com/store/apps/details"));
        click(main, R.id.breport);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://forms.example/bug-report", opened());
    }

    private void modelChange(MainActivity main) {
        click(main, R.id.breport);
        // The negative button on the report dialog leads to the model change dialog.
        button(dialog(), DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void transferIdMovesTheDataToAnotherInstall() {
        put("grass", 500);
        put("diamond", 7);
        put("item3", 4);
        prefs().edit().putString("name", "Taro").commit();
        MainActivity main = options();
        modelChange(main);
        button(dialog(), DialogInterface.BUTTON_NEUTRAL);
        int id = prefs().getInt("beforedatatransferid", -1);
        // Issued IDs have at least eight digits.
        assertTrue(id >= 10000000);

        // The issuing install now shows the ID instead of the game.
        assertTrue(follow() instanceof first);
        assertTrue(message(dialog()).contains("機種変更ID:" + id));
        // No game is started while the issued ID is pending.
        assertNull(shadowOf(app).getNextStartedActivity());
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The contact button opens the form while first keeps showing the dialog.
        assertEquals("https://forms.example/bug-report", opened());

        // Another install enters the ID.
        prefs().edit().clear().commit();
        MainActivity other = options();
        // Clearing the preferences acts as a fresh install, which gets id 2 because usercount
        // already holds 1.
        assertEquals(2, prefs().getInt("userid", -1));
        modelChange(other);
        answer(dialog(), "" + id, DialogInterface.BUTTON_POSITIVE);
        // The entered ID is saved and the app restarts through first, whose transferin imports the
        // data.
        assertTrue(follow() instanceof first);
        MainActivity transferred = (MainActivity) follow();
        assertEquals(1, prefs().getInt("userid", -1));
        assertEquals("Taro", text(transferred, R.id.nametext));
        assertEquals(7, stored("diamond"));
        assertEquals(4, stored("item3"));
        assertEquals(500, stored("grass"));
        // The ID is marked used on the server and removed locally, so it cannot be applied again.
        assertEquals(false, read("datatransfer/" + id + "/available").getValue(Boolean.class));
        assertEquals(-1, prefs().getInt("datatransferid", -1));
    }

    @Test
    public void unknownOrExpiredTransferIdFailsAndTheGameStarts() {
        // This ID exists but is 25 h old, past the 24 h limit; 87654321 has no node at all.
        write("datatransfer/12345678/available", true);
        write("datatransfer/12345678/timestamp", System.currentTimeMillis() - 25 * 3600000L);
        for (String id : new String[]{"12345678", "87654321"}) {
            MainActivity main = options();
            modelChange(main);
            answer(dialog(), id, DialogInterface.BUTTON_POSITIVE);
            // The first follow returns first, which shows the failure toast and then goes on to
            // start the game.
            follow();
            assertTrue(toast().startsWith("機種変更に失敗しました。"));
            assertTrue(follow() instanceof MainActivity);
            // A failed import leaves the player's own id unchanged.
            assertEquals(1, prefs().getInt("userid", -1));
        }
    }
}
