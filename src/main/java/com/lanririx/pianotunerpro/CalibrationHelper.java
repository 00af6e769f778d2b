/*
 * Connects the calibration screen to the core reached through TxCorePipe.txCore. initHelper must
 * run first: it keeps the screen's handler and context, and it starts a background HandlerThread
 * whose handler becomes txCorePipe.mHelperHandler, so detection messages are processed off the UI
 * thread. _ProcessInsProbeResult decides whether to apply, warn about or discard a result, and
 * then sends notice, state and value messages back to the screen's handler. The reference
 * frequency is kept in shared preferences and defaults to 440. keptCalVal, saved when a pass
 * starts, is restored when a result is not used.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

public class CalibrationHelper {

    /**
     * The pipe is a shared singleton. Assigning its mHelperHandler replaces any handler set
     * earlier.
     */
    TxCorePipe txCorePipe = TxCorePipe.getInstance();

    @Override
    protected void finalize()
    {
        // Switches the core out of calibration mode, passing -1 as the frequency, once the garbage
        // collector reclaims this helper. That moment cannot be predicted.
        TxCorePipe.txCore.TxSetCalibrationApp(false, -1);
    }


    // 状态。
    public static final int Calivration_showNotice = -10000;
    /**
     * Message codes that the screen's handler switches on.
     */
    public static final int Calivration_showState = -10001;
    public static final int Calivration_showVal = -10002;

    public void initHelper(Handler msgHandler, Context activityContext) {
        mActivityHander = msgHandler;
        mActivityContext = activityContext;
        initHandlerThread();
    }


    private void initHandlerThread() {
        mDetectingHlpThread = new HandlerThread("calibration help");
        mDetectingHlpThread.start();

        // getLooper waits until the new thread has prepared its looper, so the handler is always
        // bound to that thread.
        txCorePipe.mHelperHandler = new Handler(mDetectingHlpThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // 16: 信号开始, 其他为检测结果
                if (msg.what == 16) {
                    Log.i("频率校准页面帮助线程：", "信号开始");
                } else {
                    Log.i("频率校准页面帮助线程：", "接收到检测结果处理信息");
                    // The what code carries bit flags, and obj is a boxed Float that is unboxed
                    // for the call.
                    _ProcessInsProbeResult(msg.what, (Float) msg.obj);
                }
            }
        };


    }

    // Ends the helper thread when its screen is destroyed.
    public void quitHandlerThread() {
        // quitSafely lets messages that are already due run before the looper stops.
        mDetectingHlpThread.quitSafely();
    }

    // ************************** 校准函数 *****************************
    public static final String key_stdFreq = "standard freq";
    /**
     * Used only to look up the notice strings.
     */
    Context mActivityContext;

    public static float getReferencFreq() {
        // Static, so the preferences are opened through the application object held by
        // WelcomeHelper rather than through an instance.
        SharedPreferences sharedPref_help = WelcomeHelper.mApplication.getSharedPreferences(
                "detecting helper",
                Context.MODE_PRIVATE);

        // Returns 440 until a frequency has been saved.
        return sharedPref_help.getFloat(key_stdFreq, 440.0F);
    }

    public static void setReferencFreq(float freq) {
        SharedPreferences sharedPref_help = WelcomeHelper.mApplication.getSharedPreferences(
                "detecting helper",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref_help.edit();
        editor.putFloat(key_stdFreq, freq);
        // apply writes to disk in the background, but the new value is visible to getFloat at
        // once.
        editor.apply();
    }

    public static float getDefaultCalibrationVal() {
        // Read from the core on every call, with no local copy.
        return TxCorePipe.txCore.TxGetCalibration();
    }

    public int setCalibrationVal(float calVal) {
        // Above 0.1 in magnitude the value is rejected with code 2 and the core is not touched.
        // Values up to 0.1 are applied, returning 1 above 0.03 and 0 otherwise. For example, 0.05
        // is stored and returns 1.
        if (Math.abs(calVal) > 0.1) {
            return 2;
        }

        TxCorePipe.txCore.TxSetCalibration(calVal);
        if (Math.abs(calVal) > 0.03) {
            return 1;
        } else {
            return 0;
        }
    }

    // 读取频率到 UI。
    public float UI_GetSignalFreq() {
        return getReferencFreq();
    }

    public int UI_SetSignalFreq(float freq) {
        // The range is inclusive: 100 and 1200 are saved, and 99.9 returns 1 without saving.
        if ((freq < 100.0F) || (freq > 1200.0F)) {
            return 1;
        }

        setReferencFreq(freq);
        return 0;
    }

    /**
     * Returns 0 on success, 1 if detection fails to start, and -1 if it fails to stop.
     */
    public int UI_StartCalibrating(boolean bStart) {
        int retID = 0;
        if (bStart) {
            float freq = getReferencFreq();

            // The core must be told the reference frequency before detection starts. The pass
            // runs with the calibration at 0, so the value before it is kept.
            keptCalVal = getDefaultCalibrationVal();
            TxCorePipe.txCore.TxSetCalibrationApp(true, freq);
            if (!txCorePipe.beginDetection(true, 9)) {
                retID = 1; //NOTICE_ENABLE_START_SIGNAL_ERROR
            }
        } else {
            if (!txCorePipe.beginDetection(false, 0)) {
                retID = -1; //NOTICE_ENABLE_CLOSE_SIGNAL_ERROR
            }
        }

        return retID;
    }



    private void _showCalibrationNotice(String str, String title) {
        String[] strs = new String[2];
        strs[0] = str;
        strs[1] = title;

        // Sends the two-element array to the screen's handler, where it is handled on the UI
        // thread.
        Message msg = Message.obtain(mActivityHander, Calivration_showNotice, strs);
        msg.sendToTarget();
    }

    private void _showCalibrationState(int cs) {
        // The state code travels in arg1.
        Message msg = Message.obtain(mActivityHander, Calivration_showState, cs, 0);
        msg.sendToTarget();
    }

    private void _showCalibrationVal(float calVal) {
        // The float is boxed to a Float to travel as obj.
        Message msg = Message.obtain(mActivityHander, Calivration_showVal, calVal);
        msg.sendToTarget();
    }

    public boolean isWorking() {
        // A pass counts as running exactly while the pipe is recording.
        return txCorePipe.isRecording();
    }

    private void _ProcessInsProbeResult(int what, float calVal)
    {
        // Bit 0x8000 marks a finished result. Otherwise bit 0x10 only logs a signal start and bit
        // 0x40 logs an invalid signal. For example, what = 0x8040 sends only the
        // invalid-calibration notice.
        if ((what & 0x8000) != 0) {
            String strCS = "";

            if ((what & 0x40) != 0) {
                //无效校准值
                _showCalibrationNotice(mActivityContext.getString(R.string.NOTICE_INVALID_CALIBRATION), "");
            } else {
                // The core's TxGetPartialQuality reading picks one of the three outcomes below.
                short partialQua = TxCorePipe.txCore.TxGetPartialQuality();

                String strNotice;
                // 2 marks an applied result and -1 a discarded one.
                int cs = 2;
                // Quality above 10 discards the result and reports the value kept before the pass
                // instead, back in the core; above 3 still applies it, with a warning.
                if (partialQua > 10) {
                    strNotice = mActivityContext.getString(R.string.NOTICE_INVALID_INSTABLE);
                    cs = -1;
                    TxCorePipe.txCore.TxSetCalibration(keptCalVal);
                    // Read back from the core so the screen shows exactly the value the core now
                    // holds.
                    calVal = TxCorePipe.txCore.TxGetCalibration();
                }
                else { // 完成校准
                    strNotice = mActivityContext.getString(R.string.NOTICE_COMPLETE_CAL);
                    strCS = mActivityContext.getString(R.string.notice);

                    // For example, a quality of 5 with calVal 0.05 stores the value, gets warning
                    // 1, and adds both the large-value line and the unstable-signal line.
                    int warning = setCalibrationVal(calVal);
                    // A rejected value, code 2, is reported as an invalid calibration, and the
                    // value kept before the pass goes back to the core and is shown instead.
                    if (warning < 2) {
                        if (warning == 1) { //偏差过大。
                            strNotice += "\n";
                            strNotice += mActivityContext.getString(R.string.NOTICE_LARGER_CAL_VAL);
                        }

                        if (partialQua > 3) {   //信号不稳定, 值得警告
                            strNotice += "\n";
                            strNotice += mActivityContext.getString(R.string.NOTICE_SIGNAL_INSTABLE);
                        }
                    } else {
                        strNotice = mActivityContext.getString(R.string.NOTICE_INVALID_CALIBRATION);
                        strCS = "";
                        cs = -1;
                        TxCorePipe.txCore.TxSetCalibration(keptCalVal);
                        calVal = TxCorePipe.txCore.TxGetCalibration();
                    }
                }

                // The notice, state and value messages are sent in that order. The screen unlocks
                // its controls on the state message and then shows the value.
                _showCalibrationNotice(strNotice, strCS);
                _showCalibrationState(cs);
                _showCalibrationVal(calVal);
                Log.i("_ProcessInsProbeResult", "完成校准。");
                // Detection is stopped from this helper thread once the result has been reported.
                UI_StartCalibrating(false);
            }
        }  else if ((what & 0x10) != 0) {
            Log.i("_ProcessInsProbeResult", "信号开始。"); //NOTICE_BEGIN_INS_PROBE
        } else if ((what & 0x40) != 0) {
            Log.i("_ProcessInsProbeResult", "信号无效。"); //NOTICE_INVALID_SIGNAL
        }
    }

    private Handler mActivityHander;

    private HandlerThread mDetectingHlpThread;

    private float keptCalVal;   // the calibration before a pass, kept when its result is not used

}
