/*
 * Checks TxCore's inharmonicity pass, the stretch curve it derives, manual curve adjustment and
 * overpull amounts. Tones are synthesized and passed to TxDetectAudioSignal one doubled sample at
 * a time, and TxFinishDetect is called whenever a sample's flags carry 0x4000. The curve test
 * compares the core's estimate with Stretch.estimate run on the same per-key b values. The
 * overpull tests first detect the prepare keys through prepare and then query TxGetOverpull. The
 * last test also stores status in a temporary folder and reads it back.
 */
package com.lanririx.txcorelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Inharmonicity detection, curve estimate and adjustment, overpull amounts; tones fed sample by sample as TxCorePipe does. */
public class TxCoreCurveTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * JUnit 4 builds a new instance for each test method, so each test starts with its own
     * untouched core.
     */
    private final TxCore core = new TxCore();

    /** A plausible piano inharmonicity: least near key 25, rising into the bass and the treble. */
    private static double inharmonicity(int key) {
        // Key 13 gives 1.2e-4·e^0.6 ≈ 2.19e-4 and key 88 gives 1.2e-4·e^4.725 ≈ 1.35e-2, so b
        // climbs far faster into the treble than into the bass.
        return key < 25 ? 1.2e-4 * Math.exp(0.05 * (25 - key)) : 1.2e-4 * Math.exp(0.075 * (key - 25));
    }

    /** Strikes key: 1.6 s of partials n f0 sqrt(1 + b n^2), partial 1 cents off A4 = 440 equal temperament, then silence. */
    private TxCore.JTxIntIntFloatStruct strike(int key, double cents, double b) {
        // Partial 1 sounds at f0·sqrt(1 + b), so dividing by sqrt(1 + b) puts it exactly on the
        // target pitch; key 49 at 0 cents with b = 1e-4 gives f0 ≈ 439.978 Hz.
        double f0 = 440 * Math.pow(2, (key - 49) / 12.0 + cents / 1200) / Math.sqrt(1 + b);
        TxCore.JTxIntIntFloatStruct r = null;
        // 88200 samples at 44100 Hz are 2 s: the first 70560 carry the tone and the last 17640 are
        // zeros.
        for (int i = 0; i < 88200; i++) {
            double t = i / 44100.0, x = 0;
            // Partials stop after 16 or before the first one at or above 20 kHz, whichever comes
            // first; amplitudes fall as 1/n.
            for (int n = 1; n <= 16 && n * f0 * Math.sqrt(1 + b * n * n) < 20000; n++)
                x += Math.sin(2 * Math.PI * n * f0 * Math.sqrt(1 + b * n * n) * t) / n;
            int s = i < 70560 ? (int) (6000 * x * Math.exp(-t)) : 0;
            // Every sample flagged 0x4000 is finished, so r keeps the last such result and stays
            // null if none arrives.
            if ((core.TxDetectAudioSignal(2 * s).txInt & 0x4000) != 0)
                r = core.TxFinishDetect();
        }
        return r;
    }

    @Test
    public void ihDetectionGivesStretchedCurve() {
        core.TxSetIHDetectStringTable(new short[]{16, 28, 40, 52, 64, 70});
        // Mode 2 keeps the key set by TxSetInsPlayingString instead of following the tone, so each
        // strike is credited to the key the pass asked for.
        core.TxChangeAutoDetectMode(2);
        float[] b = new float[88];
        while (!core.TxIsIHDetectionComplete()) {
            // The estimate reports -1 until every key of the table is handled.
            assertEquals(-1, core.TxEstimateInsStretch().estimatedResult);
            short k = core.TxGetIHNextString(true, true);
            core.TxSetInsPlayingString(k);
            // Detection mode 3 is the inharmonicity pass; txInt2 codes are 0 after a first strike,
            // 1 when the second agrees and 2 when it does not.
            core.TxSetDetection(3);
            b[k - 1] = (float) inharmonicity(k);
            assertEquals(0, strike(k, -10, b[k - 1]).txInt2);   // first strike: play again
            if (k < 70) {
                assertEquals(1, strike(k, -10, b[k - 1]).txInt2);   // agrees: key done
            } else {
                // Key 70 is struck with b scaled by 1.4, so the two strikes disagree. Removing key
                // 16 returns false and removing 0 returns true. b[69] is zeroed so that the
                // reference curve also lacks this key.
                assertEquals(2, strike(k, -10, 1.4 * b[k - 1]).txInt2);   // 40 % off: inconsistent
                assertFalse(core.TxRemoveIHString((short) 16));
                assertTrue(core.TxRemoveIHString((short) 0));
                b[k - 1] = 0;
            }
        }
        TxCore.JInsStretch s = core.TxEstimateInsStretch();
        short[] hars = new short[88];
        float[] vals = new float[88];
        // Keys outside the table keep b = 0 in this array, which is the input the core's curve
        // must match to 0.2 cents.
        Stretch.estimate(b, hars, vals);   // the curve of the tones' own inharmonicity
        assertEquals(0, s.estimatedResult);
        assertArrayEquals(hars, s.stretchHars);
        assertArrayEquals(vals, s.stretchVals, 0.2f);
        // Index 48 is key 49, held at 0 cents; the bass falls below -8 at key 1 and the treble
        // climbs past 15 at key 88.
        assertEquals(0, s.stretchVals[48], 1e-4);
        assertTrue(s.stretchVals[0] < -8 && s.stretchVals[20] < -1 && s.stretchVals[20] > s.stretchVals[0]);
        assertTrue(s.stretchVals[87] > 15 && s.stretchVals[87] > s.stretchVals[75] + 5 && s.stretchVals[75] > s.stretchVals[60]);
        // The partial used on the curve is 4 at key 1 and 1 at key 88.
        assertEquals(4, s.stretchHars[0]);
        assertEquals(1, s.stretchHars[87]);
    }

    @Test
    public void adjustTapersOverTheRanges() {
        TxCore.JInsStretch s = new TxCore.JInsStretch(88);
        // Raising key 1 by 10 cents with 4 keys of taper above gives a step of 10/5 = 2, so keys 1
        // to 6 read 10, 8, 6, 4, 2, 0, while s itself stays zero.
        TxCore.JInsStretch a = core.TxAdjustStretch(s, 10, (short) 1, (short) 0, (short) 4);
        assertArrayEquals(new float[]{10, 8, 6, 4, 2, 0}, java.util.Arrays.copyOf(a.stretchVals, 6), 1e-4f);
        assertEquals(0, s.stretchVals[0], 0);   // a copy
        // -6 cents at key 88 with 2 keys of taper below gives steps of 6/3 = 2, so keys 85 to 88
        // read 0, -2, -4, -6.
        a = core.TxAdjustStretch(a, -6, (short) 88, (short) 2, (short) 0);
        assertArrayEquals(new float[]{0, -2, -4, -6}, java.util.Arrays.copyOfRange(a.stretchVals, 84, 88), 1e-4f);
        // With no taper only key 40 (index 39) moves, by +3, and keys 39 and 41 stay 0.
        a = core.TxAdjustStretch(a, 3, (short) 40, (short) 0, (short) 0);
        assertArrayEquals(new float[]{0, 3, 0}, java.util.Arrays.copyOfRange(a.stretchVals, 38, 41), 0);
    }

    /** Detects the prepare keys, the tones off by the given cents below and above key 50. */
    private void prepare(int flatBelow50, int flatAbove) {
        // The key list comes from the core, so the loop follows whatever prepare set was chosen;
        // each key leaves one stored deviation.
        for (short k : core.TxGetOverpullPreparedKeys()) {
            core.TxSetInsPlayingString(k);
            core.TxSetDetection(1);
            strike(k, k < 50 ? flatBelow50 : flatAbove, inharmonicity(k));
        }
    }

    @Test
    public void overpullFromPrepareKeys() {
        core.TxSetOverpullPrepareKeys(0);
        core.TxEnableOverpull(true);
        core.TxChangeAutoDetectMode(2);
        prepare(-30, -10);
        // Four keys at -30 and four at -10 average to -20.
        assertEquals(-20, core.TxGetInsAverageDetectDevi(), 0.2);   // keys 4 16 28 40, 52 64 76 88
        // factor 0.25 of the deviation interpolated between keys 40 (-30) and 52 (-10)
        assertEquals(0.25 * (30 - 20 * 5 / 12.0), core.TxGetOverpull((short) 45), 0.1);
        // Key 88 was itself detected at -10, giving 0.25·10 = 2.5 cents.
        assertEquals(0.25 * 10, core.TxGetOverpull((short) 88), 0.1);
        // Key 10 lies between prepare keys 4 and 16, both at -30, and its 0.9·0.25·30 = 6.75 cents
        // include the bass-string factor.
        assertEquals(0.9 * 0.25 * 30, core.TxGetOverpull((short) 10), 0.1);   // bass strings
        core.TxSetPianoType(1);
        // With piano type 1 the 0.9 factor shows at key 70: 0.9·0.25·10 = 2.25 cents.
        assertEquals(0.9 * 0.25 * 10, core.TxGetOverpull((short) 70), 0.1);   // grand
        core.TxSetOverpullProportionFactor(0.9f);
        core.TxSetMaxOverpull(20);
        // Factor 0.9 on a deviation of -30 gives 27, which exceeds the cap, so the result equals
        // the cap of 20.
        assertEquals(20, core.TxGetOverpull((short) 30), 1e-4);
        // Clearing the records lets a second prepare pass start afresh; -3 and -6 average -4.5,
        // which gives no overpull.
        core.TxResetDetectRecord((short) 0);
        prepare(-3, -6);
        assertEquals(0, core.TxGetOverpull((short) 30), 0);   // average within 5 cents
    }

    @Test
    public void tuningPrepareKeysKeepsTheOverpull() {
        core.SetFilePath(dir.getRoot().getPath());
        core.TxSetOverpullPrepareKeys(1);   // C and F#
        core.TxEnableOverpull(true);
        core.TxChangeAutoDetectMode(2);
        prepare(-20, -20);
        // The overpull of keys 30 and 38, the neighbours of key 34, is taken before key 34 is
        // retuned.
        float[] op = {core.TxGetOverpull((short) 30), core.TxGetOverpull((short) 38)};
        core.TxSetInsPlayingString((short) 34);
        core.TxSetDetection(1);
        // Passing the overpull as the cents offset plays key 34 at its target; with -20 detected
        // everywhere, the assert below expects a stored deviation near +5.
        strike(34, core.TxGetOverpull((short) 34), inharmonicity(34));   // F#3 tuned to its overpull target
        // The status is stored and read back, so the checks below run on restored data.
        core.storeUserStatus();
        core.restoreUserStatus();
        assertEquals(5, core.TxGetInsDetectedDeviation((short) 34)[1], 0.5);
        // Retuning a prepare key must not shift the overpull of its neighbours.
        assertArrayEquals(op, new float[]{core.TxGetOverpull((short) 30), core.TxGetOverpull((short) 38)}, 1e-4f);
    }
}
