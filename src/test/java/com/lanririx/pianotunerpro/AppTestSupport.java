package com.lanririx.pianotunerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/**
 * Test support shared by the screen tests: starts the app as a person would after accepting the
 * privacy statement, goes from screen to screen, plays synthesized piano tones into the microphone,
 * and waits for the UI.
 */
final class AppTestSupport {
    /**
     * Set by newPiano so later steps can reach the main screen.
     */
    static MainActivity main;   // the main screen newPiano started

    private AppTestSupport() {
    }

    /** Starts MainActivity (which initialises the helpers and TxCore) past the privacy statement. */
    static MainActivity startMain() {
        Context c = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both privacy flags are stored before MainActivity reads
        // them.
        c.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit()
                .putBoolean("show privacy statement", true).putBoolean("privacy statement", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** From the start of the app (microphone allowed): adds a piano of this brand (a new one, not a clone) and confirms it. */
    static PianoSettingsActivity newPiano(String brand) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = startMain();
        // A fully opaque start-tuning button marks an existing piano; then adding first asks new
        // or clone, and the positive button picks a new one.
        boolean hasPiano = main.findViewById(R.id.starttuning_imageButton).getAlpha() == 1f;
        main.pressAddPianoButton(null);
        if (hasPiano)
            press(DialogInterface.BUTTON_POSITIVE);
        PianoSettingsActivity s = next(main, PianoSettingsActivity.class);
        ((EditText) s.findViewById(R.id.autoCompleteTextView_brand)).setText(brand);
        s.pressStartTuning(null);
        return s;
    }

    /** The next screen from started (the permission request aside), or null. */
    static Intent started(Activity from) {
        Intent i;
        // Intents without a component, such as the permission request, are skipped.
        do
            i = shadowOf(from).getNextStartedActivity();
        while (i != null && i.getComponent() == null);
        return i;
    }

    /** The next screen from started, which must be cls. */
    static Intent started(Activity from, Class<?> cls) {
        Intent i = started(from);
        // Fails on null too, when no screen was started.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Opens the next screen from started, which must be cls. */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return start(from, cls).get();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The view showing the text res. */
    static TextView byText(Activity a, int res) {
        ArrayList<View> l = new ArrayList<>();
        String s = a.getString(res);
        // Matching here is case-insensitive on contained text, so the loop keeps only an exact
        // match.
        a.getWindow().getDecorView().findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
        for (View v : l)
            if (((TextView) v).getText().toString().equals(s))
                return (TextView) v;
        throw new AssertionError(s);
    }

    /** Row i as the list shows it, scrolled to. */
    static View shownRow(ListView lv, int i) {
        lv.setSelection(i);
        idle();
        // Children are indexed from the first visible row, hence the offset after scrolling and
        // layout.
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }

    /** Row i shows as tapped (activated), its texts showing through the mark. */
    static void markedReadably(ListView lv, int i) {
        View r = shownRow(lv, i);
        assertTrue(r.isActivated());
        // The activated mark must be partly transparent so the row's texts stay readable.
        assertTrue(Color.alpha(((ColorDrawable) r.getForeground().getCurrent()).getColor()) < 255);
    }

    static void idle() {
        // Runs the tasks already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the dialog showing once the main looper is idle. */
    static String message() {
        idle();
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Clicks button of the dialog showing. */
    static void press(int button) {
        // The looper is idled so the click's effects land before the next check.
        dialog().getButton(button).performClick();
        idle();
    }

    /** Turns the wheels of the picker showing to values and confirms. */
    static void pick(int... values) {
        // The picker dialog's view holds one NumberPicker per wheel, in the order of values.
        ViewGroup wheels = (ViewGroup) shadowOf(dialog()).getView();
        for (int i = 0; i < values.length; i++)
            ((NumberPicker) wheels.getChildAt(i)).setValue(values[i]);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * A struck piano-like tone in the microphone, again every two seconds and at once when f0 changes (read
     * each buffer; 0 = silence): partials n = 1..6 at n*f0*sqrt(1+b*n*n), and of f2 too when non-zero (a second
     * string), amplitudes 1/n^power. Each read waits a quarter of its audio time before it fills the buffer, as
     * a blocking microphone read at four times real time.
     */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        private final DoubleSupplier pitch;
        private final double f2, b;
        private final int power;
        /**
         * -1 differs from any pitch given, so the first read starts a strike.
         */
        private double f0 = -1;
        private long t;
        /**
         * Written on the recording thread and read by await on the test thread, hence volatile.
         */
        volatile long n;

        Tone(DoubleSupplier pitch, double f2, double b, int power) {
            this.pitch = pitch;
            this.f2 = f2;
            this.b = b;
            this.power = power;
            // Every AudioRecord read from now on is served by this tone until clearSource.
            ShadowAudioRecord.setSource(this);
        }

        Tone(double f0, double f2) {
            this(() -> f0, f2, 0, 1);
        }

        @Override
        public int readInShortArray(short[] data, int off, int size, boolean blocking) {
            try {
                // A quarter of the buffer's audio time: 4410 samples are 100 ms of audio, slept as
                // 25 ms.
                Thread.sleep(size * 1000L / 44100 / 4);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            double f = pitch.getAsDouble();
            // A new pitch restarts the strike at t = 0.
            if (f != f0) {
                f0 = f;
                t = 0;
            }
            for (int i = 0; i < size; i++, n++)
                data[off + i] = sample(f0, f2, b, power, t++);
            return size;
        }

        /** Sample t from the strike. */
        static short sample(double f0, double f2, double b, int power, long t) {
            double v = 0;
            for (int k = 1; f0 > 0 && k <= 6; k++) {
                // Partial k sits at k*sqrt(1+b*k*k) times the fundamental; b = 0 gives exact
                // harmonics.
                double w = 2 * Math.PI * k * Math.sqrt(1 + b * k * k) * t / 44100;
                v += (Math.sin(w * f0) + (f2 > 0 ? Math.sin(w * f2) : 0)) / Math.pow(k, power);
            }
            // The envelope falls by e^-1.5 per second and restarts every 88200 samples (two
            // seconds); with power 1 two strings peak near 6000*2*2.45 = 29400, within a short.
            return (short) (6000 * v * Math.exp(-1.5 * (t % 88200) / 44100));
        }

        /** Waits until the microphone has delivered sec seconds more. */
        void await(double sec) {
            // sec seconds is sec*44100 samples counted from the current total.
            long end = n + (long) (sec * 44100);
            assertTrue(waitFor(() -> n > end, 60000));
        }
    }

    /** The frequency of a key (1..88, 49 = A4) at A4 = a4Hz, moved by cents. */
    static double keyFreq(int key, double a4Hz, double cents) {
        // Twelve keys and 1200 cents per octave: key 40 at 440 Hz gives 440*2^(-9/12) = 261.63 Hz.
        return a4Hz * Math.pow(2, (key - 49) / 12.0 + cents / 1200.0);
    }

    static boolean waitFor(BooleanSupplier cond, long ms) {
        return waitFor(cond, ms, false);
    }

    /** Runs the main looper, its clock going on with real time if clock, until cond holds, for at most ms; returns cond. */
    static boolean waitFor(BooleanSupplier cond, long ms, boolean clock) {
        // The deadline is wall-clock time, independent of the looper's clock.
        for (long end = System.currentTimeMillis() + ms; ; ) {
            // Advancing the clock 20 ms per round lets delayed posts fire; otherwise only tasks
            // already due run.
            if (clock)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            else
                idle();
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
