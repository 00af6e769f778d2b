package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static com.lanririx.pianotunerpro.CurveScreensTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.huawei.hms.iap.Iap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

/** Guided inharmonicity detection: struck tones of a known inharmonicity for the table keys make the piano's curve. */
@RunWith(RobolectricTestRunner.class)
public class DetectTuningCurveActivityTest {
    /** Inharmonicity of a key's strings: least at key 25, rising towards both ends (ln B linear on each side). */
    static double b(int key) {
        // Worked values: b(25) = 1.2e-4, b(1) = 1.2e-4·e^1.2 ≈ 4.0e-4, b(88) = 1.2e-4·e^4.725 ≈
        // 0.0135.
        return 1.2e-4 * Math.exp(key < 25 ? 0.05 * (25 - key) : 0.075 * (key - 25));
    }

    /** A key's struck string: partial 1 at the key's equal-tempered pitch, partials falling like 1/n^2. */
    static Tone strike(int key) {
        // Dividing by sqrt(1 + b) undoes the stretch of partial 1, so the key sounds at its
        // equal-tempered pitch.
        return new Tone(() -> keyFreq(key, 440, 0) / Math.sqrt(1 + b(key)), 0, b(key), 2);
    }

    private static ActivityController<DetectTuningCurveActivity> openDetection(PianoSettingsActivity s) {
        new Tone(0, 0);
        ActivityController<DetectTuningCurveActivity> dc = open(s, R.string.detect_tuningcurve, DetectTuningCurveActivity.class);
        // Waits up to 5 s until the screen names a key. Tones played before then would not be
        // taken for any key.
        assertTrue(waitFor(() -> !text(dc.get(), R.id.textView_detectedkey).isEmpty(), 5000));
        return dc;
    }

    /** The key the screen asks for: "Play key 16 (C)". */
    private static int asked(DetectTuningCurveActivity d) {
        // Keeps the first run of digits: "Play key 16 (C)" gives 16.
        return Integer.parseInt(text(d, R.id.textView_detectedkey).replaceAll("\\D*(\\d+).*", "$1"));
    }

    @After
    public void tearDown() {
        // Detection, the audio source and the paid state are static and outlive a test, so they
        // are reset for the next one.
        TxCorePipe.getInstance().beginDetection(false, 0);
        ShadowAudioRecord.clearSource();
        Iap.setOwnedPurchaseForTest(null);
        PianoSettingsHelper.mPurchased = false;
    }

    @Test
    public void struckTableKeysGiveAStretchedCurveTheTuningScreenTunesTo() {
        Iap.setOwnedPurchaseForTest("{\"productId\":\"FULL_FUNCTION\",\"purchaseState\":0}");   // paid: key 76 shows its reading
        PianoSettingsActivity s = newPiano("Yamaha");
        int[] table = TxCorePipe.txCore.getPianoTuningCurveKeys(), played = new int[0];
        ActivityController<DetectTuningCurveActivity> dc = openDetection(s);
        DetectTuningCurveActivity d = dc.get();
        // The screen finishes by itself once the last table key is taken.
        while (!d.isFinishing()) {   // each key struck until the screen asks for the next
            int k = asked(d);
            played = Arrays.copyOf(played, played.length + 1);
            played[played.length - 1] = k;
            strike(k);
            assertTrue(text(d, R.id.textView_detectnotice), waitFor(() -> d.isFinishing() || asked(d) != k, 60000));
        }
        // The screen asks for exactly the table's keys, in the table's order.
        assertArrayEquals(table, played);

        ActivityController<TuningCurveChartActivity> cc = start(d, TuningCurveChartActivity.class);
        // The detection screen is torn down first so only the chart screen is live.
        dc.pause().stop().destroy();
        TuningCurveChartActivity c = cc.get();
        // 89 entries so v is indexed by key number, 1 to 88.
        float[] v = new float[89];
        for (int k : new int[]{1, 16, 49, 61, 76, 88})
            v[k] = TuningCurveChartActivityTest.value(tap(c, k));
        // Key 49 is the reference and reads exactly 0. With b(49) ≈ 7.26e-4 the next check expects
        // about 1.88 cents at key 61.
        assertEquals(0, v[49], 0);
        // A5 is tuned to A4's second partial: 600 log2((1 + 4B) / (1 + B)) cents, with B of key 49 as played
        assertEquals(600 * Math.log((1 + 4 * b(49)) / (1 + b(49))) / Math.log(2), v[61], 0.1);
        // The curve runs flat into the bass and sharp into the treble, steepest at the ends.
        assertTrue(v[1] < v[16] && v[16] < -2 && v[61] < v[76] && v[76] < v[88] && v[88] > 10);

        c.pressCloseButton(null);   // saved; asked to name it
        press(DialogInterface.BUTTON_POSITIVE);
        // The chart is paused and stopped while the name screen is in front, then brought back as
        // on returning to it.
        cc.pause().stop();
        setName(next(c, EditCurveNameCommentActivity.class), "Stretched", "");
        cc.restart().resume();
        c.pressCloseButton(null);
        assertTrue(c.isFinishing());
        ListView lib = open(s, R.string.select_tuning_curve_from_current, TuningCurveListActivity.class).get()
                .findViewById(R.id.stretch_listview);
        // The new curve is listed first in the library.
        assertEquals("Stretched", ((TuningCurveListHelper.StretchListItem) lib.getItemAtPosition(0)).stretchName);

        s.pressStartTuning(null);   // key 76 played at its stretched pitch reads 0 cents
        TuningActivity t = next(s, TuningActivity.class);
        // No inharmonicity here: partial 1 is played straight at the key's stretched pitch.
        new Tone(keyFreq(76, 440, v[76]), 0);
        assertTrue(waitFor(() -> TuningActivityTest.shows(t, 76, 0), 60000));
        t.closeView(null);
    }

    @Test
    public void anotherKeysToneIsTakenForTheWrongKey() {
        DetectTuningCurveActivity d = openDetection(newPiano("Yamaha")).get();
        int k = asked(d);
        // The neighbouring key is struck, so the screen cannot take it for the key asked.
        strike(k + 1);
        assertTrue(waitFor(() -> text(d, R.id.textView_detectnotice).equals(d.getString(R.string.KEY_T2_WORONGKEY)), 30000));
        assertEquals(d.getString(R.string.KEY_M_WORONGKEY), message());
        assertTrue(TxCorePipe.getInstance().isPausingDetection());
        // The right key is already sounding when the question is answered no, so it is heard once
        // detection goes on.
        strike(k);
        press(DialogInterface.BUTTON_NEGATIVE);   // no: play it again
        assertTrue(waitFor(() -> asked(d) != k, 30000));
    }

    /** The key k struck cents sharp, with inharmonicity b. */
    private static void sharp(int k, double cents, double b) {
        new Tone(() -> keyFreq(k, 440, cents) / Math.sqrt(1 + b), 0, b, 2);
    }

    @Test
    public void aWrongKeyTakenAsRightWithReadingsThatDisagreeWaitsForTheAnswer() {
        ActivityController<DetectTuningCurveActivity> dc = openDetection(newPiano("Yamaha"));
        DetectTuningCurveActivity d = dc.get();
        int k = asked(d);
        String wrongKey = d.getString(R.string.KEY_T2_WORONGKEY);
        // 70 cents sharp is closer to the next key than to this one, so the screen asks whether it
        // is the right key.
        sharp(k, 70, b(k));
        assertTrue(waitFor(() -> text(d, R.id.textView_detectnotice).equals(wrongKey), 30000));
        // Three times the inharmonicity, so the second reading cannot agree with the first.
        sharp(k, 70, 3 * b(k));   // struck again while the question waits
        press(DialogInterface.BUTTON_POSITIVE);   // yes, it is the key: a first reading
        assertTrue(waitFor(() -> text(d, R.id.textView_detectnotice).equals(wrongKey), 30000));
        press(DialogInterface.BUTTON_POSITIVE);   // yes again: the two readings disagree
        assertEquals(d.getString(R.string.KEY_M_INCONSISTANT), message());
        // Detection must stay paused for at least 1 s while the disagreement message waits.
        assertFalse(waitFor(() -> !TxCorePipe.getInstance().isPausingDetection(), 1000));
        dc.pause().stop().destroy();   // back
        // Leaving the screen also stops recording.
        assertFalse(TxCorePipe.getInstance().recording());
    }
}
