/*
 * Robolectric tests of the settings fields and of incoming-text handling, driving the launched
 * screen through Screen's helpers and checking what Store and the shared preferences hold. setUp
 * saves two campaigns over a two-contact list and marks Ann as sent by the first and Bob by the
 * second. Incoming texts arrive as real SMS_RECEIVED broadcasts built by receive, and the screen
 * is then paused and resumed so it shows them.
 */
package com.weltavio.textblast;

import static com.weltavio.textblast.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsRepliesTest {
    ActivityController<? extends Activity> screen;
    Activity a;
    SharedPreferences settings;

    @Before public void setUp() throws Exception {
        fresh();
        saved("[{\"id\":\"a\",\"name\":\"Spring\",\"template\":\"Hi {First}\"},{\"id\":\"b\",\"name\":\"Fall\"}]",
                "a", "Name,Phone\nAnn,5551110001\nBob,5551110002\n");
        app().getSharedPreferences("status_a", Context.MODE_PRIVATE).edit()
                .putString("+15551110001", "sent|2026-12-01 10:00").apply();
        app().getSharedPreferences("status_b", Context.MODE_PRIVATE).edit()
                .putString("+15551110002", "sent|2026-12-01 10:00").apply();
        screen = launch();
        a = screen.get();
        settings = new Store(app()).settings();
    }

    @Test public void settingsShowDefaultsAndSaveNumbersOnly() {
        ((EditText) all(a, "150").get(0)).setText("90");
        ((EditText) all(a, "30").get(0)).setText("45");
        ((EditText) all(a, "60").get(0)).setText("");
        ((CheckBox) all(a, "Quiet hours (send 9:00–19:59 only)").get(0)).setChecked(false);
        // Editing the fields is enough to store them, with no save step, and the blank max field
        // removes its key instead of storing zero.
        assertEquals(90, settings.getInt("cap", 0));
        assertEquals(45, settings.getInt("min", 0));
        assertFalse(settings.contains("max"));
        assertFalse(settings.getBoolean("quiet", true));
    }

    /** An SMS_RECEIVED broadcast as the phone sends it, from a real SMS-DELIVER PDU. */
    static void receive(String from, String text) {
        SmsMessage.SubmitPdu p = SmsMessage.getSmsPdu(0, SmsManager.STATUS_ON_ICC_READ, null, from, text, System.currentTimeMillis());
        byte[] pdu = new byte[p.encodedMessage.length + 1];                 // no service centre: length 0 first
        System.arraycopy(p.encodedMessage, 0, pdu, 1, p.encodedMessage.length);
        app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        // Idling lets the broadcast be delivered before the caller checks its effects.
        idle();
    }

    @Test public void repliesAndOptOutsShowAndStopIsHonoured() {
        receive("+15551110001", "PHONE please");
        receive("+15559990000", "who is this?");
        receive("+15551110002", "Stop!");
        // Pausing and resuming makes the screen reload, so the three texts just received are
        // shown.
        screen.pause().resume();
        String shown = screen(a);
        assertTrue(shown.contains("Replies · 🚫 1 opted out"));
        assertTrue(shown.contains("(555) 111-0001: PHONE please"));
        // The stranger's text is neither shown nor stored, which is why only two replies are kept.
        assertFalse(shown.contains("who is this?"));
        assertEquals(2, new Store(a).replies().size());
        File busy = new File(app().getCacheDir(), "busy");                  // there the log exists but won't open
        // replies.csv is made a directory, so opening it as a file fails.
        new File(busy, "replies.csv").mkdirs();
        new Store(new ContextWrapper(app()) {                               // the log can't be read just now
            @Override public Context getApplicationContext() { return this; }
            @Override public File getFilesDir() {
                // Only calls made from a method named readFile get the busy directory, and all
                // other file access uses the real one.
                for (StackTraceElement e : new Throwable().getStackTrace()) if (e.getMethodName().equals("readFile")) return busy;
                return super.getFilesDir();
            }
        }).addReply("+15551110001", "WIFI too");
        // Three replies means the new reply was still saved even though the log could not be read
        // first.
        assertEquals(3, new Store(a).replies().size());

        // Quiet hours are turned off so the time of day cannot be what stops sending.
        settings.edit().putBoolean("quiet", false).apply();
        tap(a, "START", 0);                  // Bob, texted by Fall, has opted out: Spring has no one left
        assertFalse(Campaign.byId("a").running);
        assertNull(shadowOf(app().getSystemService(SmsManager.class)).getLastSentTextMessageParams());
    }
}
