/*
 * Tests picking a piano owner from the phone's contacts. setUp registers a provider under the
 * contacts authority that answers with three fixed rows. The first test adds a piano and imports a
 * contact from its settings. It grants the contacts permission, searches, picks a contact and
 * hands the result back by hand, then checks the owner's name, number, dial intent and persistence
 * across a restart. The second test covers a denied permission, closing with nothing picked, a
 * screen resumed after the permission was granted, a search with no match and cancel.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static com.lanririx.pianotunerpro.PianoListActivityTest.*;
import static com.lanririx.pianotunerpro.PianoSettingsActivityTest.settingsOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Picking an owner from the phone's contacts (J31, J22), served by a contacts provider of the test. */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {
    /**
     * The same array serves both to check the permission the screen asked for and to grant it.
     */
    static final String[] READ = {Manifest.permission.READ_CONTACTS};

    /** The phone's contacts: one row per number, as the contacts provider answers for Phone.CONTENT_URI. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row holds a display name and a number. Other URIs get null instead of the
            // cursor, so only Phone.CONTENT_URI yields contacts.
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            c.addRow(new Object[]{"Zoe Brown", "138-0000 1111"});
            c.addRow(new Object[]{"Ann Lee", "555 1234"});
            c.addRow(new Object[]{"Bob", "777"});
            return Phone.CONTENT_URI.equals(uri) ? c : null;
        }

        // Not asked by the app.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Registering under ContactsContract.AUTHORITY makes the app's contact queries reach the
        // Contacts class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    static List<String> names(Activity c) {
        ListView lv = c.findViewById(R.id.contact_listview);
        List<String> l = new ArrayList<>();
        // Each row's view is built from the adapter with no view to reuse and its name text read.
        // With no adapter, as after a denied permission, the list comes back empty.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            l.add(text(lv.getAdapter().getView(i, null, lv), R.id.textView_contactname));
        return l;
    }

    @Test
    public void pickedContactBecomesTheOwner() {
        MainActivity main = startMain();
        // The helper from PianoListActivityTest adds a Yamaha U1 piano; settingsOf then opens that
        // piano's settings.
        piano("Yamaha", "U1", "", "", -1, 0, 0);
        PianoSettingsActivity s = settingsOf(main, "Yamaha", "U1");
        s.pressEditContactButton(null);
        s.pressImportContactButton(null);
        // The import started the contact list for a result; its intent is reused to build the list
        // screen the way the system would.
        ShadowActivity.IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
        ContactListActivity c = Robolectric.buildActivity(ContactListActivity.class, req.intent).setup().get();
        assertArrayEquals(READ, shadowOf(c).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        // Request code 1 with PERMISSION_GRANTED stands for the person accepting the dialog, after
        // the shadow app has really been granted READ.
        c.onRequestPermissionsResult(1, READ, new int[]{PackageManager.PERMISSION_GRANTED});
        // The provider returns "Zoe Brown" first, but the screen shows the names sorted with their
        // spaces removed: "AnnLee", "Bob", "ZoeBrown".
        assertEquals(Arrays.asList("AnnLee", "Bob", "ZoeBrown"), names(c));
        ((SearchView) c.findViewById(R.id.quickSearchContactView)).setQuery("Zo", false);
        // The query "Zo" matches only "ZoeBrown".
        assertEquals(Arrays.asList("ZoeBrown"), names(c));
        ((ListView) c.findViewById(R.id.contact_listview)).performItemClick(null, 0, 0);
        c.pressCloseActivity(null);
        // Robolectric does not deliver the result itself, so the closing screen's code and intent
        // are passed to the settings screen by hand.
        shadowOf(s).receiveResult(req.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("ZoeBrown", text(s, R.id.autoCompleteTextView_contactname));
        // Only the digits of "138-0000 1111" are kept, giving "13800001111".
        assertEquals("13800001111", text(s, R.id.editText_telephonenum));
        s.pressStartTuning(null);
        s.pressCallButton(null);
        Intent dial = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call button dials the stored number rather than placing the call.
        assertEquals("tel:13800001111", dial.getDataString());
        s.pressCloseActivityBtn(null);
        // After the restart the owner is read back from storage into the first row of the piano
        // list.
        main = restart(main);
        assertEquals("ZoeBrown", text(row(openList(main), 0), R.id.textView_firstname));
    }

    @Test
    public void deniedCancelledOrReturnedPicker() {
        // The screen is built without an intent here, as the permission path does not need one.
        ContactListActivity c = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        c.onRequestPermissionsResult(1, READ, new int[]{PackageManager.PERMISSION_DENIED});
        // toast() comes from PianoListActivityTest and reads the latest toast.
        assertEquals(c.getString(R.string.can_not_access_contact), toast());
        assertEquals(0, names(c).size());
        c.pressCloseActivity(null);   // nothing picked: no result
        // Closing with nothing picked sets no result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        ActivityController<ContactListActivity> cc = Robolectric.buildActivity(ContactListActivity.class).setup();
        // The permission was granted after creation, and the restart cycle stands for coming back
        // from another app; the contacts must load then.
        cc.pause().stop().restart().start().resume();   // back from another app
        assertEquals(3, names(cc.get()).size());
        ((SearchView) cc.get().findViewById(R.id.quickSearchContactView)).setQuery("x", false);
        // No name contains "x", so the filtered list is empty.
        assertEquals(0, names(cc.get()).size());
        cc.get().pressCancel(null);
        assertTrue(cc.get().isFinishing());
    }
}
