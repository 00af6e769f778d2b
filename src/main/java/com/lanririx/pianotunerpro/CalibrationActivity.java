/*
 * Runs the frequency calibration screen: the user types a reference frequency, starts a pass, and
 * reads back the resulting calibration as a raw value and in cents. The work goes to a
 * CalibrationHelper, which records through the shared TxCorePipe and reports back by posting
 * messages to messageHandler on the UI thread. Starting locks the close, reset and frequency
 * controls. A state message from the helper, or pressing stop, runs stopCalibration to unlock
 * them. Leaving the screen calls PianoSettingsHelper.restoreUserSettings and quits the helper's
 * thread.
 */
package com.lanririx.pianotunerpro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.newventuresoftware.waveform.WaveformView;

import java.util.Objects;

public class CalibrationActivity extends AppCompatActivity {
    private static final String TAG="频率校准";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        // requireNonNull throws here if the theme gives this activity no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();


        // Must run before any start: it gives the helper this screen's handler and starts the
        // helper's background thread.
        calHelper.initHelper(messageHandler, this);

        // 获取界面
        closeActivityButton = (ImageButton)findViewById(R.id.close_imageButton);

        startButton = (Button)findViewById(R.id.button_startCalibration);
        resetButton = (ImageButton)findViewById(R.id.reset_imageButton);
        calibrationValText= (TextView)findViewById(R.id.textView_freqError);

        mRealtimeWaveformView = (WaveformView) findViewById(R.id.cal_waveformView);
        // Each block of samples the pipe delivers replaces the samples shown in the live waveform.
        calHelper.txCorePipe.setAudioDataReceivedListener(new AudioDataReceivedListener() {
            @Override
            public void onAudioDataReceived(short[] data) {
                mRealtimeWaveformView.setSamples(data);
            }
        });
        signalFreqEditText=(EditText)findViewById(R.id.editText_freq);
        signalFreqEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Dropping focus and then making the field focusable in touch mode again ends
                    // editing, and the user can still tap it to edit later.
                    v.setFocusable(false);
                    v.setFocusableInTouchMode(true);

                    String s = v.getText().toString();
                    float freq;
                    try {
                        // Text that is not a number is replaced with the out-of-range message, and
                        // the stored frequency stays unchanged.
                        freq = Float.parseFloat(s);
                    } catch (NumberFormatException e) {
                        v.setText(R.string.reference_freq_outof_scope);
                        return false;
                    }
                    // The helper rejects values outside 100 to 1200. For example, 50 returns 1, so
                    // the message replaces the text and nothing is saved.
                    if (calHelper.UI_SetSignalFreq(freq) != 0) {
                        v.setText(R.string.reference_freq_outof_scope);

                    }

                }
                // Returning false leaves the event unconsumed, so the keyboard's default Done
                // handling still runs.
                return false;
            }
        });


        // 初始化页面
        showSignalFreq();
        // Shows whatever calibration the core holds now, before any pass.
        showCalibrationVal(CalibrationHelper.getDefaultCalibrationVal());

    }

    public void closeActivity(View view) {
        // While the pipe is recording, closing is ignored. The close button is also hidden during
        // a pass.
        if (calHelper.isWorking()) {
            return;
        }
        PianoSettingsHelper.restoreUserSettings();
        finish();
    }

    // Left with the system back button: a running pass stops, and as on closing the kept status
    // and calibration come back.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (calHelper.isWorking())
            calHelper.UI_StartCalibrating(false);
        PianoSettingsHelper.restoreUserSettings();
        calHelper.quitHandlerThread();
    }

    public void pressStartButton(View view) {
        if (calHelper.isWorking()) {
            stopCalibration();
        }
        else {
            // The permission is only checked here, never requested. Without it the controls stay
            // unlocked and nothing starts.
            if( ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.No_microphone_permissions), Toast.LENGTH_SHORT).show();
                return;
            }

            // The controls are locked before starting, so the frequency cannot be changed and the
            // value cannot be reset in the middle of a pass.
            closeActivityButton.setVisibility(View.INVISIBLE);
            startButton.setText(getString(R.string.stop));
            signalFreqEditText.setEnabled(false);
            calibrationValText.setVisibility(View.INVISIBLE);
            resetButton.setEnabled(false);

            // A nonzero result means detection did not begin. stopCalibration unlocks the controls
            // again.
            if (calHelper.UI_StartCalibrating(true) != 0) {
                Toast.makeText(this, getString(R.string.start_calibration_error), Toast.LENGTH_SHORT).show();
                stopCalibration();
            }
        }
    }

    public void resetCalibration(View view) {
        // A zero value is always applied to the core with result code 0, so the return value is
        // not checked.
        calHelper.setCalibrationVal(0);

        showCalibrationVal(0);
    }

    private void stopCalibration() {
        // This can also run after the helper has already stopped detection itself, when its state
        // message arrives. The result is ignored.
        calHelper.UI_StartCalibrating(false);

        closeActivityButton.setVisibility(View.VISIBLE);

        startButton.setText(R.string.start_calibration);
        signalFreqEditText.setEnabled(true);
        calibrationValText.setVisibility(View.VISIBLE);
        resetButton.setEnabled(true);
    }

    private void showSignalFreq() {
        float freq = calHelper.UI_GetSignalFreq();

        // For example, 440 formats as " 440.000": seven characters padded to a width of eight.
        signalFreqEditText.setText(String.format("%8.3f", freq));
    }

    private void showCalibrationVal(float calVal) {
        // cents = 1200 × log2(1 + calVal). For example, calVal 0.01 gives 1200 × 0.014355 ≈ 17.23
        // cents.
        double cents = (Math.log10(1 + calVal) * 1200) / Math.log10(2); // 转换为音分。

        calibrationValText.setText(getString(R.string.calibration_format, calVal, cents));
        // Reset is re-enabled here as well, because a finished pass reports its value after its
        // state message.
        resetButton.setEnabled(true);
    }

    private void showCalibrationNotice(String notice, String warning) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The helper passes an empty title for invalid results, and the generic warning title is
        // used for them.
        if(warning.length() == 0) {
            builder.setTitle(getString(R.string.warning));
        }
        else {
            builder.setTitle(warning);
        }
        builder.setMessage(notice);
        builder.setPositiveButton(getString(R.string.yes), null);
        builder.show();
    }

    private void showCalibrationState(int csType) {
        // csType is not used. Every state message simply ends the pass on screen.
        stopCalibration();
    }

    /**
     * The no-argument Handler binds to the looper of the creating thread. The activity is
     * constructed on the main thread, so these messages are handled on the UI thread.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message message) {
            switch (message.what) {
                case CalibrationHelper.Calivration_showVal:
                    // The helper sends the value boxed as a Float, which is unboxed here.
                    showCalibrationVal((float)message.obj);
                    break;

                case CalibrationHelper.Calivration_showNotice:
                {
                    // A two-element array from the helper: the notice text first, then the title.
                    String[] strs = (String[])message.obj;
                    showCalibrationNotice(strs[0], strs[1]);
                    break;
                }

                case CalibrationHelper.Calivration_showState:
                    showCalibrationState(message.arg1);
                    break;

                default:
                    // Unknown codes are only logged.
                    Log.e("DetectingActivity消息错误", "没有定义, 类型=" + message.what);
                    break;

            }
        }
    };

    /**
     * Field initializers run at construction, before onCreate, so both calHelper and
     * messageHandler exist when onCreate connects them.
     */
    private CalibrationHelper calHelper=new CalibrationHelper();


    private ImageButton closeActivityButton;
    private Button startButton;
    private ImageButton resetButton;
    private EditText signalFreqEditText;
    private TextView calibrationValText;
    private WaveformView mRealtimeWaveformView;
}
