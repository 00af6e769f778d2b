/*
 * Stores pianos directly in the static core, opens the piano list from the main screen, and checks
 * what its rows, sort arrows, search panels and buttons show and start. Helpers read rows by
 * asking the list adapter for fresh views. They mimic a return to a screen by calling onStart,
 * after which the list and the main label show the core's current data. All dates are offsets from
 * one NOW, so filters and due marks come down to exact day counts. For example, Kawai was last
 * tuned 400 days ago, and Bechstein is due in 3 days when a test asks for that.
 */
package com.lanririx.pianotunerpro;

import static com.lanririx.pianotunerpro.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.huawei.hms.iap.Iap;
import com.lanririx.txcorelib.TxCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The piano list (J10-J20), opened from the main screen on pianos the test stores. */
@RunWith(RobolectricTestRunner.class)
public class PianoListActivityTest {
    /**
     * NOW is read once when the class loads, so every date a test stores and every date it expects
     * share the same instant. DAY is one day in milliseconds.
     */
    static final long DAY = 86400000L, NOW = System.currentTimeMillis();
    /**
     * The colour a due next-tuning date is drawn in. A date 300 days out is drawn in another
     * colour.
     */
    static final int RED = Color.rgb(198, 22, 22);

    /**
     * Adds one piano with its owner to the core. last and next are millisecond times and year is
     * the production year. Callers pass -1, 0 and 0 where these do not matter.
     */
    static void piano(String brand, String model, String owner, String phone, long last, long next, int year) {
        TxCore.JTxInsInfo i = new TxCore.JTxInsInfo();
        TxCore.JTxInsOwnerInfo o = new TxCore.JTxInsOwnerInfo();
        i._szInsBrand = brand;
        i._szInsModel = model;
        i._DetectTime = last;
        i._NextTuningTime = next;
        i._lProductDate = year;
        o.FirstName = owner;
        o.Contact = phone;
        TxCorePipe.txCore.addInstrument(i, o);
    }

    /** Three pianos stored as 1 Kawai, 2 Bechstein, 3 Yamaha. */
    static MainActivity threePianos(long bechsteinNext) {
        // bechsteinNext decides whether the list opens on Bechstein alone. NOW + 3 days makes it
        // due, while Kawai and Yamaha are 200 and 300 days out.
        MainActivity main = startMain();
        piano("Kawai", "K3", "Carl", "333", NOW - 400 * DAY, NOW + 200 * DAY, 2015);
        piano("Bechstein", "A", "Bob", "222", NOW - 10 * DAY, bechsteinNext, 2001);
        piano("Yamaha", "U1", "Anna", "111", NOW - 50 * DAY, NOW + 300 * DAY, 1985);
        return main;
    }

    static PianoListActivity openList(MainActivity main) {
        main.pressSelectPianoButton(null);
        return next(main, PianoListActivity.class);
    }

    /** The user leaves the app from the main screen and starts it again. */
    static MainActivity restart(MainActivity old) {
        // The old main screen is destroyed before a new one starts, so whatever the new screen
        // shows must come from the core.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(old);
        return startMain();
    }

    /** The screen shows again after another one closed. */
    static void onStart(Activity a) {
        // Calling onStart directly makes the screen reload, as it would on a real return.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(a);
    }

    static void set(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static String mainLabel(MainActivity main) {
        // The label begins with the piano_ string, so cutting that many characters leaves brand
        // and model, e.g. "Yamaha U1".
        return text(main, R.id.tuningpiano_textView).substring(main.getString(R.string.piano_).length());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void pickDate(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        // Expects the date picker to be the newest dialog. The calendar splits t into year, month
        // and day in the default time zone, the same zone DateFormat uses in the assertions.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static View row(PianoListActivity l, int i) {
        ListView lv = l.findViewById(R.id.piano_listview);
        // Asking the adapter with a null view builds a fresh row from the current data, so nothing
        // depends on the ListView having been laid out.
        return lv.getAdapter().getView(i, null, lv);
    }

    static List<String> rows(PianoListActivity l) {
        List<String> r = new ArrayList<>();
        // Each row is named by its textView_piano text, brand then model.
        for (int i = 0; i < ((ListView) l.findViewById(R.id.piano_listview)).getCount(); i++)
            r.add(text(row(l, i), R.id.textView_piano));
        return r;
    }

    /**
     * The item click goes straight to the list's listener with no row view; position and id are
     * both i.
     */
    static void select(PianoListActivity l, int i) {
        ((ListView) l.findViewById(R.id.piano_listview)).performItemClick(null, i, i);
    }

    static float alpha(Activity a, int id) {
        // Tests read 0.2 as a dimmed, unavailable button and 1 as available.
        return a.findViewById(id).getAlpha();
    }

    static int arrow(Activity a, int id) {
        // The shadow records which drawable resource the image came from, so the sort direction is
        // compared as R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The rows and arrow shown, and the same again after a return from the piano screen unchanged (the list reloads). */
    static void shownAndKept(PianoListActivity l, int arrowView, int arrow, String... shown) {
        assertEquals(Arrays.asList(shown), rows(l));
        l.pressSetPianoButton(null);
        next(l, PianoSettingsActivity.class).pressCloseActivityBtn(null);
        onStart(l);
        assertEquals(Arrays.asList(shown), rows(l));
        // The arrow is checked after the reload, so a sort direction lost on return fails here.
        assertEquals(arrow, arrow(l, arrowView));
    }

    @Test
    public void listShowsOwnerDatesAndUntunedMarkAndSelectMakesCurrent() {
        MainActivity main = threePianos(NOW + 3 * DAY);
        PianoListActivity l = openList(main);
        assertEquals(Arrays.asList("Bechstein A"), rows(l));   // opens on the pianos due for tuning
        View r = row(l, 0);
        DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT);
        assertEquals("Bob", text(r, R.id.textView_firstname));
        assertEquals("222", text(r, R.id.textView_piano_telephone));
        // Both row dates are expected in the default locale's short date format.
        assertEquals(f.format(NOW - 10 * DAY), text(r, R.id.textView_lasttuningdate));
        assertEquals(f.format(NOW + 3 * DAY), text(r, R.id.textView_nexttuningdate));
        // Bechstein is due in 3 days, so its next date is red.
        assertEquals(RED, ((TextView) r.findViewById(R.id.textView_nexttuningdate)).getCurrentTextColor());
        // The count covers all three stored pianos, though only one row is shown.
        assertEquals("3 pianos", text(l, R.id.allpianonum_textView));

        l.pressShowAllPianosButton(null);
        assertEquals(Arrays.asList("Kawai K3", "Bechstein A", "Yamaha U1"), rows(l));
        // Yamaha, 300 days out, is not marked.
        assertTrue(RED != ((TextView) row(l, 2).findViewById(R.id.textView_nexttuningdate)).getCurrentTextColor());
        // Selecting a row makes the start-tuning button available.
        select(l, 2);
        assertEquals(1f, alpha(l, R.id.start_tuning_button), 0);
        markedReadably(l.findViewById(R.id.piano_listview), 2);
        // Closing leaves the selected piano as the main screen's piano, and it stays so after the
        // app restarts.
        l.pressCloseActivity(null);
        onStart(main);
        assertEquals("Yamaha U1", mainLabel(main));
        assertEquals("Yamaha U1", mainLabel(restart(main)));
    }

    @Test
    public void sortsByPianoOwnerDatesAndIndex() {
        PianoListActivity l = openList(threePianos(NOW + 100 * DAY));
        // Repeated presses on a sort button toggle its direction. The first press on the piano
        // column sorts names descending: Yamaha, Kawai, Bechstein.
        l.pressSortPianoButton(null);
        shownAndKept(l, R.id.sortpiano_imageView, R.drawable.sort_down, "Yamaha U1", "Kawai K3", "Bechstein A");
        l.pressSortPianoButton(null);
        shownAndKept(l, R.id.sortpiano_imageView, R.drawable.sort_up, "Bechstein A", "Kawai K3", "Yamaha U1");
        l.pressSortOwnerButton(null);   // Carl, Bob, Anna
        // Descending by owner: Carl, Bob, Anna.
        shownAndKept(l, R.id.sortcontact_imageView, R.drawable.sort_down, "Kawai K3", "Bechstein A", "Yamaha U1");
        l.pressSortLastTuningButton(null);   // last tuning, oldest first
        // Last tuned 400, 50 and 10 days ago gives Kawai, Yamaha, Bechstein.
        shownAndKept(l, R.id.sorttuningdate_imageView, R.drawable.sort_up, "Kawai K3", "Yamaha U1", "Bechstein A");
        // The date column in use is drawn at full alpha.
        assertEquals(1f, alpha(l, R.id.lasttuningdate_textView), 0);
        l.pressSortLastTuningButton(null);   // last tuning, newest first
        shownAndKept(l, R.id.sorttuningdate_imageView, R.drawable.sort_down, "Bechstein A", "Yamaha U1", "Kawai K3");
        l.pressSortLastTuningButton(null);   // next tuning, soonest first
        // Next tuning 100, 200 and 300 days out gives Bechstein, Kawai, Yamaha; the date button
        // cycles through four orders in all.
        shownAndKept(l, R.id.sorttuningdate_imageView, R.drawable.sort_up, "Bechstein A", "Kawai K3", "Yamaha U1");
        assertEquals(1f, alpha(l, R.id.nexttuningdate_textView), 0);
        l.pressSortLastTuningButton(null);   // next tuning, latest first
        shownAndKept(l, R.id.sorttuningdate_imageView, R.drawable.sort_down, "Yamaha U1", "Kawai K3", "Bechstein A");
        l.pressSortIndexButton(null);
        // Index descending puts the last stored piano first: 3 Yamaha, 2 Bechstein, 1 Kawai.
        shownAndKept(l, R.id.pianoindex_imagebutton, R.drawable.sort_down, "Yamaha U1", "Bechstein A", "Kawai K3");
    }

    @Test
    public void quickSearchAndPanelCloseHelpAndCloseScreen() {
        PianoListActivity l = openList(threePianos(NOW + 100 * DAY));
        l.pressSearchButton(null);
        SearchView sv = l.findViewById(R.id.quickSearchPianoView);
        assertEquals(View.VISIBLE, sv.getVisibility());
        // Lowercase "anna" still finds owner Anna; submitting the query filters the rows.
        sv.setQuery("anna", true);
        assertEquals(Arrays.asList("Yamaha U1"), rows(l));
        // Clearing the query and collapsing the view brings back all three rows and hides the
        // search view.
        sv.setQuery("", false);
        sv.setIconified(true);
        assertEquals(3, rows(l).size());
        assertEquals(View.GONE, sv.getVisibility());
        l.pressSearchButton(null);
        // The second press moves from quick search to the search panel, as the date-search test
        // confirms.
        l.pressSearchButton(null);
        l.pressCloseActivity(null);   // leaves the search panel first
        assertEquals(View.GONE, l.findViewById(R.id.group_searchview).getVisibility());
        assertFalse(l.isFinishing());
        l.pressShowHelp(null);
        // The list's help request carries type 7.
        assertEquals(7, shadowOf(l).getNextStartedActivity().getIntExtra("help type", 0));
        l.pressCloseActivity(null);
        assertTrue(l.isFinishing());
    }

    @Test
    public void searchPanelFindsByTuningDates() {
        PianoListActivity l = openList(threePianos(NOW + 100 * DAY));
        l.pressSearchButton(null);
        l.pressSearchButton(null);
        assertEquals(View.VISIBLE, l.findViewById(R.id.group_searchview).getVisibility());
        l.findViewById(R.id.button_from_lasttuning).performClick();
        // From 60 days ago: Bechstein (10 days) and Yamaha (50) qualify, and Kawai (400) does not.
        pickDate(NOW - 60 * DAY);
        l.pressSearchLastTuningDateButton(null);
        assertEquals(Arrays.asList("Bechstein A", "Yamaha U1"), rows(l));   // newest first
        l.findViewById(R.id.button_to_nexttuning).performClick();
        // Up to 250 days ahead keeps Kawai (200) and Bechstein (100) and drops Yamaha (300). Kawai
        // is back, so this search does not keep the earlier last-tuning filter.
        pickDate(NOW + 250 * DAY);
        l.pressSearchNextTuningDateButton(null);
        assertEquals(Arrays.asList("Kawai K3", "Bechstein A"), rows(l));
    }

    @Test
    public void searchPanelFindsByYearsUntunedMonthsAndSchedule() {
        PianoListActivity l = openList(threePianos(NOW + 3 * DAY));
        l.pressShowAllPianosButton(null);
        l.pressSelectFromYearButton(null);
        // The year picker counts from 1900, so index 2010 - 1900 = 110 selects 2010.
        pick(2010 - 1900);   // "to" stays at this year, as its button shows
        l.pressSearchManufactureButton(null);
        // Of 2015, 2001 and 1985, only Kawai's 2015 falls between 2010 and this year.
        assertEquals(Arrays.asList("Kawai K3"), rows(l));
        l.pressShowScheduledPianoButton(null);   // the pianos due, whatever years were searched
        assertEquals(Arrays.asList("Bechstein A"), rows(l));
        l.pressSearchUntunedPianosButton(null);
        // Picker index 1 means 12 months; only Kawai, last tuned 400 days ago, has gone that long.
        pick(1);
        assertEquals(l.getString(R.string.untuned_month, 12), text(l, R.id.untunedDays_button));
        assertEquals(Arrays.asList("Kawai K3"), rows(l));
        l.pressShowScheduledPianoButton(null);
        assertEquals(Arrays.asList("Bechstein A"), rows(l));
        PianoSettingsHelper.setUntunedPianoDays(1);   // none due within a day
        l.pressShowScheduledPianoButton(null);
        assertEquals(l.getString(R.string.no_scheduled_pianos), toast());
        // Zero days means no schedule is set, which gets its own notice.
        PianoSettingsHelper.setUntunedPianoDays(0);
        l.pressShowScheduledPianoButton(null);
        assertEquals(l.getString(R.string.prompt_scheduled_pianos_not_set), toast());
    }

    @Test
    public void tuneAndResultsOfTheSelectedPiano() {
        PianoListActivity l = openList(threePianos(NOW + 100 * DAY));
        l.pressTuningButton(null);
        assertEquals(l.getString(R.string.no_piano_is_selected), toast());
        // Kawai has no tuning curve yet, so tuning asks first; confirming opens the tuning screen.
        select(l, 0);
        l.pressTuningButton(null);
        assertEquals(l.getString(R.string.piano_has_not_tuning_curve), message());
        press(AlertDialog.BUTTON_POSITIVE);
        started(l, TuningActivity.class);
        // There is no result yet, so the result button is dimmed.
        assertEquals(0.2f, alpha(l, R.id.tuningresult_imageButton), 0);
        l.pressShowTuningResultButton(null);
        assertEquals(l.getString(R.string.no_tuning_results), toast());
        // detectA4 stores a result for the current piano, and after the reload the list shows the
        // button as available.
        PianoSettingsActivityTest.detectA4();
        onStart(l);
        assertEquals(1f, alpha(l, R.id.tuningresult_imageButton), 0);
        l.pressShowTuningResultButton(null);
        started(l, TuningCurveChartActivity.class);
    }

    @Test
    public void editOpensSettingsAndTheListShowsTheChange() {
        PianoListActivity l = openList(threePianos(NOW + 100 * DAY));
        select(l, 2);
        l.pressSetPianoButton(null);
        PianoSettingsActivity s = next(l, PianoSettingsActivity.class);
        s.pressEditPianoButton(null);
        set(s, R.id.autoCompleteTextView_model, "U3");
        // pressStartTuning confirms and saves the edit. The reload keeps Yamaha in third place
        // with the new model.
        s.pressStartTuning(null);
        s.pressCloseActivityBtn(null);
        onStart(l);
        assertEquals(Arrays.asList("Kawai K3", "Bechstein A", "Yamaha U3"), rows(l));
    }

    @Test
    public void callOwnerDialsTheNumber() {
        MainActivity main = threePianos(NOW + 100 * DAY);
        // A fourth piano with no phone number; it is row 3 in the list that opens.
        piano("Petrof", "P1", "", "", -1, 0, 0);
        PianoListActivity l = openList(main);
        select(l, 1);
        l.pressTelephoneButton(null);
        // Row 1 is Bechstein, so the dial intent carries its number, 222.
        Intent dial = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:222", dial.getDataString());
        select(l, 3);
        // With no phone number the button is dimmed, and pressing it only shows a notice.
        assertEquals(0.2f, alpha(l, R.id.telephone_imageButton), 0);
        l.pressTelephoneButton(null);
        assertEquals(l.getString(R.string.no_telephone), toast());
    }

    @Test
    public void addNewOrClonePiano() {
        PianoListActivity l = openList(threePianos(NOW + 100 * DAY));
        l.pressAddPianoButton(null);   // nothing selected: a new piano at once
        assertEquals(2, shadowOf(l).getNextStartedActivity().getIntExtra("new piano", 0));
        select(l, 0);
        // With a piano selected a dialog asks first. The negative button starts a clone, sent as
        // new piano type 3; the clone test in PianoSettingsActivityTest shows it keeps the model.
        l.pressAddPianoButton(null);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, shadowOf(l).getNextStartedActivity().getIntExtra("new piano", 0));
        l.pressAddPianoButton(null);
        // The positive button opens a blank new piano. With no model entered, its row reads as the
        // brand alone.
        press(AlertDialog.BUTTON_POSITIVE);
        PianoSettingsActivity s = next(l, PianoSettingsActivity.class);
        set(s, R.id.autoCompleteTextView_brand, "Steinway");
        s.pressStartTuning(null);
        s.pressCloseActivityBtn(null);
        onStart(l);
        assertTrue(rows(l).contains("Steinway"));
    }

    @Test
    public void only100PianosUnlessPaid() {
        // Purchase state is static, so it is cleared here and again in finally for the tests that
        // follow.
        PianoSettingsHelper.mPurchased = false;
        MainActivity main = startMain();
        // Exactly 100 pianos reach the unpaid limit.
        for (int i = 0; i < 100; i++)
            piano("Brand" + i, "", "", "", -1, 0, 0);
        PianoListActivity l = openList(main);
        l.pressAddPianoButton(null);
        assertEquals(l.getString(R.string.can_not_add_more_piano_when_no_purchase), message());
        press(AlertDialog.BUTTON_POSITIVE);
        PianoSettingsActivity s = next(l, PianoSettingsActivity.class);   // refused: shows the current piano
        assertEquals(s.getString(R.string.start_tuning), text(s, R.id.starttuning_button));
        // The refused piano was not stored; the count stays at 100.
        assertEquals(100, TxCorePipe.txCore.getInstrumentCount((short) 0)[0]);
        try {
            // Simulates an owned full-function purchase. Restarting the main screen lets the app
            // read it, after which adding goes straight to a new piano.
            Iap.setOwnedPurchaseForTest("{\"productId\":\"FULL_FUNCTION\",\"purchaseState\":0}");
            l = openList(restart(main));
            l.pressAddPianoButton(null);
            assertEquals(2, shadowOf(l).getNextStartedActivity().getIntExtra("new piano", 0));
        } finally {
            Iap.setOwnedPurchaseForTest(null);
            PianoSettingsHelper.mPurchased = false;
        }
    }
}
