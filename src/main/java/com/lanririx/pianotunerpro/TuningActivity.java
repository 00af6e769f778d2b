/*
 * Runs the piano tuning screen: it shows the key being detected, its pitch or unison deviation,
 * signal quality and a live waveform, and it lets the user pick detection modes. Detection runs in
 * TuningActivityHelper, which receives messageHandler in onCreate and posts result messages back;
 * handleMessage routes each message type to a show method that updates the views. onStart chooses
 * the tuning type from the overpull and unison settings and then starts recording. onStop stops
 * detection, and onDestroy ends the helper's handler thread. Mode buttons and key arrows call back
 * into the helper, which reports the new state through the same handler.
 */
package com.lanririx.pianotunerpro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.newventuresoftware.waveform.WaveformView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TuningActivity extends AppCompatActivity {
    private static final String TAG = "调律检测";

    /**
     * Display types passed to _setTuningType. onStart picks them with overpull taking priority
     * over unison, and normal as the fallback.
     */
    private static final int type_normaltuning = 0, type_unisontuning = 1, type_overpulltuning = 2;

    //发送的处理程序消息的ID
    private final int DelayFinishAction = -10000;

    /**
     * The two display flags are read only in onCreate, so a settings change takes effect only when
     * the activity is created again. userSelectedKey is a one-shot flag: it makes the next shown
     * key carry the "selected" title, then showPlayingKeyandNote clears it.
     */
    private boolean showKeyIndex, showNoteName, userSelectedKey;
    private TextView overpullTextView;
    private TextView resultText1, resultText2, resultText21, resultTextDot, keyNoteText, tuningStateIndicator, signalQualityText, unisonsNoticeText, unisonBeatAmpText;
    private ProgressBar signalQualityProgress;
    Button fullRangeButton, semiToneButton, notRecognizeButton, unisonModeButton, overpullModeButton;
    ImageButton pauseButton;

    private TuningActivityHelper tuningHelper = new TuningActivityHelper();

    private WaveformView mRealtimeWaveformView;

    private RecyclerView undetectedKeyListView;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        //不允许熄灭屏幕
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_tuning);

        //Hide the support action bar
        Objects.requireNonNull(getSupportActionBar()).hide();

        mRealtimeWaveformView = findViewById(R.id.waveformView);

        //Initialize the processor helper class
        tuningHelper.initDetectingHelper(messageHandler, this);

        //keypad always start with key 1 at the left
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        undetectedKeyListView = findViewById(R.id.undetectedkeys_recyclerView);
        undetectedKeyListView.setLayoutManager(layoutManager);

        //Initialize local variables
        showKeyIndex = PianoSettingsHelper.isShowKeyIndex();
        showNoteName = PianoSettingsHelper.isShowNoteName();
        fullRangeButton = findViewById(R.id.button_fullrange);
        semiToneButton = findViewById(R.id.button_semirange);
        notRecognizeButton = findViewById(R.id.button_notrecognize);
        unisonModeButton = findViewById(R.id.button_unisontuningmode);
        overpullModeButton = findViewById(R.id.button_overpullmode);
        pauseButton = findViewById(R.id.pause_imageButton);
        resultText1 = findViewById(R.id.result1_textView2);
        resultText2 = findViewById(R.id.result2_textView2);
        resultText21 = findViewById(R.id.result21_textView2);
        resultTextDot = findViewById(R.id.result0_textView2);
        tuningStateIndicator = findViewById(R.id.result_accuracy_textView2);
        signalQualityText = findViewById(R.id.signal_quality_textView);
        keyNoteText = findViewById(R.id.keynote_textView);
        keyNoteText.setText("");
        overpullTextView = findViewById(R.id.overpull_instruction_textView);
        overpullTextView.setText("");
        unisonsNoticeText = findViewById(R.id.unison_notice_textView);
        unisonBeatAmpText = findViewById(R.id.unisonbeatamp_textView);
        //信号质量进度条控件初始化
        signalQualityProgress = findViewById(R.id.signalQualityProgress_progressBar);
        signalQualityProgress.setMax(100);  //满值100

        // Deferred with post because showDetectResult derives the text size from resultText1's
        // width or height, which read 0 before the view is laid out.
        resultText1.post(new Runnable() {
            @Override
            public void run() {
                //initalise the display
                showDetectResult(false, 0, false,0, 0);
            }
        });

        //Hide the title views if in landscape mode
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.detect_title_textView).setVisibility(View.INVISIBLE);
            findViewById(R.id.keynote_title_textView).setVisibility(View.INVISIBLE);
            findViewById(R.id.detected_keylist_title_textView).setVisibility(View.INVISIBLE);
            findViewById(R.id.title_layout).setVisibility(View.GONE);
        }
        // Starts as true so the first key shown carries the selected-key title.
        userSelectedKey = true;

        //按当前调律模式初始化调律辅助类变量
        if (OverpullSettingsHelper.isOverpullTuning()
                && PianoSettingsHelper.isTuningUnisons()) {
            // When both settings are on, overpull wins: unison detection in the helper is turned
            // off, which matches the order onStart uses to pick the type.
            tuningHelper.enableUnisonTuning(false);
        }
    }

    //每次打开TuningActivity都需要onStart
    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG,"onStart");

        // Runs before any start call below, so the helper is ready before detection begins again
        // on each return to this screen.
        tuningHelper.resetHelperHandler();

        //通知TuningActivityHelper将要存入的数据传送过来用于画波形显示
        tuningHelper.txCorePipe.setAudioDataReceivedListener(new AudioDataReceivedListener() {
            @Override
            public void onAudioDataReceived(short[] data) {
                mRealtimeWaveformView.setSamples(data);
            }
        });

        //不是超拉调律时关闭超拉
        if (OverpullSettingsHelper.isOverpullTuning() == false)
            OverpullSettingsHelper.setOverpull(false);

        //按当前调律模式初始化调律辅助类变量
        int type = type_normaltuning;//default
        if (OverpullSettingsHelper.isOverpullTuning()) {
            type = type_overpulltuning;
        } else if (PianoSettingsHelper.isTuningUnisons()) {
            type = type_unisontuning;
        }

        _setTuningType(type);

        _highlightButton(overpullModeButton, type == type_overpulltuning);
        _highlightButton(unisonModeButton, type == type_unisontuning);

        _setUndetectedKeyList(); //更新 undetected list

        // Overpull tuning skips the all-keys prompt. Every other path, including each way of
        // closing the dialog, ends in startAudioRecordingSafe, so recording starts only after the
        // user has answered.
        if (type == type_overpulltuning) {
            //启动录音
            startAudioRecordingSafe();
        } else if (noticedAllKeysDetected == false && tuningHelper.isAllKeyDetected()) {
            //Show dialogue if all keys have been detected
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.notice));
            builder.setMessage(getString(R.string.reset_all_keys_or_not));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    tuningHelper.resetDetectRecords();
                    startAudioRecordingSafe();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    startAudioRecordingSafe();
                }
            });
            // Dismissed with back or a tap outside: as no.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    startAudioRecordingSafe();
                }
            });

            //Show the dialogue
            builder.show();

            // Set on the instance field, so the prompt appears at most once for each activity
            // instance even though onStart runs on every return.
            noticedAllKeysDetected = true;
        } else {
            //启动 audio record
            startAudioRecordingSafe();
        }

        //set the status of the pause button
        AlphaAnimation pulse = new AlphaAnimation(0.8f, 0.0f);
        // Fades from 0.8 to 0 over one second and plays three times in all (the first run plus two
        // repeats), drawing the eye to the pause control.
        pulse.setDuration(1000);
        pulse.setRepeatCount(2);
        pulse.setFillAfter(true);
        pauseButton.startAnimation(pulse);
    }

    // Leaving the screen (back, home or another screen) stops detection; onStart starts it again.
    @Override
    protected void onStop() {
        super.onStop();
        tuningHelper.stopDetection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tuningHelper.quitHandlerThread();
    }

    //
    //处理调律检测信号，显示检测结果
    //
    //音频监听的数据处理和结果返回处理
    private final Handler messageHandler = new Handler() {
        // Created with the no-argument Handler constructor during field initialisation on the main
        // thread, so these view updates run on the UI thread even when the helper posts from
        // elsewhere.
        public void handleMessage(Message m) {
            switch (m.what) {
                case DelayFinishAction:
                    //延时一段时间后再转成灰色
                    finishHighlightResults();
                    return;

                case TuningActivityHelper.ActivityMsgType_ShowKeyAndNote:
                    // arg1 carries the key state, arg2 the key number and obj the note name. These
                    // are never shown in auto-mode form from here.
                    showPlayingKeyandNote(m.arg1, m.arg2, (String) m.obj, false);
                    return;

                case TuningActivityHelper.ActivityMsgType_ShowDetectResult:
                    TuningActivityHelper.MessageDetectResultsContent c = (TuningActivityHelper.MessageDetectResultsContent) m.obj;
                    showDetectResult(c.show, c.result, c.finish, c.tuningstate, c.instability);
                    return;

                case TuningActivityHelper.ActivityMsgType_ShowPitchAutoRecogMode:
                    Log.e(TAG, "显示改变自动模式=" + m.arg1 + "；键=" + m.arg2 + "；音符=" + m.obj.toString());
                    showPitchAutoMode(m.arg1, m.arg2, m.obj.toString());
                    return;  //means just this case

                case TuningActivityHelper.ActivityMsgType_showToneState:
                    showToneState(m.arg1);
                    return;  //means just this case

                case TuningActivityHelper.ActivityMsgType_showNotification:
                    // arg1 equal to 1 selects a toast; any other value selects a modal dialog.
                    boolean istoast = m.arg1 == 1;
                    String content = (String) m.obj;
                    showNotification(content, istoast);
                    return;  //means just this case

                case TuningActivityHelper.ActivityMsgType_showOverpull:
                    float overpullval = (Float) m.obj;
                    // After the overpull value is written, the result digits are greyed at once
                    // instead of waiting for the delayed message.
                    showOverpull(overpullval, m.arg1);
                    finishHighlightResults();
                    return;

                default:
                    Log.e(TAG, "DetectingActivity消息错误-没有定义。");
            }
        }
    };

    //更新未检测键列表
    private boolean noticedAllKeysDetected = false;
    private void _setUndetectedKeyList() {
        ArrayList<String> list = new ArrayList<String>();

        // Builds one label per slot of the helper's array. Position i becomes key number i+1 when
        // its entry is non-zero, and a blank when it is zero, so every key keeps its place in the
        // horizontal list. For example, {1,0,1} gives "1", "", "3".
        short[] keys = tuningHelper.getUndetectedKeys();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != 0)
                list.add(String.valueOf(i + 1));
            else
                list.add("");
        }

        // Rebuilt with a new adapter on each call. It is called from onStart and whenever a tone
        // ends.
        UndetectedKeysRecyclerViewAdapter adapter = new UndetectedKeysRecyclerViewAdapter(this, list);
        undetectedKeyListView.setAdapter(adapter);
    }

    private void startAudioRecordingSafe() {
        // Only checks the permission; it never requests it, so without the grant the user sees a
        // toast and detection stays stopped.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            //启动侦听
            if (tuningHelper.startDetection()==false) {
                Toast.makeText(this, getString(R.string.start_tuning_ddetecting_error),Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.No_microphone_permissions),Toast.LENGTH_SHORT).show();
        }
    }

    public void closeView(View v) {
        //停止检测
        tuningHelper.stopDetection();

        //彻底结束，最后再finish
        finish();
        // Detection is stopped before finish so no messages reach the views while the screen
        // closes.
        overridePendingTransition(android.R.anim.slide_in_left, 0);
    }

    //设置调律显示方式（正常、双音和超拉）
    private void _setTuningType(int type) {
        TextView ttt = findViewById(R.id.tuningtitle_textView);
        TextView ddt = findViewById(R.id.detect_title_textView);

        // Only the titles differ between the types, plus the overpull instruction view, which
        // overpull makes visible. The hint texts and the progress bar are cleared for every type,
        // so no values from the old mode remain.
        if (type == type_unisontuning) {
            ttt.setText(R.string.unision_tuning);
            ddt.setText(R.string.unisions_deviation);
        } else if (type == type_overpulltuning) {
            overpullTextView.setVisibility(View.VISIBLE);
            ttt.setText(R.string.tuning_detecting);
            ddt.setText(R.string.pitch_deviation);
        } else {
            ttt.setText(R.string.tuning_detecting);
            ddt.setText(R.string.pitch_deviation);
        }

        //清除提示文字
        unisonsNoticeText.setText("");
        unisonBeatAmpText.setText("");
        overpullTextView.setText("");
        signalQualityText.setText("");
        signalQualityProgress.setProgress(0, true);
    }

    private void showPlayingKeyandNote(int keystate, int key, String note, boolean isautomode) {
        String snstr;
        // White for a real key, grey for the placeholder.
        int colr = getColor(R.color.dialog_white);

        keyNoteText.clearAnimation();

        // Placeholder width follows the enabled fields: note names off gives "--", note names on
        // without key numbers gives "---", and both on gives "-- --".
        if (keystate == TuningActivityHelper.unknowNote) {
            colr = getColor(R.color.dialog_gray_text);
            // 显示没有演奏的键缺省字符串
            if (showNoteName == false)
                snstr = "--";
            else {
                if (showKeyIndex == false)
                    snstr = "---";
                else
                    snstr = "-- --";
            }

        } else {
            //如果两个都显示，第一个是键，第二个是音符
            if (showKeyIndex) {
                // With both on, the key comes first, e.g. "40 C4". Without key numbers only the
                // note is shown, whatever showNoteName says.
                if (showNoteName)
                    snstr = String.format("%d %s", key, note);
                else
                    snstr = String.format("%d", key);
            } else {
                snstr = String.format("%s", note);
            }

            // normalShow only updates the text below; showNewDetectedKey also flashes the label,
            // fading in over 200 ms five times in all.
            if (keystate == TuningActivityHelper.normalShow) {
                Log.w(TAG, "显示检测键和检测音级=" + String.valueOf(key) + " " + note);

            } else if (keystate == TuningActivityHelper.showNewDetectedKey) {
                keyNoteText.setText(snstr);

                //标签闪烁显示
                AlphaAnimation flicker = new AlphaAnimation(0.0f, 1.0f);
                flicker.setDuration(200);
                flicker.setRepeatCount(4);
                keyNoteText.startAnimation(flicker);
            }

            // Picking the title: a user key change shows "selected" once. A call from
            // showPitchAutoMode treats only mode 0 as automatic. Any other call treats modes 0 and
            // 1 as automatic and only mode 2 as selected.
            if (userSelectedKey) {
                ((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_selected));
                userSelectedKey = false;
            } else if (isautomode == true) {
                if (tuningHelper.getAutoDetectMode() == 0)
                    ((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_autokey));
                else
                    ((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_selected));
            } else {
                if (tuningHelper.getAutoDetectMode() != 2)
                    ((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_autokey));
                else
                    ((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_selected));
            }
        }

        keyNoteText.setTextColor(colr);
        keyNoteText.setText(snstr);
    }

    private void showPitchAutoMode(int mode, int key, String note) {
        //Highlight the appropriate button
        _highlightButton(fullRangeButton, mode == 0);
        _highlightButton(semiToneButton, mode == 1);
        _highlightButton(notRecognizeButton, mode == 2);

        //现在该显示自动的字符串还是选键
        if (mode != 2) {
            ((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_autokey));
        } else
            ((TextView) findViewById(R.id.keynote_title_textView)).setText(getString(R.string.keynote_title_selected));

        //Sort out the enabled state of the up and down arrow buttons
        if (mode == 0) {
            findViewById(R.id.keydown_imageButton).setEnabled(false);
            findViewById(R.id.keydown_imageButton).setAlpha(0.5f);
            findViewById(R.id.keyup_imageButton).setEnabled(false);
            findViewById(R.id.keyup_imageButton).setAlpha(0.5f);
        } else {
            findViewById(R.id.keydown_imageButton).setEnabled(true);
            findViewById(R.id.keydown_imageButton).setAlpha(1.0f);
            findViewById(R.id.keyup_imageButton).setEnabled(true);
            findViewById(R.id.keyup_imageButton).setAlpha(1.0f);
        }

        //Display the new key and note
        if (mode != 0)
            showPlayingKeyandNote(TuningActivityHelper.normalShow, key, note, true);
        else
            showPlayingKeyandNote(TuningActivityHelper.unknowNote, 0, "", true);

        showDetectResult(false, 0, false, 0, 0);
    }

    //非全自动模式下改变当前键
    private void changePianoKey(short offset) {
        // Key stepping is ignored in full-auto mode (0), because the detector chooses the key
        // there. The flag is set before the helper call so the key message it triggers carries the
        // selected title.
        if (tuningHelper.getAutoDetectMode() != 0) {
            //标记为用户选键
            userSelectedKey = true;
            tuningHelper.changeInsPlayingString((short) 0, offset);
        }
    }

    public void pressKeyNoteUp(View v) {
        changePianoKey((short) 1);
    }

    public void pressKeyNoteDown(View v) {
        changePianoKey((short) -1);
    }

    public void pressAutoButton(View v) {
        _selectAutoMode(0);
    }

    public void pressSemiAutoButton(View v) {
        _selectAutoMode(1);
    }

    public void pressNotRecgnizedButton(View v) {
        _selectAutoMode(2);
    }

    private void _selectAutoMode(int mode) {
        // During overpull tuning, switching to mode 0 or 1 needs confirmation and Cancel leaves
        // the mode as it is. Mode 2 is applied directly. The new mode is shown only when the
        // helper reports back through the handler.
        if (OverpullSettingsHelper.isOverpullTuning()) {
            if (mode != 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.notice));
                builder.setMessage(getString(R.string.should_select_none_mode_for_overpull_tuning));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        tuningHelper.changeAutoDetectMode(mode);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);

                //Show the dialogue
                builder.show();
            } else {
                tuningHelper.changeAutoDetectMode(mode);
            }
        } else {
            tuningHelper.changeAutoDetectMode(mode);
        }
    }

    public void pressUnisonButton(View v) {
        // Ignored during overpull tuning. Otherwise the type toggles against the helper's current
        // unison state, and keystate -1 in the reset call also hides the accuracy indicator.
        if(OverpullSettingsHelper.isOverpullTuning()){
            return;
        }

        //切换常规模式和双音模式
        int newtype = TuningActivityHelper.isUnisonTuning() ? type_normaltuning : type_unisontuning;

        tuningHelper.enableUnisonTuning(newtype == type_unisontuning);

        //Highlight the appropriate button
        _highlightButton(unisonModeButton, newtype == type_unisontuning);

        _setTuningType(newtype);

        //删除文字显示值
        showDetectResult(false, 0, false, -1, -1);
    }

    public void pressOverpullButton(View v) {
        // Ignored while unison tuning is on. Overpull needs a tuning curve, so without one the
        // user gets a dialog and the settings screen is not opened.
        if(PianoSettingsHelper.isTuningUnisons()){
            return;
        }

        //首先确定是否有调律曲线
        if (TuningActivityHelper.hasTuningCurve() == false) {
            showNotification(getString(R.string.overpull_tuning_need_a_tuning_curve), false);
            return;
        }

        //停止检测
        tuningHelper.stopDetection();

        //启动超拉设定界面
        Intent myIntent = new Intent(this, OverpullSettingsActivity.class);
        startActivity(myIntent);
    }

    //打开帮助
    public void pressHelpButton(View v) {
        Intent myIntent = new Intent(this, HelpActivity.class);
        myIntent.putExtra("help type", 5);
        startActivity(myIntent);
    }

    //暂停或继续检测
    public void pressPauseButton(View v){
        // Toggles on the helper's pause state. Resuming shows the pause icon with one short fade.
        // Pausing shows the play icon with a pulse from 0.3 to 0.8 that repeats until the next
        // animation replaces it, since a repeat count of -1 means infinite.
        if(tuningHelper.isPauseDetection())
        {
            pauseButton.setImageResource(R.drawable.pause);

            //Flicker the pause button
            AlphaAnimation pulse = new AlphaAnimation(0.8f, 0.0f);
            pulse.setDuration(200);
            pulse.setRepeatCount(0);
            pulse.setFillAfter(true);
            pauseButton.startAnimation(pulse);

            tuningHelper.resumeDetection();
        }else{
            pauseButton.setImageResource(R.drawable.play);

            //Flicker the pause button
            AlphaAnimation pulse = new AlphaAnimation(0.3f, 0.8f);
            pulse.setDuration(1600);
            pulse.setRepeatCount(-1);
            pulse.setFillAfter(true);
            pauseButton.startAnimation(pulse);

            tuningHelper.pauseDetection();
        }
    }

    private void showDetectResult(boolean show, float result, boolean finished, int keystate, float instability) {
        //A short delay before changing result color to grey at the end of detection
        messageHandler.removeMessages(DelayFinishAction);

        //结果字符大小
        float size;
        int orientation = getResources().getConfiguration().orientation;
        // In landscape the size follows height, in portrait it follows width. For example, a 760
        // px wide portrait view gives 100 px digits, and the third digit gets 50 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            size = resultText1.getHeight() / 4.2f;
        } else {
            size = resultText1.getWidth() / 7.6f;
        }
        // The size is worked out from pixels and applied in pixels. The third digit is drawn at
        // half size.
        resultText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        resultText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        resultText21.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 2);


        //双音模式不显示符号
        boolean isunisondetection = PianoSettingsHelper.isTuningUnisons();
        if (show == true) {
            String sss;
            if (!isunisondetection){ //非双音，带符号
                // Width 7 with two decimals keeps the split indices fixed from the end. Signed
                // 3.456 formats as "  +3.46": resultText1 takes "  +3", the dot at index 4 is
                // skipped because resultTextDot draws it, resultText2 takes "4" and resultText21
                // takes "6". Unison mode drops the sign and the last digit.
                sss = String.format("%+7.2f", result);
            }else{  //双音，没有符号
                sss = String.format("%7.2f", result);
            }

            //拆分为整数部分和两位小数
            resultText1.setText(sss.substring(0, sss.length() - 3));
            resultText2.setText(sss.substring(sss.length() - 2, sss.length() - 1));
            if (!isunisondetection)
                resultText21.setText(sss.substring(sss.length() - 1));
            else
                resultText21.setText("");

            //高亮显示结果
            resultText1.setTextColor(getColor(R.color.dialog_white));
            resultText2.setTextColor(getColor(R.color.dialog_white));
            resultText21.setTextColor(getColor(R.color.dialog_white));
            resultTextDot.setTextColor(getColor(R.color.dialog_white));

            //Preserve this appearance if the capture has finished
            if (finished == true) {
                // The result stays white for 500 ms, then DelayFinishAction greys it. A new result
                // before then cancels the timer at the top of this method.
                messageHandler.sendEmptyMessageDelayed(DelayFinishAction, 500);//show the highlight of the result for 500ms

                // 显示双音结果或者声音稳定性
                if (isunisondetection)
                    _showUnisonTuningResult(instability, keystate);
                else
                    _showSoundInstability(instability);

                showTuningStateImage(keystate);
            }
        } else {
            //没有结果时显示占位符
            resultText1.setText("  --");
            resultText2.setText("-");
            if (isunisondetection)
                resultText21.setText(""); //left shift a little for unison mode
            else
                resultText21.setText("-");

            resultText1.setTextColor(getColor(R.color.helptext_grey));
            resultText2.setTextColor(getColor(R.color.helptext_grey));
            resultText21.setTextColor(getColor(R.color.helptext_grey));
            resultTextDot.setTextColor(getColor(R.color.helptext_grey));

            signalQualityText.setText("");

            // -1 hides the accuracy mark while no value is shown.
            showTuningStateImage(-1);
        }
    }

    //Set the result colours as grey for now
    private void finishHighlightResults() {
        resultText1.setTextColor(getColor(R.color.dialog_gray));
        resultText2.setTextColor(getColor(R.color.dialog_gray));
        resultText21.setTextColor(getColor(R.color.dialog_gray));
        resultTextDot.setTextColor(getColor(R.color.dialog_gray));
    }

    private void showTuningStateImage(int keystate) {
        // -1 hides the mark by setting its alpha to 0, 1 shows the green symbol, and any other
        // state shows the grey symbol.
        if (keystate == -1) //use this command to turn off the image
        {
            tuningStateIndicator.setAlpha(0);
        } else {
            tuningStateIndicator.setAlpha(1.0f);

            if (keystate == 1) {
                tuningStateIndicator.setText(getString(R.string.tuning_accuracy_symbol));
                tuningStateIndicator.setTextColor(getColor(R.color.accuracy_green));//set green value
            } else {
                tuningStateIndicator.setText(getString(R.string.tuning_accuracy_symbol_grey));
                tuningStateIndicator.setTextColor(getColor(R.color.text_middle_grey));
            }
        }
    }

    private void showOverpull(float overpull, int reserve) {
        overpullTextView.setText(getString(R.string.overpull_val, overpull));
    }

    //显示声音状态
    private void showToneState(int toneState) {  // 1)无效 0)有效 其他)结束
        // Both invalid and valid tones clear the shown value. A valid tone also clears the
        // previous beat result in unison mode and shows the holding hint. Any other state means
        // the tone ended, so the undetected-key list is refreshed.
        if (toneState == TuningActivityHelper.toneInvalid) {
            Log.i(TAG, "显示声音状态:声音无效，需要立即关闭高亮状态、闪烁显示检测键、不显示检测结果数值");

            showDetectResult(false, 0, false, -1, -1);

        } else if (toneState == TuningActivityHelper.toneValid) {
            Log.i(TAG, "声音有效，需要高亮提示，清除检测结果数值显示");

            showDetectResult(false, 0, false, -1, -1);

            if(TuningActivityHelper.isUnisonTuning()) {
                //双音模式下清除上次的拍音结果
                unisonsNoticeText.setText(getString(R.string.KEY_T2_HOLDING));
                unisonBeatAmpText.setText("");
            }

            messageHandler.removeMessages(DelayFinishAction);
        } else {
            Log.i(TAG, "声音结束");

            //检测结束时更新未检测键的显示
            _setUndetectedKeyList();
        }
    }

    private void showNotification(String content, boolean istoast) {
        if (istoast) {
            int[] location = new int[2];
            resultText1.getLocationOnScreen(location);
            Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
            // Shown at the top with a vertical offset equal to the result digits' screen y, so the
            // toast appears at the result area.
            toast.setGravity(Gravity.TOP, 0, location[1]);
            toast.show();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this);

            // 设置对话框标题
            alertDialogBuilder
                    .setTitle(getString(R.string.notice))
                    .setMessage(content)
                    .setPositiveButton(getString(R.string.myok), null);

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }

    //显示声音稳定性提示和信号质量进度条
    private void _showSoundInstability(float instability) {
        //不稳定且提示开启时显示文字
        if (instability > 0.5f && PianoSettingsHelper.isSignalQulityNoticeOn()) {
            signalQualityText.setText(getString(R.string.sound_instable));
        } else {
            signalQualityText.setText("");
        }

        //不稳定时进度条换色
        if (instability > 0.5f)
            signalQualityProgress.setProgressTintList(ColorStateList.valueOf(Color.rgb(168, 77, 69)));
        else
            signalQualityProgress.setProgressTintList(ColorStateList.valueOf(Color.rgb(155, 155, 155)));


        signalQualityProgress.setProgress(Math.round(instability * 100), false);
    }

    //双音结果显示：拍音强度和调整提示
    private void _showUnisonTuningResult(float beatamp, int keystate) {
        boolean canwait = false;

        // Beat strength mapping: negative clears the text, 0 means no beat, below 0.2 reads weak,
        // and otherwise a rounded percentage is shown, e.g. 0.456 gives "46%". Any positive
        // strength sets canwait.
        if (beatamp < 0) {
            unisonBeatAmpText.setText("");

        } else if (beatamp == 0) {
            //没有拍音
            unisonBeatAmpText.setText(getString(R.string.no_beat));

        } else {
            //拍音强度太低时直接标为weak
            if (beatamp < 0.2) {
                unisonBeatAmpText.setText(getString(R.string.weak_beat));
            } else {
                int cv = Math.round(beatamp * 100);
                unisonBeatAmpText.setText(String.format("%d%%", cv));
            }

            canwait = true;
        }

        //有拍音或已调准时不显示提示，否则按拍音变化给出提示
        if (canwait || keystate == 1) {
            unisonsNoticeText.setText("");
        } else {
            int changedirection = TuningActivityHelper.getBeatChange();
            String notice = getString(R.string.Wait_Tuning);
            if (changedirection > 0)
                notice = getString(R.string.turn_back);
            else if (changedirection < 0)
                notice = getString(R.string.keep_going);

            unisonsNoticeText.clearAnimation();

            //闪烁显示提示
            AlphaAnimation flicker = new AlphaAnimation(0.0f, 1.0f);
            // Fades in over 200 ms four times in all. clearAnimation above stops any flicker still
            // running before this one starts.
            flicker.setDuration(200);
            flicker.setRepeatCount(3);
            unisonsNoticeText.startAnimation(flicker);

            //显示该提醒
            unisonsNoticeText.setText(notice);
        }

    }

    //按状态高亮或恢复按钮
    private void _highlightButton(Button b, boolean highlight) {
        // Background and text colours switch together, so callers only pass the on or off state.
        b.setBackgroundColor(getColor(highlight ? R.color.button_highlight : R.color.button_bg));
        b.setTextColor(getColor(highlight ? R.color.button_text_highlight : R.color.button_text_normal));
    }
}
