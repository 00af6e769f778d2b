/*
 * Robolectric tests that drive the global settings screen with clicks, picker choices and dialog
 * presses, then check the effect in stored helper state and on other screens: the tuning screen's
 * key label, the piano list's due marks, the main screen's label and the backup reminder.
 * startWithPianos fills the core's piano database and restarts the main screen, and every other
 * screen is reached from that main screen through start and next. Cloud backup and restore run
 * against a drive stub pointed at a temporary folder, and files there are blocked or moved to
 * force failures. Purchase state, the drive property, the token and night mode are global, so the
 * tests that change them reset them in finally blocks.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.huawei.hms.iap.Iap;
import com.lanririx.txcorelib.TxCore;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsActivityTest {
    /**
     * A fresh folder for each test, used as the drive stub's storage by the backup test and
     * deleted afterwards.
     */
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();
    /**
     * The main screen the other screens are started from; tuningKeyLabel and dueMarked use it
     * without a null check, so their tests call startWithPianos first.
     */
    private MainActivity main;

    // Starts the app with these pianos stored and saved, the last one current; "Due" is due in 3 days.
    private void startWithPianos(String... brands) {
        // A first start readies the app before pianos are added; the start at the end reads the
        // stored pianos back.
        startMain();
        TxCore.JTxInsInfo ins = null;
        for (String b : brands) {
            ins = new TxCore.JTxInsInfo();
            ins._szInsBrand = b;
            // 3 × 86400000 ms puts the next tuning three days ahead, which is inside the 5-day
            // threshold that untunedDaysMarkPianosInTheList picks; every other brand gets 0.
            ins._NextTuningTime = b.equals("Due") ? System.currentTimeMillis() + 3 * 86400000L : 0;
            TxCorePipe.txCore.addInstrument(ins, null);
            // Each piano is made current as it is added, so the last brand given ends up current.
            TxCorePipe.txCore.TxSetInsInfo(ins);
        }
        // Saves the last piano and the user status so that the main screen started next sees the
        // pianos and the current choice.
        TxCorePipe.txCore.updateAInstrument(ins, ins, null, false);
        TxCorePipe.txCore.storeUserStatus();
        main = startMain();
    }

    private GlobalSettingsActivity openSettings() {
        if (main == null)
            main = startMain();
        return start(main, R.id.settings_textView, GlobalSettingsActivity.class);
    }

    private static <T extends Activity> T start(Activity from, int id, Class<T> cls) {
        // Clears the queue of started activities so that next returns the screen this click opens,
        // not one left by an earlier click.
        shadowOf(from).clearNextStartedActivities();
        from.findViewById(id).performClick();
        return next(from, cls);
    }

    // The key label the tuning screen shows after the user fixes the key (main, piano, tune, yes).
    private String tuningKeyLabel() {
        // Path to the tuning screen: main screen, piano settings, start tuning, then yes in the
        // confirmation dialog.
        Activity p = start(main, R.id.starttuning_imageButton, PianoSettingsActivity.class);
        p.findViewById(R.id.starttuning_button).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Activity t = next(p, TuningActivity.class);
        // Fixing the key makes the tuning screen show a key label.
        t.findViewById(R.id.button_notrecognize).performClick();
        // Polls for up to 5 s until the label is non-empty and has no '-' in it; on a timeout the
        // current label is still returned, and the caller's assertEquals fails on it.
        waitFor(() -> text(t, R.id.keynote_textView).matches("[^-]+"), 5000);
        return text(t, R.id.keynote_textView);
    }

    private static boolean on(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    // The picker the last click opened.
    private static NumberPicker picker() {
        // The first child of the latest dialog's custom view is taken as the picker.
        return (NumberPicker) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
    }

    @Test
    public void notationShowsOnTuningScreen() {
        startWithPianos("Grand");
        GlobalSettingsActivity s = openSettings();
        // Scientific notation turns the other notation box off, and the tuning label becomes "49
        // A4".
        s.findViewById(R.id.scientificNotation_checkBox).performClick();
        assertFalse(on(s, R.id.hermhzNotation_checkBox));
        assertEquals("49 A4", tuningKeyLabel());
    }

    @Test
    public void keyLabelShowsOnTuningScreen() {
        startWithPianos("Grand");
        openSettings().findViewById(R.id.showkeyindex_switch).performClick();
        assertEquals("a1", tuningKeyLabel());
    }

    @Test
    public void noticePickersKeepTheChosenCounts() {
        GlobalSettingsActivity s = openSettings();
        // Defaults shown before any choice: a notice after 4 readings and ±0.50 cents accuracy.
        assertEquals("After 4 readings", text(s, R.id.wrrongstringnoticenumber_button));
        assertEquals("±0.50 cents", text(s, R.id.tuningaccuracynotice_button));
        s.findViewById(R.id.wrrongstringnoticenumber_button).performClick();
        // Picker entry 8 is expected to store 11 readings, and entry 11 on the accuracy picker to
        // store 3 cents.
        pick(8);
        s.findViewById(R.id.tuningaccuracynotice_button).performClick();
        pick(11);
        assertEquals(11, PianoSettingsHelper.getNoticeWrongStringNum());
        assertEquals(3f, PianoSettingsHelper.getTuningAccuracy(), 0);
        // With the wrong-string notice switched off, its count button opens no dialog, so the
        // latest dialog stays this picker.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        s.findViewById(R.id.wrrongstringnotice_switch).performClick();
        s.findViewById(R.id.wrrongstringnoticenumber_button).performClick();
        assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(PianoSettingsHelper.isNoticeWrongString());
        // The largest values open the screen again, shown and preselected.
        s = openSettings();
        assertEquals("After 11 readings", text(s, R.id.wrrongstringnoticenumber_button));
        assertEquals("±3.00 cents", text(s, R.id.tuningaccuracynotice_button));
        assertFalse(on(s, R.id.wrrongstringnotice_switch));
        s.findViewById(R.id.tuningaccuracynotice_button).performClick();
        // The accuracy picker opens on entry 11, the one that gave 3 cents.
        assertEquals(11, picker().getValue());
    }

    @Test
    public void noticeSwitchesAreKeptAndTheUploadReminderObeysIt() {
        // A last-backup time 1 ms after the epoch is older than any threshold, so opening settings
        // shows the upload reminder.
        RuntimeEnvironment.getApplication().getSharedPreferences(PianoSettingsHelper.default_file_name,
                Context.MODE_PRIVATE).edit().putLong("backup piano settings date", 1).commit();
        GlobalSettingsActivity s = openSettings();
        assertEquals(main.getString(R.string.notice_upload),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        s.findViewById(R.id.toneinstablenotice_switch).performClick();
        s.findViewById(R.id.tuningaccuracynotice_switch).performClick();
        // The third switch is the automatic upload reminder; turning it off is checked below by
        // restarting the main screen.
        s.findViewById(R.id.autonotice_upload_switch).performClick();
        s = openSettings();
        assertFalse(on(s, R.id.toneinstablenotice_switch) || on(s, R.id.tuningaccuracynotice_switch)
                || on(s, R.id.autonotice_upload_switch));
        // No new dialog after startMain shows that the reminder obeys the switch, even though the
        // stored backup date is still very old.
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        startMain();
        assertSame(reminder, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void untunedDaysMarkPianosInTheList() {
        startWithPianos("Due");
        GlobalSettingsActivity s = openSettings();
        // Default threshold of 7 days; the "Due" piano is 3 days from its next tuning.
        assertEquals("7 days", text(s, R.id.untunedpianos_button));
        s.findViewById(R.id.untunedpianos_button).performClick();
        // Entry 0 turns the mark off.
        pick(0);
        assertEquals("Off", text(s, R.id.untunedpianos_button));
        assertFalse(dueMarked());
        s.findViewById(R.id.untunedpianos_button).performClick();
        // Entry 5 gives 5 days, and 3 days left is within it, so the piano is marked again.
        pick(5);
        assertEquals("5 days", text(s, R.id.untunedpianos_button));
        assertTrue(dueMarked());
    }

    private boolean dueMarked() {
        ListView l = start(main, R.id.selectpiano_imageButton, PianoListActivity.class).findViewById(R.id.piano_listview);
        // Builds row 0 straight from the adapter, because the list lays out no children here, and
        // reads its next-tuning text view.
        TextView next = l.getAdapter().getView(0, null, l).findViewById(R.id.textView_nexttuningdate);
        // The due mark is this red text colour; any other colour counts as unmarked.
        return next.getCurrentTextColor() == Color.rgb(198, 22, 22);
    }

    @Test
    public void helpTextsUnfoldAndCloseFinishes() {
        GlobalSettingsActivity s = openSettings();
        TextView help = byText(s, R.string.help_backup);
        help.performClick();
        // Integer.MAX_VALUE lines means the help text is unfolded; a second click folds it back to
        // one line.
        assertEquals(Integer.MAX_VALUE, help.getMaxLines());
        help.performClick();
        assertEquals(1, help.getMaxLines());
        byText(s, R.string.btn_back).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void calibrationButtonOpensCalibration() {
        GlobalSettingsActivity s = openSettings();
        byText(s, R.string.btn_calibration).performClick();
        next(s, CalibrationActivity.class);
    }

    // Show, buy and restore all get the unpaid answer; nothing becomes paid.
    @Test
    public void purchaseStaysUnpaid() {
        GlobalSettingsActivity s = openSettings();
        byText(s, R.string.btn_show_purchase).performClick();
        // The wait result is not asserted; the price text checked next shows whether the product
        // query came back.
        waitFor(() -> s.findViewById(R.id.purchase_layout).getVisibility() == View.INVISIBLE, 2000);
        assertEquals("Full version(¥18.00)", text(s, R.id.purchase_appcompattextview));
        s.findViewById(R.id.purchase_imageButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 2000);
        // The unpaid answer to a purchase is a toast beginning "Purchase failed".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase failed"));
        s.findViewById(R.id.restore_imageButton).performClick();
        waitFor(() -> s.findViewById(R.id.waiting_progressBar).getVisibility() == View.INVISIBLE, 2000);
        assertFalse(PianoSettingsHelper.isPurchase());
        // The buy button stays enabled while unpaid, and the main screen label still ends with the
        // purchase suffix.
        assertTrue(s.findViewById(R.id.purchase_imageButton).isEnabled());
        assertTrue(startMain().<TextView>findViewById(R.id.settings_textView).getText().toString()
                .endsWith(main.getString(R.string.and_purchase)));
    }

    @Test
    public void ownedPurchaseRestoresThePaidState() {
        // The Iap test hook reports an owned FULL_FUNCTION purchase, which restore turns into the
        // paid state, disabling the buy button.
        Iap.setOwnedPurchaseForTest("{\"productId\":\"FULL_FUNCTION\",\"purchaseState\":0,\"purchaseTime\":1}");
        try {
            GlobalSettingsActivity s = openSettings();
            s.findViewById(R.id.restore_imageButton).performClick();
            waitFor(() -> text(s, R.id.purchase_appcompattextview).endsWith("(purchased)"), 2000);
            assertEquals("Full version (purchased)", text(s, R.id.purchase_appcompattextview));
            assertTrue(PianoSettingsHelper.isPurchase());
            assertFalse(s.findViewById(R.id.purchase_imageButton).isEnabled());
        } finally {
            // Purchase state is static, so it is reset here for the tests that follow.
            Iap.setOwnedPurchaseForTest(null);
            PianoSettingsHelper.setPurchased(false, 0);
        }
    }

    @Test
    public void backupGoesToDriveAndRestoreBringsBackDeletedPianos() throws Exception {
        // The drive stub keeps its files in this test's temporary folder; the token is reset here
        // and in the finally block, so each run starts from the same token.
        System.setProperty("drive.stub.dir", drive.getRoot().getPath());
        GlobalSettingsActivity.accessToken = "";
        try {
            startWithPianos("A", "B", "C");
            GlobalSettingsActivity s = openSettings();
            // On a device only the screen in front is started when sign-in switches night mode; here
            // the screens earlier tests built stay started, so they are taken off AppCompat's list.
            java.lang.reflect.Field started = AppCompatDelegate.class.getDeclaredField("sActiveDelegates");
            started.setAccessible(true);
            AppCompatDelegate front = s.getDelegate();
            ((java.util.Collection<java.lang.ref.WeakReference<?>>) started.get(null)).removeIf(r -> r.get() != front);
            byText(s, R.string.btn_backup).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            // The first backup starts a sign-in screen for a result; feeding back RESULT_OK with
            // its own intent finishes sign-in, and the upload then runs.
            ShadowActivity.IntentForResult signIn = shadowOf(s).getNextStartedActivityForResult();
            shadowOf(s).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
            waitCloud(s, R.id.waiting_upload_progressBar);
            byText(s, R.string.btn_backup).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            waitCloud(s, R.id.waiting_upload_progressBar);
            // The drive's index.json lists each backed-up file by name, and all five data files
            // must be in it.
            String index = new String(Files.readAllBytes(drive.getRoot().toPath().resolve("index.json")));
            for (String f : new String[]{"instruments.dat", "Stretchs0.dat", "insowners.dat", "Records0.dat", "pianonum.dat"})
                assertTrue(f, index.contains("\"" + f + "\""));
            // A drive that takes no writes: the backup says so and is not taken as done.
            Context app = RuntimeEnvironment.getApplication();
            // Last successful backup time, taken before the run that must fail.
            long done = app.getSharedPreferences(PianoSettingsHelper.default_file_name, Context.MODE_PRIVATE).getLong("backup piano settings date", 0);
            // A directory at the index's temporary file path makes the stub's write fail.
            Path blocked = Files.createDirectory(drive.getRoot().toPath().resolve("index.json.tmp"));
            byText(s, R.string.btn_backup).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            waitCloud(s, R.id.waiting_upload_progressBar);
            saysCloudFailed(s);
            // The failed run leaves the stored backup date unchanged.
            assertEquals(done, app.getSharedPreferences(PianoSettingsHelper.default_file_name, Context.MODE_PRIVATE).getLong("backup piano settings date", 0));
            // Removing the block lets the restores below use the drive normally.
            Files.delete(blocked);

            PianoSettingsHelper helper = new PianoSettingsHelper();
            // Two removals leave one of the three pianos on the device.
            helper.removeCurPiano();
            helper.removeCurPiano();
            s = openSettings();
            assertTrue(text(s, R.id.textView_backuppiano_info).startsWith("This device: 1 pianos"));
            byText(s, R.string.btn_restore).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            waitCloud(s, R.id.waiting_restore_progressBar);
            // After the restore the screen reports the three pianos held in the cloud.
            assertTrue(text(s, R.id.textView_restorepiano_info).startsWith("Cloud: 3 pianos"));
            // The pianos' file can not be fetched: the restore says so and the device keeps its piano.
            Path data = stored("instruments.dat"), aside = data.resolveSibling("aside");
            // With the stored pianos file moved away, the restore cannot fetch it.
            Files.move(data, aside);
            byText(s, R.string.btn_restore).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            waitCloud(s, R.id.waiting_restore_progressBar);
            saysCloudFailed(s);
            // The failed restore leaves the device's single piano in place.
            assertEquals(1, start(main, R.id.selectpiano_imageButton, PianoListActivity.class)
                    .<ListView>findViewById(R.id.piano_listview).getCount());
            // With the file back, the restore brings all three pianos back to the device and the
            // list.
            Files.move(aside, data);
            byText(s, R.string.btn_restore).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            waitCloud(s, R.id.waiting_restore_progressBar);
            assertTrue(text(s, R.id.textView_backuppiano_info).startsWith("This device: 3 pianos"));
            assertEquals(3, start(main, R.id.selectpiano_imageButton, PianoListActivity.class)
                    .<ListView>findViewById(R.id.piano_listview).getCount());
        } finally {
            // Resets the drive property, the token and night mode, which sign-in can switch, so
            // later tests start clean.
            System.clearProperty("drive.stub.dir");
            GlobalSettingsActivity.accessToken = "";
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    // The drive's own file holding the file backed up as name.
    private Path stored(String name) throws Exception {
        // index.json is a JSON array of entries with fileName and id; the id is the name of the
        // stored file in the folder.
        JSONArray index = new JSONArray(new String(Files.readAllBytes(drive.getRoot().toPath().resolve("index.json"))));
        // The loop has no bound: if no entry matches, getJSONObject throws once i passes the end,
        // and the test fails there.
        for (int i = 0; ; i++)
            if (name.equals(index.getJSONObject(i).optString("fileName")))
                return drive.getRoot().toPath().resolve(index.getJSONObject(i).getString("id"));
    }

    private static void saysCloudFailed(Activity s) {
        // The latest toast must start with the cloud error text; resetting toasts keeps a later
        // check from seeing this one.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(s.getString(R.string.quary_huwei_cloud_error)));
        ShadowToast.reset();
    }

    private static void waitCloud(Activity s, int spinner) {
        // A hidden spinner marks the end of the cloud job; the wait must end within 5 s.
        assertTrue(waitFor(() -> s.findViewById(spinner).getVisibility() == View.INVISIBLE, 5000));
    }

    // Notation and key labels: the last choice of one pair can not be taken away.
    @Test
    public void notationIsExclusiveAndOneKeyLabelStaysOn() {
        GlobalSettingsActivity s = openSettings();
        // The notation boxes behave as a pair: clicking one sets the other to the opposite state,
        // storing format 1 with scientific on and 0 with it off.
        s.findViewById(R.id.hermhzNotation_checkBox).performClick();
        assertTrue(on(s, R.id.scientificNotation_checkBox));
        assertEquals(1, PianoSettingsHelper.getDefaultNotationFormat());
        s.findViewById(R.id.hermhzNotation_checkBox).performClick();
        assertFalse(on(s, R.id.scientificNotation_checkBox));
        assertEquals(0, PianoSettingsHelper.getDefaultNotationFormat());
        s.findViewById(R.id.showkeyindex_switch).performClick();
        // Key index turned on first, so turning note names off still leaves one label on.
        s.findViewById(R.id.shownotename_switch).performClick();
        s = openSettings();
        assertTrue(on(s, R.id.showkeyindex_switch) && !on(s, R.id.shownotename_switch));
        // Turning key index off as well brings note names back on, so one label always stays on.
        s.findViewById(R.id.showkeyindex_switch).performClick();
        s = openSettings();
        assertTrue(!on(s, R.id.showkeyindex_switch) && on(s, R.id.shownotename_switch));
    }
}
