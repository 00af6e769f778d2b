/*
 * Shows one piano's record, lets the user edit it one section at a time, and opens tuning, curve
 * detection, curve lists, contacts and help. onCreate reads the piano type from the launching
 * intent, initialises a PianoSettingsHelper and picks a starting edit mode. onStart copies the
 * helper's PianoEditInfo into the views and applies that mode through _setEditMode, which shows or
 * hides mask overlays and buttons. modifyPianoModel saves by collecting the views with
 * _getPianoEditInfo, checking them and writing them through the helper; several actions call it
 * first and stop if it fails.
 */
package com.lanririx.pianotunerpro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lanririx.txcorelib.TxCore;
import com.hb.dialog.myDialog.ActionSheetDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The public press methods each take a single View, the signature Android needs for click handlers
 * named in a layout's onClick attribute; none of them is registered as a listener in this class's
 * code.
 */
public class PianoSettingsActivity extends AppCompatActivity {
    /**
     * Intent extra key for the piano type. onCreate reads it with getIntExtra, and a missing extra
     * counts as PianoSettingsHelper.CurPiano.
     */
    public static final String SetPianoType = "new piano";
    /**
     * The four edit modes. None keeps every section masked. NewPiano unmasks piano and contact
     * info together. PianoInfo and ContactInfo each unmask only their own section. Only None
     * allows deleting the piano or leaving by the close button.
     */
    public static final int EditType_None = 0;
    public static final int EditType_NewPiano = 1;
    public static final int EditType_PianoInfo = 2;
    public static final int EditType_ContactInfo = 3;

    /**
     * The brand and contact suggestions come from the helper's history in onCreate. The model
     * suggestions are rebuilt from the brand text, both when the brand field loses focus and when
     * the stored record is shown.
     */
    private AutoCompleteTextView brandACEditText, modelACEditText, contactACEditText;

    private Button startTuningButton, pianoTypeBtn;

    private ImageButton rewindButton, showTuningResultButton;
    private ImageButton editPianoButton;
    private ImageButton editContactButton;
    private ImageButton closeActivityButton, helpButton;
    private ConstraintLayout editTuningMemoLayout;
    private EditText memoEditText;
    private ImageButton importButton, callButton;
    private TextView activityTitleTextView;
    private EditText pidEditText;
    private EditText yearEditText;
    private EditText locationEditText;
    private EditText phoneEditText;
    private TextView tuningMemoTextView;
    /**
     * Package-private, unlike the other views. Each opens a DatePickerDialog, and its label is
     * rewritten by _showTuningDate.
     */
    Button nextTuningBtn, lastTuningBtn;
    private Button stdFreqBtn;
    private TextView tuningCurveNameTextView, tuningCurveCommentTextView;

    /**
     * Overlay views that lock the section beneath them. _setEditMode shows the piano and contact
     * masks to lock both. _enableEdit hides only the masks of the sections being edited and always
     * shows the tuning-settings mask.
     */
    private View pianoInfoMaskView, contactMaskView, tuningSettingsMaskView;

    private OptionsPickerView stdFreqPickerView;

    private OptionsPickerView pianoTypePickerView;

    /**
     * The picker's first column: the strings "400" to "460" (61 entries). The entry at index i
     * stands for i + Min_Std_Freq Hz.
     */
    private ArrayList<String> stdFreqList = new ArrayList<>();
    /**
     * The picker's second column: the strings "0" to "9" (10 entries). These are the tenths of a
     * hertz added to the first column.
     */
    private ArrayList<String> stdFreqList1 = new ArrayList<>();//小数点后一位数字

    /**
     * The piano type is the index into this list: 0 vertical, 1 grand, in the order
     * setPickerViewContentList adds them. The same index is passed to setPianoType and read back
     * by _getCurSelPianoType.
     */
    private ArrayList<String> pianoTypeList = new ArrayList<>();

    /**
     * These bounds give the frequency picker's range. The picker index is the whole-hertz value
     * minus Min_Std_Freq, so 440 Hz maps to index 40.
     */
    private static final int Min_Std_Freq = 400;
    private static final int Max_Std_Freq = 460;

    /**
     * The per-screen helper, used for the record, history and saving. Other helper calls in this
     * class are static and go through the class name.
     */
    private PianoSettingsHelper mPianoHelper = new PianoSettingsHelper();

    private static final String TAG = "钢琴设置";
    /**
     * Request code passed to startActivityForResult for ContactListActivity. onActivityResult
     * accepts a result only when this code and the list's select result code both match.
     */
    private static final int ContactRequestCode = 11;

    /**
     * curCalendar is shared by both date pickers. Each picker opens on the last date chosen in
     * either one, or today before any choice, not on the piano's stored date.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    Calendar curCalendar = Calendar.getInstance(Locale.getDefault());

    /**
     * The current edit mode, one of the EditType constants. _setEditMode writes it, and onStart,
     * the press handlers, modifyPianoModel and gotoLastView branch on it.
     */
    private int editMode = EditType_None;

    /**
     * The tuning dates as epoch milliseconds. A value of 0 or less means no date and is shown as
     * None. _getPianoEditInfo copies these fields into the record when saving.
     */
    private Date _lastTuningDate = new Date(), _nextTuningDate = new Date();

    /**
     * Set when a contact pick is delivered. The next onStart then skips reloading the fields and
     * reapplying the edit mode, so the picked name and phone stay in place; that onStart clears
     * the flag again.
     */
    private boolean fromContact = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piano_settings);

        // requireNonNull throws a NullPointerException here if the theme provides no support
        // action bar. The screen's title is shown by activityTitleTextView instead.
        Objects.requireNonNull(getSupportActionBar()).hide();

        Intent intent = getIntent();
        // The extra defaults to CurPiano (the current piano) when the caller passes no type.
        int type = intent.getIntExtra(SetPianoType,PianoSettingsHelper.CurPiano);
        // A negative return from initHelper counts as failure, and the checks that follow turn it
        // into the locked mode.
        int res = mPianoHelper.initHelper(null, type);
        // The screen only opens in new-piano edit mode when the helper initialises without error
        // and the type is anything other than CurPiano; a failed init or the current piano opens it
        // locked (EditType_None). onStart applies this mode.
        if(res >= 0){
            if(type == PianoSettingsHelper.CurPiano){
                editMode = EditType_None;
            }else{
                editMode = EditType_NewPiano;
            }
        }else{
            editMode = EditType_None;
        }

        pianoInfoMaskView = findViewById(R.id.view_pianomask);
        contactMaskView = findViewById(R.id.view_contacmask);
        tuningSettingsMaskView = findViewById(R.id.view_tuningsettingsmask);
        brandACEditText = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView_brand);
        // This installs the alignment and keyboard focus listener plus a Done-key listener. The
        // focus part is replaced for brand and model just below, because a view holds only one
        // OnFocusChangeListener.
        _setAutoCompleteTextViewListener(brandACEditText);
        modelACEditText = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_model);
        modelACEditText.setHintTextColor(Color.TRANSPARENT);
        _setAutoCompleteTextViewListener(modelACEditText);

        contactACEditText = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_contactname);
        _setAutoCompleteTextViewListener(contactACEditText);

        // Only brand and contact get their suggestions here. The model list depends on the brand
        // and is first set by _showPianoEditInfo during onStart.
        TxCore.JTxHistoryText histList = mPianoHelper.getHistoryTextList();
        _setAutoCompleteTextViewAdapter(brandACEditText, Arrays.asList(histList.brand));
        _setAutoCompleteTextViewAdapter(contactACEditText, Arrays.asList(histList.contact));

        // This replaces the focus listener that _setAutoCompleteTextViewListener installed, so
        // brand no longer switches text alignment on focus. The Done-key listener from that helper
        // stays.
        brandACEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    Log.i(TAG, "失去焦点。");
                    // update the model search list
                    _setAutoCompleteTextViewAdapter(modelACEditText, mPianoHelper.getPianoModelHistoryList(brandACEditText.getText().toString()));
                }else{
                    Log.i(TAG, "获取焦点-用于捕获点击事件。");
                }
            }
        });

        modelACEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    Log.i(TAG, "失去焦点。");
                }else{
                    Log.i(TAG, "获取焦点-用于捕获点击事件。");
                    // showDropDown opens the suggestion list at once on focus, without waiting for
                    // the one-character threshold set in _setAutoCompleteTextViewAdapter.
                    modelACEditText.showDropDown();
                }
            }
        });

        startTuningButton = (Button)findViewById(R.id.starttuning_button);
        rewindButton = (ImageButton)findViewById(R.id.rewind_imageButton);
        showTuningResultButton = (ImageButton)findViewById(R.id.showresult_imageButton);

        editPianoButton = (ImageButton)findViewById(R.id.editpiano_imageButton);
        editContactButton = (ImageButton)findViewById(R.id.editcontact_imageButton);
        closeActivityButton = (ImageButton)findViewById(R.id.tuningback_imageButton);
        helpButton = (ImageButton)findViewById(R.id.help_imageButton);
        pianoTypeBtn = (Button)findViewById(R.id.pianotype_button);

        editTuningMemoLayout = (ConstraintLayout)findViewById(R.id.Layout_EditTuningMemo);
        memoEditText = (EditText)findViewById(R.id.editText_tuningmemo);

        callButton = (ImageButton)findViewById(R.id.call_imageButton);
        importButton = (ImageButton)findViewById(R.id.importcontact_imageButton);
        activityTitleTextView = (TextView)findViewById(R.id.settingstitle_textView);

        pidEditText = (EditText)findViewById(R.id.editText_serialnum);
        pidEditText.setHintTextColor(Color.TRANSPARENT);
        yearEditText = (EditText)findViewById(R.id.editText_produceyear);
        yearEditText.setHintTextColor(Color.TRANSPARENT);
        locationEditText = (EditText)findViewById(R.id.editText_pianolocation);
        phoneEditText = (EditText)findViewById(R.id.editText_telephonenum);
        tuningMemoTextView = (TextView)findViewById(R.id.textView_tuningmemo);

        lastTuningBtn = (Button)findViewById(R.id.button_lasttuning);
        lastTuningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(PianoSettingsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // Only year, month and day are replaced. The time of day stays as it was
                        // when curCalendar was created, so the stored milliseconds carry that
                        // time.
                        curCalendar.set(Calendar.YEAR, year);
                        curCalendar.set(Calendar.MONTH, month);
                        curCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // The true flag routes the picked date to the last-tuning label and to
                        // _lastTuningDate.
                        _showTuningDate(curCalendar.getTime(), true);
                    }
                }, curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), curCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        nextTuningBtn = (Button)findViewById(R.id.button_nexttuning);
        nextTuningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(PianoSettingsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        curCalendar.set(Calendar.YEAR, year);
                        curCalendar.set(Calendar.MONTH, month);
                        curCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // The false flag routes the picked date to the next-tuning label and to
                        // _nextTuningDate.
                        _showTuningDate(curCalendar.getTime(), false);
                    }
                }, curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), curCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        stdFreqBtn = (Button)findViewById(R.id.stdFreq_button);
        tuningCurveNameTextView = (TextView)findViewById(R.id.textView_tuningcurvename);
        tuningCurveCommentTextView = (TextView)findViewById(R.id.textView_tuningcurvecomment);

        // This order is required: both init methods read the lists filled here, and
        // initPianoTypePicker indexes into pianoTypeList, which fails if that list is still empty.
        setPickerViewContentList();
        initStdFreqPicker();
        initPianoTypePicker();
    }

    /**
     * Updates one tuning date's label, its reset button and its backing field. A value of 0 or
     * less shows the None string and hides the reset button, so the reset handlers clear a date by
     * passing Date(0).
     */
    private void _showTuningDate(Date date, boolean lastTuning){
        if(lastTuning){
            if(date.getTime() <= 0) {
                findViewById(R.id.imageButton_resetLastTuning).setVisibility(View.INVISIBLE);
                lastTuningBtn.setText(getString(R.string.None));
            }else {
                findViewById(R.id.imageButton_resetLastTuning).setVisibility(View.VISIBLE);
                lastTuningBtn.setText(dateFormat.format(date));
            }
            // setTime changes the existing Date object rather than replacing it, so
            // _getPianoEditInfo reads the new value.
            _lastTuningDate.setTime(date.getTime());
        }else{
            if(date.getTime() <= 0) {
                findViewById(R.id.imageButton_resetNextTuning).setVisibility(View.INVISIBLE);
                nextTuningBtn.setText(getString(R.string.None));
            }else {
                findViewById(R.id.imageButton_resetNextTuning).setVisibility(View.VISIBLE);
                nextTuningBtn.setText(dateFormat.format(date));
            }
            _nextTuningDate.setTime(date.getTime());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        if(!fromContact) {
            // The fields are always reloaded from the helper here. Only None and NewPiano reapply
            // a mode; in PianoInfo or ContactInfo the masks stay as they are, while unsaved typing
            // is overwritten.
            _showPianoEditInfo();
            if (editMode == EditType_NewPiano) {
                _setEditMode(true, EditType_NewPiano);
            } else if (editMode == EditType_None) {
                _setEditMode(false, EditType_None);
            }
        }
        fromContact = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes or result codes are ignored, so a cancelled contact pick leaves the
        // fields unchanged.
        if (requestCode == ContactRequestCode && resultCode == ContactListActivity.SelectContactResultCode) {
            String name = data.getStringExtra("select contact name");
            String phone = data.getStringExtra("select contact telephone");

            Log.i(TAG, "联系人=" + name + " " + phone);
            // The picked name goes into the owner field, which _getPianoEditInfo saves as
            // ownerFirstName, and the phone goes into the contact phone field.
            contactACEditText.setText(name);
            phoneEditText.setText(phone);

            fromContact = true;
        }
    }

    // 点击活动关闭按钮
    public void pressCloseActivityBtn(View view){
        // While the memo editor is open, the close button saves the memo and closes the editor
        // instead of leaving the screen.
        if(editTuningMemoLayout.getVisibility() == View.VISIBLE){
            // save memo and close the layout
            _saveEditMemo();
            return;
        }
        // In locked mode, modifyPianoModel writes the record without validation and is true only
        // when the helper returns 0. If it fails, the screen stays open and shows a general error
        // toast.
        if(modifyPianoModel()) {
            PianoSettingsHelper.storeUserSettings();
            finish();
            // Slides the previous screen in from the left with no exit animation for this one.
            overridePendingTransition(android.R.anim.slide_in_left, 0);
        }else{
            _showToast(getString(R.string.app_error), Gravity.TOP, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Copies the helper's stored record into every field, the tuning dates and the curve labels.
     * Any text typed but not saved is overwritten, which is how rewinding cancels an edit.
     */
    private void _showPianoEditInfo(){
        PianoSettingsHelper.PianoEditInfo pianoInfo = mPianoHelper.getPianoInfo();
        brandACEditText.setText(pianoInfo.brand);
        modelACEditText.setText(pianoInfo.model);
        pidEditText.setText(pianoInfo.pid);
        yearEditText.setText(pianoInfo.year);
        locationEditText.setText(pianoInfo.pianoLocation);
        _setAutoCompleteTextViewAdapter(modelACEditText, mPianoHelper.getPianoModelHistoryList(pianoInfo.brand));

        contactACEditText.setText(pianoInfo.ownerFirstName);
        phoneEditText.setText(pianoInfo.contact);

        _showTuningDate(new Date(pianoInfo.lastTuning), true);
        _showTuningDate(new Date(pianoInfo.nextTuning), false);
        tuningMemoTextView.setText(pianoInfo.remarks);
        // Mode 1 shows the memo collapsed to a single italic grey line. Tapping it through
        // pressItemHelpText expands it.
        _showTextView(tuningMemoTextView, 1);

        tuningCurveNameTextView.setText(pianoInfo.stretchName);
        tuningCurveCommentTextView.setText(pianoInfo.stretchComment);
        // The comment row is collapsed when the stored comment is empty, so the curve name sits
        // alone.
        tuningCurveCommentTextView.setVisibility(pianoInfo.stretchComment.isEmpty()? View.GONE : View.VISIBLE);

        // These new Date objects carry the same milliseconds that _showTuningDate has just copied
        // in.
        _lastTuningDate = new Date(pianoInfo.lastTuning);
        _nextTuningDate = new Date(pianoInfo.nextTuning);
    }

    //按钮的函数
    public void pressPianoTypeButton(View view){
        pianoTypePickerView.show();
    }

    /**
     * Toggles between editing piano info and locked. Choosing it while contact info is being
     * edited switches straight to piano-info editing.
     */
    public void pressEditPianoButton(View view){
        if(editMode == EditType_PianoInfo){
            _setEditMode(false, EditType_None);
        }else{
            _setEditMode(true, EditType_PianoInfo);
        }
    }

    public void pressEditContactButton(View view){
        if(editMode == EditType_ContactInfo){
            _setEditMode(false, EditType_None);
        }else{
            _setEditMode(true, EditType_ContactInfo);
        }
    }

    /**
     * Deleting works only from the locked mode. A non-negative result from removeCurPiano counts
     * as success and closes the screen; otherwise a toast reports the failure.
     */
    public void pressDeletePinaoButton(View view){
        if(editMode != EditType_None) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.notice));
        builder.setCancelable(true);
        builder.setMessage(getString(R.string.are_you_sure_delete_this_piano));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mPianoHelper.removeCurPiano() >= 0){
                    finish();
                }else{
                    _showToast(getString(R.string.app_error_can_not_delete_the_piano), Gravity.BOTTOM, Toast.LENGTH_SHORT);
                }
            }
        });
        builder.show();
    }

    public void pressResetLastTuningDateButton(View view){
        // Date(0) makes _showTuningDate show None and hide the reset button. The cleared value is
        // stored only on the next save.
        _showTuningDate(new Date(0), true);
    }

    public void pressResetNextTuningDateButton(View view){
        _showTuningDate(new Date(0), false);
    }

    public void pressStdFreqButton(View view){
        stdFreqPickerView.show();
    }

    /**
     * In an edit mode the button reads Confirm, set by _enableEdit, and only saves and locks. When
     * the helper reports a shared phone, modifyPianoModel returns false and its dialog does the
     * locking.
     */
    public void pressStartTuning(View view){
        if(editMode != EditType_None){
            if(modifyPianoModel()) {
                _setEditMode(false, EditType_None);
            }
            return;
        }

        if(!modifyPianoModel()) return;

        // With no tuning curve, the user is asked first. Yes starts tuning anyway, and No does
        // nothing further.
        if(!PianoSettingsHelper.hasTuningCurve()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.notice));
            builder.setMessage(getString(R.string.piano_has_not_tuning_curve));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    _startTuning();
                }
            });
            builder.setNegativeButton(getString(R.string.no), null);
            builder.show();
        }else{
            _startTuning();
        }
    }

    private void _startTuning(){
        Intent intent = new Intent(this, TuningActivity.class);
        startActivity(intent);
    }

    /**
     * In NewPiano mode, gotoLastView discards the new piano and finishes. In a section edit, the
     * mode is locked and the stored record reloaded, which drops the typed changes. In the locked
     * mode the button is invisible and does nothing.
     */
    public void pressRewindButton(View view){
        if(editMode == EditType_NewPiano){
            gotoLastView();
        }else if(editMode == EditType_PianoInfo || editMode == EditType_ContactInfo){
            // cancel modify
            _setEditMode(false, EditType_None);
            _showPianoEditInfo();
        }
    }

    public void pressShowResultButton(View view){
        // The record is saved before the chart opens; if saving fails, nothing opens.
        if(!modifyPianoModel()) return;
        Intent intent = new Intent(this, TuningCurveChartActivity.class);
        // The same extra key is used every time TuningCurveChartActivity is opened from this
        // screen. This caller passes the detect-result type, while the curve menu passes
        // editStretchForEditCurve.
        intent.putExtra("ResultActivity Entance Type", TuningCurveChartHelper.editStretchForShowDetectResult);
        startActivity(intent);
    }

    public void pressHelpButton(View view){
        // While the memo editor is open, this button shows the close icon set by _showEditMemo.
        // Closing here throws away the edited text, unlike the close button, which saves it.
        if(editTuningMemoLayout.getVisibility() == View.VISIBLE){
            // close the layout
            _showEditMemo(false);
            return;
        }
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("help type", HelpActivity.fromPianoSetting);
        startActivity(intent);
    }

    public void pressEditTuningMemoButton(View view){
        _showEditMemo(true);
    }

    /**
     * Opening the editor copies the current memo into it. Closing restores the settings title and
     * the help icon.
     */
    private void _showEditMemo(boolean show){
        if(!show){
            editTuningMemoLayout.setVisibility(View.GONE);
            activityTitleTextView.setText(R.string.settings_title);
            helpButton.setImageResource(R.drawable.help);
        }else{
            editTuningMemoLayout.setVisibility(View.VISIBLE);
            helpButton.setImageResource(R.drawable.close_ss);
            memoEditText.setText(tuningMemoTextView.getText());
        }
    }

    private void _saveEditMemo(){
        // Text longer than 1024 characters keeps the editor open with a warning. A memo of exactly
        // 1024 characters is accepted.
        if(memoEditText.getText().length() > 1024){
            _showToast(getString(R.string.text_content_can_not_exceed_1024), Gravity.TOP, Toast.LENGTH_LONG);
            return;
        }
        // Focus is cleared and the keyboard hidden before the text is copied, so the keyboard does
        // not stay over the collapsed layout.
        memoEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(memoEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // The memo only reaches the text view here. It is saved later, when modifyPianoModel reads
        // tuningMemoTextView through _getPianoEditInfo.
        tuningMemoTextView.setText(memoEditText.getText());
        _showEditMemo(false);
    }

    public void pressTuningCurveButton(View view){
        // The record is saved before the menu is built; a failed save shows no menu.
        if(!modifyPianoModel()) return;

        ActionSheetDialog dialog = new ActionSheetDialog(this).builder()
                .setTitle(getString(R.string.select_tuningcurve_oprations));
        // When no keys have been detected yet, only a fresh detection is offered. Otherwise
        // "continue" is added while detection is incomplete, and "redetect" is always added.
        // "Continue" keeps the detected string data; "redetect" resets it while detection is
        // incomplete, and once it is complete the detection screen asks whether to start anew.
        if(mPianoHelper.getTuningCurveDetectedKeys() == 0) {
            // With no detected keys there is nothing to continue, so the single detect item resets
            // the string data.
            dialog.addSheetItem(getString(R.string.detect_tuningcurve),
                    null,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            gotoDetectCurveView(true);
                        }
                    });
        }else{
            if(!mPianoHelper.hasTuningCurveDetected()) {
                dialog.addSheetItem(getString(R.string.continue_detect_tuning_curve),
                        null,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                gotoDetectCurveView(false);
                            }
                        });
            }
            dialog.addSheetItem(getString(R.string.redetect_tuning_curve),
                    null,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            gotoDetectCurveView(!mPianoHelper.hasTuningCurveDetected());
                        }
                    });
        }

        // Offered only when the curve list helper reports at least one stored curve.
        if(TuningCurveListHelper.getStretchEntityCount() > 0){
            dialog.addSheetItem(getString(R.string.select_tuning_curve_from_current),
                    null,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // to select tuning curve list
                            Intent intent = new Intent(PianoSettingsActivity.this, TuningCurveListActivity.class);
                            startActivity(intent);
                        }
                    });
        }

        // Showing the curve and editing its name and comment both need the piano to have a curve.
        if(PianoSettingsHelper.hasTuningCurve()){
            dialog.addSheetItem(getString(R.string.action_show_curve),
                    null,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Intent intent = new Intent(PianoSettingsActivity.this, TuningCurveChartActivity.class);
                            intent.putExtra("ResultActivity Entance Type", TuningCurveChartHelper.editStretchForEditCurve);
                            startActivity(intent);
                        }
                    });
            dialog.addSheetItem(getString(R.string.action_edit_name_comment),
                    null,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Intent intent = new Intent(PianoSettingsActivity.this, EditCurveNameCommentActivity.class);
                            startActivity(intent);
                        }
                    });
        }
        // Default curves are offered only while another curve can be added, and the item matches
        // the piano's current type.
        if(PianoSettingsHelper.couldAddStretch()) {
            // piano type 0: vertical, otherwise grand
            if (PianoSettingsHelper.getPianoType() == 0) {
                dialog.addSheetItem(getString(R.string.action_select_default_vertical),
                        null,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // A false result from useDefaultCurve shows a general error toast
                                // and opens no chart.
                                if (PianoSettingsHelper.useDefaultCurve(0)) {
                                    Intent intent = new Intent(PianoSettingsActivity.this, TuningCurveChartActivity.class);
                                    intent.putExtra("ResultActivity Entance Type", TuningCurveChartHelper.editStretchForEditCurve);
                                    startActivity(intent);
                                } else {
                                    _showToast(getString(R.string.app_error), Gravity.CENTER, Toast.LENGTH_SHORT);
                                }
                            }
                        });
            } else {
                dialog.addSheetItem(getString(R.string.action_select_default_grand),
                        null,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                if (PianoSettingsHelper.useDefaultCurve(1)) {
                                    Intent intent = new Intent(PianoSettingsActivity.this, TuningCurveChartActivity.class);
                                    intent.putExtra("ResultActivity Entance Type", TuningCurveChartHelper.editStretchForEditCurve);
                                    startActivity(intent);
                                } else {
                                    _showToast(getString(R.string.app_error), Gravity.CENTER, Toast.LENGTH_SHORT);
                                }
                            }
                        });
            }
        }

        // The detection-settings item is always added, whatever the curve state.
        dialog.addSheetItem(getString(R.string.action_detect_curve_setting),
                null,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        Intent intent = new Intent(PianoSettingsActivity.this, TuningCurveKeysActivity.class);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, 0);
                    }
                });

        dialog.show();
    }

    public void pressImportContactButton(View view){
       Intent intent = new Intent(this, ContactListActivity.class);
        // The picked contact comes back through onActivityResult, matched by ContactRequestCode.
        startActivityForResult(intent, ContactRequestCode);
    }

    public void pressCallButton(View view){
        // A blank or all-space phone does nothing. Otherwise the untrimmed text is placed after
        // tel:, and ACTION_DIAL opens the dialer with the number filled in without placing the
        // call.
        if(phoneEditText.getText().toString().trim().length() == 0) return;
        Uri uri = Uri.parse("tel:" + phoneEditText.getText().toString());
        Intent it = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(it);
    }

    public void pressItemHelpText(View view){
        // Mode -1 toggles the tapped text view between one line and full length.
        _showTextView(view, -1);
    }

    // mode: -1 toggles, 1 collapses to one line, >1 expands
    private void _showTextView(View view, int mode){
        // A toggle reads the current state: a one-line view becomes mode 2 (expanded), and any
        // other becomes mode 1 (collapsed).
        if(mode == -1) mode = (((TextView)view).getMaxLines() == 1)? 2 : 1;
        if(mode > 1){
            TextView textView = (TextView)view;
            // Integer.MAX_VALUE lifts the line limit so the full text is shown.
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            textView.setTextColor(getColor(R.color.help_text));
            textView.setTextSize(16);
        }else {
            TextView textView = (TextView) view;
            textView.setMaxLines(1);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            textView.setTextColor(getColor(R.color.helptext_grey));
            textView.setTextSize(14);
        }
    }

    /**
     * Builds 61 frequency strings, 10 digit strings and the 2 type labels. It runs once in
     * onCreate; another call would append duplicate entries to all three lists.
     */
    private void setPickerViewContentList() {
        for (int i = Min_Std_Freq; i <= Max_Std_Freq; i++) {
            stdFreqList.add(String.valueOf(i));
        }

        for (int i = 0; i < 10; i++) {
            stdFreqList1.add(String.format("%d", i));
        }

        pianoTypeList.add(getString(R.string.vertical_piano));
        pianoTypeList.add(getString(R.string.grand_piano));
    }

    private void initStdFreqPicker() {   //条件选择器初始化
        stdFreqPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                float newStdFreq = Float.parseFloat(stdFreqList.get(options1)) + Float.parseFloat(stdFreqList1.get(option2))/10.0f;
                // If the helper rejects the frequency, the button keeps its old text.
                if(!mPianoHelper.changeStdFreq(newStdFreq)) return;
                // The label joins the list strings directly, so 440 and 5 show as 440.5Hz with no
                // float rounding.
                String freqText = stdFreqList.get(options1) + "." + stdFreqList1.get(option2) + "Hz";
                stdFreqBtn.setText(freqText);
            }
        })
                .setItemVisibleCount(8)
                .setContentTextSize(24)
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setOutSideColor(0x00000000) //设置外部遮罩颜色
                .build();
        stdFreqPickerView.setTitleText(getString(R.string.standard_freq));
        stdFreqPickerView.setNPicker(stdFreqList, stdFreqList1, null);
        float stdFreq = PianoSettingsHelper.getStdFreq();
        // The whole hertz gives the first index and the rounded tenths the second. For example,
        // 442.5 gives (int)442.5 - 400 = 42 and round(0.5 * 10) = 5.
        int stdFreqNo = (int)stdFreq - Min_Std_Freq;
        int stdFreqNo1 = Math.round((stdFreq - (int)stdFreq)*10);
        stdFreqPickerView.setSelectOptions(stdFreqNo, stdFreqNo1);
        // The label is rebuilt from the two indexes, so it matches the wheel positions just set.
        String freqText = String.format("%d", stdFreqNo + Min_Std_Freq)+
                String.format(".%1d", stdFreqNo1)+
                "Hz";
        stdFreqBtn.setText(freqText);
    }

    private void initPianoTypePicker() {   //条件选择器初始化
        pianoTypePickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                pianoTypeBtn.setText(pianoTypeList.get(options1));
                // The type is written to the helper as soon as it is picked, before any save. The
                // button text also carries it into the record through _getPianoEditInfo.
                PianoSettingsHelper.setPianoType(options1);
            }
        })
                .setItemVisibleCount(8)
                .setContentTextSize(24)
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setOutSideColor(0x00000000) //设置外部遮罩颜色
                .build();

        // The stored type is used directly as a list index, so it has to be 0 or 1.
        int type = PianoSettingsHelper.getPianoType();
        pianoTypePickerView.setTitleText(getString(R.string.select_piano_type));
        pianoTypePickerView.setNPicker(pianoTypeList, null, null);
        pianoTypePickerView.setSelectOptions(type);
        String pianoTypeStr = pianoTypeList.get(type);
        pianoTypeBtn.setText(pianoTypeStr);
    }
    /**
     * Maps the button's label back to its list index. Text matching no entry gives 0, the vertical
     * type.
     */
    private int _getCurSelPianoType(){
        String curType = pianoTypeBtn.getText().toString();
        for(int i = 0; i < pianoTypeList.size(); i++){
            if(pianoTypeList.get(i).equals(curType)) return i;
        }
        return 0;
    }

    /**
     * Builds a new record from the views. The text fields are trimmed, while the memo is kept as
     * shown. The dates come from the backing fields, not the button labels.
     */
    private PianoSettingsHelper.PianoEditInfo _getPianoEditInfo(){
        PianoSettingsHelper.PianoEditInfo pianoEditInfo = new PianoSettingsHelper.PianoEditInfo();
        pianoEditInfo.brand = brandACEditText.getText().toString().trim();
        pianoEditInfo.model = modelACEditText.getText().toString().trim();
        pianoEditInfo.pid = pidEditText.getText().toString().trim();
        pianoEditInfo.year = yearEditText.getText().toString().trim();
        pianoEditInfo.type = _getCurSelPianoType();
        pianoEditInfo.pianoLocation = locationEditText.getText().toString().trim();
        pianoEditInfo.ownerFirstName = contactACEditText.getText().toString().trim();
        pianoEditInfo.contact = phoneEditText.getText().toString().trim();

        pianoEditInfo.lastTuning = _lastTuningDate.getTime();
        pianoEditInfo.nextTuning = _nextTuningDate.getTime();
        pianoEditInfo.remarks = tuningMemoTextView.getText().toString();

        return pianoEditInfo;
    }

    private boolean modifyPianoModel(){
        PianoSettingsHelper.PianoEditInfo pianoEditInfo = _getPianoEditInfo();

        // In the locked mode nothing is checked and no message is shown; the result is simply
        // whether the helper returned 0.
        if(editMode == EditType_None) {
            int mRet = mPianoHelper.modifyPiano(pianoEditInfo, 0);
            return (mRet == 0);
        }

        // Codes 2 and 3 are made here for the alert; they are not helper results.
        if(pianoEditInfo.brand.isEmpty()){
            _showModifyPianoAlart(2);
            return false;
        }

        // A phone number needs an owner name, but a name without a phone is allowed.
        if(!pianoEditInfo.contact.isEmpty() && pianoEditInfo.ownerFirstName.isEmpty()){
            // pop up alart
            _showModifyPianoAlart(3);
            return false;
        }
        int res = mPianoHelper.modifyPiano(pianoEditInfo, 0);
        // A result of -3 returns false at once, so callers stop. The dialog then saves again with
        // mode 2 for Yes or mode 1 for No, and locks the screen only if that save returns 0.
        if(res == -3){
            //修改钢琴信息，电话存在多个所有者，是否将此次修改应用到所有关联钢琴
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.notice));
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.dose_modify_the_owners_all_records, pianoEditInfo.contact));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int res = mPianoHelper.modifyPiano(pianoEditInfo, 2);
                    if(res == 0){
                        _setEditMode(false, EditType_None);
                    }else{
                        _showModifyPianoAlart(res);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int res = mPianoHelper.modifyPiano(pianoEditInfo, 1);
                    if(res == 0){
                        _setEditMode(false, EditType_None);
                    }else{
                        _showModifyPianoAlart(res);
                    }
                }
            });
            builder.show();
        }else if(res != 0){
            _showModifyPianoAlart(res);
        }
        return (res == 0);
    }

    /**
     * Maps each result code to a message. Codes -1, -2 and 1 come from the helper, 2 and 3 from
     * the local checks, and any other code gets the OK string.
     */
    private void _showModifyPianoAlart(int error){
        String error_msg = (error == -1)? getString(R.string.database_access_error) :
                (error == -2)? getString(R.string.can_not_add_more_piano) :
                (error == 1)? getString(R.string.piano_has_duplicated_model_brank_PID) :
                (error == 2)? getString(R.string.piano_brand_can_not_be_blank) :
                (error == 3)? getString(R.string.owners_name_can_not_be_blank): getString(R.string.myok);

        Toast toast =  Toast.makeText(this, error_msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void gotoDetectCurveView(boolean resetData) {
        // When no more curves can be added, a long toast is shown and neither the save nor the
        // reset runs.
        if(!PianoSettingsHelper.couldAddStretch()){
            _showToast(getString(R.string.more_tuning_curves), Gravity.CENTER, Toast.LENGTH_LONG);
            return;
        }

        if(!modifyPianoModel()) return;

        // A first detection and a redetection of an incomplete detection clear the stored string
        // data. Continuing keeps it.
        if(resetData) {
            DetectTuningCurveHelper.resetAllStringIH();
        }
        // The detection screen opens with a fade-in and no exit animation.
        Intent intent = new Intent(this, DetectTuningCurveActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, 0);
    }

    private void _showToast(String showStr, int pos, int duration){
        Toast toast = Toast.makeText (this, showStr, duration);
        toast.setGravity(pos, 0, 0);
        toast.show();
    }

    private void _setEditMode(boolean enableEdit, int type){ // type: 1: new piano; 2: piano info; 3: contact info
        // editMode is set before any prompt. If the overpull prompt is declined, the mode already
        // names the edit type while the masks stay as they were.
        editMode = !enableEdit? EditType_None : type;
        if(enableEdit){
            // During overpull tuning, editing first asks for confirmation, since changing the
            // piano may reset those settings. Only Yes unlocks the fields.
            if(OverpullSettingsHelper.isOverpullTuning()){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.notice));
                builder.setMessage(getString(R.string.set_piano_maybe_reset_overpull_settings));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _enableEdit(type);
                    }
                });
                builder.setNegativeButton(getString(R.string.no), null);
                builder.show();
            }else {
                _enableEdit(type);
            }
        }else{
            // lock the piano info and contact info
            pianoInfoMaskView.setVisibility(View.VISIBLE);
            contactMaskView.setVisibility(View.VISIBLE);
            tuningSettingsMaskView.setVisibility(View.GONE);
            editPianoButton.setVisibility(View.VISIBLE);
            editContactButton.setVisibility(View.VISIBLE);

            startTuningButton.setText(R.string.start_tuning);
            rewindButton.setVisibility(View.INVISIBLE);

            // The result button appears only when the helper allows showing a detection result;
            // otherwise it stays invisible.
            if(PianoSettingsHelper.enableShowDetectResult()) {
                showTuningResultButton.setVisibility(View.VISIBLE);
            }else{
                showTuningResultButton.setVisibility(View.INVISIBLE);
            }

            lastTuningBtn.setVisibility(View.VISIBLE);
            nextTuningBtn.setVisibility(View.VISIBLE);
            stdFreqBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.removePiano_button).setVisibility(View.VISIBLE);
            pianoTypeBtn.setAlpha(0.8f);
            // The type picker button is dimmed and disabled, so the piano type cannot change while
            // locked.
            pianoTypeBtn.setEnabled(false);

            importButton.setVisibility(View.INVISIBLE);
            // The call button shows only when the phone field has text, even if that text is only
            // spaces.
            callButton.setVisibility(phoneEditText.getText().toString().length() == 0? View.INVISIBLE : View.VISIBLE);

            // Shows and enables the close button again, since the locked mode is the only one that
            // allows leaving by it.
            _showLeftBarItem(true);

            // text can not be editable
            brandACEditText.clearFocus();
            modelACEditText.clearFocus();
            pidEditText.clearFocus();
            pidEditText.clearFocus();
            yearEditText.clearFocus();
            locationEditText.clearFocus();

            contactACEditText.clearFocus();
            phoneEditText.clearFocus();

            // Each field's window token is passed in turn, so the keyboard is hidden whichever
            // field last had it.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(brandACEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(modelACEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(pidEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(pidEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(yearEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(locationEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(contactACEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Unmasks the sections for the given type. It then swaps the bottom controls into edit form:
     * Confirm text, rewind visible, and the result, date, frequency, delete and close controls
     * hidden, so the edit ends only through Confirm or rewind.
     */
    private void _enableEdit(int type){
        //  enable modify
        if(type == EditType_NewPiano) {
            pianoInfoMaskView.setVisibility(View.GONE);
            contactMaskView.setVisibility(View.GONE);
            tuningSettingsMaskView.setVisibility(View.VISIBLE);
            editPianoButton.setVisibility(View.INVISIBLE);
            editContactButton.setVisibility(View.INVISIBLE);
            pianoTypeBtn.setAlpha(1.0f);
            pianoTypeBtn.setEnabled(true);

            // New-piano and contact edits offer contact import, and the call button stays hidden
            // while editing.
            importButton.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.INVISIBLE);
        }else if(type == EditType_PianoInfo){
            pianoInfoMaskView.setVisibility(View.GONE);
            contactMaskView.setVisibility(View.VISIBLE);
            tuningSettingsMaskView.setVisibility(View.VISIBLE);
            editContactButton.setVisibility(View.INVISIBLE);
            pianoTypeBtn.setAlpha(1.0f);
            pianoTypeBtn.setEnabled(true);
            importButton.setVisibility(View.INVISIBLE);
            callButton.setVisibility(View.INVISIBLE);
        }else if(type == EditType_ContactInfo){
            pianoInfoMaskView.setVisibility(View.VISIBLE);
            contactMaskView.setVisibility(View.GONE);
            tuningSettingsMaskView.setVisibility(View.VISIBLE);
            editPianoButton.setVisibility(View.INVISIBLE);
            importButton.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.INVISIBLE);
        }

        startTuningButton.setText(R.string.confirm);
        rewindButton.setVisibility(View.VISIBLE);
        showTuningResultButton.setVisibility(View.INVISIBLE);

        _showLeftBarItem(false);

        // Covers the tuning settings again for every type, along with hiding their buttons below.
        tuningSettingsMaskView.setVisibility(View.VISIBLE);
        lastTuningBtn.setVisibility(View.INVISIBLE);
        nextTuningBtn.setVisibility(View.INVISIBLE);
        stdFreqBtn.setVisibility(View.INVISIBLE);
        findViewById(R.id.removePiano_button).setVisibility(View.INVISIBLE);
    }

    /**
     * The close button is made invisible and also disabled, so it cannot act while hidden.
     */
    private void _showLeftBarItem(boolean show){
        if(show){
            closeActivityButton.setVisibility(View.VISIBLE);
            closeActivityButton.setEnabled(true);
        }else{
            closeActivityButton.setVisibility(View.INVISIBLE);
            closeActivityButton.setEnabled(false);
        }
    }

    /**
     * Called only from the rewind handler in NewPiano mode. restorePianoModel discards the piano
     * before finishing, and the other branch saves first and stays open if that fails.
     */
    private void gotoLastView(){
        if(editMode == EditType_NewPiano){
            mPianoHelper.restorePianoModel();
            finish();
        }else{
            if(modifyPianoModel()) {
                finish();
            }
        }
    }

    /**
     * Installs a focus listener and a Done-key listener on a suggestion field. For brand and
     * model, onCreate replaces the focus part afterwards.
     */
    private void _setAutoCompleteTextViewListener(AutoCompleteTextView view){
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText tV = (EditText)view;
                if(!hasFocus) {
                    Log.i(TAG, "失去焦点。");
                    // The text is end-aligned while unfocused and start-aligned while being typed.
                    tV.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                }else{
                    Log.i(TAG, "获取焦点-用于捕获点击事件。");
                    tV.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    // Only an empty field opens the keyboard; a field that already has text relies
                    // on the system.
                    if(tV.getText().toString().length() == 0){
                        // empty field: open the soft keyboard
                        InputMethodManager imm = (InputMethodManager)tV.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        tV.setFocusable(true);
                        tV.setFocusableInTouchMode(true);
                        tV.requestFocus();//获取焦点 光标出现
                        // toggleSoftInput shows the keyboard when it is hidden and hides it when
                        // it is showing.
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // setFocusable(false) drops the focus, which runs the focus listener's
                    // unfocused branch. setFocusableInTouchMode(true) also makes the view
                    // focusable again, so a later tap can refocus it.
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(true);
                }
                // Returning false lets the default Done handling run as well.
                return false;
            }
        });
    }

    /**
     * Replaces the field's adapter with one over the given list; each call builds a new adapter.
     */
    private void _setAutoCompleteTextViewAdapter(AutoCompleteTextView view, List<String> wordList){
        //把数据适配到自动补全文本框
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                        wordList);
        view.setAdapter(arrayAdapter);
        view.setThreshold(1);   //设置用户输入几个字符开始提示，默认是2
    }
}
