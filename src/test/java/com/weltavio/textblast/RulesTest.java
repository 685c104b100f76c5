/*
 * Every test clears the static campaign state first. Most tests call Store, Campaign and Mms
 * helpers directly without a screen. The sending test drives start, timeout and sendNext by hand
 * and runs the main looper with idle().
 */
package com.weltavio.textblast;

import static com.weltavio.textblast.Screen.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: list reading, message building, the sending loop's limits, the PDU. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before public void setUp() { fresh(); }

    @Test public void listColumnsAndNumbers() {
        // The leading byte-order mark must be dropped, or the first header would not be read as
        // "Number".
        List<Store.Contact> cs = Store.parseContacts("\uFEFFNumber,Full Name,Phone,Text\n"
                + "1,mary ann smith,+1 (555) 123-4567,\n2,Bo,25551234567,Own [a|a] message\n");
        assertEquals(1, cs.size());                                // the Phone column wins; 11 digits must start with 1
        assertEquals("Mary", cs.get(0).first);
        assertEquals("+15551234567", cs.get(0).phone);
        // Seven digits cannot be made into a number, so normalize gives null.
        assertNull(Store.normalize("555-1234"));
    }

    @Test public void messageBuilding() {
        Store.Contact c = Store.parseContacts("Name,Phone,Company\n,5551234567,ACME\n").get(0);
        // With an empty name, "[Hi|Hi] {First}," comes out as "Hi!" and {comp} fills from the
        // Company column. The curly quotes, apostrophe and dash become plain ones.
        assertEquals("Hi! Welcome to ACME - it's \"great\"",
                Store.build("[Hi|Hi] {First}, Welcome to {comp} — it’s “great”", c, new Random(1)));
        // A contact's own message replaces the template.
        c.message = "[Only|Only] this";
        assertEquals("Only this", Store.build("Hi {First}", c, new Random(1)));
    }

    @Test public void unconfirmedSendCountsAndTheDailyCapPauses() {
        new Store(app()).settings().edit().putBoolean("quiet", false).putInt("cap", 1).apply();
        Campaign cp = Campaign.create(app(), "Hi {First}");
        cp.load("Phone\n5551110001\n5551110002\n");
        cp.start();
        idle();
        // Running the timeout acts as if no SENT result came back. The number is still marked done
        // and counts toward today's total.
        cp.timeout.run();
        assertTrue(cp.st("+15551110001").startsWith("sent? (no confirmation)|"));
        assertTrue(cp.done("+15551110001"));
        assertEquals(1, new Store(app()).sentToday());
        // Today's total of 1 has reached the cap of 1, so sendNext pauses instead of sending, and
        // the second number gets no status.
        cp.sendNext();
        assertFalse(cp.running);
        assertEquals("", cp.st("+15551110002"));
    }

    @Test public void campaignsTakeTurnsOnTheLine() {
        assertEquals(0, Campaign.claim(app(), "a"));
        // The first campaign holds the line, so a second one is told to wait 3000 ms.
        assertEquals(3000, Campaign.claim(app(), "b"));
        // Releasing with 40_000 makes the next claim wait up to 40 s, less the time that has
        // passed since.
        Campaign.release(app(), "a", 40_000);
        long wait = Campaign.claim(app(), "b");
        assertTrue(wait > 39_000 && wait <= 40_000);
        // With turn-taking off, a claim never waits.
        new Store(app()).settings().edit().putBoolean("turns", false).apply();
        assertEquals(0, Campaign.claim(app(), "b"));
    }

    @Test public void pictureTextPdu() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 300 = 2 × 128 + 44, so the first byte is 2 with the continuation bit set (0x82) and the
        // last is 44 (0x2C).
        Mms.uintvar(b, 300);
        assertArrayEquals(new byte[]{(byte) 0x82, 0x2C}, b.toByteArray());
        byte[] jpeg = {1, 2, 3};
        byte[] pdu = Mms.pdu("+15551234567", " ", jpeg, "tb1");
        // After the To address's NUL: the report headers and content type (6 bytes), then the part count.
        int parts = new String(pdu, StandardCharsets.ISO_8859_1).indexOf("PLMN") + 4 + 1 + 6;
        assertEquals((byte) 0xA3, pdu[parts - 1]);
        // A blank text adds no text part, so the count is one.
        assertEquals(1, pdu[parts]);                               // blank text: the picture alone
        // The picture bytes end the PDU unchanged.
        assertArrayEquals(jpeg, Arrays.copyOfRange(pdu, pdu.length - 3, pdu.length));
    }
}
