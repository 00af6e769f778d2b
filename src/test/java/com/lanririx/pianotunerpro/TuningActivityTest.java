package com.lanririx.pianotunerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** The tuning screen fed synthesized piano tones through the microphone (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class TuningActivityTest {
    private TuningActivity tuning;

    /**
     * Struck tones as AppTestSupport.playTone (partials 1..6 of f0, and of f2 too when non-zero: a second
     * string, every 2 s), each read waiting a quarter of its audio time before it fills the buffer, as a
     * blocking microphone read does: the pipe refills one buffer, so an unpaced source would overwrite
     * samples before they are used.
     */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        final double f0, f2;
        volatile long n;

        Tone(double f0, double f2) {
            this.f0 = f0;
            this.f2 = f2;
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInShortArray(short[] data, int off, int size, boolean blocking) {
            try {
                Thread.sleep(size * 1000L / 44100 / 4);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (int i = 0; i < size; i++, n++) {
                double v = 0;
                for (int k = 1; f0 > 0 && k <= 6; k++)
                    v += (Math.sin(2 * Math.PI * k * f0 * n / 44100) + (f2 > 0 ? Math.sin(2 * Math.PI * k * f2 * n / 44100) : 0)) / k;
                data[off + i] = (short) (6000 * v * Math.exp(-(n % 88200) / 29400.0));
            }
            return size;
        }

        /** Waits until the microphone has delivered sec seconds more. */
        void await(double sec) {
            long end = n + (long) (sec * 44100);
            assertTrue(AppTestSupport.waitFor(() -> n > end, 60000));
        }
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** From the start of the app: add a piano and start tuning it (no curve: confirm). */
    static TuningActivity openTuning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = AppTestSupport.startMain();
        main.pressAddPianoButton(null);
        PianoSettingsActivity s = next(main, PianoSettingsActivity.class);
        ((EditText) s.findViewById(R.id.autoCompleteTextView_brand)).setText("Brand");
        ((EditText) s.findViewById(R.id.autoCompleteTextView_model)).setText("M1");
        s.pressStartTuning(null);
        s.pressStartTuning(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        assertTrue(AppTestSupport.waitFor(() -> shows(tuning, key, cents), 60000));
    }

    @After
    public void tearDown() {
        if (tuning != null)
            tuning.closeView(null);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void liveMeterShowsTheKeyAndDeviationOfEachToneAndStoresIt() {
        new Tone(AppTestSupport.keyFreq(49, 440, 7.3), 0);
        tuning = openTuning();
        waitShows(49, 7.3);
        new Tone(AppTestSupport.keyFreq(52, 440, -12.6), 0);   // full auto: the key follows the tone
        waitShows(52, -12.6);
        new Tone(AppTestSupport.keyFreq(40, 440, 3.1), 0);
        waitShows(40, 3.1);
        assertEquals(-12.6, TxCorePipe.txCore.TxGetInsDetectedDeviation((short) 52)[1], 0.5);
    }

    @Test
    public void fixedModeKeepsTheKeyAndTheArrowsChangeIt() {
        Tone silence = new Tone(0, 0);
        tuning = openTuning();
        tuning.pressNotRecgnizedButton(null);
        assertTrue(AppTestSupport.waitFor(() -> TxCorePipe.txCore.TxGetAutoDetectMode() == 2, 10000));
        silence.await(0.5);
        Tone c5 = new Tone(AppTestSupport.keyFreq(52, 440, -4.4), 0);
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
        assertTrue(AppTestSupport.waitFor(TxCorePipe.txCore::TxIsUnison, 10000));
        new Tone(440, AppTestSupport.keyFreq(49, 440, 4));   // two strings 4 cents apart: 1 beat/s
        assertTrue(AppTestSupport.waitFor(() -> text(tuning, R.id.unisonbeatamp_textView).matches("([5-9]\\d|100)%")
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
        assertTrue(AppTestSupport.waitFor(TxCorePipe.getInstance()::isPausingDetection, 10000));
        new Tone(AppTestSupport.keyFreq(49, 440, -2.5), 0).await(4);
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
        Intent help = shadowOf(tuning).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(5, help.getIntExtra("help type", 0));
        tuning.closeView(null);
        assertTrue(tuning.isFinishing());
        assertFalse(TxCorePipe.getInstance().recording());
        tuning = null;
    }
}
