/*
 * Tests the tuning-curve action sheet of the piano settings and the screens its items open:
 * detection, curve list, chart, name and comment, and detection keys. sheet() and choose() read
 * and click the latest dialog's items by their labels. curveAction() opens the sheet, chooses an
 * item and checks which screen it started. measureIH() feeds synthesized struck tones straight
 * into TxCore so that keys count as measured without the microphone. The tests follow how the
 * sheet's items change as a piano gains a curve, measured keys and a grand type. They also follow
 * how the keys and name screens save or refuse changes.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.lanririx.txcorelib.TxCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The curve actions of the piano settings, the detection keys screen and the curve name screen. */
@RunWith(RobolectricTestRunner.class)
public class CurveScreensTest {
    /** Selects key on the curve chart as a tap on the curve does; returns the key label. */
    static String tap(TuningCurveChartActivity c, int key) {
        ((LineChart) c.findViewById(R.id.view_result)).highlightValue(key, 1);
        // The label shown after the highlight is the chart's reading for that key.
        return text(c, R.id.value_textView);
    }

    /** The items of the action sheet showing. */
    static String[] sheet() {
        ListView lv = dialog().getListView();
        // Items are read in list order, so comparisons with expected arrays depend on the order
        // the sheet uses.
        String[] r = new String[lv.getCount()];
        for (int i = 0; i < r.length; i++)
            r[i] = lv.getItemAtPosition(i).toString();
        return r;
    }

    static void choose(int item) {
        String label = RuntimeEnvironment.getApplication().getString(item);
        // Items are clicked by the index of their label. A label missing from the sheet gives -1,
        // so a test fails if the item is not offered.
        shadowOf(dialog()).clickOnItem(Arrays.asList(sheet()).indexOf(label));
    }

    /** Opens the curve sheet of the piano settings and picks item; returns the started intent. */
    static Intent curveAction(PianoSettingsActivity s, int item, Class<?> cls) {
        s.pressTuningCurveButton(null);
        choose(item);
        // started() asserts that the started screen is cls and returns its intent.
        return started(s, cls);
    }

    /** Opens the screen the curve sheet's item starts. */
    static <T extends Activity> ActivityController<T> open(PianoSettingsActivity s, int item, Class<T> cls) {
        // The screen is built from the intent the sheet started, so it gets the same extras the
        // app put there.
        return Robolectric.buildActivity(cls, curveAction(s, item, cls)).setup();
    }

    /** Measures the IH of up to n table keys: their struck tones fed to the core as the detection screen does. */
    static void measureIH(int n) {
        TxCore core = TxCorePipe.txCore;
        core.TxSetAppMode(3);
        core.TxChangeAutoDetectMode(2);
        // The loop stops after n keys or when the core offers no next key (a value of 0 or less).
        // measureIH(1) measures one key; 99 is more than the core offers.
        for (short k; n-- > 0 && (k = core.TxGetIHNextString(true, true)) > 0; ) {
            core.TxSetInsPlayingString(k);
            core.TxSetDetection(3);
            // Dividing by sqrt(1+b) puts the first partial, f0*sqrt(1+b), exactly on the key's
            // frequency at A4 = 440 Hz.
            double b = DetectTuningCurveActivityTest.b(k), f0 = keyFreq(k, 440, 0) / Math.sqrt(1 + b);
            // These are 4 s of samples at 44100 Hz. Tone.sample restarts its decay every 88200
            // samples, so each key is struck twice.
            for (int i = 0; i < 4 * 44100; i++)   // doubled as the pipe does
                if ((core.TxDetectAudioSignal(2 * Tone.sample(f0, 0, b, 1, i)).txInt & 0x4000) != 0)
                    core.TxFinishDetect();
        }
    }

    /** The check box of row i as the list shows it. */
    static CheckBox keyRow(ListView lv, int i) {
        // shownRow scrolls the row into view, since only visible rows have child views.
        return shownRow(lv, i).findViewById(R.id.checkBox_curvekey);
    }

    private static String[] strings(Activity a, int... ids) {
        String[] r = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            r[i] = a.getString(ids[i]);
        return r;
    }

    @Test
    public void curveSheetOffersWhatThePianoHasAndOpensEachScreen() {
        // A new piano has no curve yet, so the sheet offers only detection, the default upright
        // curve and the detection keys.
        PianoSettingsActivity s = newPiano("Yamaha");
        s.pressTuningCurveButton(null);
        assertArrayEquals(strings(s, R.string.detect_tuningcurve, R.string.action_select_default_vertical,
                R.string.action_detect_curve_setting), sheet());
        choose(R.string.detect_tuningcurve);
        started(s, DetectTuningCurveActivity.class);
        // Choosing the default upright curve opens the chart with Entance_Type 1 and makes that
        // curve the piano's one in use, with stretch on.
        assertEquals(1, curveAction(s, R.string.action_select_default_vertical, TuningCurveChartActivity.class)
                .getIntExtra(TuningCurveChartActivity.Entance_Type, 0));
        assertEquals("Default upright", TxCorePipe.txCore.TxGetInsStretchName());
        assertTrue(TxCorePipe.txCore.TxIsInsUseStretch());

        s.pressTuningCurveButton(null);
        // With a curve in use, the sheet adds choosing from the current curves, showing the curve,
        // and editing its name and comment.
        assertArrayEquals(strings(s, R.string.detect_tuningcurve, R.string.select_tuning_curve_from_current,
                R.string.action_show_curve, R.string.action_edit_name_comment, R.string.action_select_default_vertical,
                R.string.action_detect_curve_setting), sheet());
        choose(R.string.select_tuning_curve_from_current);
        started(s, TuningCurveListActivity.class);
        assertEquals(1, curveAction(s, R.string.action_show_curve, TuningCurveChartActivity.class)
                .getIntExtra(TuningCurveChartActivity.Entance_Type, 0));
        curveAction(s, R.string.action_edit_name_comment, EditCurveNameCommentActivity.class);
        curveAction(s, R.string.action_detect_curve_setting, TuningCurveKeysActivity.class);

        measureIH(1);
        curveAction(s, R.string.continue_detect_tuning_curve, DetectTuningCurveActivity.class);
        // Continuing keeps the one key already measured instead of starting again.
        assertEquals(1, TxCorePipe.txCore.getTuningCurveDetectedKeys());   // continuing keeps the IH measured
        measureIH(99);
        s.pressTuningCurveButton(null);
        // Once every key the core offers has been measured, continuing is no longer offered, only
        // redetection.
        assertFalse(Arrays.asList(sheet()).contains(s.getString(R.string.continue_detect_tuning_curve)));
        choose(R.string.redetect_tuning_curve);
        started(s, DetectTuningCurveActivity.class);

        // a grand piano (set on the overpull screen) is offered the default grand curve
        s.pressStartTuning(null);
        TuningActivity t = next(s, TuningActivity.class);
        t.pressOverpullButton(null);
        OverpullSettingsActivity o = next(t, OverpullSettingsActivity.class);
        o.pressPianoTypeButton(null);
        // Wheel value 1 on the piano-type picker makes the piano a grand, which changes the
        // default curve the sheet offers.
        pick(1);
        t.closeView(null);
        curveAction(s, R.string.action_select_default_grand, TuningCurveChartActivity.class);
        assertEquals("Default grand", TxCorePipe.txCore.TxGetInsStretchName());
        // Index 87 is key 88, the top key, of the default grand curve.
        assertEquals(45.91f, TxCorePipe.txCore.TxGetInsStretch(false).stretchVals[87], 1e-4f);
    }

    @Test
    public void keysScreenSetsTheKeysToDetect() {
        PianoSettingsActivity s = newPiano("Yamaha");
        TuningCurveKeysActivity k = open(s, R.string.action_detect_curve_setting, TuningCurveKeysActivity.class).get();
        ListView lv = k.findViewById(R.id.curveKyes_ListView);
        // Row i is key i + 1, so row 15 is key 16, a required key that is checked and cannot be
        // unchecked.
        assertEquals(76, lv.getCount());
        CheckBox required = keyRow(lv, 15);
        assertTrue(required.isChecked() && !required.isEnabled() && required.getText().toString().endsWith(k.getString(R.string.must_select)));
        assertTrue(keyRow(lv, 21).isChecked() && !keyRow(lv, 20).isChecked());
        keyRow(lv, 21).performClick();   // key 22 off
        keyRow(lv, 59).performClick();   // key 60 on
        lv.performItemClick(null, 9, 9);   // key 10 on by its row
        assertTrue(!keyRow(lv, 21).isChecked() && keyRow(lv, 59).isChecked() && keyRow(lv, 9).isChecked());
        k.pressFinish(null);
        assertTrue(k.isFinishing());
        // After removing 22 and adding 60 and 10, the saved keys are sorted. This implies the
        // defaults were 16 to 64 in steps of six.
        assertArrayEquals(new int[]{10, 16, 28, 34, 40, 46, 52, 58, 60, 64}, TxCorePipe.txCore.getPianoTuningCurveKeys());

        k = open(s, R.string.action_detect_curve_setting, TuningCurveKeysActivity.class).get();
        lv = k.findViewById(R.id.curveKyes_ListView);
        assertTrue(keyRow(lv, 59).isChecked());
        lv.performItemClick(null, 0, 0);
        // The click on row 0 (key 1) is dropped when the screen closes without finish, so 10 keys
        // remain.
        k.pressClose(null);   // closing without finish keeps the keys
        assertEquals(10, TxCorePipe.txCore.getPianoTuningCurveKeys().length);
        k.pressHelp(null);
        // The help screen opens with the help type 9 of this screen.
        assertEquals(9, started(k, HelpActivity.class).getIntExtra("help type", 0));
    }

    /** Two default curves for the piano: "Default upright" and "Default upright(2)", the one in use. */
    static void twoDefaultCurves(PianoSettingsActivity s) {
        curveAction(s, R.string.action_select_default_vertical, TuningCurveChartActivity.class);
        // Choosing the default upright a second time adds a copy named "Default upright(2)" and
        // puts that copy in use.
        curveAction(s, R.string.action_select_default_vertical, TuningCurveChartActivity.class);
    }

    static void setName(EditCurveNameCommentActivity e, String name, String comment) {
        ((EditText) e.findViewById(R.id.editText_curvename)).setText(name);
        ((EditText) e.findViewById(R.id.editText_tuningmemo)).setText(comment);
        // Closing the name screen saves the fields, or refuses them with a toast and stays open.
        e.pressCloseActivity(null);
    }

    @Test
    public void namePageRenamesThePianosCurve() {
        PianoSettingsActivity s = newPiano("Yamaha");
        twoDefaultCurves(s);
        EditCurveNameCommentActivity e = open(s, R.string.action_edit_name_comment, EditCurveNameCommentActivity.class).get();
        assertEquals("Default upright(2)", text(e, R.id.editText_curvename));
        // The spaces around " Bright " are trimmed before saving.
        setName(e, " Bright ", "warm");
        assertTrue(e.isFinishing());
        TxCore.JInsStretch cur = TxCorePipe.txCore.TxGetInsStretch(false);
        assertEquals("Bright", cur.stretchName);
        assertEquals("warm", cur.stretchComment);
        assertEquals("warm", TxCorePipe.txCore.getInsStretch(cur).stretchComment);
        // Renaming changes the curve in place, so the piano still has two curves.
        assertEquals(2, TxCorePipe.txCore.getInsStretchs(null, null, null, null, true).length);
    }

    @Test
    public void namePageRefusesBlankOrTakenNamesAndLongComments() {
        PianoSettingsActivity s = newPiano("Yamaha");
        twoDefaultCurves(s);
        EditCurveNameCommentActivity e = open(s, R.string.action_edit_name_comment, EditCurveNameCommentActivity.class).get();
        // The name field is put back to the current name after the blank one is refused.
        setName(e, "  ", "");
        assertEquals(e.getString(R.string.tuning_curve_name_can_not_blank), ShadowToast.getTextOfLatestToast());
        assertEquals("Default upright(2)", text(e, R.id.editText_curvename));
        // The other curve already has this name.
        setName(e, "Default upright", "");
        assertEquals(e.getString(R.string.curve_name_duplicate), ShadowToast.getTextOfLatestToast());
        // A comment of 1025 characters is one over the 1024 limit; the string is made by replacing
        // 1025 NUL characters with 'x'.
        setName(e, "Long", new String(new char[1025]).replace('\0', 'x'));
        assertEquals(e.getString(R.string.text_content_can_not_exceed_1024), ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        e.pressCancelActivity(null);
        assertTrue(e.isFinishing());
        // Cancelling after three refusals leaves the curve in use and the curve count as they
        // were.
        assertEquals("Default upright(2)", TxCorePipe.txCore.TxGetInsStretchName());
        assertEquals(2, TxCorePipe.txCore.getInsStretchs(null, null, null, null, true).length);
    }
}
