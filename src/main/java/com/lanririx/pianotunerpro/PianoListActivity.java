/*
 * Shows the pianos held by PianoListHelper in a ListView and lets the user sort them, filter them
 * and act on the selected one. Sorting goes through _reorderPianoList and filtering through
 * _searchPiano, which packs the chosen criteria into one mHelper.setPianoBrand call. Both end in
 * _setPianoList, which copies mHelper's array into pianolist, builds a new adapter and dims or
 * enables the action buttons from the selection index. Search criteria live in activity fields
 * filled by four date dialogs and three wheel pickers, and searchType decides which of them
 * _searchPiano reads. Buttons that open the settings screen set modifiedPianoList, so the list is
 * reread when onStart runs on return.
 */
package com.lanririx.pianotunerpro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lanririx.txcorelib.TxCore;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PianoListActivity extends AppCompatActivity {

    /**
     * Sort-direction arrows for the piano, contact and tuning-date columns; _reorderPianoList sets
     * each to sort_up, sort_down or sort_dis.
     */
    ImageView pianoImageView;
    ImageView contactImageView;
    ImageView tuningdateImageView;


    /**
     * Shows the scheduled-days setting from PianoSettingsHelper, set once in onCreate: the "not
     * set" text when the value is zero, otherwise the day count.
     */
    private Button scheduleDaysBtn;
    /**
     * Built in _initUntunedMonthsPicker during onStart, so it is null until the first onStart has
     * run.
     */
    private OptionsPickerView untunedMonthsPickerView;
    private Button untunedMonthsBtn;

    /**
     * Each of these four buttons shows and edits one date bound of a search, with text formatted
     * by dateFormat.
     */
    private Button fromLastTuningBtn;
    private Button toLastTuningBtn;
    private Button fromNextTuningBtn;
    private Button toNextTuningBtn;
    /**
     * Labels for the chosen manufacture years; the year pickers set their text.
     */
    private Button fromPianoYearBtn;
    private Button toPianoYearBtn;

    SearchView quickSearchView;


    /**
     * Besides showing column headers, these two views act as the tuning-date sort indicator: the
     * one at full alpha marks the date that the sort used.
     */
    TextView lastTuningDateTextView;
    TextView nextTuningDateTextView;

    /**
     * Shows the total number of pianos in the database; set in onStart.
     */
    TextView allPianoNum;

    ImageButton quickSearchButton;    //快速搜索按钮。
    ImageButton setPianoButton;     //设置钢琴按钮（点击当前选中单元）。
    ImageButton telephoneButton;    //呼叫电话按钮。
    ImageButton showTuningResultButton; //查看测音结果按钮。

    Group searchViewGroup;      //搜索钢琴视图组。

    Group topOperationsGroup;   //顶部操作按钮组。


    Button startTuningButton;
    Button sortPianoButton;
    Button sortContactButton;
    Button sortTuningdateButton;
    ImageButton indexImageButton;


    private static final String TAG = "钢琴列表 Activity：";

    /**
     * With a start and step of 6 and the loop limit of 36 in _setPickerViewContentList, the
     * untuned picker offers 6, 12, 18, 24, 30 and 36 months.
     */
    private static final int StartMonths = 6;      //选择未调琴最短月份数。
    private static final int MonthsStep = 6;      //选择未调琴步长。



    /**
     * The year pickers turn an index back into a year by adding this value, so both year lists
     * must begin at this year.
     */
    private static final int StartYear = 1900;  //选择最早制造年份。


    //——————————————————————var variables——————————————————————
    Date searchLastTuningFromDate = new Date(0);
    Date searchLastTuningToDate = new Date(0);
    Date searchNextTuningFromDate = new Date(0);
    Date searchNextTuningToDate = new Date(0);
    /**
     * Set by the year pickers; after onStart both hold the current year.
     */
    int searchFromYear;
    int searchToYear;

    /**
     * Selects which of the criteria fields _searchPiano reads; it starts at noCondition, so no
     * filter applies until the user picks a search.
     */
    int searchType = noCondition;
    public static final int byKeyWord = 0;
    public static final int byLastTuningDate = 1;
    public static final int byNextTuningDate = 2;
    public static final int byUntunedDuration = 3;
    public static final int byManufactureYear = 4;
    public static final int noCondition = 5;
    /**
     * Months chosen in the untuned picker; read only by the byUntunedDuration case of _searchPiano
     * and 0 until a choice is made.
     */
    int untunedMonths = 0;


    //——————————————————————private variables——————————————————————
    private PianoListHelper mHelper = new PianoListHelper();
    /**
     * Backing list for the adapter; _setPianoList clears and refills this same object and hands it
     * to each new adapter.
     */
    private List<TxCore.JTXPianoListItem> pianolist = new ArrayList<TxCore.JTXPianoListItem>();
    ListView listView;
    /**
     * Updated by the scroll listener with the list's first visible row.
     */
    int oldVisibleItem = 0;     //列表中第一个可见项。

    //准备选择器内容。
    private ArrayList<String> fromPianoYearList = new ArrayList<>();
    private OptionsPickerView fromPianoYearPickerView;
    private ArrayList<String> toPianoYearList = new ArrayList<>();
    private OptionsPickerView toPianoYearPickerView;
    private ArrayList<String> untunedMonthsList = new ArrayList<>();

    /**
     * Short, locale-dependent date format used for the date button labels.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Shared scratch calendar: all four date dialogs and _setPickerViewContentList write to it, so
     * its value is whatever the last of them set.
     */
    Calendar curCalendar = Calendar.getInstance(Locale.getDefault());

    /**
     * Set by pressSetPianoButton and _addPiano before the settings screen opens, and cleared by
     * _setPianoList once the list has been reset.
     */
    boolean modifiedPianoList = false;  //当数据库中的钢琴改变时，需要重新读取钢琴列表。

    /**
     *  Be called when the activity is starting.
     *  This is where most initialization should go: calling setContentView(int) to inflate viewsand hooking views UI to code.
     * @param savedinstancestate: If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedinstancestate) {
        super.onCreate(savedinstancestate);
        setContentView(R.layout.activity_piano_list);
        // requireNonNull throws if the theme provides no support action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Loads the full list into the helper before any view or adapter reads from it.
        mHelper.initPianoList();

        searchViewGroup = findViewById(R.id.group_searchview);
        topOperationsGroup = findViewById(R.id.group_top_operations);

        allPianoNum = findViewById(R.id.allpianonum_textView);
        setPianoButton = findViewById(R.id.setpiano_imageButton);
        telephoneButton = findViewById(R.id.telephone_imageButton);
        showTuningResultButton = findViewById(R.id.tuningresult_imageButton);


        startTuningButton = findViewById(R.id.start_tuning_button);

        scheduleDaysBtn = findViewById(R.id.scheduedDays_button);

        sortPianoButton = findViewById(R.id.button_sortpiano);
        sortContactButton = findViewById(R.id.button_sortcontact);
        sortTuningdateButton = findViewById(R.id.button_sorttuningdate);

        indexImageButton = findViewById(R.id.pianoindex_imagebutton);
        pianoImageView = findViewById(R.id.sortpiano_imageView);
        contactImageView = findViewById(R.id.sortcontact_imageView);
        tuningdateImageView = findViewById(R.id.sorttuningdate_imageView);

        lastTuningDateTextView = findViewById(R.id.lasttuningdate_textView);
        nextTuningDateTextView = findViewById(R.id.nexttuningdate_textView);


        quickSearchButton = findViewById(R.id.quickSearchPiano_imageButton);
        quickSearchView = findViewById(R.id.quickSearchPianoView);
        quickSearchView.setBackgroundColor(getResources().getColor(R.color.chart_background, getTheme()));
        // Closing the quick search restores the unfiltered list: reload, redisplay, hide the
        // search field and restore the normal nav bar; returning false keeps SearchView's default
        // of clearing and collapsing the field.
        quickSearchView.setOnCloseListener( new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.e(TAG, "关闭搜索框。");
                mHelper.initPianoList();
                _setPianoList();
                _showQuickSearchView(false);
                _showNavBarItems(0);
                return false;
            }
        });
        quickSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting runs a keyword search; clearFocus first takes focus off the field so
                // the keyboard goes away.
                searchType = byKeyWord;
                quickSearchView.clearFocus();
                _searchPiano();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // There is no live filtering while typing; only submitting the query searches.
                return false;
            }
        });

        ////////////////////获取SearchView自带的输入框，修改文字大小及颜色。Start////////////////////
        int id = quickSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = quickSearchView.findViewById(id);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        textView.setTextColor(getColor(R.color.item_title));
        textView.setHintTextColor(getColor(R.color.item_text));
        ////////////////////获取SearchView自带的输入框，修改文字大小及颜色。End////////////////////


        listView = (ListView) findViewById(R.id.piano_listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into pianolist as given to the adapter; the helper
                // records it as the selection, the buttons are updated, and the adapter's
                // initialItem is set to -1 before the list is redrawn.
                mHelper.selectPiano(position);
                _updateUIAccordingItem(position);
                PianoListItemAdapter adapter = (PianoListItemAdapter)listView.getAdapter();
                adapter.initialItem = -1;
                adapter.notifyDataSetChanged();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {//listview滑动过程中的回调
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps the index of the first visible row as the list scrolls.
                oldVisibleItem = firstVisibleItem;
            }
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }
        });

        // Each of the four date bounds starts at the current moment, so every button first shows
        // today's date.
        searchLastTuningFromDate = new Date();
        fromLastTuningBtn = findViewById(R.id.button_from_lasttuning);
        fromLastTuningBtn.setText(dateFormat.format(searchLastTuningFromDate));
        fromLastTuningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the stored date when it is not epoch zero, otherwise on
                // whatever curCalendar last held.
                if (searchLastTuningFromDate.getTime() != 0) {
                    curCalendar.setTime(searchLastTuningFromDate);
                }
                // Only year, month and day are written into curCalendar, so the stored bound keeps
                // curCalendar's existing time of day; DatePicker months are 0-based like
                // Calendar.MONTH, so they pass straight through.
                DatePickerDialog dialog = new DatePickerDialog(PianoListActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        curCalendar.set(Calendar.YEAR, year);
                        curCalendar.set(Calendar.MONTH, month);
                        curCalendar.set(Calendar.DAY_OF_MONTH, day);
                        searchLastTuningFromDate = curCalendar.getTime();
                        fromLastTuningBtn.setText(dateFormat.format(searchLastTuningFromDate));

                    }
                }, curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), curCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        // Same pattern as the lower last-tuning bound, for the upper last-tuning bound.
        searchLastTuningToDate = new Date();
        toLastTuningBtn = findViewById(R.id.button_to_lasttuning);
        toLastTuningBtn.setText(dateFormat.format(searchLastTuningToDate));
        toLastTuningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchLastTuningToDate.getTime() != 0) {
                    curCalendar.setTime(searchLastTuningToDate);
                }
                DatePickerDialog dialog = new DatePickerDialog(PianoListActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        curCalendar.set(Calendar.YEAR, year);
                        curCalendar.set(Calendar.MONTH, month);
                        curCalendar.set(Calendar.DAY_OF_MONTH, day);
                        searchLastTuningToDate = curCalendar.getTime();
                        toLastTuningBtn.setText(dateFormat.format(searchLastTuningToDate));

                    }
                }, curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), curCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        // Same pattern again, for the lower next-tuning bound.
        searchNextTuningFromDate = new Date();
        fromNextTuningBtn = findViewById(R.id.button_from_nexttuning);
        fromNextTuningBtn.setText(dateFormat.format(searchNextTuningFromDate));
        fromNextTuningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchNextTuningFromDate.getTime() != 0) {
                    curCalendar.setTime(searchNextTuningFromDate);
                }
                DatePickerDialog dialog = new DatePickerDialog(PianoListActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        curCalendar.set(Calendar.YEAR, year);
                        curCalendar.set(Calendar.MONTH, month);
                        curCalendar.set(Calendar.DAY_OF_MONTH, day);
                        searchNextTuningFromDate = curCalendar.getTime();
                        fromNextTuningBtn.setText(dateFormat.format(searchNextTuningFromDate));

                    }
                }, curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), curCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        // Same pattern again, for the upper next-tuning bound.
        searchNextTuningToDate = new Date();
        toNextTuningBtn = findViewById(R.id.button_to_nexttuning);
        toNextTuningBtn.setText(dateFormat.format(searchNextTuningToDate));
        toNextTuningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchNextTuningToDate.getTime() != 0) {
                    curCalendar.setTime(searchNextTuningToDate);
                }
                DatePickerDialog dialog = new DatePickerDialog(PianoListActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        curCalendar.set(Calendar.YEAR, year);
                        curCalendar.set(Calendar.MONTH, month);
                        curCalendar.set(Calendar.DAY_OF_MONTH, day);
                        searchNextTuningToDate = curCalendar.getTime();
                        toNextTuningBtn.setText(dateFormat.format(searchNextTuningToDate));

                    }
                }, curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), curCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        // These buttons get their text later, when onStart builds the year pickers.
        fromPianoYearBtn = findViewById(R.id.button_from_year);
        toPianoYearBtn = findViewById(R.id.button_to_year);


        untunedMonthsBtn = findViewById(R.id.untunedDays_button);

        int schedulepianoDays = PianoSettingsHelper.getUntunedPianoDays();
        if (schedulepianoDays == 0) {
            scheduleDaysBtn.setText(getString(R.string.not_setted));
        }
        else {
            scheduleDaysBtn.setText(getString(R.string.in_days, schedulepianoDays));
        }

        // With every flag false, the helper gets an all-false request and _reorderPianoList takes
        // its final branch: an ascending index arrow, then the list is shown.
        _reorderPianoList(false, false, false, false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rereads the list each time the screen becomes visible, which picks up changes made on
        // the settings screen when modifiedPianoList is set.
        _setPianoList();
        allPianoNum.setText(getString(R.string.all_piano_num, mHelper.getDatabasePianos()));
        // Each return to the screen closes the search panel and restores the normal nav bar.
        _showSearchPianoView(false);
        _showNavBarItems(0);

        // Contents must be filled before the pickers are built, because each picker indexes its
        // list; rebuilding on every start resets both years to the current year and the untuned
        // picker to its first entry.
        _setPickerViewContentList();
        _initFromPianoYearPicker();
        _initToPianoYearPicker();
        _initUntunedMonthsPicker();

    }

    /**
     * With the search panel open, close hides the panels instead of leaving; otherwise user
     * settings are stored before the activity finishes with a slide-in-left animation.
     */
    public void pressCloseActivity(View view) {
        if (searchViewGroup.getVisibility() == View.VISIBLE) {
            _showSearchPianoView(false);
            _showQuickSearchView(false);
            _showNavBarItems(0);
        }
        else {
            PianoSettingsHelper.storeUserSettings();    //保存用户设置。
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, 0);
        }
    }

    /**
     * Returns the field's raw text with no trimming; it can be empty.
     */
    private String _getQuickSearchText() {
        int id = quickSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = quickSearchView.findViewById(id);

        String keywords = textView.getText().toString();

        return keywords;
    }

    /**
     * Rebuilds the display from the helper: optional reset, copy into pianolist, new adapter,
     * scroll to the selection, update the buttons.
     */
    private void _setPianoList() {
        // Resets the helper's list with three false flags after the settings screen may have
        // changed the database; clearing the flag makes this happen once per change.
        if (modifiedPianoList) {
            mHelper.resetPianoList(false, false, false);
            modifiedPianoList = false;
        }
        // The helper's array is copied into the existing list, and a new adapter is created on
        // each call with the current selection index.
        pianolist.clear();
        TxCore.JTXPianoListItem[] pianos = mHelper.getPianoList();
        Collections.addAll(pianolist, pianos);
        int selectIndex = mHelper.getSelectIndex();
        Log.i(TAG, "钢琴数量=" + pianolist.size());
        PianoListItemAdapter adapter = new PianoListItemAdapter(
                this,
                R.layout.layout_piano_list_item,
                pianolist,
                selectIndex);
        listView.setAdapter(adapter);
        // A negative index means nothing is selected, so the list is only scrolled when a piano is
        // selected.
        if (selectIndex >= 0) {
            listView.setSelection(selectIndex);
        }
        // A negative index dims all four action buttons.
        _updateUIAccordingItem(selectIndex);
    }


    /**
     * Two-step toggle: the first press opens the quick search field; a press while it is visible
     * swaps it for the full search panel and nav state 2.
     */
    public void pressSearchButton(View view) {
        if (quickSearchView.getVisibility() == View.VISIBLE) {
            _showQuickSearchView(false);
            _showSearchPianoView(true);
            _showNavBarItems(2);
        }
        else {
            _showQuickSearchView(true);
        }
    }

    private void _showQuickSearchView(boolean show) {
        if (show) {
            // setIconified(false) expands the field. The top buttons become INVISIBLE, so they
            // keep their space, and the search icon turns into the menu icon, which a second press
            // uses to open the full panel.
            quickSearchView.setIconified(false);
            quickSearchView.setVisibility(View.VISIBLE);
            topOperationsGroup.setVisibility(View.INVISIBLE);
            quickSearchButton.setImageResource(R.drawable.menu);
        }
        else {
            quickSearchView.setVisibility(View.GONE);
            topOperationsGroup.setVisibility(View.VISIBLE);
            quickSearchButton.setImageResource(R.drawable.search);
            // Focus is cleared on both the SearchView and its inner field, and the keyboard is
            // hidden using the inner field's window token.
            quickSearchView.clearFocus();
            //隐藏键盘。
            int id = quickSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView textView = quickSearchView.findViewById(id);
            textView.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow (textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void _showSearchPianoView(boolean show) {
        if (show) {
            searchViewGroup.setVisibility(View.VISIBLE);
        }
        else {
            searchViewGroup.setVisibility(View.GONE);
        }
    }
    /**
     * Alpha 0.2 marks a button as unavailable and 1.0 as available. pressTuningButton checks
     * startTuningButton's alpha against 1.0 to decide whether a piano is selected, so these values
     * must stay in step. The buttons remain clickable, so the other handlers make their own
     * checks.
     */
    private void _updateUIAccordingItem(int selectIndex) {
        if (selectIndex < 0) {
            startTuningButton.setAlpha(0.2f);
            setPianoButton.setAlpha(0.2f);
            telephoneButton.setAlpha(0.2f);
            showTuningResultButton.setAlpha(0.2f);
        }
        else {
            startTuningButton.setAlpha(1.0f);
            setPianoButton.setAlpha(1.0f);
            // With a selection, the phone button depends on the helper having a number, and the
            // result button depends on the setting that allows showing detect results.
            if (mHelper.hasTelephone()) {
                telephoneButton.setAlpha(1.0f);
            }
            else {
                telephoneButton.setAlpha(0.2f);
            }
            if (PianoSettingsHelper.enableShowDetectResult()) {
                showTuningResultButton.setAlpha(1.0f);
            }
            else {
                showTuningResultButton.setAlpha(0.2f);
            }
        }
    }
    /**
     * Builds one filter call. Every bound starts at 0 and the keyword at empty, and only the
     * criteria that searchType names are filled in; noCondition matches no case, so it sends every
     * value at its default.
     */
    private void _searchPiano() {
        Date fromLastDate = new Date(0);
        Date toLastDate = new Date(0);
        Date fromNextDate = new Date(0);
        Date toNextDate = new Date(0);
        String keywords = "";
        int fromYear = 0;
        int toYear = 0;

        switch (searchType) {
            case byLastTuningDate:
                // Orders each pair so the lower bound comes first: a from date later than the to
                // date is swapped. Equal dates take the else branch, which gives the same values.
                if (searchLastTuningFromDate.before(searchLastTuningToDate)) {
                    fromLastDate = searchLastTuningFromDate;
                    toLastDate = searchLastTuningToDate;
                }
                else {
                    fromLastDate = searchLastTuningToDate;
                    toLastDate = searchLastTuningFromDate;
                }
                break;
            case byNextTuningDate:
                if (searchNextTuningFromDate.before(searchNextTuningToDate)) {
                    fromNextDate = searchNextTuningFromDate;
                    toNextDate = searchNextTuningToDate;
                }
                else {
                    fromNextDate = searchNextTuningToDate;
                    toNextDate = searchNextTuningFromDate;
                }
                break;
            case byUntunedDuration:
                // Gives only an upper bound on the last tuning date. For example, with month index
                // 2 and untunedMonths 6, MONTH is set to -4, which the lenient Calendar turns into
                // index 8 of the previous year; one day is then taken off, and day 0 rolls back
                // into the previous year.
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - untunedMonths);
                cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) - 1);   //设置为限定月份数的昨天。
                toLastDate = cal.getTime();
                break;
            case byManufactureYear:
                // The year bounds are passed as chosen; unlike the dates, they are not swapped
                // when from is greater than to.
                fromYear = searchFromYear;
                toYear = searchToYear;
                break;
            case byKeyWord:
                keywords = _getQuickSearchText();
                Log.i(TAG, "关键字=" + keywords);
        }

        // The first three arguments are always empty here; dates go in as epoch milliseconds, so
        // unused bounds are 0. The list is then redisplayed with the normal nav bar.
        mHelper.setPianoBrand("", "", "", keywords, fromLastDate.getTime(), toLastDate.getTime(),
                fromNextDate.getTime(), toNextDate.getTime(), fromYear, toYear);
        _setPianoList();
        _showNavBarItems(0);

    }
    //0：正常钢琴列表；1：快速搜索；其它：搜索钢琴界面。
    private void _showNavBarItems(int itemsState) {
        // Java matches case 1 wherever it sits in the switch, so only values other than 0 and 1
        // reach the default branch, which this class uses with 2.
        switch (itemsState) {
            case 0:
                findViewById(R.id.listclose_imageButton).setVisibility(View.VISIBLE);
                findViewById(R.id.quickSearchPiano_imageButton).setVisibility(View.VISIBLE);
                TextView listTitle = findViewById(R.id.pianolisttitle_textView);
                listTitle.setText(R.string.piano_list);
                break;
            default:
                findViewById(R.id.listclose_imageButton).setVisibility(View.VISIBLE);
                findViewById(R.id.quickSearchPiano_imageButton).setVisibility(View.INVISIBLE);
                TextView searchTitle = findViewById(R.id.pianolisttitle_textView);
                searchTitle.setText(R.string.search_piano);
                break;
            case 1:
                // Quick-search state: the field is shown and both the close button and the title
                // are hidden.
                _showQuickSearchView(true);
                findViewById(R.id.listclose_imageButton).setVisibility(View.INVISIBLE);
                findViewById(R.id.quickSearchPiano_imageButton).setVisibility(View.VISIBLE);
                TextView keyListTitle = findViewById(R.id.pianolisttitle_textView);
                keyListTitle.setVisibility(View.INVISIBLE);
                break;
        }
    }

    //——————————————————————点击序号排列屏幕上的钢琴。——————————————————————
    public void pressSortIndexButton(View view) {
        // Each sort button sets exactly one flag; pressing the same button again lets the helper
        // change the order, and the returned mode drives the icons.
        _reorderPianoList(false, false, false, true);
    }

    //——————————————————————点击钢琴型号排列屏幕上的钢琴。——————————————————————
    public void pressSortPianoButton(View view) {
        _reorderPianoList(false, true, false, false);
    }

    //——————————————————————点击客户按钮排列屏幕上的钢琴。——————————————————————
    public void pressSortOwnerButton(View view) {
        _reorderPianoList(true, false, false, false);
    }

    /**
     * The helper rotates through several tuning-date modes, and _reorderPianoList reads both the
     * direction and the column from the returned mode.
     */
    public void pressSortLastTuningButton(View view) {
        _reorderPianoList(false, false, true, false);
    }




    /**
     * Sorts through the helper, then updates one column's arrow and alpha to match. The index flag
     * is checked first, and the final branch handles the all-false call from onCreate.
     */
    private void _reorderPianoList(boolean byOwner, boolean byPiano, boolean byTuningDate, boolean byIndex) {
        ////////////////////获得重排后列表。////////////////////
        int sortType = mHelper.orderListByOwner(byOwner, byPiano, byTuningDate, byIndex, true);

//——————————————————————刷新UI。——————————————————————
        if (byIndex) {  //按序号排序。
            if (sortType == 1) {    //按序号从大到小排列。
                indexImageButton.setImageResource(R.drawable.sort_down);
            }
            else {  //按序号从小到大排列。
                indexImageButton.setImageResource(R.drawable.sort_up);
            }
            pianoImageView.setImageResource(R.drawable.sort_dis);
            contactImageView.setImageResource(R.drawable.sort_dis);
            tuningdateImageView.setImageResource(R.drawable.sort_dis);

            // Columns not used for this sort are dimmed to 0.6, and the active column is at 1.0.
            sortPianoButton.setAlpha(0.6f);
            sortContactButton.setAlpha(0.6f);
            lastTuningDateTextView.setAlpha(0.6f);
            nextTuningDateTextView.setAlpha(0.6f);
        }
        else if (byOwner) { //按客户
            if (sortType == 1) {    //按客户从大到小排列。
                contactImageView.setImageResource(R.drawable.sort_down);
            }
            else {  //按客户从小到大排列。
                contactImageView.setImageResource(R.drawable.sort_up);
            }
            indexImageButton.setImageResource(R.drawable.sort_dis);
            pianoImageView.setImageResource(R.drawable.sort_dis);
            tuningdateImageView.setImageResource(R.drawable.sort_dis);


            sortPianoButton.setAlpha(0.6f);
            sortContactButton.setAlpha(1.0f);
            lastTuningDateTextView.setAlpha(0.6f);
            nextTuningDateTextView.setAlpha(0.6f);
        }
        else if (byPiano) { //按钢琴型号
            if (sortType == 1) {    //按型号从大到小排列。
                pianoImageView.setImageResource(R.drawable.sort_down);
            }
            else {  //按型号从小到大排列。
                pianoImageView.setImageResource(R.drawable.sort_up);
            }
            indexImageButton.setImageResource(R.drawable.sort_dis);
            contactImageView.setImageResource(R.drawable.sort_dis);

            tuningdateImageView.setImageResource(R.drawable.sort_dis);

            sortPianoButton.setAlpha(1.0f);
            sortContactButton.setAlpha(0.6f);
            lastTuningDateTextView.setAlpha(0.6f);
            nextTuningDateTextView.setAlpha(0.6f);
        }
        else if (byTuningDate) {    //按调音日期。
            // sortType is the mode after the rotation, so 2 or 0 means the list was just sorted
            // descending and anything else ascending. The next test uses 1 or 2 to highlight the
            // last tuning date column and anything else the next tuning date column.
            if (sortType == 2 || sortType == 0) {    //按调音日期从大到小排列。
                tuningdateImageView.setImageResource(R.drawable.sort_down);
            }
            else {  //按调音日期从小到大排列。
                tuningdateImageView.setImageResource(R.drawable.sort_up);
            }
            if (sortType == 1 || sortType == 2) {
                lastTuningDateTextView.setAlpha(1.0f);
                nextTuningDateTextView.setAlpha(0.6f);
            }
            else {
                lastTuningDateTextView.setAlpha(0.6f);
                nextTuningDateTextView.setAlpha(1.0f);
            }
            indexImageButton.setImageResource(R.drawable.sort_dis);
            pianoImageView.setImageResource(R.drawable.sort_dis);
            contactImageView.setImageResource(R.drawable.sort_dis);


            sortPianoButton.setAlpha(0.6f);
            sortContactButton.setAlpha(0.6f);
        }
        else {
            indexImageButton.setImageResource(R.drawable.sort_up);
            pianoImageView.setImageResource(R.drawable.sort_dis);
            contactImageView.setImageResource(R.drawable.sort_dis);
            tuningdateImageView.setImageResource(R.drawable.sort_dis);

        }
        // Redisplays the list in its new order.
        _setPianoList();
    }

    public void pressTuningButton(View view) {
        // A button alpha other than 1.0 means no piano is selected; see _updateUIAccordingItem.
        if (startTuningButton.getAlpha() != 1.0f) {
            Toast toast = Toast.makeText(this, R.string.no_piano_is_selected, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // Without a tuning curve, the user must confirm first; "yes" opens tuning and "no" just
        // closes the dialog.
        if (!PianoSettingsHelper.hasTuningCurve()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.notice));
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.piano_has_not_tuning_curve));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _gotoTuningActivity();
                }
            });
            builder.setNegativeButton(getString(R.string.no), null);
            builder.show();
        }
        else {
            _gotoTuningActivity();
        }

    }

    private void  _gotoTuningActivity() {
        Intent intent = new Intent(PianoListActivity.this, TuningActivity.class);
        startActivity(intent);
    }

    /**
     * Flags the list as stale before the settings screen opens, so onStart rereads it on return.
     */
    public void pressSetPianoButton(View view) {

        modifiedPianoList = true;
        Intent intent = new Intent(PianoListActivity.this, PianoSettingsActivity.class);
        startActivity(intent);
    }

    public void pressShowTuningResultButton(View view) {
        // The same setting that lights the result button decides here whether the chart opens or a
        // notice is shown.
        if (PianoSettingsHelper.enableShowDetectResult()) {
            Intent intent = new Intent(PianoListActivity.this, TuningCurveChartActivity.class);
            startActivity(intent);
        }
        else {
            Toast toast = Toast.makeText(this, R.string.no_tuning_results, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void pressTelephoneButton(View view) {
        String telephone = mHelper.getTelephone();
        // A number that is blank after trimming counts as no number.
        if (telephone.trim().isEmpty()) {
            Toast toast = Toast.makeText(this, R.string.no_telephone, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else {
            Uri uri = Uri.parse("tel:" + telephone);//这是电话的格式。
            // ACTION_DIAL only opens the dialer with the number filled in; the user places the
            // call, so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    public void pressAddPianoButton(View view) {
        // Any value other than -1 and -2 allows adding.
        int canAdd = PianoSettingsHelper.enableAddPiano();
        // -1 and -2 each show their own notice. OK on the -1 one (database full) only closes it;
        // OK on the -2 one still opens the new-piano screen.
        if ( canAdd == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.notice));

            builder.setMessage(getString(R.string.can_not_add_more_piano));
            builder.setPositiveButton(getString(R.string.myok), null);
            builder.show();
        }
        else if (canAdd == -2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.notice));

            builder.setMessage(getString(R.string.can_not_add_more_piano_when_no_purchase));
            builder.setPositiveButton(getString(R.string.myok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _addPiano(false);
                }
            });
            builder.show();
        }
        else {
            // With a piano selected, the user can clone it or start a new one; with nothing
            // selected there is nothing to clone, so a new piano is added directly.
            int selectIndex = mHelper.getSelectIndex();
            if (selectIndex >= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.add_piano_action));
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.select_clone_or_new_piano));
                // The positive button means a new piano and the negative button means a clone.
                builder.setPositiveButton(getString(R.string.new_piano), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _addPiano(false);
                    }
                });
                builder.setNegativeButton(getString(R.string.clone), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _addPiano(true);
                    }
                });

                builder.show();
            }
            else {
                _addPiano(false);
            }
        }
    }

    public void pressShowHelp(View view) {
        Intent intent = new Intent(PianoListActivity.this, HelpActivity.class);
        // HelpActivity reads this extra to know it was opened from the piano list.
        intent.putExtra("help type", HelpActivity.fromPianoList);
        startActivity(intent);
    }
    /**
     * Marks the list as stale and opens the settings screen in new or clone mode, passed in the
     * "new piano" extra.
     */
    private void _addPiano(boolean clone) {

        modifiedPianoList = true;

        int mode = clone ? PianoSettingsHelper.ClonePiano : PianoSettingsHelper.NewPiano;    //3：克隆钢琴；2：新钢琴。
        Intent intent = new Intent(PianoListActivity.this, PianoSettingsActivity.class);
        intent.putExtra("new piano", mode);
        startActivity(intent);
    }

    /**
     * Runs a last-tuning search and closes the search panel; the three other search buttons follow
     * the same steps with their own searchType.
     */
    public void pressSearchLastTuningDateButton(View view) {
        searchType = byLastTuningDate;
        _searchPiano();
        _showSearchPianoView(false);
    }

    public void pressShowScheduledPianoButton(View view) {

        // A day count of zero means no schedule is set, so a prompt is shown instead of a search.
        int day = PianoSettingsHelper.getUntunedPianoDays();
        if (day > 0) {
            // The three true flags ask the helper for scheduled pianos, and it returns whether any
            // exist; on success the search views are closed and the list is shown.
            boolean hasScheduled = mHelper.resetPianoList(true, true, true);
            if (hasScheduled) {
                _showQuickSearchView(false);
                _showNavBarItems(0);
                _setPianoList();
                _showSearchPianoView(false);

            }
            else {
                Toast toast = Toast.makeText(this, getString(R.string.no_scheduled_pianos), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.prompt_scheduled_pianos_not_set), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void pressSearchNextTuningDateButton(View view) {
        searchType = byNextTuningDate;
        _searchPiano();
        _showSearchPianoView(false);
    }

    public void pressSearchManufactureButton(View view) {
        searchType = byManufactureYear;
        _searchPiano();
        _showSearchPianoView(false);
    }

    public void pressSearchUntunedPianosButton(View view) {
        // The picker is built in onStart, which has run before any click can reach here; choosing
        // an entry starts the search at once.
        untunedMonthsPickerView.show();

    }

    /**
     * Only stores the year; the search runs from pressSearchManufactureButton.
     */
    public void pressSelectFromYearButton(View view) {
        fromPianoYearPickerView.show();
    }

    public void pressSelectToYearButton(View view) {
        toPianoYearPickerView.show();
    }

    /**
     * noCondition sends every filter at its default through _searchPiano, and both search views
     * are closed.
     */
    public void pressShowAllPianosButton(View view) {
        searchType = noCondition;
        _searchPiano();
        _showQuickSearchView(false);
        _showSearchPianoView(false);
    }

    /////////////////设定选择器内容////////////////////
    private void _setPickerViewContentList() {
        // Called on every onStart, so the lists are cleared first to avoid duplicate entries.
        fromPianoYearList.clear();
        toPianoYearList.clear();
        untunedMonthsList.clear();
        // Resets the shared calendar to now before reading the current year.
        curCalendar.setTime(new Date());
        int curYear = curCalendar.get(Calendar.YEAR);
        // Each year list holds one entry per year from StartYear up to and including the current
        // year.
        for (int i = StartYear; i <= curYear; i++) {
            fromPianoYearList.add(String.valueOf(i));
        }
        for (int i = StartYear; i <= curYear; i++) {
            toPianoYearList.add(String.valueOf(i));
        }
        for (int i = StartMonths; i <= 36; i += MonthsStep) {
            // Entries are labels built from the untuned_month string; the listener turns an index
            // back into a number of months.
            untunedMonthsList.add(getString(R.string.untuned_month, i));
        }
    }

    /////////////////初始化最早年选择器////////////////////
    private void _initFromPianoYearPicker() {
        // Selecting a year only stores it and updates the button label; no search runs.
        fromPianoYearPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View view) {
                // The year list starts at StartYear with one entry per year, so index 0 is 1900
                // and index n is 1900 + n.
                searchFromYear = StartYear + options1;
                fromPianoYearBtn.setText(fromPianoYearList.get(options1));
            }
        }).setItemVisibleCount(8)
                .setContentTextSize(24)
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)

                .setOutSideColor(Color.TRANSPARENT)
                .build();
        fromPianoYearPickerView.setTitleText(getString(R.string.select_year));
        fromPianoYearPickerView.setNPicker(fromPianoYearList, null, null);
        // Preselects the last entry, which is the current year. The button text and the searched
        // year are set to match.
        fromPianoYearPickerView.setSelectOptions(fromPianoYearList.size() - 1);
        fromPianoYearBtn.setText(fromPianoYearList.get(fromPianoYearList.size() - 1));
        // Equals the current year, the same value as the last list entry.
        searchFromYear = StartYear + fromPianoYearList.size() - 1;
    }

    /////////////////初始化最晚年选择器////////////////////
    private void _initToPianoYearPicker() {
        // Built the same way as the "from" picker, but stores the upper year bound.
        toPianoYearPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View view) {
                // Same index-to-year mapping as the "from" picker.
                searchToYear = StartYear + options1;
                toPianoYearBtn.setText(toPianoYearList.get(options1));
            }
        }).setItemVisibleCount(8)
                .setContentTextSize(24)
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)

                .setOutSideColor(Color.TRANSPARENT)
                .build();
        toPianoYearPickerView.setTitleText(getString(R.string.select_year));
        toPianoYearPickerView.setNPicker(toPianoYearList, null, null);
        // Preselects the current year, the last entry, and sets the button and the searched year
        // to match.
        toPianoYearPickerView.setSelectOptions(toPianoYearList.size() - 1);
        toPianoYearBtn.setText(toPianoYearList.get(toPianoYearList.size() - 1));
        searchToYear = StartYear + toPianoYearList.size() - 1;
    }

    /////////////////初始化未调琴月份选择器////////////////////
    private void _initUntunedMonthsPicker() {
        // Unlike the year pickers, a selection here runs the search at once and closes every
        // search view.
        untunedMonthsPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View view) {
                // Index n maps to 6 + 6n months, so index 2 gives 18.
                untunedMonths = StartMonths + options1 * MonthsStep;
                untunedMonthsBtn.setText(untunedMonthsList.get(options1));
                searchType = byUntunedDuration;
                _searchPiano();
                _showNavBarItems(0);
                _showQuickSearchView(false);
                _showSearchPianoView(false);
            }
        }).setItemVisibleCount(8)
                .setContentTextSize(24)
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)

                .setOutSideColor(Color.TRANSPARENT)
                .build();
        untunedMonthsPickerView.setTitleText(getString(R.string.select_untuend_months));
        untunedMonthsPickerView.setNPicker(untunedMonthsList, null, null);
        // The first entry is shown as selected, but untunedMonths stays 0 until the user makes a
        // selection.
        untunedMonthsPickerView.setSelectOptions(0);
        untunedMonthsBtn.setText(untunedMonthsList.get(0));
    }

}
