/*
 * Robolectric tests of the main screen: the privacy statement on first start, how the piano count
 * and current piano change the screen, the limits on adding pianos (100 unpaid, 1000 in all), the
 * screens and help pages its buttons open, and the backup reminder. startWith fills the core's
 * database with numbered pianos and starts the main screen; comeBack runs the main screen through
 * stop and restart, the way it comes back when a screen opened from it closes. started and next
 * read the intent or activity a click launched, so most tests check a button by its intent extras
 * without running the screen.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.hms.iap.Iap;
import com.lanririx.txcorelib.TxCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the main screen with n pianos in the database ("B0 M".."B(n-1) M"), the last one current if asked. */
    private static MainActivity startWith(int n, boolean current) {
        Context app = RuntimeEnvironment.getApplication();
        // The helper is initialised with the app and its files directory before the loop reads
        // TxCorePipe.txCore.
        new WelcomeHelper().initialHelper((android.app.Application) app, app.getFilesDir().getPath());
        TxCore core = TxCorePipe.txCore;
        for (int i = 0; i < n; i++) {
            // Each piano starts from the info TxGetInsInfo returns and is given brand "B"+i and
            // model "M", so n = 2 stores "B0 M" and "B1 M".
            TxCore.JTxInsInfo ins = core.TxGetInsInfo();
            ins._szInsBrand = "B" + i;
            ins._szInsModel = "M";
            core.addInstrument(ins, null);
            // Making each piano current in turn leaves the last one current, which is why two
            // pianos show "Piano: B1 M".
            if (current)
                core.TxSetInsInfo(ins);
        }
        // Stores the current choice so that the main screen started next reads it.
        core.storeUserStatus();
        return startMain();
    }

    private static void comeBack(ActivityController<MainActivity> c) {
        // Pause, stop, restart and resume make the main screen come back, as after the privacy
        // screen closes; idle then runs the work the screen posted.
        c.pause().stop().restart().resume();
        idle();
    }

    @Test
    public void firstStartShowsThePrivacyStatementAndOkLeadsToTheMainScreen() {
        // With no privacy flag stored, the first start opens the privacy statement before anything
        // else.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PrivacyStatementActivity privacy = next(main.get(), PrivacyStatementActivity.class);
        byText(privacy, R.string.privacy_accept).performClick();
        assertTrue(privacy.isFinishing());
        // Accepting stores the flag in the "detecting helper" preferences, so the main screen
        // stays open when it comes back.
        assertTrue(privacy.getSharedPreferences("detecting helper", Context.MODE_PRIVATE)
                .getBoolean("privacy statement", false));
        comeBack(main);
        assertFalse(main.get().isFinishing());
        assertEquals("Piano: (None)", text(main.get(), R.id.tuningpiano_textView));
        assertNull(started(main.get()));
    }

    @Test
    public void decliningThePrivacyStatementClosesTheApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PrivacyStatementActivity privacy = next(main.get(), PrivacyStatementActivity.class);
        byText(privacy, R.string.privacy_decline).performClick();
        assertTrue(privacy.isFinishing());
        comeBack(main);
        // Declining stores nothing, and the main screen finishes when it comes back.
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void mainScreenWithoutPianoShowsNoneAsksForMicrophoneChecksUpdateAndTuneGivesNotice() {
        MainActivity a = startMain();
        idle();
        assertEquals("Piano: (None)", text(a, R.id.tuningpiano_textView));
        // Alpha 0.3 marks the tune and piano list buttons as unavailable with no piano; with
        // pianos they are at 1.
        assertEquals(0.3f, a.findViewById(R.id.starttuning_imageButton).getAlpha(), 0f);
        assertEquals(0.3f, a.findViewById(R.id.selectpiano_imageButton).getAlpha(), 0f);
        assertEquals(0, MainActivity.pianoNumber);
        assertEquals("Settings and purchase", text(a, R.id.settings_textView));
        // The microphone permission is requested with request code 0.
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowLog.getLogsForTag("App 升级：").stream().anyMatch(l -> l.msg.equals("获得更新信息。")));
        assertNull(ShadowDialog.getLatestDialog());

        a.findViewById(R.id.starttuning_imageButton).performClick();
        // Without a piano, tune only shows a toast and starts nothing.
        assertEquals(a.getString(R.string.add_or_select_piano_first), ShadowToast.getTextOfLatestToast());
        assertNull(started(a));
    }

    @Test
    public void mainScreenShowsTheCurrentPianoAndTuneOpensItsSettings() {
        MainActivity a = startWith(2, true);
        assertEquals("Piano: B1 M", text(a, R.id.tuningpiano_textView));
        assertEquals(1f, a.findViewById(R.id.starttuning_imageButton).getAlpha(), 0f);
        assertEquals(1f, a.findViewById(R.id.selectpiano_imageButton).getAlpha(), 0f);
        assertEquals(2, MainActivity.pianoNumber);

        a.findViewById(R.id.starttuning_imageButton).performClick();
        Intent intent = started(a, PianoSettingsActivity.class);
        // An existing piano opens its settings with no "new piano" extra, and the screen shows the
        // current piano's brand.
        assertFalse(intent.hasExtra("new piano"));
        PianoSettingsActivity s = Robolectric.buildActivity(PianoSettingsActivity.class, intent).setup().get();
        assertEquals("B1", ((TextView) s.findViewById(R.id.autoCompleteTextView_brand)).getText().toString());
    }

    @Test
    public void pianoListButtonOpensTheList() {
        MainActivity a = startWith(1, false);
        a.findViewById(R.id.selectpiano_imageButton).performClick();
        PianoListActivity l = next(a, PianoListActivity.class);
        assertFalse(l.isFinishing());
    }

    @Test
    public void addPianoOpensANewPianoOrOffersNewOrClone() {
        MainActivity a = startMain();
        byText(a, R.string.add_piano_action).performClick();
        // With no piano, adding opens a new piano at once with extra 2.
        assertEquals(2, started(a, PianoSettingsActivity.class).getIntExtra("new piano", 0));

        a = startWith(1, true);
        byText(a, R.string.add_piano_action).performClick();
        assertEquals(a.getString(R.string.select_clone_or_new_piano), message());
        // With a piano, the dialog's positive button opens a new piano (extra 2) and its negative
        // button a clone (extra 3).
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, started(a, PianoSettingsActivity.class).getIntExtra("new piano", 0));
        byText(a, R.string.add_piano_action).performClick();
        assertEquals(a.getString(R.string.select_clone_or_new_piano), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent clone = started(a, PianoSettingsActivity.class);
        assertEquals(3, clone.getIntExtra("new piano", 0));
        assertFalse(Robolectric.buildActivity(PianoSettingsActivity.class, clone).setup().get().isFinishing());
    }

    @Test
    public void addPianoGivesTheUnpaidAndTheFullDatabaseNotices() {
        // 100 pianos while unpaid: a notice first, and its positive button still opens a new
        // piano.
        MainActivity a = startWith(100, true);
        byText(a, R.string.add_piano_action).performClick();
        assertEquals(a.getString(R.string.can_not_add_more_piano_when_no_purchase), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, started(a, PianoSettingsActivity.class).getIntExtra("new piano", 0));

        a = startWith(1000, false);
        // At 1000 pianos the count is reported as -1, and adding stops at the notice.
        assertEquals(-1, MainActivity.pianoNumber);
        byText(a, R.string.add_piano_action).performClick();
        assertEquals(a.getString(R.string.can_not_add_more_piano), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(started(a));   // full: no new-piano screen
    }

    @Test
    public void settingsOpenAndDropAndPurchaseOncePaid() {
        MainActivity a = startMain();
        a.findViewById(R.id.settings_textView).performClick();
        assertFalse(next(a, GlobalSettingsActivity.class).isFinishing());
        try {
            Iap.setOwnedPurchaseForTest("{\"productId\":\"FULL_FUNCTION\",\"productName\":\"Full\",\"purchaseState\":0,\"purchaseTime\":1}");
            // Starting the main screen and idling lets the owned purchase from the test hook be
            // read, so the app becomes paid.
            startMain();
            idle();
            assertTrue(PianoSettingsHelper.isPurchase());
            a = startWith(100, true);
            // Once paid, the label drops "and purchase", and 100 pianos no longer block adding.
            assertEquals("Settings", text(a, R.id.settings_textView));
            byText(a, R.string.add_piano_action).performClick();
            assertEquals(a.getString(R.string.select_clone_or_new_piano), message());
        } finally {
            Iap.setOwnedPurchaseForTest(null);
            // Purchase state is static and reset so that later tests run unpaid.
            PianoSettingsHelper.mPurchased = false;
        }
    }

    @Test
    public void helpOpensTheAboutPage() {
        MainActivity a = startMain();
        byText(a, R.string.btn_help).performClick();
        Intent intent = started(a, HelpActivity.class);
        // The help button asks for help type 1, which loads the About page.
        assertEquals(1, intent.getIntExtra("help type", 0));
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/help_en.html", shadowOf((WebView) h.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("About", ((TextView) h.findViewById(R.id.helptitle_textView)).getText().toString());
    }

    @Test
    public void helpPageFollowsHelpTypeAndLanguage() {
        startMain();
        // Page names indexed by help type; types 0, 1 and 7 all load the help page, and type 2 in
        // Chinese is result_curve_chs.html.
        String[] pages = {"help", "help", "result_curve", "tuning_curve", "tuning_curve", "tuning_piano", "piano_settings",
                "help", "curve_list", "select_tuningcurve_keys", "overpull_settings"};
        Locale locale = Locale.getDefault();
        try {
            for (String lang : new String[]{"en", "zh"}) {
                Locale.setDefault(new Locale(lang));
                for (int type = 0; type < pages.length; type++) {
                    HelpActivity h = Robolectric.buildActivity(HelpActivity.class,
                            new Intent().putExtra("help type", type)).setup().get();
                    // The suffix is _chs for the zh locale and _en for en.
                    assertEquals("file:///android_asset/" + pages[type] + (lang.equals("zh") ? "_chs" : "_en") + ".html",
                            shadowOf((WebView) h.findViewById(R.id.webView)).getLastLoadedUrl());
                    h.closeActivity(null);
                    assertTrue(h.isFinishing());
                }
            }
        } finally {
            // Restores the default locale changed in the loop, for the tests that follow.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void backupReminderShowsOnceWhenChangesAreOlderThan30DaysPastTheBackup() {
        long now = System.currentTimeMillis(), day = 24L * 60 * 60 * 1000;
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("detecting helper", Context.MODE_PRIVATE);
        // A backup 29 days before the last change is not old enough, so no dialog shows.
        prefs.edit().putLong("backup piano settings date", now - 29 * day).putLong("last modify or add piano date", now).commit();
        startMain();
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        // At 31 days the reminder shows on start.
        prefs.edit().putLong("backup piano settings date", now - 31 * day).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(c.get().getString(R.string.notice_upload), message());
        comeBack(c);
        // Coming back to the same screen does not show it again: only the one dialog was shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
