/*
 * Tests TuningCurveListActivity, the curve library opened from a piano's settings. rows reads each
 * list item as "name|brand", where the current piano's own curves show "***" and a tick marks the
 * curve in use. click selects a row by position before a button acts on it. The tests check
 * selecting, copying under a new name, renaming, deleting and the search panel, and compare the
 * result with what the core reports as the piano's curve.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static com.lanririx.pianotunerpro.CurveScreensTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The curve library: browse, select, rename, edit values, delete and search curves. */
@RunWith(RobolectricTestRunner.class)
public class TuningCurveListActivityTest {
    private static ActivityController<TuningCurveListActivity> library(PianoSettingsActivity s) {
        return open(s, R.string.select_tuning_curve_from_current, TuningCurveListActivity.class);
    }

    /** The rows shown, "name|piano". */
    private static String[] rows(TuningCurveListActivity l) {
        // Rows are read from the adapter items rather than the row views, so the check does not
        // depend on how each row is drawn.
        ListView lv = l.findViewById(R.id.stretch_listview);
        String[] r = new String[lv.getCount()];
        for (int i = 0; i < r.length; i++) {
            TuningCurveListHelper.StretchListItem it = (TuningCurveListHelper.StretchListItem) lv.getItemAtPosition(i);
            r[i] = it.stretchName + "|" + it.insBrand;
        }
        return r;
    }

    /** Whether the search panel is on screen once the screen is laid out. */
    private static boolean searchShown(TuningCurveListActivity l) {
        // Idling first applies any pending visibility change, so isShown reflects the panel's
        // current state.
        idle();
        return l.findViewById(R.id.searchcurve_panel).isShown();
    }

    private static void click(TuningCurveListActivity l, int row) {
        ListView lv = l.findViewById(R.id.stretch_listview);
        // performItemClick with a null view still reaches the list's item click listener, using
        // the position as the id.
        lv.performItemClick(null, row, row);
    }

    @Test
    public void selectsAnotherPianosCurve() {
        twoDefaultCurves(newPiano("Yamaha"));
        PianoSettingsActivity s = newPiano("Kawai");
        TuningCurveListActivity l = library(s).get();
        // A piano with no curves of its own lists the other piano's curves, each with that piano's
        // brand.
        assertArrayEquals(new String[]{"Default upright|Yamaha", "Default upright(2)|Yamaha"}, rows(l));
        click(l, 1);
        markedReadably(l.findViewById(R.id.stretch_listview), 1);
        l.pressEditTuningCurveValueButton(null);   // its values, though this piano uses no curve
        assertTrue(tap(next(l, TuningCurveChartActivity.class), 88).endsWith("+33.4 "));
        l.pressSelectButton(null);
        assertTrue(l.isFinishing());
        assertEquals("Default upright(2)", TxCorePipe.txCore.TxGetInsStretchName());
        // Selecting another piano's curve stores it as this piano's curve, with this piano's
        // brand.
        assertEquals("Kawai", TxCorePipe.txCore.TxGetInsStretch(false)._szInsBrand);
        assertTrue(TxCorePipe.txCore.TxIsInsUseStretch());

        l = library(s).get();   // the piano's own curves first, the one in use ticked and not selectable
        // The piano's own curves come first, shown as "***" with a tick on the curve in use,
        // followed by the other piano's curves.
        assertArrayEquals(new String[]{"Default upright(2)|***(\u2713)", "Default upright(2)|Yamaha", "Default upright|Yamaha"}, rows(l));
        assertEquals(View.INVISIBLE, l.findViewById(R.id.selectstretch_button).getVisibility());
        click(l, 1);   // the same name again: stored under a new name after a notice
        l.pressSelectButton(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(l.isFinishing());
        // Selecting a curve whose name the piano already uses appends "(2)" again, giving "Default
        // upright(2)(2)".
        assertEquals("Default upright(2)(2)", TxCorePipe.txCore.TxGetInsStretchName());

        l = library(s).get();
        l.pressShowHelpButton(null);
        assertEquals(8, started(l, HelpActivity.class).getIntExtra("help type", 0));
        l.pressCloseActivity(null);
        assertTrue(l.isFinishing());
    }

    @Test
    public void renamesEditsAndDeletesThePianosCurves() {
        PianoSettingsActivity s = newPiano("Yamaha");
        twoDefaultCurves(s);
        ActivityController<TuningCurveListActivity> lc = library(s);
        TuningCurveListActivity l = lc.get();
        // Both curves belong to this piano, so both show "***", and only the second has the tick.
        assertArrayEquals(new String[]{"Default upright|***", "Default upright(2)|***(\u2713)"}, rows(l));
        click(l, 0);   // the curve not in use
        l.pressEditCurveNameAndCommentButton(null);
        // The library is stopped while the name page is open, so that resuming it rereads the list
        // with the new name.
        lc.pause().stop();
        EditCurveNameCommentActivity e = next(l, EditCurveNameCommentActivity.class);
        assertEquals("Default upright", text(e, R.id.editText_curvename));
        ((EditText) e.findViewById(R.id.editText_curvename)).setText("Old");
        e.pressCloseActivity(null);
        lc.restart().resume();
        assertArrayEquals(new String[]{"Old|***", "Default upright(2)|***(\u2713)"}, rows(l));
        // Renaming a curve that is not in use leaves the piano's curve name unchanged.
        assertEquals("Default upright(2)", TxCorePipe.txCore.TxGetInsStretchName());

        click(l, 0);
        l.pressEditTuningCurveValueButton(null);
        assertEquals("Old", text(next(l, TuningCurveChartActivity.class), R.id.curvename_textView));

        click(l, 1);
        l.pressDeleteButton(null);   // the curve in use stays
        assertEquals(l.getString(R.string.can_not_delete_the_piano_selected_curve), ShadowToast.getTextOfLatestToast());
        click(l, 0);
        l.pressDeleteButton(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{"Default upright(2)|***(\u2713)"}, rows(l));
        assertEquals(1, TxCorePipe.txCore.getInsStretchs(null, null, null, null, true).length);
    }

    @Test
    public void searchesCurves() {
        twoDefaultCurves(newPiano("Yamaha"));
        PianoSettingsActivity s = newPiano("Kawai");
        curveAction(s, R.string.action_select_default_vertical, TuningCurveChartActivity.class);
        TuningCurveListActivity l = library(s).get();
        // The Kawai default curve and the two Yamaha curves.
        assertEquals(3, rows(l).length);
        click(l, 1);
        l.pressDeleteButton(null);   // another piano's curve can't be deleted
        assertEquals(l.getString(R.string.only_the_pianos_curve_can_be_deleted), ShadowToast.getTextOfLatestToast());

        assertFalse(searchShown(l));
        l.pressSearchCurveButton(null);
        assertTrue(searchShown(l));
        l.pressCloseSearchButton(null);
        assertFalse(searchShown(l));
        l.pressSearchCurveButton(null);
        ((EditText) l.findViewById(R.id.editText_quickSearchCurves)).setText("(2)");
        l.pressSearchKeyWordButton(null);
        // Running a keyword search hides the panel and keeps only the names containing "(2)".
        assertArrayEquals(new String[]{"Default upright(2)|Yamaha"}, rows(l));
        assertFalse(searchShown(l));
        l.pressSearchCurveButton(null);
        l.pressShowSameBrandModelButton(null);
        // Filtering by the same brand and model keeps only this piano's own curve.
        assertArrayEquals(new String[]{"Default upright|***(\u2713)"}, rows(l));
        l.pressSearchCurveButton(null);
        l.pressShowAllTuningCurveButton(null);
        assertEquals(3, rows(l).length);
        l.pressSearchCurveButton(null);
        l.pressShowSamePianoButton(null);
        // Showing only this piano's curves again leaves a single row.
        assertEquals(1, rows(l).length);
        l.pressSearchCurveButton(null);
        l.pressCloseActivity(null);   // closes the search first
        assertFalse(searchShown(l));
        assertFalse(l.isFinishing());
    }
}
