/*
 * Exercises the piano settings screen: entering, editing and deleting pianos and owners, tuning
 * dates, the memo, standard pitch, and the routes to tuning and results. Outcomes are read back
 * through the main screen, the list and the core. Pianos are stored with
 * PianoListActivityTest.piano and made current through the core's list selection in settingsOf.
 * Most tests restart the main screen to show that a change was stored and not merely displayed.
 * detectA4 feeds a synthetic A4 straight into the core, so a piano has a result without a running
 * tuning screen; the list tests reuse it.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static com.lanririx.pianotunerpro.PianoListActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.lanririx.txcorelib.TxCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The piano settings screen (J21-J25, J27-J30), opened from the main screen and the list. */
@RunWith(RobolectricTestRunner.class)
public class PianoSettingsActivityTest {
    /** Makes the stored piano brand+model current, as a list selection does, and opens its settings from the main screen. */
    static PianoSettingsActivity settingsOf(MainActivity main, String brand, String model) {
        // The core filters the list by brand and model, and the first match is selected. onStart
        // then lets the main screen take up the new current piano before its start button opens
        // the settings.
        TxCorePipe.txCore.selectPianoListItem(TxCorePipe.txCore.getPianoList(1, 0, brand, model, "", "")[0]);
        onStart(main);
        main.pressStartButton(null);
        return next(main, PianoSettingsActivity.class);
    }

    static List<String> phones() {
        List<String> l = new ArrayList<>();
        // Empty filters return every stored piano, in the core's order.
        for (TxCore.JTXPianoListItem i : TxCorePipe.txCore.getPianoList(1, 0, "", "", "", ""))
            l.add(i.brand + " " + i.telephone);
        return l;
    }

    /** The suggestions shown after typing prefix into the field. */
    static List<String> typed(PianoSettingsActivity s, int id, String prefix) {
        AutoCompleteTextView v = s.findViewById(id);
        v.setText(prefix);
        List<String> l = new ArrayList<>();
        // Suggestions are filtered after the text changes, so the adapter is polled for up to 2 s.
        // A poll counts only when the list is non-empty and every item starts with prefix, which
        // rejects a stale, unfiltered list.
        waitFor(() -> {
            // Cleared on every poll, so only the last reading is returned.
            l.clear();
            for (int i = 0; i < v.getAdapter().getCount(); i++)
                l.add((String) v.getAdapter().getItem(i));
            return !l.isEmpty() && l.stream().allMatch(x -> x.startsWith(prefix));
        }, 2000);
        return l;
    }

    /** A4 played into the core as the tuning screen feeds it, so the current piano has a result. */
    static void detectA4() {
        TxCore c = TxCorePipe.txCore;
        // Auto-detect mode 2, key 49 and detection on are set in the core directly. Key 49 is A4
        // on an 88-key piano, matching the 440 Hz tone below.
        c.TxChangeAutoDetectMode(2);
        c.TxSetInsPlayingString((short) 49);
        c.TxSetDetection(1);
        // 88200 samples at 44100 Hz make 2 seconds. From sample 70000 (about 1.59 s) the sum stays
        // 0, so only silence follows.
        for (int i = 0; i < 88200; i++) {
            double t = i / 44100.0, v = 0;
            // Partial h sits at h × 440 Hz, starts at 1/h and decays as exp(-t·√h), so upper
            // partials fade faster. At t = 0 the six starting values sum to about 2.45, and × 8000
            // that is about 19600, inside the 16-bit sample range.
            for (int h = 1; h <= 6 && i < 70000; h++)
                v += Math.exp(-t * Math.sqrt(h)) / h * Math.sin(2 * Math.PI * h * 440 * t);
            // Feeding stops at the first sample whose reply has bit 0x4000 set, and detection is
            // finished there.
            if ((c.TxDetectAudioSignal((int) (8000 * v)).txInt & 0x4000) != 0) {
                c.TxFinishDetect();
                return;
            }
        }
        // If no reply sets that bit within the 2 seconds, the test fails.
        fail("no result");
    }

    @Test
    public void newPianoWithOwnerShowsInListAndMainAndSurvivesRestart() {
        MainActivity main = startMain();
        main.pressAddPianoButton(null);
        PianoSettingsActivity s = next(main, PianoSettingsActivity.class);
        set(s, R.id.autoCompleteTextView_brand, "Yamaha");
        set(s, R.id.autoCompleteTextView_model, "U1");
        set(s, R.id.editText_serialnum, "123");
        set(s, R.id.editText_produceyear, "1990");
        set(s, R.id.editText_pianolocation, "Hall");
        set(s, R.id.autoCompleteTextView_contactname, "Ann");
        set(s, R.id.editText_telephonenum, "555");
        // pressStartTuning confirms the new piano. Closing returns to the main screen, whose label
        // updates on onStart.
        s.pressStartTuning(null);
        s.pressCloseActivityBtn(null);
        onStart(main);
        assertEquals("Yamaha U1", mainLabel(main));

        // After a restart the piano is still current, and its serial, owner and phone appear in
        // its list row.
        main = restart(main);
        assertEquals("Yamaha U1", mainLabel(main));
        View r = row(openList(main), 0);
        assertEquals("123", text(r, R.id.textView_piano_sn));
        assertEquals("Ann", text(r, R.id.textView_firstname));
        assertEquals("555", text(r, R.id.textView_piano_telephone));
        s = settingsOf(main, "Yamaha", "U1");
        assertEquals("1990", text(s, R.id.editText_produceyear));
        assertEquals("Hall", text(s, R.id.editText_pianolocation));
    }

    @Test
    public void editPianoAndOwnerWithHistory() {
        MainActivity main = startMain();
        piano("Yamaha", "U1", "Ann", "555", -1, 0, 1990);
        piano("Yamaha", "C3", "Bob", "777", -1, 0, 0);
        piano("Kawai", "K3", "Bob", "777", -1, 0, 0);
        PianoSettingsActivity s = settingsOf(main, "Yamaha", "U1");
        s.pressEditPianoButton(null);
        // Suggestions come from the stored pianos: "K" matches only Kawai and "C" only the model
        // C3.
        assertEquals(Arrays.asList("Kawai"), typed(s, R.id.autoCompleteTextView_brand, "K"));
        assertEquals(Arrays.asList("C3"), typed(s, R.id.autoCompleteTextView_model, "C"));
        // The second press leaves piano editing before contact editing starts.
        s.pressEditPianoButton(null);
        s.pressEditContactButton(null);
        // Bob owns two pianos but is suggested once.
        assertEquals(Arrays.asList("Bob"), typed(s, R.id.autoCompleteTextView_contactname, "B"));
        s.pressRewindButton(null);
        s.pressEditPianoButton(null);
        set(s, R.id.autoCompleteTextView_model, "U3");
        s.pressPianoTypeButton(null);
        // Index 1 is grand piano, as the type button reads after the restart.
        pick(1);
        // Saves the piano edit. The contact edit that follows is saved by the next
        // pressStartTuning.
        s.pressStartTuning(null);
        s.pressEditContactButton(null);
        set(s, R.id.autoCompleteTextView_contactname, "Ann Lee");
        set(s, R.id.editText_telephonenum, "556");
        s.pressStartTuning(null);
        s.pressCloseActivityBtn(null);

        main = restart(main);
        assertEquals("Yamaha U3", mainLabel(main));
        s = settingsOf(main, "Yamaha", "U3");
        assertEquals(s.getString(R.string.grand_piano), text(s, R.id.pianotype_button));
        assertEquals("Ann Lee", text(s, R.id.autoCompleteTextView_contactname));
        assertEquals("556", text(s, R.id.editText_telephonenum));
    }

    @Test
    public void ownerSharedByPianosAsksWhetherToChangeAll() {
        MainActivity main = startMain();
        piano("Yamaha", "U1", "Ann", "555", -1, 0, 0);
        piano("Kawai", "K3", "Ann", "555", -1, 0, 0);
        PianoSettingsActivity s = settingsOf(main, "Yamaha", "U1");
        s.pressEditContactButton(null);
        set(s, R.id.editText_telephonenum, "556");
        // Ann owns both pianos, so saving asks whether to change every record to the new number
        // 556.
        s.pressStartTuning(null);
        assertEquals(s.getString(R.string.dose_modify_the_owners_all_records, "556"), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive answer changes both pianos.
        assertEquals(Arrays.asList("Yamaha 556", "Kawai 556"), phones());
        // The button reads start tuning again once editing is done.
        assertEquals(s.getString(R.string.start_tuning), text(s, R.id.starttuning_button));
        s.pressEditContactButton(null);
        set(s, R.id.editText_telephonenum, "557");
        s.pressStartTuning(null);
        // The negative answer changes only this piano's owner.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Yamaha 557", "Kawai 556"), phones());
    }

    @Test
    public void invalidEntriesAreRefusedWithANotice() {
        MainActivity main = startMain();
        // A stored Yamaha U1 with no serial sets up the duplicate refusal further down.
        piano("Yamaha", "U1", "", "", -1, 0, 0);
        main.pressAddPianoButton(null);
        PianoSettingsActivity s = next(main, PianoSettingsActivity.class);
        s.pressStartTuning(null);
        // A blank brand is refused first.
        assertEquals(s.getString(R.string.piano_brand_can_not_be_blank), toast());
        set(s, R.id.autoCompleteTextView_brand, "Yamaha");
        set(s, R.id.editText_telephonenum, "555");
        s.pressStartTuning(null);
        // A phone number without an owner name is refused.
        assertEquals(s.getString(R.string.owners_name_can_not_be_blank), toast());
        set(s, R.id.editText_telephonenum, "");
        set(s, R.id.autoCompleteTextView_model, "U1");
        s.pressStartTuning(null);
        // The same brand and model as the stored piano is refused. The screen stays in editing,
        // with its button reading confirm.
        assertEquals(s.getString(R.string.piano_has_duplicated_model_brank_PID), toast());
        assertEquals(s.getString(R.string.confirm), text(s, R.id.starttuning_button));
        // Rewind abandons the new piano and closes the screen; only the first piano is stored.
        s.pressRewindButton(null);
        assertTrue(s.isFinishing());
        assertEquals(1, TxCorePipe.txCore.getInstrumentCount((short) 0)[0]);
    }

    @Test
    public void tuningDatesAreSetAndReset() {
        MainActivity main = startMain();
        piano("Yamaha", "U1", "", "", -1, 0, 0);
        PianoSettingsActivity s = settingsOf(main, "Yamaha", "U1");
        s.findViewById(R.id.button_lasttuning).performClick();
        pickDate(NOW - 5 * DAY);
        s.findViewById(R.id.button_nexttuning).performClick();
        pickDate(NOW + 30 * DAY);
        DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT);
        assertEquals(f.format(NOW + 30 * DAY), text(s, R.id.button_nexttuning));
        // The dates are stored just by closing, with no start-tuning press.
        s.pressCloseActivityBtn(null);
        main = restart(main);
        View r = row(openList(main), 0);
        assertEquals(f.format(NOW - 5 * DAY), text(r, R.id.textView_lasttuningdate));
        assertEquals(f.format(NOW + 30 * DAY), text(r, R.id.textView_nexttuningdate));

        s = settingsOf(main, "Yamaha", "U1");
        // Resetting shows None for next tuning and hides its reset button. After close the core
        // holds 0 for the date.
        s.pressResetNextTuningDateButton(null);
        assertEquals(s.getString(R.string.None), text(s, R.id.button_nexttuning));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.imageButton_resetNextTuning).getVisibility());
        s.pressCloseActivityBtn(null);
        assertEquals(0, TxCorePipe.txCore.getPianoList(1, 0, "", "", "", "")[0].nextTuningDate);
    }

    @Test
    public void memoIsSavedOrDiscarded() {
        MainActivity main = startMain();
        piano("Yamaha", "U1", "", "", -1, 0, 0);
        PianoSettingsActivity s = settingsOf(main, "Yamaha", "U1");
        View editor = s.findViewById(R.id.Layout_EditTuningMemo);
        TextView memo = s.findViewById(R.id.textView_tuningmemo);
        s.pressEditTuningMemoButton(null);
        set(s, R.id.editText_tuningmemo, "Pins loose");
        s.pressCloseActivityBtn(null);   // closes the editor, keeping the text
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals("Pins loose", memo.getText().toString());
        // Tapping the memo text expands it to unlimited lines.
        s.pressItemHelpText(memo);
        assertEquals(Integer.MAX_VALUE, memo.getMaxLines());
        s.pressEditTuningMemoButton(null);
        set(s, R.id.editText_tuningmemo, "x");
        s.pressHelpButton(null);   // closes the editor, dropping the text
        assertEquals("Pins loose", memo.getText().toString());
        s.pressEditTuningMemoButton(null);
        set(s, R.id.editText_tuningmemo, new String(new char[1025]).replace('\0', 'x'));
        // The memo now has 1025 characters, one over the limit. Closing is refused with a notice
        // and the editor stays open.
        s.pressCloseActivityBtn(null);
        assertEquals(s.getString(R.string.text_content_can_not_exceed_1024), toast());
        assertEquals(View.VISIBLE, editor.getVisibility());
        // The first help press closes the editor and drops the over-long text. The second opens
        // help type 6.
        s.pressHelpButton(null);
        s.pressHelpButton(null);
        assertEquals(6, shadowOf(s).getNextStartedActivity().getIntExtra("help type", 0));
        s.pressCloseActivityBtn(null);
        // After a restart the first saved memo remains.
        s = settingsOf(restart(main), "Yamaha", "U1");
        assertEquals("Pins loose", text(s, R.id.textView_tuningmemo));
    }

    @Test
    public void standardPitchIsPickedAndKeptWithThePiano() {
        MainActivity main = startMain();
        piano("Yamaha", "U1", "", "", -1, 0, 0);
        piano("Kawai", "K3", "", "", -1, 0, 0);
        PianoSettingsActivity s = settingsOf(main, "Yamaha", "U1");
        assertEquals("440.0Hz", text(s, R.id.stdFreq_button));
        s.pressStdFreqButton(null);
        // The two picker values 42 and 5 read back as 442.5Hz.
        pick(42, 5);
        assertEquals("442.5Hz", text(s, R.id.stdFreq_button));
        s.pressCloseActivityBtn(null);
        // The pitch belongs to the piano: Kawai keeps 440.0Hz.
        assertEquals("440.0Hz", text(settingsOf(main, "Kawai", "K3"), R.id.stdFreq_button));
        assertEquals("442.5Hz", text(settingsOf(main, "Yamaha", "U1"), R.id.stdFreq_button));
        main = restart(main);
        // After the restart the current piano is Yamaha, the last one settingsOf selected, still
        // at 442.5Hz.
        main.pressStartButton(null);
        assertEquals("442.5Hz", text(next(main, PianoSettingsActivity.class), R.id.stdFreq_button));
    }

    @Test
    public void startTuningAndShowResults() {
        MainActivity main = startMain();
        piano("Yamaha", "U1", "", "", -1, 0, 0);
        PianoSettingsActivity s = settingsOf(main, "Yamaha", "U1");
        // There is no result yet, so the result button is hidden.
        assertEquals(View.INVISIBLE, s.findViewById(R.id.showresult_imageButton).getVisibility());
        s.pressStartTuning(null);
        assertEquals(s.getString(R.string.piano_has_not_tuning_curve), message());
        press(AlertDialog.BUTTON_POSITIVE);
        started(s, TuningActivity.class);
        // detectA4 gives the current piano a result, and reopening the settings shows the button.
        detectA4();
        s = settingsOf(main, "Yamaha", "U1");
        assertEquals(View.VISIBLE, s.findViewById(R.id.showresult_imageButton).getVisibility());
        s.pressShowResultButton(null);
        // Entrance type 0, the same value the overpull screen's detected-keys button sends.
        assertEquals(0, shadowOf(s).getNextStartedActivity().getIntExtra("ResultActivity Entance Type", -1));
    }

    @Test
    public void redetectBeforeTheCurveIsCompleteStartsAnew() {
        PianoSettingsActivity s = newPiano("Yamaha");
        // After measureIH(2) the curve is not complete. Choosing redetect from the curve actions
        // must reset the core's detected-key count to 0.
        CurveScreensTest.measureIH(2);
        CurveScreensTest.curveAction(s, R.string.redetect_tuning_curve, DetectTuningCurveActivity.class);
        assertEquals(0, TxCorePipe.txCore.getTuningCurveDetectedKeys());
    }

    @Test
    public void deleteSelectsARemainingPiano() {
        MainActivity main = startMain();
        piano("Kawai", "K3", "", "", -1, 0, 0);
        piano("Yamaha", "U1", "", "", -1, 0, 0);
        PianoSettingsActivity s = settingsOf(main, "Yamaha", "U1");
        s.pressEditPianoButton(null);
        s.pressDeletePinaoButton(null);   // not while editing
        // While editing, no dialog appears at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The second edit press leaves editing, after which delete asks for confirmation.
        s.pressEditPianoButton(null);
        s.pressDeletePinaoButton(null);
        assertEquals(s.getString(R.string.are_you_sure_delete_this_piano), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        onStart(main);
        // The remaining Kawai becomes current, stays so after a restart, and is the only piano
        // stored.
        assertEquals("Kawai K3", mainLabel(main));
        assertEquals("Kawai K3", mainLabel(restart(main)));
        assertEquals(1, TxCorePipe.txCore.getInstrumentCount((short) 0)[0]);
    }

    @Test
    public void clonedPianoKeepsTheModelWithoutOwnerOrDates() {
        MainActivity main = startMain();
        piano("Yamaha", "U1", "Ann", "555", NOW - DAY, NOW + DAY, 1990);
        // Opening and closing its settings makes Yamaha U1 current, the piano the clone copies.
        settingsOf(main, "Yamaha", "U1").pressCloseActivityBtn(null);
        main.pressAddPianoButton(null);
        // The negative answer clones the current piano.
        press(AlertDialog.BUTTON_NEGATIVE);
        PianoSettingsActivity s = next(main, PianoSettingsActivity.class);
        // The clone keeps the model but not the owner, production year or last tuning date.
        assertEquals("U1", text(s, R.id.autoCompleteTextView_model));
        assertEquals("", text(s, R.id.autoCompleteTextView_contactname));
        assertEquals("", text(s, R.id.editText_produceyear));
        assertEquals(s.getString(R.string.None), text(s, R.id.button_lasttuning));
        set(s, R.id.editText_serialnum, "2");
        // The serial sets the clone apart from the stored Yamaha U1; without one it would be
        // refused as a duplicate, as the invalid-entries test shows.
        s.pressStartTuning(null);
        s.pressCloseActivityBtn(null);
        // The clone is stored without the owner's phone number.
        assertEquals(Arrays.asList("Yamaha 555", "Yamaha "), phones());
    }
}
