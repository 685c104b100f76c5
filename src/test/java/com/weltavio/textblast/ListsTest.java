/*
 * Tests how a campaign gets its contact list and how an edited template is saved and used. The
 * list comes from a picked file through LOAD CSV, or from the phone's contacts through CONTACTS.
 * Each test launches the screen over one saved campaign whose template is "Hi {First}". Contacts
 * is a provider registered under the contacts authority that serves two fixed rows and throws when
 * READ_CONTACTS is not granted.
 */
package com.weltavio.textblast;

import static com.weltavio.textblast.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.EditText;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    Activity a;

    @Before public void setUp() throws Exception {
        fresh();
        saved("[{\"id\":\"a\",\"name\":\"Spring\",\"template\":\"Hi {First}\"}]");
        a = launch().get();
    }

    void loadCsv(File f) {
        tap(a, "LOAD CSV", 0);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("text/*", i.getType());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test public void csvFileLoadsAndAnEmptyOneKeepsTheList() throws Exception {
        // Four rows give two contacts: the last has too few digits, and the third is the first
        // number written another way. The header "Mobile Phone" is still found as the phone
        // column, CRLF line ends are read, and the quoted name keeps its comma.
        loadCsv(write("list.txt", "Name,Mobile Phone\r\n\"Smith, Ann\",(555) 123-4567\n"
                + "Bob,\"1-555-987-6543\"\nAnn again,555.123.4567\nNobody,12345\n"));
        assertTrue(screen(a).contains("[Spring] Loaded 2 contacts."));
        assertTrue(screen(a).contains("⏸ Paused · 2 on list"));
        assertEquals("Smith, Ann", Campaign.byId("a").contacts.get(0).name);

        // An empty file loads nothing, so the earlier two-contact list stays.
        loadCsv(write("empty.txt", ""));
        assertTrue(screen(a).contains("[Spring] No contacts with a valid number in that list; kept the old one."));
        assertTrue(screen(a).contains("⏸ Paused · 2 on list"));
    }

    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The rows follow the columns the caller asks for, so the name and number land where
         * MainActivity.contacts reads them.
         */
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Permission Denial: reading contacts");
            MatrixCursor c = new MatrixCursor(cols);
            // The comma and quotes test that Store.csvCell quotes each cell so that the name reads
            // back whole.
            c.addRow(new Object[]{"Lee, \"Doc\" Park", "555-222-3333"});
            c.addRow(new Object[]{"Mo", "(555) 444-5555"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void phoneContactsLoad() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // With the permission denied, the query throws, and contacts() logs the message and
        // returns without touching the list.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        tap(a, "CONTACTS", 0);
        assertTrue(screen(a).contains("[Spring] ✗ Can't read contacts: Permission Denial: reading contacts"));

        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(a, "CONTACTS", 0);
        assertTrue(screen(a).contains("[Spring] Loaded 2 contacts."));
        Store.Contact lee = Campaign.byId("a").contacts.get(0);
        assertEquals("Lee, \"Doc\" Park", lee.name);
        // A ten-digit number is stored with +1 in front.
        assertEquals("+15552223333", lee.phone);
    }

    @Test public void editedTemplateIsSavedAndSent() throws Exception {
        // The list is loaded directly, without the picker.
        Campaign.byId("a").load("Name,Phone\nann lee,5551234567\n");
        // Quiet hours are turned off so START sends whatever time the test runs.
        new Store(a).settings().edit().putBoolean("quiet", false).apply();
        ((EditText) all(a, "Hi {First}").get(0)).setText("Hello {First}, [yes|yes]");
        // Setting the text fires the card's watcher, which saves the template to the campaigns
        // JSON before anything is sent.
        assertEquals("Hello {First}, [yes|yes]",
                new JSONArray(new Store(a).settings().getString("campaigns", "")).getJSONObject(0).getString("template"));
        tap(a, "START", 0);
        // "ann lee" gives {First} as "Ann". Both choices in [yes|yes] are the same, so the random
        // pick cannot change the text.
        assertEquals("Hello Ann, yes", shadowOf(app().getSystemService(SmsManager.class)).getLastSentTextMessageParams().getText());
    }
}
