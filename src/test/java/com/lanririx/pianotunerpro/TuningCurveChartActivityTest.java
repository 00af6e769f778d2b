/*
 * Tests TuningCurveChartActivity in the three modes named in the class comment. Each test builds
 * state through a piano's settings screen, using the shared helpers to press dialog buttons, pick
 * menu items and follow started activities. It then reads the chart's texts and checks them
 * against the stretch and detection data stored in TxCorePipe's core. The value and deviation
 * helpers turn a key label and a stored result into numbers the assertions can compare.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static com.lanririx.pianotunerpro.CurveScreensTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanririx.txcorelib.TxCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** The curve chart: detection results (mode 0), the piano's curve (1), a detected new curve (3). */
@RunWith(RobolectricTestRunner.class)
public class TuningCurveChartActivityTest {
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    static float value(String keyLabel) {
        // Keeps what follows the last space. For example, "  52(...)  +4.0 " trims to "52(...)
        // +4.0", the greedy pattern removes everything through the last space, and "+4.0" parses
        // to 4.0.
        return Float.parseFloat(keyLabel.trim().replaceAll(".* ", ""));
    }

    private static float deviation(int key) {
        // Index 1 of the core's stored result for a key is its deviation in cents.
        return TxCorePipe.txCore.TxGetInsDetectedDeviation((short) key)[1];
    }

    @Test
    public void resultsChartShowsTheDetectedKeys() {
        PianoSettingsActivity s = newPiano("Yamaha");
        new Tone(keyFreq(40, 440, -6), 0);
        s.pressStartTuning(null);
        press(DialogInterface.BUTTON_POSITIVE);   // tune without a curve
        TuningActivity t = next(s, TuningActivity.class);
        // Each count waits for the core to store the key just played before the tone changes; two
        // keys are needed for the average and the arrow navigation.
        assertTrue(waitFor(() -> TxCorePipe.txCore.getInsDetectedKeyList().length == 1, 20000));
        new Tone(keyFreq(52, 440, 4), 0);
        assertTrue(waitFor(() -> TxCorePipe.txCore.getInsDetectedKeyList().length == 2, 20000));
        t.closeView(null);
        ShadowAudioRecord.clearSource();

        s.pressShowResultButton(null);
        TuningCurveChartActivity c = next(s, TuningCurveChartActivity.class);
        idle();
        // On opening, the results chart toasts the average of the two stored deviations.
        assertEquals(c.getString(R.string.average_deviations_cents, (deviation(40) + deviation(52)) / 2),
                ShadowToast.getTextOfLatestToast());
        assertEquals(c.getString(R.string.Curve_title_results), text(c, R.id.resulttitle_textView));
        c.pressRightButton(null);
        assertTrue(text(c, R.id.value_textView).startsWith("  52("));
        // The label ends with the deviation in "%+6.1f " form; for example, 4.0 becomes "  +4.0 ".
        assertTrue(text(c, R.id.value_textView).endsWith(String.format("%+6.1f ", deviation(52))));
        assertTrue(deviation(52) > 0 && deviation(40) < -3);
        c.pressLeftButton(null);
        assertTrue(text(c, R.id.value_textView).startsWith("  40("));

        c.pressOptionButton(null);
        choose(R.string.save_results);
        // Saving the results adds exactly one detection record for the current piano.
        assertEquals(1, TxCorePipe.txCore.getInsDetectRecords(TxCorePipe.txCore.TxGetInsInfo()).length);
        c.pressOptionButton(null);
        choose(R.string.show_last_detected_results);
        c.pressRightButton(null);
        assertTrue(text(c, R.id.value_textView).startsWith("  52("));

        // the same chart from the overpull settings (the piano needs a curve) and the piano list
        curveAction(s, R.string.action_select_default_vertical, TuningCurveChartActivity.class);
        s.pressStartTuning(null);
        t = next(s, TuningActivity.class);
        t.pressOverpullButton(null);
        OverpullSettingsActivity o = next(t, OverpullSettingsActivity.class);
        o.pressShowDetectedKeysButton(null);
        // Entry type 0 is the results mode; the default of 1 would show up if the extra were
        // missing.
        assertEquals(0, started(o, TuningCurveChartActivity.class).getIntExtra(TuningCurveChartActivity.Entance_Type, 1));
        main.pressSelectPianoButton(null);
        PianoListActivity l = next(main, PianoListActivity.class);
        l.pressShowTuningResultButton(null);
        started(l, TuningCurveChartActivity.class);

        // c is still the first chart opened, so resetting from it clears the results and finishes
        // it.
        c.pressOptionButton(null);
        choose(R.string.reset_results);
        assertTrue(c.isFinishing());
        assertFalse(TxCorePipe.txCore.hasInsDetectedKeys());
    }

    @Test
    public void curveChartEditsValuesAndHarmonicsAndSaves() {
        PianoSettingsActivity s = newPiano("Yamaha");
        curveAction(s, R.string.action_select_default_vertical, TuningCurveChartActivity.class);
        TuningCurveChartActivity c = open(s, R.string.action_show_curve, TuningCurveChartActivity.class).get();
        assertEquals("Default upright", text(c, R.id.curvename_textView));
        assertEquals(c.getString(R.string.Curve_title_curve), text(c, R.id.resulttitle_textView));
        assertTrue(tap(c, 88).endsWith("+33.4 "));

        c.pressOptionButton(null);
        choose(R.string.modify_curve_value);
        // The arrows move the selected key; from key 88, left selects 87.
        c.pressLeftButton(null);   // key 87
        c.pressPlusButton(null);
        c.pressPlusButton(null);
        assertTrue(text(c, R.id.value_textView).endsWith("+30.8 "));
        CheckBox bass = c.findViewById(R.id.stretch_bass_checkBox);
        bass.performClick();
        c.pressMinusButton(null);   // key 1, spread over the 32 keys above it
        assertTrue(text(c, R.id.value_textView).startsWith("  1(") && text(c, R.id.value_textView).endsWith(" -6.6 "));
        c.pressOptionButton(null);
        choose(R.string.modify_curve_harmonic);
        for (int i = 0; i < 3; i++)
            c.pressPlusButton(null);   // 4 to at most 6 for key 1
        assertTrue(text(c, R.id.value_textView).endsWith("    6  "));

        c.pressCloseButton(null);   // leaves editing
        assertEquals(View.VISIBLE, c.findViewById(R.id.curvename_textView).getVisibility());
        c.pressCloseButton(null);   // saves
        assertTrue(c.isFinishing());
        TxCore.JInsStretch cur = TxCorePipe.txCore.TxGetInsStretch(false);
        // stretchVals is zero-based: index 86 is key 87, index 0 is key 1, index 16 is key 17, and
        // index 37 is key 38.
        assertEquals(30.848f, cur.stretchVals[86], 1e-3f);
        assertEquals(-6.556f, cur.stretchVals[0], 1e-3f);
        assertTrue(cur.stretchVals[16] < -1.788f && cur.stretchVals[16] > -1.888f);
        assertEquals(-0.94f, cur.stretchVals[37], 1e-4f);
        assertEquals(6, cur.stretchHars[0]);
        // Reading the curve back through getInsStretch gives the same value for key 1.
        assertEquals(cur.stretchVals[0], TxCorePipe.txCore.getInsStretch(cur).stretchVals[0], 0);
    }

    /** The piano settings' redetect with the IH measured: the detection screen, asked not to restart, opens the chart. */
    private static ActivityController<TuningCurveChartActivity> detectedCurve(PianoSettingsActivity s) {
        DetectTuningCurveActivity d = open(s, R.string.redetect_tuning_curve, DetectTuningCurveActivity.class).get();
        // The negative button answers no to restarting detection, so the chart for the detected
        // curve is started next.
        press(DialogInterface.BUTTON_NEGATIVE);
        return start(d, TuningCurveChartActivity.class);
    }

    @Test
    public void detectedCurveIsShownAndSavedUnderAName() {
        PianoSettingsActivity s = newPiano("Yamaha");
        measureIH(99);
        TuningCurveChartActivity c = detectedCurve(s).get();
        assertEquals("New curve", text(c, R.id.curvename_textView));
        float bass = value(tap(c, 1)), treble = value(tap(c, 88));
        // The bass is checked to lie between -30 and -10 cents and the treble between above 10 and
        // 80 cents.
        assertTrue(bass >= -30 && bass <= -10 && treble > 10 && treble <= 80);
        c.pressCloseButton(null);   // saved; not renamed: asks to rename
        // The negative button declines renaming, so the curve keeps the name "New curve".
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(c.isFinishing());
        TxCore.JInsStretch cur = TxCorePipe.txCore.TxGetInsStretch(false);
        assertEquals("New curve", cur.stretchName);
        assertTrue(TxCorePipe.txCore.TxIsInsUseStretch());
        // Index 87 is key 88, and its stored value matches what the chart showed within 0.05.
        assertEquals(treble, cur.stretchVals[87], 0.05);

        // a second detection clashes with the name: the name page opens for the curve saved as "New curve(2)"
        ActivityController<TuningCurveChartActivity> cc = detectedCurve(s);
        cc.get().pressCloseButton(null);
        // The second close does not finish the chart; because the name clashes, it opens the name
        // page instead.
        assertFalse(cc.get().isFinishing());
        // The chart is stopped, as it would be under the name page, so that restart().resume()
        // afterwards reloads the name.
        cc.pause().stop();
        EditCurveNameCommentActivity e = next(cc.get(), EditCurveNameCommentActivity.class);
        assertEquals("New curve(2)", text(e, R.id.editText_curvename));
        ((EditText) e.findViewById(R.id.editText_curvename)).setText("Bright");
        e.pressCloseActivity(null);
        cc.restart().resume();
        assertEquals("Bright", text(cc.get(), R.id.curvename_textView));
        cc.get().pressCloseButton(null);
        assertTrue(cc.get().isFinishing());
        assertEquals("Bright", TxCorePipe.txCore.TxGetInsStretchName());
        // Both detected curves stay stored for this piano.
        assertEquals(2, TxCorePipe.txCore.getInsStretchs(null, null, null, null, true).length);
    }
}
