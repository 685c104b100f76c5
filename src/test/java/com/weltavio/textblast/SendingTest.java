/*
 * Drives real sends through Robolectric's SmsManager shadow. A test fires a recorded sent
 * PendingIntent with a result code, and idling the main looper takes it through SentReceiver to
 * the campaign's onSent. setUp turns off quiet hours and turn-taking and loads two contacts: one
 * short text and one own message long enough to be split into parts. afterGap idles past the 60 s
 * default maximum gap so the loop sends the next text.
 */
package com.weltavio.textblast;

import static com.weltavio.textblast.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {
    Activity a;
    ShadowSmsManager sms;

    @Before public void setUp() throws Exception {
        fresh();
        new Store(app()).settings().edit().putBoolean("quiet", false).putBoolean("turns", false).apply();
        // 57 characters four times makes 228, more than fits in one SMS, so this text goes out as
        // several parts.
        String longText = "This one is long enough to go out in more than one part. ".repeat(4);
        saved("[{\"id\":\"a\",\"name\":\"Spring\",\"template\":\"Hi {First}\"}]",
                "a", "Name,Phone,Message\nAnn,5551234567,\nBob,5559876543," + longText + "\n");
        a = launch().get();
        sms = shadowOf(app().getSystemService(SmsManager.class));
    }

    static void result(PendingIntent pi, int code) throws Exception {
        // The code given here is what SentReceiver reads from getResultCode.
        pi.send(app(), code, null);
        idle();
    }

    /** Past the longest gap between two sends. */
    static void afterGap() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); }

    @Test public void sentResultsReachTheCampaignAndTheLastPauseStopsKeepAlive() throws Exception {
        tap(a, "START", 0);
        // START starts the keep-alive service before the first text goes out.
        assertEquals(KeepAliveService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals("Hi Ann", sms.getLastSentTextMessageParams().getText());
        result(sms.getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
        Campaign cp = Campaign.byId("a");
        assertTrue(cp.st("+15551234567").startsWith("sent|"));

        afterGap();
        List<PendingIntent> parts = sms.getLastSentMultipartTextMessageParams().getSentIntents();
        assertTrue(parts.size() > 1);
        result(parts.get(0), Activity.RESULT_OK);
        // One part confirmed is not enough; the status waits until every part reports.
        assertEquals("", cp.st("+15559876543"));               // waits for every part
        for (int i = 1; i < parts.size(); i++) result(parts.get(i), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // One failed part marks the whole text failed, and the error number is the result code,
        // here 1.
        assertTrue(cp.st("+15559876543").startsWith("failed: text not sent (error 1)|"));
        assertTrue(screen(a).contains("✓ 1 sent   ✗ 1 failed   ⏳ 0 left"));

        // The last text is resolved but the loop has not run again, so the service is still up.
        assertNull(shadowOf(app()).getNextStoppedService());
        afterGap();
        // The next turn finds no one left, so the loop pauses with the done message and stops the
        // service.
        assertFalse(cp.running);
        assertTrue(screen(a).contains("[Spring] ⏸ ✅ Done – everyone on this list has been texted."));
        assertEquals(KeepAliveService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void threeFailuresInARowStop() throws Exception {
        saved("[{\"id\":\"a\"}]", "a", "Phone\n5551110001\n5551110002\n5551110003\n5551110004\n");
        // setUp already loaded the first list into the static campaigns, so they are forgotten
        // before relaunching over the new one.
        fresh();
        a = launch().get();
        tap(a, "START", 0);
        for (int i = 0; i < 3; i++) {
            // Each of the first three texts fails with no service, and a gap passes before the
            // next.
            result(sms.getLastSentTextMessageParams().getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE);
            afterGap();
        }
        Campaign cp = Campaign.byId("a");
        assertFalse(cp.running);
        // The fourth number is never tried after three failures in a row.
        assertEquals("", cp.st("+15551110004"));
        assertTrue(screen(a).contains("Stopped after 3 failures in a row."));
    }

    @Test public void pictureTextGoesAsOneMmsReadThroughTheProvider() throws Exception {
        File junk = write("notes.txt", "not an image");
        // A file that is not an image is refused, and the card logs why.
        pick(junk);
        assertTrue(screen(a).contains("[Spring] ✗ not a picture"));

        File jpeg = new File(app().getFilesDir(), "photo.jpg");
        // A real 64×48 JPEG, so decoding the picture succeeds.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        pick(jpeg);
        assertTrue(Mms.has(app(), "a"));
        assertTrue(screen(a).contains("📷 Picture attached"));

        tap(a, "START", 0);
        ShadowSmsManager.SendMultimediaMessageParams mms = sms.getLastSentMultimediaMessageParams();
        // With a picture attached, the contact gets one MMS and no separate SMS.
        assertNull(sms.getLastSentTextMessageParams());
        byte[] pdu;
        // The PDU is read back through the content URI that the MMS send was given.
        try (InputStream in = app().getContentResolver().openInputStream(mms.getContentUri())) { pdu = in.readAllBytes(); }
        assertEquals((byte) 0x8C, pdu[0]);
        String body = new String(pdu, "ISO-8859-1");
        // The PDU carries the address with its type, the built text and the picture's part name.
        assertTrue(body.contains("+15551234567/TYPE=PLMN") && body.contains("Hi Ann") && body.contains("image.jpg"));

        result(mms.getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // The MMS flag on the sent intent makes the failure read "picture text".
        assertTrue(Campaign.byId("a").st("+15551234567").startsWith("failed: picture text not sent (error 1)|"));
    }

    void pick(File f) {
        tap(a, "PICTURE", 0);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, i.getAction());
        assertEquals("image/*", i.getType());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }
}
