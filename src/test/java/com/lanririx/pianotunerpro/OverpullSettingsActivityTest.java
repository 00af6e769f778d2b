/*
 * Drives the overpull settings screen under Robolectric: it picks settings and reads them back
 * from the core, runs prepare-key detection on a synthesized tone, and checks the overpull amount
 * the tuning screen then shows. The tone's pitch follows whichever key the core reports as
 * playing, offset by the shared flat field. A test therefore steers detection only by setting flat
 * before switching overpull on, and setting it back to NaN to go silent. The core and TxCorePipe
 * are static and carry over into the next test, so tearDown silences the tone, stops detection and
 * clears the audio source.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.lanririx.txcorelib.TxCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** Overpull: settings, prepare-key detection fed synthesized tones, the amounts on the tuning screen. */
@RunWith(RobolectricTestRunner.class)
public class OverpullSettingsActivityTest {
    /**
     * Volatile because the test writes it while the tone supplier reads it, and that supplier may
     * run on another thread.
     */
    private static volatile double flat = Double.NaN;   // cents the tone is off its curve target; NaN = silence

    /** The key the core expects, flat cents off its curve target (silence while NaN); partials 1/n^2. */
    private static void playPreparedKeys() {
        new Tone(() -> {
            TxCore core = TxCorePipe.txCore;
            // k is the 1-based key the core is listening for, so stretchVals[k - 1] is that key's
            // curve target in cents. For example, flat = -20 yields a tone 20 cents below the
            // curve target.
            int k = core.TxGetInsPlayingString();
            return Double.isNaN(flat) ? 0 : keyFreq(k, 440, core.TxGetInsStretch(false).stretchVals[k - 1] + flat);
        }, 0, 0, 2);
    }

    /**
     * The main screen is started first, then setup() takes the settings screen through create,
     * start and resume.
     */
    private static OverpullSettingsActivity openSettings() {
        startMain();
        return Robolectric.buildActivity(OverpullSettingsActivity.class).setup().get();
    }

    /** Presses a setting button, turns its picker to index and confirms. */
    private static void choose(OverpullSettingsActivity a, int buttonId, int index) {
        a.findViewById(buttonId).performClick();
        pick(index);
    }

    /**
     * True only when the newest alert dialog exists, is still showing and carries exactly the text
     * of string resource id. The detection test polls it through waitFor.
     */
    private static boolean dialogSays(int id) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && RuntimeEnvironment.getApplication().getString(id).equals(shadowOf(d).getMessage().toString());
    }

    @After
    public void tearDown() {
        // Static state shared with later tests: silence the tone, stop detection and drop the
        // recorder's audio source.
        flat = Double.NaN;
        TxCorePipe.getInstance().beginDetection(false, 0);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void settingsPickersSetTheCore() {
        OverpullSettingsActivity a = openSettings();
        // The picker indexes used here read back as: type 1 shown as Grand piano, bass index 2 as
        // 24, scaling index 35 as 40 and max overpull index 5 as 20.
        choose(a, R.id.pianotype_button, 1);
        choose(a, R.id.bassnumber_button, 2);
        choose(a, R.id.scalingfactor_button, 35);
        choose(a, R.id.maxoverpull_button, 5);
        choose(a, R.id.preparekeys_button, 3);
        TxCore core = TxCorePipe.txCore;
        assertEquals(1, core.TxGetPianoType());
        assertEquals(24, core.TxGetInsBassNum());
        assertEquals(40, OverpullSettingsHelper.getProportionFactor());
        assertEquals(20, (int) core.TxGetMaxOverpull());
        assertEquals("Grand piano 24 40 20", text(a, R.id.pianotype_button) + " " + text(a, R.id.bassnumber_button) + " "
                + text(a, R.id.scalingfactor_button) + " " + text(a, R.id.maxoverpull_button));
        a = Robolectric.buildActivity(OverpullSettingsActivity.class).setup().get();   // unpaid: back to C and F#
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.all_C_F_), text(a, R.id.preparekeys_button));
        // After the reopen the core also holds prepare-key type 1, not the index 3 chosen above.
        assertEquals(1, core.TxGetOverpullPKType());
        a.pressShowDetectedKeysButton(null);   // nothing detected yet
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_detect_results), ShadowToast.getTextOfLatestToast());
        a.pressStartDetectPrepareKeysButton(null);   // overpull off
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.need_switchon_overpull), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingUnpreparedSwitchesOverpullOff() {
        startMain();
        ActivityController<OverpullSettingsActivity> ac = Robolectric.buildActivity(OverpullSettingsActivity.class).setup();
        OverpullSettingsActivity a = ac.get();
        // Recording permission is granted before the switch, so pressOverpullSwitch can start
        // detection.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        playPreparedKeys();
        ((android.widget.CompoundButton) a.findViewById(R.id.overpulltuning_switch)).setChecked(true);
        a.pressOverpullSwitch(null);   // not prepared: detection starts
        assertEquals(View.VISIBLE, a.findViewById(R.id.overpullDetectingLayout).getVisibility());
        ac.pause().stop();   // home: the recorder stops, and starts again on return
        assertFalse(TxCorePipe.getInstance().recording());
        ac.restart().resume();
        assertTrue(TxCorePipe.getInstance().recording());
        a.pressColseActivity(null);   // closes the detection panel only
        assertTrue(a.findViewById(R.id.overpullDetectingLayout).getVisibility() != View.VISIBLE && !a.isFinishing());
        a.pressColseActivity(null);
        // The second close meets the unfinished preparation and asks first. Confirming finishes
        // the screen and leaves overpull off.
        assertTrue(dialogSays(R.string.overpull_setting_isnot_finish));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertFalse(OverpullSettingsHelper.isOverpullOn());
    }

    @Test
    public void preparedKeysTwentyCentsFlatGiveOverpullOnTheTuningScreen() throws InterruptedException {
        // The tone is set up here but stays silent until flat is set below.
        playPreparedKeys();
        PianoSettingsActivity s = newPiano("Brand");
        PianoSettingsHelper.useDefaultCurve(0);
        s.pressStartTuning(null);
        ActivityController<TuningActivity> tc = start(s, TuningActivity.class);
        tc.get().pressOverpullButton(null);
        Intent i = started(tc.get(), OverpullSettingsActivity.class);
        // Stopping the tuning screen releases the recorder for the settings screen. The intent it
        // sent is reused, so the settings screen opens as the tuning screen asked.
        tc.pause().stop();
        Thread.sleep(1000);   // the tuning screen's recording thread ends its last read
        OverpullSettingsActivity a = Robolectric.buildActivity(OverpullSettingsActivity.class, i).setup().get();
        choose(a, R.id.scalingfactor_button, 35);   // 40 %
        // From here every key the core asks for is played 20 cents flat of its curve target.
        flat = -20;
        ((android.widget.CompoundButton) a.findViewById(R.id.overpulltuning_switch)).setChecked(true);
        a.pressOverpullSwitch(null);
        // Polls for up to 90 s for the dialog announcing that the prepare keys are done.
        assertTrue(waitFor(() -> dialogSays(R.string.finish_overpull_preparing_keys), 90000, true));
        flat = Double.NaN;
        // The core's average deviation over the prepared keys must match the flatness played,
        // within half a cent.
        assertEquals(-20, TxCorePipe.txCore.TxGetInsAverageDetectDevi(), 0.5);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.prepare_keys_have_detected), text(a, R.id.textView_preparekeys_info));
        press(DialogInterface.BUTTON_POSITIVE);
        a.pressShowDetectedKeysButton(null);
        Intent chart = started(a, TuningCurveChartActivity.class);
        assertEquals(0, chart.getIntExtra("ResultActivity Entance Type", -1));
        a.pressColseActivity(null);
        assertTrue(a.isFinishing());
        tc.restart().resume();
        // back on key 1: 40 % of 20 cents, a tenth less on a bass string
        float op = TxCorePipe.txCore.TxGetOverpull((short) 1);
        // 20 × 40 % = 8, less a tenth (0.8) gives 7.2. The 0.2 tolerance absorbs the spread of
        // detection.
        assertEquals(7.2, op, 0.2);
        String shown = tc.get().getString(R.string.overpull_val, op);
        // The instruction text is polled for up to 10 s until it equals the amount formatted
        // through overpull_val.
        assertTrue(waitFor(() -> shown.equals(text(tc.get(), R.id.overpull_instruction_textView)), 10000, true));
        tc.get().closeView(null);
    }
}
