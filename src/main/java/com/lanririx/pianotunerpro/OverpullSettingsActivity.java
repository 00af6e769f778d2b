/*
 * Settings screen for overpull tuning: five pickers edit stored values through static
 * OverpullSettingsHelper and PianoSettingsHelper methods, and two switches and several buttons
 * handle the rest. A detection panel, shown over the settings, runs prepare-key detection through
 * a per-activity helper instance. The helper reports back by posting messages to messageHandler,
 * which updates the key, deviation and prompt labels or closes the panel. Opening the panel starts
 * detection audio, and closing it stops the audio. While the panel is visible, onPause and
 * onResume stop and restart that audio.
 */
package com.lanririx.pianotunerpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.newventuresoftware.waveform.WaveformView;

import java.util.ArrayList;
import java.util.Objects;

public class OverpullSettingsActivity extends AppCompatActivity {

    private Button pianoTypeButton;
    private Button proportionFactorButton;
    private Button bassStringsButton;
    private Button maxOverpullButton;
    private Button selectPrepareKeysButton;
    ConstraintLayout detectingLayou;

    /**
     * Backing rows for the pickers, filled once by setPickerViewContentList. For the numeric
     * lists, a row's index plus a fixed offset gives the stored value.
     */
    private ArrayList<String> pianoTypeList = new ArrayList<String>();
    private ArrayList<String> proportionFactorList = new ArrayList<String>();
    private ArrayList<String> bassStringsList = new ArrayList<String>();
    private ArrayList<String> maxOverpullList = new ArrayList<String>();
    private ArrayList<String> selectKeysList = new ArrayList<String>();

    private TextView keyNoteLabel;
    private TextView promptLabel;
    private TextView detectDeviationLabel;
    private TextView preparedKeysCommentLabel;
    private TextView activityTitle;

    private SwitchCompat overPullSwitch;
    private SwitchCompat roughlyDetectSwitch;
    private ImageButton startDetectOverpullButton;
    private ImageButton showTuningResultButton;

    private OptionsPickerView pianoTypePickerView;
    private OptionsPickerView proportionFactorPickerView;
    private OptionsPickerView bassStringsPickerView;
    private OptionsPickerView maxOverpullPickerView;
    private OptionsPickerView selectKeysPickerView;

    /**
     * Per-activity detection engine. Stored settings go through the class's static methods
     * instead, so they are shared beyond this instance.
     */
    private OverpullSettingsHelper helper = new OverpullSettingsHelper();

    /**
     * Both default to true and are replaced in onCreate with the stored display preferences.
     * showPlayingKey uses them to format the key label.
     */
    boolean showKeyIndex = true;
    boolean showNoteName = true;

    private WaveformView mRealtimeWaveformView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_overpull_settings);

        // requireNonNull throws if the theme provides no support action bar, so this screen needs
        // a theme that has one.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // 初始化检测引擎
        helper.initDetectingHelper(messageHandler, this);

        // 初始化设置参数
        showKeyIndex = PianoSettingsHelper.isShowKeyIndex();
        showNoteName = PianoSettingsHelper.isShowNoteName();

        // audio data
        mRealtimeWaveformView = findViewById(R.id.waveformView_overpull);
        // RawAudioData
        OverpullSettingsHelper.txCorePipe.setAudioDataReceivedListener(new AudioDataReceivedListener() {
            @Override
            public void onAudioDataReceived(short[] data) {
                mRealtimeWaveformView.setSamples(data);
            }
        });

        // 检测面板
        detectingLayou = (ConstraintLayout) findViewById(R.id.overpullDetectingLayout);
        // The panel starts hidden; its visibility is the state that onResume, onPause,
        // pressColseActivity and setPageNavTitle test to decide whether detection is running.
        detectingLayou.setVisibility(View.GONE);

        pianoTypeButton = (Button) findViewById(R.id.pianotype_button);
        proportionFactorButton = (Button) findViewById(R.id.scalingfactor_button);
        bassStringsButton = (Button) findViewById(R.id.bassnumber_button);
        maxOverpullButton = (Button) findViewById(R.id.maxoverpull_button);
        selectPrepareKeysButton = (Button) findViewById(R.id.preparekeys_button);
        overPullSwitch = (SwitchCompat) findViewById(R.id.overpulltuning_switch);
        roughlyDetectSwitch = (SwitchCompat) findViewById(R.id.notmutedetection_switch);
        startDetectOverpullButton = (ImageButton) findViewById(R.id.detectPrepareKeys_imageButton);
        showTuningResultButton = (ImageButton) findViewById(R.id.showdetectedkeys_imageButton);

        keyNoteLabel = (TextView) findViewById(R.id.overpullKeyNote_textView);
        promptLabel = (TextView) findViewById(R.id.overpullinstruction_textView);
        detectDeviationLabel = (TextView) findViewById(R.id.overpullPitchDeviationVal_textView);
        preparedKeysCommentLabel = (TextView) findViewById(R.id.textView_preparekeys_info);
        activityTitle = (TextView) findViewById(R.id.overpulltitle_textView);

        int screenOrientation = getResources().getConfiguration().orientation;
        // In landscape this label is hidden but keeps its space (INVISIBLE), so the layout
        // constraints that reference it still hold.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.overpullPrepareKey_textView).setVisibility(View.INVISIBLE);
        }

        // The lists must be filled before the pickers are built, because each init method indexes
        // its list at once to set the button text.
        setPickerViewContentList();
        initPianoTypePicker();
        initBassStringsPicker();
        initProportionFactorPicker();
        initMaxOverpullPicker();
        initSelectKeysPicker();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to the screen, so the switches, the detect-button dimming and the
        // result labels reflect stored state that another screen may have changed. The 0.6 alpha
        // doubles as the "overpull off" marker checked in pressStartDetectPrepareKeysButton.
        overPullSwitch.setChecked(OverpullSettingsHelper.isOverpullOn());
        startDetectOverpullButton.setAlpha(OverpullSettingsHelper.isOverpullOn() ? 1f : 0.6f);

        // Resets the deviation readout to "--" and clears any old prompt.
        this.showDetectResult(false, 0f, false);
        promptLabel.setText("");
        this.setPreparedKeysDetectedState();
        roughlyDetectSwitch.setChecked(OverpullSettingsHelper.isRoughDetecting());
    }

    // Leaving the screen (back, home or another screen) stops prepare-key detection; coming back
    // starts it again.
    @Override
    protected void onResume() {
        super.onResume();
        if (detectingLayou.getVisibility() == View.VISIBLE)
            startDetectionAudio(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (detectingLayou.getVisibility() == View.VISIBLE)
            startDetectionAudio(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When overpull is on as the screen leaves view, the helper is given auto mode 2; with
        // overpull off the mode is left as it was.
        if (OverpullSettingsHelper.isOverpullOn()) {
            helper.setAutoMode(2);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tied to the activity's final teardown, after the framework's own onDestroy work.
        helper.quitHandlerThread();
    }

    /**
     * The close button first backs out of the detection panel, stopping audio and hiding the
     * panel, and leaves the activity only on a second press.
     */
    public void pressColseActivity(View btnView) {
        if (this.detectingLayou.getVisibility() == View.VISIBLE) {
            this.startDetectionAudio(false);
            this.setDetectPrepareKeysMode(false);
            return;
        }
        // Overpull switched on but prepare keys not yet detected counts as an unfinished setup.
        // Confirming turns overpull off and closes, while Cancel keeps the user on the screen with
        // the setting unchanged.
        if (OverpullSettingsHelper.isOverpullOn() && !OverpullSettingsHelper.isOverpullReady()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.warning));
            alert.setCancelable(true);
            alert.setMessage(getString(R.string.overpull_setting_isnot_finish));
            alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    OverpullSettingsHelper.setOverpull(false);
                    finish();
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), null);
            alert.show();
        } else {
            this.finish();
        }
    }

    /**
     * Single switch point between the helper's start and stop calls, shared by the lifecycle
     * methods, the close button and the tuning start.
     */
    private void startDetectionAudio(boolean starting) {
        if (starting) {
            helper.startOverpullDetection();
        } else {
            helper.stopOverpullDetection();
        }
    }

    // Piano Type
    public void pressPianoTypeButton(View btnView) {
        pianoTypePickerView.show();
    }

    // Bass Strings
    public void pressBassNumberButton(View btnView) {
        bassStringsPickerView.show();
    }

    // Proportion Factor
    public void pressProportionFactorButton(View btnView) {
        proportionFactorPickerView.show();
    }

    // Max Overpull
    public void pressMaxOverpullButton(View btnView) {
        maxOverpullPickerView.show();
    }

    // Overpull Prepare Keys
    public void pressSelectKeysButton(View btnView) {
        selectKeysPickerView.show();
    }

    // Overpull Ready
    public void pressOverpullSwitch(View btnView) {
        // Stores the new switch state first, then dims or undims the detect button to match.
        // Turning overpull on without detected prepare keys opens the detection flow right away.
        OverpullSettingsHelper.setOverpull(overPullSwitch.isChecked());
        startDetectOverpullButton.setAlpha(OverpullSettingsHelper.isOverpullOn() ? 1f : 0.6f);
        if (OverpullSettingsHelper.isOverpullOn() && !OverpullSettingsHelper.isOverpullReady()) {
            this.detectOverprepareKeys();
        }

    }

    public void pressItemHelpText(View btnView) {
        TextView textView = (TextView) btnView;
        // Toggles a help text between collapsed (one line, italic, grey, 14sp) and expanded
        // (unlimited lines, normal, help colour, 16sp). The current maxLines value alone decides
        // which way it goes.
        if (textView.getMaxLines() == 1) {
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            textView.setTextColor(this.getColor(R.color.help_text));
            textView.setTextSize(16);

        } else {
            textView.setMaxLines(1);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            textView.setTextColor(this.getColor(R.color.helptext_grey));
            textView.setTextSize(14);
        }
    }

    public void switchRoughlyDetecting(View v) {
        helper.setRoughDetecting(roughlyDetectSwitch.isChecked());

    }

    public void pressShowDetectedKeysButton(View v) {
        // Without stored results, a centred toast explains why, and the chart screen is not
        // opened.
        if (!PianoSettingsHelper.enableShowDetectResult()) {
            Toast toast = Toast.makeText(this, getString(R.string.no_detect_results), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        Intent jumpTuningCurveChart = new Intent(this, TuningCurveChartActivity.class);
        // The extra is keyed by this exact string, so the chart screen can read the entrance type
        // only with the identical key.
        jumpTuningCurveChart.putExtra("ResultActivity Entance Type", TuningCurveChartHelper.editStretchForShowDetectResult);
        startActivity(jumpTuningCurveChart);
    }

    public void pressStartDetectPrepareKeysButton(View v) {
        // A dimmed button (alpha 0.6, set while overpull is off) gives a hint instead of starting.
        // The 0.999 threshold avoids an exact float comparison with 1.
        if (startDetectOverpullButton.getAlpha() < 0.999f) {
            Toast toast = Toast.makeText(this, getString(R.string.need_switchon_overpull), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // Second guard on the stored flag itself, in case the alpha and the setting disagree.
        if (!OverpullSettingsHelper.isOverpullOn()) return;

        this.detectOverprepareKeys();

    }

    public void pressLeftButton(View btnView) {
        this.selectPrepareKey(false);
    }

    public void pressRightButton(View btnView) {
        this.selectPrepareKey(true);
    }

    // 选择过拉的钥匙
    public void selectPrepareKey(boolean positive) {
        // The left button passes a step of -1 and the right button a step of +1; the first
        // argument is always 0 here.
        OverpullSettingsHelper.changeOverpullPrepareKey((short) 0, (short) (positive ? 1 : -1));
    }

    private void showDetectResult(boolean isPlayingKey, float devPitch, boolean twa) {
        // Without a playing key the readout shows "--". Otherwise the signed value is shown to one
        // decimal, so 3.04 prints "+3.0" and -0.46 prints "-0.5".
        if (!isPlayingKey) {
            detectDeviationLabel.setText(String.format("--"));
        } else {
            detectDeviationLabel.setText(String.format("%+.1f", devPitch));
        }

    }

    private void showPlayingKey(int keyIndex, String noteName, int newKey) {
        // Label format follows the two display flags: both set gives "49 A4", index only gives
        // "49", and any other case gives just the note name.
        if (this.showKeyIndex && this.showNoteName) {
            keyNoteLabel.setText(String.format("%d %s", keyIndex, noteName));
        } else if (this.showKeyIndex) {
            keyNoteLabel.setText(String.format("%d", keyIndex));
        } else {
            keyNoteLabel.setText(String.format("%s", noteName));
        }
        // A newKey value of 1 marks a freshly detected key. The fade-in runs once and repeats
        // three times, four runs of 500 ms each, so the label blinks for about two seconds.
        if (newKey == 1) {
            AlphaAnimation blinkanimation = new AlphaAnimation(0, 1);
            blinkanimation.setDuration(500); // duration - half a second
            blinkanimation.setRepeatCount(3);
            keyNoteLabel.startAnimation(blinkanimation);
        }
    }

    // style 1: toast near the deviation label, 2: alert dialog, 0: prompt text
    private void showNotification(String info, int style) {
        // The toast is anchored to the top with a vertical offset equal to the deviation label's
        // screen y. It therefore appears level with the readout rather than at the default bottom
        // position.
        if (style == OverpullSettingsHelper.NoticType_typeToast) {
            int[] devLocation = new int[2];
            detectDeviationLabel.getLocationOnScreen(devLocation);
            Toast toast = Toast.makeText(this, info, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, devLocation[1]);
            toast.show();
        } else if (style == OverpullSettingsHelper.NoticType_typeOK) {
            this.displayAlertView(getString(R.string.notice), info);
        } else if (style == OverpullSettingsHelper.NoticType_typePrompt) {
            promptLabel.setText(info);
        }
    }

    private void displayAlertView(String title, String alertStr) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setCancelable(true);
        alert.setMessage(alertStr);
        alert.setPositiveButton(getString(R.string.myok), null);
        alert.show();
    }

    private void finishOverpullPrepareKeys(int result) {
        // The panel is closed before any alert, so the dialog shows over the settings view. Result
        // values other than noNeed and ready close the panel with no message.
        this.setDetectPrepareKeysMode(false);
        if (result == OverpullSettingsHelper.OverpullType_noNeed) {
            this.displayAlertView(getString(R.string.notice), getString(R.string.no_need_overpull_notice));
        } else if (result == OverpullSettingsHelper.OverpullType_ready) {
            this.displayAlertView(getString(R.string.notice), getString(R.string.finish_overpull_preparing_keys));
        }
    }


    private void detectOverprepareKeys() {
        // Ready is tested before incomplete, so existing complete results always lead to the
        // re-detect confirmation. Cancel there leaves the records and the panel untouched.
        if (OverpullSettingsHelper.isOverpullReady()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.notice));
            alert.setMessage(getString(R.string.re_detect_over_pull_prepare_keys_));

            alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 开始新的调校，删除前面的记录
                    helper.resetDetectRecords();
                    startOverpullPrepareKeysTuning();
                }
            });
            alert.setNegativeButton(getString(R.string.cancel), null);
            alert.show();
        } else if (OverpullSettingsHelper.isOverpullIncomplete()) {
            //=====提醒使用 none 过拉钥匙
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.notice));
            alert.setCancelable(true);
            alert.setMessage(getString(R.string.should_select_none_mode_for_overpull_tuning));
            alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // 开始新的调校，删除前面的记录
                    helper.resetDetectRecords();
                    startOverpullPrepareKeysTuning();
                }
            });
            alert.setNegativeButton(getString(R.string.continue_detect), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // 接着进行未完成的过拉钥匙校准
                    startOverpullPrepareKeysTuning();
                }
            });
            alert.show();
        } else {
            // Neither ready nor incomplete: detection starts straight away with no dialog.
            this.startOverpullPrepareKeysTuning();
        }

    }

    private void startOverpullPrepareKeysTuning() {
        // Audio is started before the panel is shown. Once it is visible, onPause and onResume
        // take over stopping and restarting that audio.
        this.startDetectionAudio(true);
        this.setDetectPrepareKeysMode(true);
    }


    private void setPreparedKeysDetectedState() {
        // Both the comment label and the result button's dimming are read again from stored state.
        // They are refreshed in onStart and whenever the panel opens or closes.
        String commentString = (!OverpullSettingsHelper.isOverpullReady()) ? getString(R.string.prepare_keys_have_not_detected) : getString(R.string.prepare_keys_have_detected);
        this.preparedKeysCommentLabel.setText(commentString);
        this.showTuningResultButton.setAlpha(PianoSettingsHelper.enableShowDetectResult() ? 1f : 0.6f);

    }

    private void setDetectPrepareKeysMode(boolean detecting) {
        // Visibility must be set before setPageNavTitle, because the title is chosen by reading
        // this same visibility.
        this.detectingLayou.setVisibility(detecting ? View.VISIBLE : View.INVISIBLE);
        this.setPageNavTitle();

        this.setPreparedKeysDetectedState();
    }

    private void setPageNavTitle() {
        if (detectingLayou.getVisibility() == View.VISIBLE) {
            this.activityTitle.setText(getString(R.string.overpull_Detecting_Title));
        } else {
            this.activityTitle.setText(getString(R.string.overpull_Tuning_Setting_Title));
        }
    }

    private void setPickerViewContentList() {
        pianoTypeList.add(getString(R.string.vertical_piano));
        pianoTypeList.add(getString(R.string.grand_piano));

        // Bass strings 22..31 give 10 rows, proportion factor 5..99 gives 95 rows, and max
        // overpull 15..99 gives 85 rows. Each row's index equals the value minus the loop's start.
        for (int i = 22; i < 32; i++) {
            bassStringsList.add(String.format("%d", i));
        }
        for (int i = 5; i < 100; i++) {
            proportionFactorList.add(String.format("%d", i));
        }
        for (int i = 15; i < 100; i++) {
            maxOverpullList.add(String.format("%d", i));
        }
        // The order here is the stored prepare-keys type: index 0 is the first entry and index 5
        // the last. setPrepareKeysType stores the picked index directly.
        selectKeysList.add(getString(R.string.all_C));
        selectKeysList.add(getString(R.string.all_C_F_));
        selectKeysList.add(getString(R.string.all_C_E_G_));
        selectKeysList.add(getString(R.string.all_C_D_F_A));
        selectKeysList.add(getString(R.string.all_white_keys));
        selectKeysList.add(getString(R.string.all_keys));

    }

    private void initPianoTypePicker() {
        pianoTypePickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int op2, int op3, View v) {
                // The picked row index is stored as the piano type, so index 0 and 1 follow
                // pianoTypeList's order.
                PianoSettingsHelper.setPianoType(options1);
                pianoTypeButton.setText(pianoTypeList.get(options1));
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
                .setOutSideColor(0x00000000)
                .build();

        // The stored type must be 0 or 1, or pianoTypeList.get throws IndexOutOfBoundsException.
        int selectedItem = PianoSettingsHelper.getPianoType();
        pianoTypePickerView.setTitleText(this.getString(R.string.select_piano_type));
        pianoTypePickerView.setNPicker(pianoTypeList, null, null);
        pianoTypePickerView.setSelectOptions(selectedItem);
        pianoTypeButton.setText(pianoTypeList.get(selectedItem));
    }

    private void initBassStringsPicker() {
        bassStringsPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int op2, int op3, View v) {
                // Converts the row back to a count: row 4 stores 22 + 4 = 26.
                OverpullSettingsHelper.setBassNum(22 + options1);
                bassStringsButton.setText(bassStringsList.get(options1));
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
                .setOutSideColor(0x00000000)
                .build();

        bassStringsPickerView.setTitleText(this.getString(R.string.select_bass_number));
        bassStringsPickerView.setNPicker(bassStringsList, null, null);
        // Inverse of the listener's offset: a stored 26 selects row 4. A stored value outside
        // 22..31 makes bassStringsList.get throw IndexOutOfBoundsException.
        int bassNumOffindex = OverpullSettingsHelper.getBassNum() - 22;
        bassStringsPickerView.setSelectOptions(bassNumOffindex);
        bassStringsButton.setText(bassStringsList.get(bassNumOffindex));
    }

    private void initProportionFactorPicker() {
        proportionFactorPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int op2, int op3, View v) {
                // Row 7 stores 5 + 7 = 12.
                OverpullSettingsHelper.setProportionFactor(5 + options1);
                proportionFactorButton.setText(proportionFactorList.get(options1));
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
                .setOutSideColor(0x00000000)
                .build();

        proportionFactorPickerView.setTitleText(this.getString(R.string.select_proportionFactor));
        proportionFactorPickerView.setNPicker(proportionFactorList, null, null);
        // A stored 12 selects row 7. The value must lie in 5..99 for the get below to succeed.
        int pFactorOffindex = OverpullSettingsHelper.getProportionFactor() - 5;
        proportionFactorPickerView.setSelectOptions(pFactorOffindex);
        proportionFactorButton.setText(proportionFactorList.get(pFactorOffindex));
    }

    private void initMaxOverpullPicker() {
        maxOverpullPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int op2, int op3, View v) {
                // Row 10 stores 15 + 10 = 25.
                OverpullSettingsHelper.setMaxOverpull(15 + options1);
                maxOverpullButton.setText(maxOverpullList.get(options1));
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
                .setOutSideColor(0x00000000)
                .build();

        maxOverpullPickerView.setTitleText(this.getString(R.string.select_maxOverpull));
        maxOverpullPickerView.setNPicker(maxOverpullList, null, null);
        // A stored 25 selects row 10. The value must lie in 15..99, or maxOverpullList.get throws.
        int maxOverpullindex = OverpullSettingsHelper.getMaxOverpull() - 15;
        maxOverpullPickerView.setSelectOptions(maxOverpullindex);
        maxOverpullButton.setText(maxOverpullList.get(maxOverpullindex));
    }

    private void initSelectKeysPicker() {
        selectKeysPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int op2, int op3, View v) {
                OverpullSettingsHelper.setPrepareKeysType(options1);
                selectPrepareKeysButton.setText(selectKeysList.get(options1));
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
                .setOutSideColor(0x00000000)
                .build();

        selectKeysPickerView.setTitleText(this.getString(R.string.select_prepareKeys));
        selectKeysPickerView.setNPicker(selectKeysList, null, null);

        // The stored type is used as a row index directly, so it must be 0..5.
        int psTypeIndex = OverpullSettingsHelper.getPrepareKeysType();
        selectKeysPickerView.setSelectOptions(psTypeIndex);
        selectPrepareKeysButton.setText(selectKeysList.get(psTypeIndex));
    }

    /**
     * Created while the activity is constructed on the main thread, so this Handler binds to the
     * main looper and handleMessage can touch views directly. Each message type packs its data
     * into arg1, arg2 and obj as unpacked below.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OverpullSettingsHelper.OverpullMsgType_finishOverpullPrepareKeys: {
                    // arg1 carries the result code that finishOverpullPrepareKeys compares against
                    // the OverpullType constants.
                    int opResult = msg.arg1;
                    finishOverpullPrepareKeys(opResult);
                    break;
                }
                case OverpullSettingsHelper.OverpullMsgType_showdetectedresult: {
                    // obj must hold a Float: the cast unboxes it and throws NullPointerException
                    // on null. arg1 and arg2 are 0/1 flags.
                    float devPitch = (float) msg.obj;
                    boolean isPlayingKey = (msg.arg1 == 1);
                    boolean twa = (msg.arg2 == 1);
                    showDetectResult(isPlayingKey, devPitch, twa);
                    break;
                }
                case OverpullSettingsHelper.OverpullMsgType_showPlayingKey: {
                    // arg1 carries the key index, arg2 the new-key flag (1 triggers the blink),
                    // and obj the note name string.
                    int newKey = msg.arg2;
                    int keyIndex = msg.arg1;
                    String noteName = (String) msg.obj;
                    showPlayingKey(keyIndex, noteName, newKey);
                    break;
                }
                case OverpullSettingsHelper.OverpullMsgType_showNotification: {
                    String strBuf = (String) msg.obj;
                    // obj holds the text and arg1 the NoticType style constant.
                    int style = msg.arg1;
                    showNotification(strBuf, style);
                    break;
                }
                default:
                    // Message codes outside the four handled types are only logged and otherwise
                    // dropped.
                    Log.e("DetectingActivity消息错误", "没有定义。");
                    break;

            }
        }
    };

}
