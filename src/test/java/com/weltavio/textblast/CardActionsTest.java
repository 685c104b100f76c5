/*
 * Tests the EXPORT, RETRY FAILED, RESET and DELETE buttons on a campaign card, on a screen
 * launched over two saved campaigns. setUp gives the first campaign a four-row list, a saved
 * status for its first two numbers, one reply and one opt-out. Each test therefore starts with one
 * sent, one failed, one untouched and one opted-out contact. The tests read statuses straight from
 * the status_a preferences, so they see what the buttons wrote.
 */
package com.weltavio.textblast;

import static com.weltavio.textblast.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {
    ActivityController<? extends Activity> screen;
    Activity a;
    SharedPreferences status;

    @Before public void setUp() throws Exception {
        // Static campaigns from earlier tests are forgotten first, so the launch below reads them
        // back from the saved settings and list_a.csv.
        fresh();
        saved("[{\"id\":\"a\",\"name\":\"Spring\"},{\"id\":\"b\",\"name\":\"Fall\"}]",
                "a", "Name,Phone\nAnn,5551110001\nBob,5551110002\nCy,5551110003\nDee,5551110004\n");
        status = app().getSharedPreferences("status_a", Context.MODE_PRIVATE);
        // A status is the state and a time joined by '|', and the export splits it into its Status
        // and Time columns.
        status.edit().putString("+15551110001", "sent|2026-12-01 10:00")
                .putString("+15551110002", "failed: text not sent (error 1)|2026-12-01 10:01").apply();
        Store shared = new Store(app());
        // The reply holds a comma, so the export has to quote it, and it names two keywords that
        // come back in the Lead column as PHONE+WIFI.
        shared.addReply("+15551110001", "PHONE, and wifi too");
        shared.optOut("+15551110004");
        screen = launch();
        a = screen.get();
    }

    @Test public void exportWritesEachContactsRow() throws Exception {
        tap(a, "EXPORT", 0);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, i.getAction());
        assertEquals("text/csv", i.getType());
        assertEquals("Spring.csv", i.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(app().getCacheDir(), "report.csv");
        // The activity that opened the picker is gone after this, so the result reaches the first
        // card only because pickFor went through the saved instance state.
        a = screen.recreate().get();                             // closed and rebuilt while the picker was open
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));

        List<String> rows = Files.readAllLines(out.toPath());
        assertEquals("Name,Phone,Status,Time,Opted Out,Lead,Replies", rows.get(0));
        assertEquals("Ann,+15551110001,sent,2026-12-01 10:00,,PHONE+WIFI,\"PHONE, and wifi too\"", rows.get(1));
        assertEquals("Bob,+15551110002,failed: text not sent (error 1),2026-12-01 10:01,,,", rows.get(2));
        // A contact with no saved status is reported as "not sent" with an empty time.
        assertEquals("Cy,+15551110003,not sent,,,,", rows.get(3));
        // The opt-out gets its own column and leaves the status as "not sent".
        assertEquals("Dee,+15551110004,not sent,,YES,,", rows.get(4));
        assertTrue(screen(a).contains("[Spring] Report saved to " + Uri.fromFile(out)));
    }

    @Test public void retryFailedThenReset() {
        tap(a, "RETRY FAILED", 0);
        // Only the failed number's status is removed, so that contact counts as left again.
        assertFalse(status.contains("+15551110002"));
        assertTrue(status.contains("+15551110001"));
        // Four contacts less one sent and one opted out leaves 2; the opted-out one is not counted
        // as left.
        assertTrue(screen(a).contains("✓ 1 sent   ✗ 0 failed   ⏳ 2 left   🚫 1 opted out"));

        tap(a, "RESET", 0);
        // RESET empties the campaign's statuses but keeps the shared opt-out, so 4 − 1 = 3 are
        // left.
        assertTrue(status.getAll().isEmpty());
        assertTrue(screen(a).contains("✓ 0 sent   ✗ 0 failed   ⏳ 3 left   🚫 1 opted out"));
    }

    @Test public void deleteRemovesTheCardAndTheCampaign() throws Exception {
        tap(a, "DELETE", 0);
        assertEquals(1, all(a, "START").size());
        assertTrue(all(a, "Spring").isEmpty());
        assertTrue(status.getAll().isEmpty());

        // The relaunch re-reads the saved campaigns, which shows the deletion was saved and not
        // only taken off the screen.
        fresh();
        Activity again = launch().get();
        assertTrue(all(again, "Spring").isEmpty());
        assertEquals(1, all(again, "Fall").size());
    }
}
