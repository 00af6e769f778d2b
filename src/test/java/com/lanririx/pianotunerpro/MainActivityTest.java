package com.lanririx.pianotunerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int textId) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof Button)
                v.performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen with n pianos in the database ("B0 M".."B(n-1) M"), the last one current if asked. */
    private static MainActivity startWith(int n, boolean current) {
        Context app = RuntimeEnvironment.getApplication();
        new WelcomeHelper().initialHelper((android.app.Application) app, app.getFilesDir().getPath());
        TxCore core = TxCorePipe.txCore;
        for (int i = 0; i < n; i++) {
            TxCore.JTxInsInfo ins = core.TxGetInsInfo();
            ins._szInsBrand = "B" + i;
            ins._szInsModel = "M";
            core.addInstrument(ins, null);
            if (current)
                core.TxSetInsInfo(ins);
        }
        core.storeUserStatus();
        return AppTestSupport.startMain();
    }

    private static void comeBack(ActivityController<MainActivity> c) {
        c.pause().stop().restart().resume();
        idle();
    }

    /** The next screen started (the permission request aside), or null. */
    private static Intent next(MainActivity a) {
        Intent intent;
        idle();
        do
            intent = shadowOf(a).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private static Intent next(MainActivity a, Class<?> cls) {
        Intent intent = next(a);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AlertDialog dialog(String message) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    @Test
    public void firstStartShowsThePrivacyStatementAndOkLeadsToTheMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PrivacyStatementActivity privacy = Robolectric.buildActivity(PrivacyStatementActivity.class,
                next(main.get(), PrivacyStatementActivity.class)).setup().get();
        click(privacy, R.string.privacy_accept);
        assertTrue(privacy.isFinishing());
        assertTrue(privacy.getSharedPreferences("detecting helper", Context.MODE_PRIVATE)
                .getBoolean("privacy statement", false));
        comeBack(main);
        assertFalse(main.get().isFinishing());
        assertEquals("Piano: (None)", text(main.get(), R.id.tuningpiano_textView));
        assertNull(next(main.get()));
    }

    @Test
    public void decliningThePrivacyStatementClosesTheApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PrivacyStatementActivity privacy = Robolectric.buildActivity(PrivacyStatementActivity.class,
                next(main.get(), PrivacyStatementActivity.class)).setup().get();
        click(privacy, R.string.privacy_decline);
        assertTrue(privacy.isFinishing());
        comeBack(main);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void mainScreenWithoutPianoShowsNoneAsksForMicrophoneChecksUpdateAndTuneGivesNotice() {
        MainActivity a = AppTestSupport.startMain();
        idle();
        assertEquals("Piano: (None)", text(a, R.id.tuningpiano_textView));
        assertEquals(0.3f, a.findViewById(R.id.starttuning_imageButton).getAlpha(), 0f);
        assertEquals(0.3f, a.findViewById(R.id.selectpiano_imageButton).getAlpha(), 0f);
        assertEquals(0, MainActivity.pianoNumber);
        assertEquals("Settings and purchase", text(a, R.id.settings_textView));
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowLog.getLogsForTag("App 升级：").stream().anyMatch(l -> l.msg.equals("获得更新信息。")));
        assertNull(ShadowDialog.getLatestDialog());

        a.findViewById(R.id.starttuning_imageButton).performClick();
        assertEquals(a.getString(R.string.add_or_select_piano_first), ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
    }

    @Test
    public void mainScreenShowsTheCurrentPianoAndTuneOpensItsSettings() {
        MainActivity a = startWith(2, true);
        assertEquals("Piano: B1 M", text(a, R.id.tuningpiano_textView));
        assertEquals(1f, a.findViewById(R.id.starttuning_imageButton).getAlpha(), 0f);
        assertEquals(1f, a.findViewById(R.id.selectpiano_imageButton).getAlpha(), 0f);
        assertEquals(2, MainActivity.pianoNumber);

        a.findViewById(R.id.starttuning_imageButton).performClick();
        Intent intent = next(a, PianoSettingsActivity.class);
        assertFalse(intent.hasExtra("new piano"));
        PianoSettingsActivity s = Robolectric.buildActivity(PianoSettingsActivity.class, intent).setup().get();
        assertEquals("B1", ((TextView) s.findViewById(R.id.autoCompleteTextView_brand)).getText().toString());
    }

    @Test
    public void pianoListButtonOpensTheList() {
        MainActivity a = startWith(1, false);
        a.findViewById(R.id.selectpiano_imageButton).performClick();
        PianoListActivity l = Robolectric.buildActivity(PianoListActivity.class, next(a, PianoListActivity.class)).setup().get();
        assertFalse(l.isFinishing());
    }

    @Test
    public void addPianoOpensANewPianoOrOffersNewOrClone() {
        MainActivity a = AppTestSupport.startMain();
        click(a, R.string.add_piano_action);
        assertEquals(2, next(a, PianoSettingsActivity.class).getIntExtra("new piano", 0));

        a = startWith(1, true);
        click(a, R.string.add_piano_action);
        dialog(a.getString(R.string.select_clone_or_new_piano)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, next(a, PianoSettingsActivity.class).getIntExtra("new piano", 0));
        click(a, R.string.add_piano_action);
        dialog(a.getString(R.string.select_clone_or_new_piano)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent clone = next(a, PianoSettingsActivity.class);
        assertEquals(3, clone.getIntExtra("new piano", 0));
        assertFalse(Robolectric.buildActivity(PianoSettingsActivity.class, clone).setup().get().isFinishing());
    }

    @Test
    public void addPianoGivesTheUnpaidAndTheFullDatabaseNotices() {
        MainActivity a = startWith(100, true);
        click(a, R.string.add_piano_action);
        dialog(a.getString(R.string.can_not_add_more_piano_when_no_purchase)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, next(a, PianoSettingsActivity.class).getIntExtra("new piano", 0));

        a = startWith(1000, false);
        assertEquals(-1, MainActivity.pianoNumber);
        click(a, R.string.add_piano_action);
        dialog(a.getString(R.string.can_not_add_more_piano)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, next(a, PianoSettingsActivity.class).getIntExtra("new piano", 0));
    }

    @Test
    public void settingsOpenAndDropAndPurchaseOncePaid() {
        MainActivity a = AppTestSupport.startMain();
        a.findViewById(R.id.settings_textView).performClick();
        assertFalse(Robolectric.buildActivity(GlobalSettingsActivity.class, next(a, GlobalSettingsActivity.class))
                .setup().get().isFinishing());
        try {
            Iap.setOwnedPurchaseForTest("{\"productId\":\"FULL_FUNCTION\",\"productName\":\"Full\",\"purchaseState\":0,\"purchaseTime\":1}");
            AppTestSupport.startMain();
            idle();
            assertTrue(PianoSettingsHelper.isPurchase());
            a = startWith(100, true);
            assertEquals("Settings", text(a, R.id.settings_textView));
            click(a, R.string.add_piano_action);
            dialog(a.getString(R.string.select_clone_or_new_piano));
        } finally {
            Iap.setOwnedPurchaseForTest(null);
            PianoSettingsHelper.mPurchased = false;
        }
    }

    @Test
    public void helpOpensTheAboutPage() {
        MainActivity a = AppTestSupport.startMain();
        click(a, R.string.btn_help);
        Intent intent = next(a, HelpActivity.class);
        assertEquals(1, intent.getIntExtra("help type", 0));
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/help_en.html", shadowOf((WebView) h.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("About", ((TextView) h.findViewById(R.id.helptitle_textView)).getText().toString());
    }

    @Test
    public void helpPageFollowsHelpTypeAndLanguage() {
        AppTestSupport.startMain();
        String[] pages = {"help", "help", "result_curve", "tuning_curve", "tuning_curve", "tuning_piano", "piano_settings",
                "help", "curve_list", "select_tuningcurve_keys", "overpull_settings"};
        Locale locale = Locale.getDefault();
        try {
            for (String lang : new String[]{"en", "zh"}) {
                Locale.setDefault(new Locale(lang));
                for (int type = 0; type < pages.length; type++) {
                    HelpActivity h = Robolectric.buildActivity(HelpActivity.class,
                            new Intent().putExtra("help type", type)).setup().get();
                    assertEquals("file:///android_asset/" + pages[type] + (lang.equals("zh") ? "_chs" : "_en") + ".html",
                            shadowOf((WebView) h.findViewById(R.id.webView)).getLastLoadedUrl());
                    h.closeActivity(null);
                    assertTrue(h.isFinishing());
                }
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void backupReminderShowsOnceWhenChangesAreOlderThan30DaysPastTheBackup() {
        long now = System.currentTimeMillis(), day = 24L * 60 * 60 * 1000;
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("detecting helper", Context.MODE_PRIVATE);
        prefs.edit().putLong("backup piano settings date", now - 29 * day).putLong("last modify or add piano date", now).commit();
        AppTestSupport.startMain();
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putLong("backup piano settings date", now - 31 * day).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        dialog(c.get().getString(R.string.notice_upload));
        comeBack(c);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
