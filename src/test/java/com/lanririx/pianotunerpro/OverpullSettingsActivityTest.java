package com.lanririx.pianotunerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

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

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Overpull (issue 10): settings, prepare-key detection fed synthesized tones, the amounts on the tuning screen. */
@RunWith(RobolectricTestRunner.class)
public class OverpullSettingsActivityTest {
    private static volatile double flat = Double.NaN;   // cents the tone is off its curve target; NaN = silence

    /**
     * The key the core expects struck every 2 s (again at once when the key changes), flat cents off its curve
     * target; partials 1/n^2 (the detector takes a brighter low-bass strike for new onsets again and again).
     */
    private static void playPreparedKeys() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long n;
            private int key;

            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                try {
                    // a blocking read at 4 times real time: the pipe has the time to use the array it last got
                    Thread.sleep(size * 1000L / 44100 / 4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                TxCore core = TxCorePipe.txCore;
                int k = core.TxGetInsPlayingString();
                if (k != key) {
                    key = k;
                    n = 0;
                }
                double f0 = AppTestSupport.keyFreq(k, 440, core.TxGetInsStretch(false).stretchVals[k - 1] + flat);
                for (int i = 0; i < size; i++, n++) {
                    double v = 0;
                    for (int h = 1; !Double.isNaN(flat) && h <= 6; h++)
                        v += Math.sin(2 * Math.PI * h * f0 * n / 44100) / (h * h);
                    data[off + i] = (short) (6000 * v * Math.exp(-2.0 * (n % 88200) / 44100));
                }
                return size;
            }
        });
    }

    /** Runs the main looper, the clock going on with real time (the helper steps keys with delayed messages), until cond holds. */
    private static boolean await(BooleanSupplier cond, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return true;
    }

    private static OverpullSettingsActivity openSettings() {
        AppTestSupport.startMain();
        return Robolectric.buildActivity(OverpullSettingsActivity.class).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static NumberPicker picker(View v) {
        if (v instanceof NumberPicker)
            return (NumberPicker) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            NumberPicker p = picker(((ViewGroup) v).getChildAt(i));
            if (p != null)
                return p;
        }
        return null;
    }

    /** Presses a setting button, turns its picker to index and confirms. */
    private static void choose(OverpullSettingsActivity a, int buttonId, int index) {
        a.findViewById(buttonId).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        picker(d.getWindow().getDecorView()).setValue(index);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean dialogSays(int id) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && RuntimeEnvironment.getApplication().getString(id).equals(shadowOf(d).getMessage().toString());
    }

    @After
    public void tearDown() {
        flat = Double.NaN;
        TxCorePipe.getInstance().beginDetection(false, 0);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void settingsPickersSetTheCore() {
        OverpullSettingsActivity a = openSettings();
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
        assertEquals(1, core.TxGetOverpullPKType());
        a.pressShowDetectedKeysButton(null);   // nothing detected yet
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_detect_results), ShadowToast.getTextOfLatestToast());
        a.pressStartDetectPrepareKeysButton(null);   // overpull off
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.need_switchon_overpull), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingUnpreparedSwitchesOverpullOff() {
        OverpullSettingsActivity a = openSettings();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        playPreparedKeys();
        ((android.widget.CompoundButton) a.findViewById(R.id.overpulltuning_switch)).setChecked(true);
        a.pressOverpullSwitch(null);   // not prepared: detection starts
        assertEquals(View.VISIBLE, a.findViewById(R.id.overpullDetectingLayout).getVisibility());
        a.pressColseActivity(null);   // closes the detection panel only
        assertTrue(a.findViewById(R.id.overpullDetectingLayout).getVisibility() != View.VISIBLE && !a.isFinishing());
        a.pressColseActivity(null);
        assertTrue(dialogSays(R.string.overpull_setting_isnot_finish));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertFalse(OverpullSettingsHelper.isOverpullOn());
    }

    @Test
    public void preparedKeysTwentyCentsFlatGiveOverpullOnTheTuningScreen() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        playPreparedKeys();
        MainActivity main = AppTestSupport.startMain();
        main.pressAddPianoButton(null);
        PianoSettingsActivity s = Robolectric.buildActivity(PianoSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) s.findViewById(R.id.autoCompleteTextView_brand)).setText("Brand");
        s.pressStartTuning(null);
        PianoSettingsHelper.useDefaultCurve(0);
        s.pressStartTuning(null);
        ActivityController<TuningActivity> tc = Robolectric.buildActivity(TuningActivity.class, shadowOf(s).getNextStartedActivity()).setup();
        tc.get().pressOverpullButton(null);
        Intent i = shadowOf(tc.get()).getNextStartedActivity();
        assertEquals(OverpullSettingsActivity.class.getName(), i.getComponent().getClassName());
        tc.pause().stop();
        Thread.sleep(1000);   // the tuning screen's recording thread ends its last read
        OverpullSettingsActivity a = Robolectric.buildActivity(OverpullSettingsActivity.class, i).setup().get();
        choose(a, R.id.scalingfactor_button, 35);   // 40 %
        flat = -20;
        ((android.widget.CompoundButton) a.findViewById(R.id.overpulltuning_switch)).setChecked(true);
        a.pressOverpullSwitch(null);
        assertTrue(await(() -> dialogSays(R.string.finish_overpull_preparing_keys), 90000));
        flat = Double.NaN;
        assertEquals(-20, TxCorePipe.txCore.TxGetInsAverageDetectDevi(), 0.5);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.prepare_keys_have_detected), text(a, R.id.textView_preparekeys_info));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.pressShowDetectedKeysButton(null);
        Intent chart = shadowOf(a).getNextStartedActivity();
        assertEquals(TuningCurveChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(0, chart.getIntExtra("ResultActivity Entance Type", -1));
        a.pressColseActivity(null);
        assertTrue(a.isFinishing());
        tc.restart().resume();
        // back on key 1: 40 % of 20 cents, a tenth less on a bass string
        float op = TxCorePipe.txCore.TxGetOverpull((short) 1);
        assertEquals(7.2, op, 0.2);
        String shown = tc.get().getString(R.string.overpull_val, op);
        assertTrue(await(() -> shown.equals(text(tc.get(), R.id.overpull_instruction_textView)), 10000));
        tc.get().closeView(null);
    }
}
