package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The tuning screen fed synthesized piano tones through the microphone (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class TuningActivityTest {
    private TuningActivity tuning;

    /** From the start of the app: add a piano and start tuning it (no curve: confirm). */
    static TuningActivity openTuning() {
        PianoSettingsActivity s = newPiano("Brand");
        s.pressStartTuning(null);
        press(DialogInterface.BUTTON_POSITIVE);
        return next(s, TuningActivity.class);
    }

    /** The deviation the screen shows, NaN while it shows none. */
    static double shown(TuningActivity t) {
        String s = text(t, R.id.result1_textView2).trim() + "." + text(t, R.id.result2_textView2) + text(t, R.id.result21_textView2);
        return s.contains("-.") || s.contains("--") ? Double.NaN : Double.parseDouble(s);
    }

    static boolean shows(TuningActivity t, int key, double cents) {
        return text(t, R.id.keynote_textView).startsWith(key + " ") && Math.abs(shown(t) - cents) < 0.5;
    }

    private void waitShows(int key, double cents) {
        assertTrue(waitFor(() -> shows(tuning, key, cents), 60000));
    }

    @After
    public void tearDown() {
        if (tuning != null)
            tuning.closeView(null);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void liveMeterShowsTheKeyAndDeviationOfEachToneAndStoresIt() {
        new Tone(keyFreq(49, 440, 7.3), 0);
        tuning = openTuning();
        waitShows(49, 7.3);
        new Tone(keyFreq(52, 440, -12.6), 0);   // full auto: the key follows the tone
        waitShows(52, -12.6);
        new Tone(keyFreq(40, 440, 3.1), 0);
        waitShows(40, 3.1);
        assertEquals(-12.6, TxCorePipe.txCore.TxGetInsDetectedDeviation((short) 52)[1], 0.5);
    }

    @Test
    public void fixedModeKeepsTheKeyAndTheArrowsChangeIt() {
        Tone silence = new Tone(0, 0);
        tuning = openTuning();
        tuning.pressNotRecgnizedButton(null);
        assertTrue(waitFor(() -> TxCorePipe.txCore.TxGetAutoDetectMode() == 2, 10000));
        silence.await(0.5);
        Tone c5 = new Tone(keyFreq(52, 440, -4.4), 0);
        c5.await(4);
        assertTrue(text(tuning, R.id.keynote_textView).startsWith("49 "));
        assertTrue(Double.isNaN(shown(tuning)));
        tuning.pressKeyNoteUp(null);   // unpaid: the next demo key, 52
        waitShows(52, -4.4);
    }

    @Test
    public void unisonShowsTheBeatAndTheMeanDeviation() {
        new Tone(0, 0);
        tuning = openTuning();
        tuning.pressUnisonButton(null);
        assertTrue(waitFor(TxCorePipe.txCore::TxIsUnison, 10000));
        new Tone(440, keyFreq(49, 440, 4));   // two strings 4 cents apart: 1 beat/s
        assertTrue(waitFor(() -> text(tuning, R.id.unisonbeatamp_textView).matches("([5-9]\\d|100)%")
                && Math.abs(shown(tuning) - 2) < 0.5, 60000));
    }

    @Test
    public void silenceGivesNoResultAndPauseHoldsDetection() {
        Tone silence = new Tone(0, 0);
        tuning = openTuning();
        silence.await(4);
        assertTrue(Double.isNaN(shown(tuning)));
        assertEquals(0, TxCorePipe.txCore.TxGetInsDetectedDeviation((short) 49)[0], 0);
        tuning.pressPauseButton(null);
        assertTrue(waitFor(TxCorePipe.getInstance()::isPausingDetection, 10000));
        new Tone(keyFreq(49, 440, -2.5), 0).await(4);
        assertTrue(Double.isNaN(shown(tuning)));
        tuning.pressPauseButton(null);
        waitShows(49, -2.5);
    }

    @Test
    public void helpOpensAndCloseStopsDetection() {
        new Tone(0, 0);
        tuning = openTuning();
        assertTrue(TxCorePipe.getInstance().recording());
        tuning.pressHelpButton(null);
        assertEquals(5, started(tuning, HelpActivity.class).getIntExtra("help type", 0));
        tuning.closeView(null);
        assertTrue(tuning.isFinishing());
        assertFalse(TxCorePipe.getInstance().recording());
        tuning = null;
    }
}
