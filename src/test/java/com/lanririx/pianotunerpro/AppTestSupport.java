package com.lanririx.pianotunerpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.BooleanSupplier;

/**
 * Test support shared by the screen tests: starts the app as a person would after accepting the
 * privacy statement, plays synthesized piano tones into the microphone, and waits for the UI.
 */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts MainActivity (which initialises the helpers and TxCore) past the privacy statement. */
    static MainActivity startMain() {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit()
                .putBoolean("show privacy statement", true).putBoolean("privacy statement", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Plays struck piano-like tones into the microphone: partials n = 1..6 at n*f0*sqrt(1+b*n*n),
     * each strike decaying and repeated every two seconds. f0 = 0 plays silence.
     */
    static void playTone(final double f0, final double b) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long n;

            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                try {   // like a microphone, at four times real time, so the pipe keeps up
                    Thread.sleep(size * 1000L / 44100 / 4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++, n++) {
                    double t = (n % 88200) / 44100.0, v = 0;
                    for (int k = 1; f0 > 0 && k <= 6; k++)
                        v += Math.sin(2 * Math.PI * k * f0 * Math.sqrt(1 + b * k * k) * n / 44100.0) / k;
                    data[off + i] = (short) (9000 * v * Math.exp(-t * 1.5));
                }
                return size;
            }
        });
    }

    /** The frequency of a key (1..88, 49 = A4) at A4 = a4Hz, moved by cents. */
    static double keyFreq(int key, double a4Hz, double cents) {
        return a4Hz * Math.pow(2, (key - 49) / 12.0 + cents / 1200.0);
    }

    /** Runs the main looper until cond holds, for at most ms milliseconds; returns cond. */
    static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean() || System.currentTimeMillis() > end)
                return cond.getAsBoolean();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
