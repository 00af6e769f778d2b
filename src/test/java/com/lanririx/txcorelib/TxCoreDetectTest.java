/*
 * Feeds synthesized tones to TxCore sample by sample and checks measured cents, key following, the
 * curve and calibration, the sensitivity threshold, unison beats, overpull readiness and the
 * inharmonicity pass. setUp gives each test a core bound to a temporary folder, with 44100 Hz
 * 16-bit input and detection mode 1. Each test then picks the key, mode and options before calling
 * play. play leaves what the core reported during the tone and the following silence in events,
 * results, quality and deviation, so asserts read those fields alongside its return value.
 */
package com.lanririx.txcorelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Detection and calibration fed sample by sample, as TxCorePipe does, with synthesized piano-like tones. */
public class TxCoreDetectTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private TxCore core;
    private int events;   // live flags seen, 0x100 left out
    private short quality;   // TxGetPartialQuality and TxGetDetectedDeviation right after the first result
    private float deviation;
    private int results;   // 0x4000 flags seen
    /**
     * Index 0 is unused, so parts[h] is the amplitude of partial h.
     */
    private double[] parts = {0, 1, 1 / 2.0, 1 / 3.0, 1 / 4.0, 1 / 5.0, 1 / 6.0};   // amplitudes of partials 1..6
    /**
     * Stays 0 unless a test sets it, which makes the partials exact multiples of f.
     */
    private double b;   // inharmonicity: partial h at h f sqrt(1 + b h^2)

    @Before
    public void setUp() {
        core = new TxCore();
        core.SetFilePath(dir.getRoot().getPath());
        // Restoring from an empty folder gives every test the same starting status; calling setUp
        // again on the same folder acts as a restart.
        core.restoreUserStatus();
        core.TxSetAudioSignalFormat(44100, 16, 300.0f, 0.8f);
        core.TxSetDetection(1);
    }

    private static double hz(int key, double cents) {
        // Equal temperament with key 49 at 440 Hz: hz(13, 0) = 440·2^-3 = 55 Hz, and hz(49, 5) ≈
        // 441.27 Hz.
        return 440 * Math.pow(2, (key - 49) / 12.0 + cents / 1200);
    }

    /**
     * Plays for sec seconds partials 1..6 (amplitudes parts, decaying) of f, and of f2 too when non-zero
     * (a second string), then 0.4 s of silence; returns the first final result, null if none.
     */
    private TxCore.JTxIntIntFloatStruct play(double f, double f2, double amp, double sec) {
        TxCore.JTxIntIntFloatStruct res = null;
        int n = (int) (sec * 44100);
        events = results = 0;
        // The 17640 extra samples are the 0.4 s of silence after the tone.
        for (int i = 0; i < n + 17640; i++) {
            double t = i / 44100.0, v = 0;
            // The i < n test stops adding partials once the tone ends, leaving v = 0.
            for (int h = 1; h <= 6 && i < n; h++) {
                double w = 2 * Math.PI * h * Math.sqrt(1 + b * h * h) * t;
                // Partial h decays as e^(-t·sqrt(h)), so higher partials fade faster; a second
                // string shares w, so its partials carry the same inharmonicity.
                v += Math.exp(-t * Math.sqrt(h)) * parts[h] * (Math.sin(w * f) + (f2 > 0 ? Math.sin(w * f2) : 0));
            }
            TxCore.JTxIntFloatStruct s = core.TxDetectAudioSignal((short) Math.round(amp * v) * 2);
            // The amplitude reading must stay within the 16-bit range for every sample.
            assertTrue(Math.abs(core.TxGetAudioAMP()[0]) <= 32767);
            // Flags accumulate over the whole call, except 0x100, and results counts every sample
            // with bit 14, 0x4000, set.
            events |= s.txInt & ~0x100;
            results += s.txInt >> 14 & 1;
            // Only the first final result is finished; quality and deviation are read right after
            // it, before later samples can change them.
            if ((s.txInt & 0x4000) != 0 && res == null) {
                res = core.TxFinishDetect();
                quality = core.TxGetPartialQuality();
                deviation = core.TxGetDetectedDeviation();
            }
        }
        return res;
    }

    @Test
    public void offsetSignAndSizeAreMeasuredAndStored() {
        core.TxChangeAutoDetectMode(2);
        int[] keys = {49, 40, 20, 76};
        double[] cents = {7.3, -12.6, 3.1, -0.4};
        for (int i = 0; i < keys.length; i++) {
            core.TxSetInsPlayingString((short) keys[i]);
            core.TxSetDetection(0);
            TxCore.JTxIntIntFloatStruct r = play(hz(keys[i], cents[i]), 0, 8000, 1.6);
            assertNotNull(r);
            assertEquals(0x9000, r.txInt1 & 0x9041);   // no curve: the "detect a curve" notice
            assertEquals(0x10 | 0x20 | 0x08, events & 0x78);
            // Both the returned cents and the deviation stored for the key must match the offset
            // to 0.5 cents.
            assertEquals(cents[i], r.txFloat, 0.5);
            assertEquals(cents[i], core.TxGetInsDetectedDeviation((short) keys[i])[1], 0.5);
            assertTrue(quality < 10);
        }
    }

    @Test
    public void fullAutoFollowsTheToneAndFixedModeKeepsTheKey() {
        // Mode 0 moves the current key to the detected tone: key 52, then key 13 for a tone at 55
        // Hz.
        core.TxChangeAutoDetectMode(0);
        TxCore.JTxIntIntFloatStruct r = play(hz(52, 4.2), 0, 8000, 1.6);
        assertEquals(0x8001, r.txInt1 & 0x8041);
        assertEquals(52, core.TxGetInsPlayingString());
        assertEquals(4.2, r.txFloat, 0.5);
        r = play(hz(13, -8), 0, 8000, 1.6);   // A1, 55 Hz
        assertEquals(13, core.TxGetInsPlayingString());
        assertEquals(-8, r.txFloat, 0.5);

        // Back in mode 2 the key stays 13 while a tone of key 45 plays, and any result lacks the
        // 0x1 bit that the mode 0 result carried.
        core.TxChangeAutoDetectMode(2);
        core.TxSetDetection(0);
        r = play(hz(45, 0), 0, 8000, 1.6);
        assertEquals(13, core.TxGetInsPlayingString());
        assertTrue(r == null || (r.txInt1 & 1) == 0);
    }

    @Test
    public void singleBassStrikesGiveOneResult() {
        parts = new double[]{0, 0.15, 0.8, 1, 0.6, 0.4, 0.3};   // weak fundamental, partial 3 strongest
        b = 3e-4;
        for (int key : new int[]{1, 4, 12}) {
            // Dividing by sqrt(1 + b) puts partial 1 at -6.5 cents, so the measured offset refers
            // to partial 1 even though partial 3 dominates.
            double f = hz(key, -6.5) / Math.sqrt(1 + b);   // partial 1 at -6.5 cents
            core.TxChangeAutoDetectMode(2);
            core.TxSetInsPlayingString((short) key);
            core.TxSetDetection(0);
            assertEquals(-6.5, play(f, 0, 8000, 1.6).txFloat, 0.5);
            // Exactly one sample carries 0x4000, so a decaying bass tone must not give a second
            // result.
            assertEquals(1, results);
            assertEquals(0x10 | 0x20 | 0x08, events & 0x78);
            // Mode 0 starting from key 49 must find each bass key from the same tone.
            core.TxChangeAutoDetectMode(0);
            core.TxSetInsPlayingString((short) 49);
            core.TxSetDetection(0);
            assertEquals(-6.5, play(f, 0, 8000, 1.6).txFloat, 0.5);
            assertEquals(key, core.TxGetInsPlayingString());
        }
    }

    @Test
    public void curveAndCalibrationAreApplied() {
        core.TxChangeAutoDetectMode(2);
        TxCore.JInsStretch s = core.TxGetInsStretch(false);
        // Index 48 is key 49; the curve asks partial 2 of it to sit at +3 cents.
        s.stretchHars[48] = 2;
        s.stretchVals[48] = 3f;
        core.TxSetInsStretch(s);
        core.TxEnableInsStretch(true);
        // partial 2 of the tone at +5 cents, the curve asks +3 cents for it
        TxCore.JTxIntIntFloatStruct r = play(hz(49, 5), 0, 8000, 1.6);
        // A tone at +5 against a target of +3 reads +2, and the 0x1000 bit that came with the
        // no-curve notice is clear.
        assertEquals(2, r.txFloat, 0.5);
        assertEquals(0, r.txInt1 & 0x1000);
        assertEquals(2, core.TxGetDetectHarIndex());

        core.TxEnableInsStretch(false);
        // The factor is 441/440 - 1 ≈ 0.00227, so a 441 Hz tone reads as 0 cents at key 49.
        core.TxSetCalibration(441f / 440 - 1);   // a 440 Hz reference was recorded as 441 Hz
        core.TxSetDetection(0);
        assertEquals(0, play(441, 0, 8000, 1.6).txFloat, 0.5);
    }

    @Test
    public void silenceAndTooQuietTonesGiveNoResult() {
        // Amplitude 0 is pure silence: no result and no flags.
        assertNull(play(440, 0, 0, 1.6));
        assertEquals(0, events);
        assertNull(play(440, 0, 60, 1.6));   // about -55 dBFS, below the default sensitivity
        assertEquals(0, events);
        // Raising the sensitivity to 10 lets the same tone of amplitude 60 through.
        core.TxSetSensitivity(10);
        assertNotNull(play(440, 0, 60, 1.6));
    }

    @Test
    public void calibrationIsMeasuredKeptAndReset() {
        core.TxSetCalibrationApp(true, 440);
        core.TxSetCalibration(0f);   // the pipe's raw start of mode 9
        // Mode 9 measures against the 440 Hz reference, so a 441 Hz tone returns (441 - 440)/440 =
        // 1/440 ≈ 0.00227.
        core.TxSetDetection(9);
        TxCore.JTxIntIntFloatStruct r = play(441, 0, 8000, 2);
        assertEquals(0x8000, r.txInt1 & 0x8040);
        assertEquals(1 / 440.0, r.txFloat, 2e-5);
        assertTrue(quality <= 3);

        core.TxSetCalibration(r.txFloat);   // kept by the user
        core.restoreUserStatus();           // closing the screen
        assertEquals(r.txFloat, core.TxGetCalibration(), 0);
        // The kept factor survives both restoreUserStatus and a restart that re-reads the same
        // folder.
        setUp();                            // a restart
        assertEquals(r.txFloat, core.TxGetCalibration(), 0);

        // With the calibration screen set again, a 0 is undone by restoreUserStatus; the plain 0
        // set afterwards lasts through a restart.
        core.TxSetCalibrationApp(true, 440);
        core.TxSetCalibration(0f);          // a new pass, then closed without keeping
        core.restoreUserStatus();
        assertEquals(r.txFloat, core.TxGetCalibration(), 0);
        core.TxSetCalibration(0f);          // reset
        setUp();
        assertEquals(0, core.TxGetCalibration(), 0);
    }

    @Test
    public void unisonBeatsShowInQualityAndDirection() {
        core.TxChangeAutoDetectMode(2);
        core.TxEnableUnison(true);
        // Two strings 4 cents apart beat, so quality drops to -50 or lower, and the deviation is
        // half the gap, with its sign following the second string.
        play(440, hz(49, 4), 5000, 4);
        assertTrue(quality <= -50);
        assertEquals(2, deviation, 0.5);
        play(440, hz(49, -4), 5000, 4);
        assertTrue(quality <= -50);
        assertEquals(-2, deviation, 0.5);
        // A single string gives quality 0.
        play(440, 0, 5000, 4);
        assertEquals(0, quality);
    }

    @Test
    public void lastPrepareKeyResultSignalsOverpullReady() {
        core.TxEnableOverpull(true);
        core.TxSetOverpullPrepareKeys(0);   // the C keys
        core.TxChangeAutoDetectMode(2);
        // The keys come from the core, so the loop follows whatever set 0 holds.
        short[] pk = core.TxGetOverpullPreparedKeys();
        for (short k : pk) {
            core.TxSetInsPlayingString(k);
            core.TxSetDetection(0);
            // Only the result for the last prepare key carries 0x800; all tones at +6 cents
            // average 6.
            assertEquals(k == pk[pk.length - 1] ? 0x800 : 0, play(hz(k, 6), 0, 8000, 1.6).txInt1 & 0x800);
        }
        assertEquals(6, core.TxGetInsAverageDetectDevi(), 0.5);
    }

    @Test
    public void inharmonicityPassKeepsTheKeysB() {
        core.TxSetAppMode(3);
        core.TxSetInsPlayingString((short) 28);
        core.TxChangeAutoDetectMode(2);
        core.TxSetDetection(3);
        int[] codes = new int[2];
        for (int i = 0; i < 2; i++) {
            // Twelve partials with b = 4e-4 on key 28, played in app mode 3 and detection mode 3,
            // struck twice with the same tone.
            double f0 = hz(28, 1), b = 4e-4;
            TxCore.JTxIntIntFloatStruct r = null;
            for (int j = 0; j < 2 * 44100; j++) {
                double t = j / 44100.0, v = 0;
                for (int h = 1; h <= 12; h++)
                    v += Math.exp(-t) / h * Math.sin(2 * Math.PI * h * f0 * Math.sqrt(1 + b * h * h) * t);
                // As in play, only the first 0x4000 of each strike is finished.
                if ((core.TxDetectAudioSignal((short) Math.round(6000 * v) * 2).txInt & 0x4000) != 0 && r == null)
                    r = core.TxFinishDetect();
            }
            // 0.4 s of zero samples close each strike before the next one.
            for (int j = 0; j < 17640; j++)
                core.TxDetectAudioSignal(0);
            codes[i] = r.txInt2;
        }
        // txInt2 is 0 after the first strike and 1 once the second agrees, after which one key
        // counts as detected for the curve.
        assertArrayEquals(new int[]{0, 1}, codes);
        assertEquals(1, core.getTuningCurveDetectedKeys());
    }
}
