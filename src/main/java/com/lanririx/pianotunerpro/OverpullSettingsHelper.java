/*
 * Connects a tuning screen to the shared TxCorePipe engine for overpull tuning. Static getters and
 * setters pass overpull settings to and from TxCorePipe.txCore, and a rough-detect switch is
 * stored in SharedPreferences. initDetectingHelper must run first: it starts a background looper
 * and installs its handler as txCorePipe.mHelperHandler, which receives key changes and detection
 * signals. Each signal is decoded there, and the result goes back to the screen as one of the
 * OverpullMsgType messages on mActivityHandler. The helper also queues delayed messages to itself
 * to move to the next prepare key or to finish the prepare phase.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class OverpullSettingsHelper {
    private static final String TAG = "过拉调律设置和检测";
    /**
     * Set by initDetectingHelper and null before it; every message for the screen is posted to
     * this handler.
     */
    Handler mActivityHandler;
    Context mActivityContext;
    private HandlerThread mDetectingHlpThread;

    public static final int OverpullType_noNeed = 0;
    public static final int OverpullType_ready = 1;

    /**
     * Shared singleton whose mHelperHandler field is replaced by initHandlerThread.
     */
    static TxCorePipe txCorePipe = TxCorePipe.getInstance();

    /**
     * What codes for mActivityHandler: 1 carries the retune flag in arg1; 2 carries success in
     * arg1, the tip flag in arg2 and a Float deviation in obj; 3 carries the key in arg1, the
     * direction in arg2 and the note name in obj; 4 carries the notice type in arg1 and the text
     * in obj.
     */
    public static final int OverpullMsgType_finishOverpullPrepareKeys = 1;
    public static final int OverpullMsgType_showdetectedresult = 2;
    public static final int OverpullMsgType_showPlayingKey = 3;
    public static final int OverpullMsgType_showNotification = 4;

    /**
     * Sent as arg1 of OverpullMsgType_showNotification.
     */
    public static final int NoticType_typePrompt = 0;
    public static final int NoticType_typeToast = 1;
    public static final int NoticType_typeOK = 2;

    /**
     * What codes the helper posts to itself. They must differ from the TxConstants codes and from
     * any detection signal, because every other code reaches the default branch as a detection
     * result.
     */
    private static final int DelayFinishPrepareKeys = 30012;
    private static final int DelayAutoSelectNextOverpullKey = 30013;

    /**
     * Must be called before detection starts or any message is shown. Calling it again starts a
     * second thread and replaces the shared handler.
     */
    public void initDetectingHelper(Handler activityHandler, Context activityContext) {
        this.mActivityHandler = activityHandler;
        this.mActivityContext = activityContext;
        initHandlerThread();
    }

    private void initHandlerThread() {
        mDetectingHlpThread = new HandlerThread("overpull help");
        mDetectingHlpThread.start();
        // Runs on the background looper, so these branches only post messages to mActivityHandler
        // and never touch views.
        txCorePipe.mHelperHandler = new Handler(mDetectingHlpThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DelayFinishPrepareKeys:
                        _finishPrepareKeys();
                        break;
                    case DelayAutoSelectNextOverpullKey:
                        _autoSelectNextOverpullKey();
                        break;
                    case TxConstants.NoticeChangedPlayingKey:
                        Log.i(TAG, "接收到键改变信息");
                        _showPlayingKeyandNote(0);
                        break;
                    case TxConstants.NoticeChangedPitchRecognitionMode:
                        Log.i(TAG, "接收到改变检测模式信息");
                        break;
                    default:
                        // The sender must put a Float in obj; a null or any other type throws when
                        // it is unboxed here.
                        Log.i(TAG, "接收到检测结果处理信息=" + ((float) msg.obj));
                        _ProcessPitchDetectResult(msg.what, (float) msg.obj);
                        break;
                }
            }
        };
    }

    // Ends the helper thread when its screen is destroyed.
    public void quitHandlerThread() {
        // quitSafely still handles messages that are already due but drops delayed ones, so a
        // pending finish or next-key step is discarded.
        mDetectingHlpThread.quitSafely();
    }

    /**
     * Uses the application object, so it works even before initDetectingHelper.
     */
    public static SharedPreferences getPreferences() {
        Context activityContext = WelcomeHelper.mApplication;
        return activityContext.getSharedPreferences("detecting helper", Context.MODE_PRIVATE);
    }

    public static int getBassNum() {
        return TxCorePipe.txCore.TxGetInsBassNum();
    }

    public static void setBassNum(int n) {
        TxCorePipe.txCore.TxSetInsBassNum((short) n);
    }

    /**
     * The engine keeps a float that is shown as a whole percent, truncated toward zero: 0.35 gives
     * 35 and 0.349 gives 34.
     */
    public static int getProportionFactor() {
        float f = TxCorePipe.txCore.TxGetOverpullProportionFactor();
        int n = (int) (f * 100);
        return n;
    }

    /**
     * Inverse of getProportionFactor: 35 becomes 0.35f.
     */
    public static void setProportionFactor(int n) {
        float f = ((float) n) / 100.0f;
        TxCorePipe.txCore.TxSetOverpullProportionFactor(f);
    }

    public static int getMaxOverpull() {
        return (int) TxCorePipe.txCore.TxGetMaxOverpull();
    }

    public static void setMaxOverpull(int n) {
        TxCorePipe.txCore.TxSetMaxOverpull(n);
    }

    /**
     * Without a purchase the type is capped at 1, and a larger stored value is written back as 1,
     * so this getter can change engine state.
     */
    public static int getPrepareKeysType() {
        int preparedKeys = TxCorePipe.txCore.TxGetOverpullPKType();
        if (!PianoSettingsHelper.isPurchase() && preparedKeys > 1) {
            preparedKeys = 1;
            TxCorePipe.txCore.TxSetOverpullPrepareKeys(preparedKeys);
        }
        return preparedKeys;
    }


    public static void setPrepareKeysType(int n) {
        TxCorePipe.txCore.TxSetOverpullPrepareKeys(n);
    }

    public static boolean isOverpullOn() {
        return TxCorePipe.txCore.TxIsOverpull();
    }

    /**
     * Unlike isOverpullReady, this also requires overpull to be enabled.
     */
    public static boolean isOverpullTuning() {
        return isOverpullOn() && TxCorePipe.txCore.TxGetOverpullUnPreparedKeys() == 0;
    }

    public static void setOverpull(boolean on) {
        TxCorePipe.txCore.TxEnableOverpull(on);
    }

    public static boolean isOverpullReady() {
        return TxCorePipe.txCore.TxGetOverpullUnPreparedKeys() == 0;

    }

    public static boolean isOverpullIncomplete() {
        return TxCorePipe.txCore.hasInsDetectedKeys();
    }


    /**
     * Moves from PlayingKey, or from the current key when it is 0, by step, then snaps to a
     * prepared key in the direction of travel; the scans assume preKeys is ascending. Example with
     * keys {10,20,30} and current key 20: step +1 gives 21, and the first key of at least 21 is
     * 30; step -1 gives 19, and the last key of at most 19 is 10.
     */
    public static boolean changeOverpullPrepareKey(short PlayingKey, short step) {
        if (TxCorePipe.txCore.TxIsOverpull()) {
            short[] preKeys = TxCorePipe.txCore.TxGetOverpullPreparedKeys();
            if (preKeys.length > 0) {
                short lastPlayingKey = TxCorePipe.txCore.TxGetInsPlayingString();
                if (PlayingKey == 0) {
                    PlayingKey = lastPlayingKey;
                }
                PlayingKey += step;
                if (PlayingKey > lastPlayingKey) {
                    for (short i = 0; i < preKeys.length; i++) {
                        if (preKeys[i] >= PlayingKey) {
                            PlayingKey = preKeys[i];
                            i = (short) preKeys.length;
                        }
                    }
                    // Past the highest prepared key, the result is clamped to it.
                    if (PlayingKey > preKeys[preKeys.length - 1]) {
                        PlayingKey = preKeys[preKeys.length - 1];
                    }
                } else {
                    for (short i = (short) (preKeys.length - 1); i >= 0; i--) {
                        if (preKeys[i] <= PlayingKey) {
                            PlayingKey = preKeys[i];
                            i = -1;
                        }
                    }
                    // Below the lowest prepared key, the result is clamped to it.
                    if (PlayingKey < preKeys[0]) {
                        PlayingKey = preKeys[0];
                    }
                }
            }
            // The key is now absolute, so no further offset is applied. With overpull off, the raw
            // key and step pass through unchanged.
            step = 0;
        }
        txCorePipe.changeInsPlayingString(PlayingKey, step);  //改变播放的音到当前选过拉键附近
        return true;
    }

    /**
     * Does nothing when overpull is off or no unprepared key remains (a value of 0 or less).
     * Otherwise it aims the playing key at the next prepare key before detection begins.
     */
    public void startOverpullDetection() {
        if (!isOverpullOn())
            return;
        TxCorePipe.txCore.TxChangeAutoDetectMode(2);
        short curKey;
        if (TxCorePipe.txCore.TxIsOverpull()) {
            curKey = TxCorePipe.txCore.TxGetOverpullNextUnPreparedKey();
            if (curKey <= 0)
                return;
            TxCorePipe.txCore.TxSetInsPlayingString(curKey); //设置播放的音为下一个准备键的对应音
        }
        // A rough-detect run passes 10 to beginDetection instead of 1.
        int times = isRoughDetecting() ? 10 : 1;
        boolean success = txCorePipe.beginDetection(true, times);
        // The key and the strike prompt are shown only if detection actually started.
        if (success) {
            _showPlayingKeyandNote(0);
            _showNotification(WelcomeHelper.mApplication.getString(R.string.KEY_T2_STRIKE), NoticType_typePrompt);
        }
    }

    public void stopOverpullDetection() {
        txCorePipe.beginDetection(false, 0);
    }

    public static boolean isRoughDetecting() {
        return getPreferences().getBoolean(key_roughly_detect_switch, false);
    }

    private static final String key_roughly_detect_switch = "roughly detect switch";

    public void setRoughDetecting(boolean roughDetQEnabled) {
        SharedPreferences shp = getPreferences();
        SharedPreferences.Editor edit = shp.edit();
        edit.putBoolean(key_roughly_detect_switch, roughDetQEnabled);
        edit.apply();
    }

    public void setAutoMode(int mode) {
        TxCorePipe.txCore.TxChangeAutoDetectMode(mode);
    }

    /**
     * Decodes bit flags in the signal. When 0x8000 is set, 0x40 asks the user to play again;
     * otherwise the deviation is shown, 0x200 adds the LOW_PRECISION toast, and in overpull mode
     * 0x800 schedules the end of the prepare phase. Without 0x800, the next key is scheduled while
     * keys remain. Both are queued 2000 ms later, while the wait_please prompt is showing.
     */
    private void _ProcessPitchDetectResult(int signaltype, float detectingresult) {
        if ((signaltype & 0x8000) != 0) { //成功完成检测，处理结果
            Log.i(TAG, "请求完成检测后处理。signaltype = " + signaltype);
            if ((signaltype & 0x40) != 0) {
                _showNotification(WelcomeHelper.mApplication.getString(R.string.KEY_T2_PLAY_AGAIN), NoticType_typePrompt);
            } else {
                _showDetectResult(true, detectingresult, true);
                Log.i(TAG, "显示检测偏差数值=" + detectingresult);
                if ((signaltype & 0x200) != 0) {
                    _showNotification(mActivityContext.getString(R.string.LOW_PRECISION), NoticType_typeToast); //通过toast提示
                }
                if (OverpullSettingsHelper.isOverpullOn()) {
                    _showNotification(mActivityContext.getString(R.string.wait_please), NoticType_typePrompt);
                    if ((signaltype & 0x800) != 0) {
                        Log.i(TAG, "完成过拉调律准备键的检测。");
                        txCorePipe.mHelperHandler.sendEmptyMessageDelayed(DelayFinishPrepareKeys, 2000);
                    } else {
                        if (!OverpullSettingsHelper.isOverpullReady()) {
                            Log.i(TAG, "跳转下一个检测键。");
                            txCorePipe.mHelperHandler.sendEmptyMessageDelayed(DelayAutoSelectNextOverpullKey, 2000);
                        }
                    }
                }
            }
        } else if ((signaltype & 0x20) == 0) {
            if ((signaltype & 0x10) != 0) {
                _showNotification(mActivityContext.getString(R.string.KEY_T2_HOLDING), NoticType_typePrompt);
            } else if ((signaltype & 0x40) != 0) {
                _showNotification(mActivityContext.getString(R.string.KEY_T2_PLAY_AGAIN), NoticType_typePrompt);
            }
        }
    }

    public void resetDetectRecords() {
        TxCorePipe.txCore.TxResetDetectRecord((short) 0);
    }


    private void _finishPrepareKeys() {
        // The average deviation counts by its magnitude: -6.2 gives 6.2, which is over 5 and flags
        // a retune; exactly 5 does not.
        boolean needRetune = Math.abs(TxCorePipe.txCore.TxGetInsAverageDetectDevi()) > 5;
        // The screen is told before detection stops and before the playing key returns to key 1.
        Message.obtain(mActivityHandler, OverpullMsgType_finishOverpullPrepareKeys, (needRetune ? 1 : 0), 0).sendToTarget();
        stopOverpullDetection();  //停止检测。
        txCorePipe.changeInsPlayingString((short) 1, (short) 0); //切换到键盘到第一键。
    }


    /**
     * A value of 0 or less means no prepare key is left, so nothing changes.
     */
    private void _autoSelectNextOverpullKey() {
        short nextPreparedKey = TxCorePipe.txCore.TxGetOverpullNextUnPreparedKey();
        if (nextPreparedKey > 0) {
            Log.i(TAG, "检测下一个键=" + nextPreparedKey);
            txCorePipe.changeInsPlayingString(nextPreparedKey, (short) 0); //改变播放的音为下一个准备键
            _showPlayingKeyandNote(1);
            _showNotification(mActivityContext.getString(R.string.KEY_T2_STRIKE), NoticType_typePrompt);
        }
    }


    private void _showDetectResult(boolean success, float pitchDeviation, boolean workingTip) {
        Message.obtain(mActivityHandler, OverpullMsgType_showdetectedresult, (success ? 1 : 0), (workingTip ? 1 : 0), pitchDeviation).sendToTarget();
    }


    private void _showPlayingKeyandNote(int upOrDown) {
        short curKey = TxCorePipe.txCore.TxGetInsPlayingString();
        String curNote = txCorePipe.getPlayingNoteName();
        Message.obtain(mActivityHandler, OverpullMsgType_showPlayingKey, curKey, upOrDown, curNote).sendToTarget();
        float[] results = TxCorePipe.txCore.TxGetInsDetectedDeviation(curKey);
        // Only a first value that rounds above 0 counts as a stored record, with the deviation in
        // the second value; 0.4 rounds to 0 and shows as no result.
        if (results != null && Math.round(results[0]) > 0) {
            _showDetectResult(true, results[1], false);
        } else {
            _showDetectResult(false, 0, false);
        }
    }


    private void _showNotification(String msg, int msgtype) {
        Message.obtain(mActivityHandler, OverpullMsgType_showNotification, msgtype, 0, msg).sendToTarget();
    }


}
