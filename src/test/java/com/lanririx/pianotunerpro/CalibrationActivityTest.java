/*
 * Tests the calibration screen by feeding a synthesized 441 Hz tone to the microphone while the
 * reference is set to 440 Hz. calibrate() restarts the app, goes through the settings to the
 * calibration screen, enters the reference and starts a pass. It then waits until the core pipe
 * stops recording and returns the text shown. The tests check that the value survives a restart
 * and corrects tuning, that an out-of-range value is refused, that reset returns it to zero, and
 * that a stopped pass keeps it. tearDown closes any tuning screen and clears the tone source.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** Calibration of the microphone clock: a 440 Hz reference recorded as 441 Hz. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {
    /**
     * Only the first test opens a tuning screen; tearDown closes it when it is set.
     */
    private TuningActivity tuning;

    /** From the start of the app (a restart each time): settings, calibration. */
    private static CalibrationActivity openCalibration() {
        return calibration().get();
    }

    private static ActivityController<CalibrationActivity> calibration() {
        // Microphone permission is granted before each start, so a pass can record without a
        // permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startMain();
        main.pressSettingsButton(null);
        GlobalSettingsActivity settings = next(main, GlobalSettingsActivity.class);
        settings.pressCalibrationButton(null);
        return start(settings, CalibrationActivity.class);
    }

    /** Sets the reference, calibrates, waits for the value shown and closes the screen. */
    private static String calibrate(float refHz) {
        CalibrationActivity cal = openCalibration();
        EditText ref = cal.findViewById(R.id.editText_freq);
        ref.setText(String.valueOf(refHz));
        // The Done action commits the typed reference before the pass starts.
        ref.onEditorAction(EditorInfo.IME_ACTION_DONE);
        cal.pressStartButton(null);
        // The recording stops by itself when the pass ends; waiting is bounded at 60 s of real
        // time.
        assertTrue(waitFor(() -> !TxCorePipe.getInstance().isRecording(), 60000));
        // The condition never holds, so this only runs the main looper for about 200 ms to let the
        // result reach the text view.
        waitFor(() -> false, 200);
        String shown = text(cal, R.id.textView_freqError);
        cal.closeActivity(null);
        assertTrue(cal.isFinishing());
        return shown;
    }

    @After
    public void tearDown() {
        if (tuning != null)
            tuning.closeView(null);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void calibrationIsKeptAndCorrectsTuning() {
        new Tone(441, 0);
        String shown = calibrate(440);   // the code's formula: 1200 log2(1 + value) cents
        // The regex keeps the first token after "Calibration: ". It should be 441/440 - 1 = 1/440,
        // about 0.0022727, within 2e-6.
        assertEquals(1 / 440.0, Double.parseDouble(shown.replaceAll("Calibration: (\\S+) .*", "$1")), 2e-6);
        // For example, 1200 log2(441/440) is about 3.93 cents, so the text must end with " (+3.93
        // cents)".
        assertTrue(shown.endsWith(String.format(" (%+.2f cents)", 1200 * Math.log(441 / 440.0) / Math.log(2))));
        startMain();   // a restart
        // The value stored by the earlier pass is read back by the core after a fresh start of the
        // main screen.
        assertEquals(1 / 440f, TxCorePipe.txCore.TxGetCalibration(), 2e-6);
        tuning = TuningActivityTest.openTuning();
        // With the calibration applied, the 441 Hz tone is expected to show as key 49 at an offset
        // of 0.
        assertTrue(waitFor(() -> TuningActivityTest.shows(tuning, 49, 0), 60000));
    }

    @Test
    public void outOfRangeValueIsRefusedAndResetGoesBackToZero() {
        new Tone(441, 0);
        String kept = calibrate(440);
        // Here 441/400 - 1 = 0.1025, which is above 0.1, so the pass is refused and the screen
        // still shows the kept 1/440 value.
        assertEquals(kept, calibrate(400));   // 441/400 - 1 > 0.1: refused, the kept value shown
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NOTICE_INVALID_CALIBRATION), message());
        CalibrationActivity cal = openCalibration();
        assertEquals(1 / 440f, TxCorePipe.txCore.TxGetCalibration(), 2e-6);
        // After reset and closing, reopening the screen must find the core's value at exactly 0.
        cal.resetCalibration(null);
        cal.closeActivity(null);
        openCalibration();
        assertEquals(0, TxCorePipe.txCore.TxGetCalibration(), 0);
    }

    @Test
    public void aPassStoppedAndLeftWithBackKeepsTheCalibration() {
        new Tone(441, 0);
        calibrate(440);
        ActivityController<CalibrationActivity> cc = calibration();
        cc.get().pressStartButton(null);
        // The second press stops the pass before it ends. The lifecycle calls that follow stand
        // for leaving with Back, and the earlier value must remain.
        cc.get().pressStartButton(null);   // stop
        cc.pause().stop().destroy();   // back
        assertEquals(1 / 440f, TxCorePipe.txCore.TxGetCalibration(), 2e-6);
    }
}
