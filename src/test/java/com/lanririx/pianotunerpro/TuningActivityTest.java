/*
 * Tests the tuning screen end to end. Each test uses Tone to feed synthesized pitches into the
 * Robolectric audio recorder, opens TuningActivity from a new piano's settings, and polls the
 * texts on screen and the TxCorePipe core until the expected key and deviation appear. The field
 * tuning holds the open screen so that tearDown can close it and stop detection, and the recorder
 * source is cleared so nothing carries into the next test. The tests cover automatic and fixed key
 * modes, unison, pause, lifecycle, layout, the all-keys-tuned prompt, and help.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.huawei.hms.iap.Iap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The tuning screen fed synthesized piano tones through the microphone. */
@RunWith(RobolectricTestRunner.class)
public class TuningActivityTest {
    private TuningActivity tuning;

    /** From the start of the app: add a piano and start tuning it (no curve: confirm). */
    static TuningActivity openTuning() {
        // The tuning starts from the settings screen of a freshly added piano; the positive dialog
        // button is the confirmation to tune without a curve.
        PianoSettingsActivity s = newPiano("Brand");
        s.pressStartTuning(null);
        press(DialogInterface.BUTTON_POSITIVE);
        return next(s, TuningActivity.class);
    }

    /** The deviation the screen shows, NaN while it shows none. */
    static double shown(TuningActivity t) {
        // Joins the integer field, a dot, and the two decimal fields. For example, " 7", "3" and
        // "" give "7.3", which parses to 7.3.
        String s = text(t, R.id.result1_textView2).trim() + "." + text(t, R.id.result2_textView2) + text(t, R.id.result21_textView2);
        // A dash next to the dot or a double dash means the screen shows placeholders rather than
        // digits, so the method returns NaN instead of letting parseDouble throw.
        return s.contains("-.") || s.contains("--") ? Double.NaN : Double.parseDouble(s);
    }

    static boolean shows(TuningActivity t, int key, double cents) {
        // The key label must begin with the key number followed by a space, so 4 does not match
        // 49; the deviation must lie within half a cent.
        return text(t, R.id.keynote_textView).startsWith(key + " ") && Math.abs(shown(t) - cents) < 0.5;
    }

    private void waitShows(int key, double cents) {
        assertTrue(waitFor(() -> shows(tuning, key, cents), 60000));
    }

    @After
    public void tearDown() {
        // Closing the screen stops detection, so a recorder left running cannot leak into the next
        // test.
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
        // Index 1 of the stored result is the deviation; key 52 keeps -12.6 even after the tone
        // has moved on to key 40.
        assertEquals(-12.6, TxCorePipe.txCore.TxGetInsDetectedDeviation((short) 52)[1], 0.5);
    }

    @Test
    public void fixedModeKeepsTheKeyAndTheArrowsChangeIt() {
        Tone silence = new Tone(0, 0);
        tuning = openTuning();
        tuning.pressNotRecgnizedButton(null);
        // Pressing the not-recognized button switches the core's auto-detect mode to 2, which this
        // test treats as fixed key mode.
        assertTrue(waitFor(() -> TxCorePipe.txCore.TxGetAutoDetectMode() == 2, 10000));
        silence.await(0.5);
        Tone c5 = new Tone(keyFreq(52, 440, -4.4), 0);
        c5.await(4);
        // The screen stays on key 49 and shows no deviation, even though the tone belongs to key
        // 52.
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
        // Accepts a beat amplitude from 50% to 100%, with a shown deviation of 2, the mean of the
        // strings at 0 and 4 cents.
        assertTrue(waitFor(() -> text(tuning, R.id.unisonbeatamp_textView).matches("([5-9]\\d|100)%")
                && Math.abs(shown(tuning) - 2) < 0.5, 60000));
    }

    @Test
    public void silenceGivesNoResultAndPauseHoldsDetection() {
        Tone silence = new Tone(0, 0);
        tuning = openTuning();
        silence.await(4);
        assertTrue(Double.isNaN(shown(tuning)));
        // For silence, index 0 of the stored result stays zero, while the all-keys test waits for
        // it to become positive.
        assertEquals(0, TxCorePipe.txCore.TxGetInsDetectedDeviation((short) 49)[0], 0);
        tuning.pressPauseButton(null);
        assertTrue(waitFor(TxCorePipe.getInstance()::isPausingDetection, 10000));
        new Tone(keyFreq(49, 440, -2.5), 0).await(4);
        assertTrue(Double.isNaN(shown(tuning)));
        tuning.pressPauseButton(null);
        waitShows(49, -2.5);
    }

    @Test
    public void leavingTheScreenStopsDetectionAndComingBackStartsIt() {
        Tone silence = new Tone(0, 0);
        // A concurrent set, because reader threads add themselves while the test thread clears and
        // counts the set.
        Set<Thread> readers = ConcurrentHashMap.newKeySet();   // the threads reading the microphone
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                readers.add(Thread.currentThread());
                return silence.readInShortArray(data, off, size, blocking);
            }
        });
        PianoSettingsActivity s = newPiano("Brand");
        s.pressStartTuning(null);
        press(DialogInterface.BUTTON_POSITIVE);
        ActivityController<TuningActivity> tc = start(s, TuningActivity.class);
        tuning = tc.get();
        tc.pause().stop();   // home
        assertFalse(TxCorePipe.getInstance().recording());
        tc.restart().resume();
        assertTrue(TxCorePipe.getInstance().recording());
        // The first wait lets a read that was already under way when the recorder stopped finish;
        // clearing the set then counts only threads that read afterwards.
        waitFor(() -> false, 500);   // the recorder stopped while reading has ended
        readers.clear();
        waitFor(() -> false, 500);
        // Exactly one thread reads after resuming, which shows that stopping and restarting did
        // not leave two readers on the microphone.
        assertEquals(1, readers.size());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void resultDigitsKeepTheirSizeOnADenseScreen() {
        new Tone(0, 0);
        tuning = openTuning();
        idle();
        TextView digits = tuning.findViewById(R.id.result1_textView2);
        assertTrue(digits.getWidth() > 0);
        // The digit text size must equal the view width divided by 7.6, within half a pixel.
        assertEquals(digits.getWidth() / 7.6f, digits.getTextSize(), 0.5f);
    }

    @Test
    public void allKeysTunedAskToClearAndBackStillStartsDetection() {
        Iap.setOwnedPurchaseForTest("{\"productId\":\"FULL_FUNCTION\",\"purchaseState\":0}");   // paid: every key
        try {
            // The pitch is taken from a supplier that follows the core's playing key, so every key
            // the screen moves to is played exactly in tune.
            new Tone(() -> keyFreq(TxCorePipe.txCore.TxGetInsPlayingString(), 440, 0), 0, 0, 1);
            PianoSettingsActivity s = newPiano("Brand");
            s.pressStartTuning(null);
            press(DialogInterface.BUTTON_POSITIVE);
            tuning = next(s, TuningActivity.class);
            tuning.pressNotRecgnizedButton(null);
            // Trace: k runs 49 to 88 with up presses. At 88, forty down presses move the screen to
            // 48, and k is set to 49, so k += step makes it 48. It then counts down to 1, and k =
            // 0 ends the loop.
            for (int k = 49, step = 1; k >= 1; k += step) {   // keys 49 to 88, then 48 down to 1
                final int key = k;
                assertTrue("key " + k, waitFor(() -> TxCorePipe.txCore.TxGetInsPlayingString() == key
                        && TxCorePipe.txCore.TxGetInsDetectedDeviation((short) key)[0] > 0, 30000));
                if (k == 88) {
                    step = -1;
                    for (int i = 0; i < 40; i++)
                        tuning.pressKeyNoteDown(null);
                    k = 49;
                } else if (step > 0)
                    tuning.pressKeyNoteUp(null);
                else
                    tuning.pressKeyNoteDown(null);
            }
            tuning.closeView(null);
            s.pressStartTuning(null);
            press(DialogInterface.BUTTON_POSITIVE);
            tuning = next(s, TuningActivity.class);
            // Opening tuning again after every key is done asks whether to reset all keys, and
            // detection waits for the answer.
            assertEquals(tuning.getString(R.string.reset_all_keys_or_not), message());
            assertFalse(TxCorePipe.getInstance().recording());
            dialog().onBackPressed();   // dismissed: as no
            idle();
            assertTrue(TxCorePipe.getInstance().recording());
        } finally {
            // Restores the unpaid state so the demo-key behaviour other tests rely on still holds.
            Iap.setOwnedPurchaseForTest(null);
            PianoSettingsHelper.mPurchased = false;
        }
    }

    @Test
    public void helpOpensAndCloseStopsDetection() {
        new Tone(0, 0);
        tuning = openTuning();
        assertTrue(TxCorePipe.getInstance().recording());
        tuning.pressHelpButton(null);
        // The help screen is started with help type 5.
        assertEquals(5, started(tuning, HelpActivity.class).getIntExtra("help type", 0));
        tuning.closeView(null);
        assertTrue(tuning.isFinishing());
        assertFalse(TxCorePipe.getInstance().recording());
        tuning = null;
    }
}
