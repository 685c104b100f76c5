/*
 * Tests the screen as the launcher opens it: one card per saved campaign, START and PAUSE on a
 * card, the new-campaign button, and the message when START has no list.
 */
package com.weltavio.textblast;

import static com.weltavio.textblast.Screen.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void setUp() { fresh(); }

    @Test public void launcherShowsACardPerSavedCampaign() throws Exception {
        saved("[{\"id\":\"a\",\"name\":\"Spring\"},{\"id\":\"b\",\"name\":\"Fall\",\"template\":\"Hi {First}\"}]");
        Activity a = launch().get();
        assertTrue(a instanceof MainActivity);
        assertEquals(2, all(a, "START").size());
        assertEquals(1, all(a, "Spring").size());
        assertEquals(1, all(a, "Hi {First}").size());
        // The campaign saved without a template shows DEFAULT_TEMPLATE.
        assertEquals(1, all(a, Campaign.DEFAULT_TEMPLATE).size());
        assertTrue(screen(a).contains("⏸ Paused · 0 on list"));
    }

    @Test public void startPauseAndNewCampaign() throws Exception {
        saved("[{\"id\":\"a\",\"name\":\"Spring\"}]", "a", "Name,Phone\nAnn,5551234567\n");
        Activity a = launch().get();
        // Quiet hours are off so the tap below sends at any hour.
        new Store(a).settings().edit().putBoolean("quiet", false).apply();
        tap(a, "START", 0);
        Campaign cp = Campaign.byId("a");
        assertTrue(cp.running);
        // While running, the campaign holds the number it is sending to, stored as +1 and ten
        // digits.
        assertEquals("(555) 123-4567", MainActivity.pretty(cp.pendingPhone));
        // While the campaign runs, its start button reads PAUSE, and it reads START again after
        // the pause.
        tap(a, "PAUSE", 0);
        assertFalse(cp.running);
        assertEquals(1, all(a, "START").size());

        tap(a, "+ NEW CAMPAIGN", 0);
        assertEquals(2, all(a, "START").size());
        assertEquals(1, all(a, "Campaign 3").size());
        // The new campaign is saved at once, after the first one in the JSON array, with the
        // default template.
        JSONArray saved = new JSONArray(new Store(a).settings().getString("campaigns", ""));
        assertEquals(2, saved.length());
        assertEquals(Campaign.DEFAULT_TEMPLATE, saved.getJSONObject(1).getString("template"));
    }

    @Test public void startWithoutAListSaysSo() throws Exception {
        saved("[{\"id\":\"a\",\"name\":\"Spring\"}]");
        Activity a = launch().get();
        // With no list loaded, START logs a hint and leaves the campaign stopped.
        tap(a, "START", 0);
        assertFalse(Campaign.byId("a").running);
        assertTrue(screen(a).contains("[Spring] Load a list first (CSV or phone contacts)."));
    }
}
