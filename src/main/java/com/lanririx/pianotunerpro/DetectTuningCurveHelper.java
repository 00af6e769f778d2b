/*
 * Runs an inharmonicity detection session on its own background thread and reports progress to a
 * screen through that screen's Handler. Call initDetectingHelper first: it installs a Handler on
 * the new thread as TxCorePipe.mHelperHandler, and _ProcessIHDetectResult decodes result messages
 * that arrive there. It either shows a hint or passes an IH result code to the results methods.
 * Those methods resume listening, pause and post a message box, or stop the session, and the
 * user's answer comes back through viewAction. Detection state is read and changed through
 * TxCorePipe.txCore, and UI updates leave this class only as messages to mActivityHandler.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class DetectTuningCurveHelper {
    /**
     * ACTION_TYPE_* values tag a posted message box so that viewAction knows which question the
     * user answered.
     */
    public static final int ACTION_TYPE_DISCARDED = 3;
    public static final int ACTION_TYPE_FINISHDETECT = 4;
    public static final int ACTION_TYPE_TONE_INSTABLE = 2;
    public static final int ACTION_TYPE_WORONGKEY = 1;

    /**
     * ActivityMsgType_* values are the Message.what codes posted to mActivityHandler. obj carries
     * a String or a MessageBoxContent, and arg1 carries the on/off flag for ShowDetectOn.
     */
    public static final int ActivityMsgType_ShowComment = 1;
    public static final int ActivityMsgType_ShowDetectKey = 3;
    public static final int ActivityMsgType_ShowDetectOn = 2;
    public static final int ActivityMsgType_ShowMessageBox = 4;

    /**
     * IH_* are the result codes that showInsIHDetectResults2 switches on. Any other value falls to
     * the default branch and is handled like an invalid tone.
     */
    public static final int IH_Complete = 1;
    public static final int IH_DeficientHars = 3;
    public static final int IH_Discard = 4;
    public static final int IH_Error = 5;
    public static final int IH_IF = 7;
    public static final int IH_Incomplete = 0;
    public static final int IH_Inconsistent = 2;
    public static final int IH_Invalid = 6;

    /**
     * MESSAGE_* values fill MessageBoxContent.msgtype. Of these, this class uses only
     * MESSAGE_NOTHING and MESSAGE_ACTION.
     */
    public static final int MESSAGE_ACTION = 2;
    public static final int MESSAGE_FINSISH = 3;
    public static final int MESSAGE_NOTHING = 0;
    public static final int MESSAGE_NOTICE_OK = 4;
    public static final int MESSAGE_TOAST = 1;
    /**
     * Key in the "detecting helper" preferences. storeAutoMode writes it and restoreAutoMode reads
     * it, with -1 standing for nothing stored.
     */
    private static final String key_auto_detect_mode = "auto detect mode";
    Context mActivityContext;
    Handler mActivityHandler;
    /**
     * Looper thread that runs the result handler. initHandlerThread starts it and
     * quitHandlerThread ends it.
     */
    private HandlerThread mDetectCurveHlpThread;
    /**
     * Shared pipe instance. Its static txCore receives every core call made in this class.
     */
    TxCorePipe txCorePipe = TxCorePipe.getInstance();

    /**
     * Must run before startDetect and before any result arrives, because the result handler and
     * both UI fields are set here.
     */
    public void initDetectingHelper(Handler handler, Context context) {
        this.mActivityHandler = handler;
        this.mActivityContext = context;
        initHandlerThread();
    }

    /**
     * Saves the core's current auto-detect mode so restoreAutoMode can put it back later. apply()
     * writes the value asynchronously.
     */
    public static void storeAutoMode() {
        SharedPreferences.Editor edit = WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit();
        edit.putInt(key_auto_detect_mode, TxCorePipe.txCore.TxGetAutoDetectMode());
        edit.apply();
    }

    public static void restoreAutoMode() {
        // A value of -1 means nothing was stored, so the core's mode is left unchanged.
        int mode = WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).getInt(key_auto_detect_mode, -1);
        if (mode != -1) {
            TxCorePipe.txCore.TxChangeAutoDetectMode(mode);
        }
    }

    private void initHandlerThread() {
        this.mDetectCurveHlpThread = new HandlerThread("detect curve help");
        this.mDetectCurveHlpThread.start();

        // Messages sent to this handler run on the helper thread. what carries the flag bits and
        // arg1 carries the IH result code.
        this.txCorePipe.mHelperHandler = new Handler(this.mDetectCurveHlpThread.getLooper()) {

            @Override
            public void handleMessage(Message message) {
                // Messages whose what equals 256 are ignored.
                if (message.what != 256) {
                    Log.i("检测页面帮助线程",  "接收到检测结果处理信息");
                    _ProcessIHDetectResult(message.what, message.arg1);
                }
            }
        };
    }

    // Ends the helper thread when its screen is destroyed.
    public void quitHandlerThread() {
        this.mDetectCurveHlpThread.quitSafely();
    }

    /**
     * Passes the core's current instrument info to updateInstrument, so each reset below is
     * followed by an update of the stored instrument.
     */
    private static void _persistInsModel() {
        TxCorePipe.txCore.updateInstrument(TxCorePipe.txCore.TxGetInsInfo(), null, false);
    }

    public static void resetStringIH(short key) {
        TxCorePipe.txCore.TxResetStringIH(key);
        _persistInsModel();
    }

    /**
     * Resets IH for all strings, disables stretch, clears the detect record and zeroes the stretch
     * time, then makes a single update at the end.
     */
    public static void resetAllStringIH() {
        TxCorePipe.txCore.TxResetIHAllStrings();
        TxCorePipe.txCore.TxEnableInsStretch(false);
        TxCorePipe.txCore.TxResetDetectRecord((short) 0);
        TxCorePipe.txCore.setInsStretchTime(0);
        _persistInsModel();
    }

    /**
     * This check has a side effect when detection is not complete. It moves the playing string to
     * the one from TxGetIHNextString and sets detection to 0, so any caller that asks also
     * advances to the next string to strike.
     */
    public static boolean isIHDetectComplete() {
        if (TxCorePipe.txCore.TxIsIHDetectionComplete()) {
            return true;
        }
        TxCorePipe.txCore.TxSetInsPlayingString(TxCorePipe.txCore.TxGetIHNextString(true, true));
        TxCorePipe.txCore.TxSetDetection(0);
        return false;
    }

    /**
     * viewAction treats a return of 0 as success. Any other value leads it to try
     * TxRemoveIHString.
     */
    public static int setCurStringDetectCompelete() {
        return TxCorePipe.txCore.TxSetIHStringComplete();
    }

    /**
     * Returns 0 on success, 2 if every string is already done, 1 if starting fails, and -1 if
     * stopping fails. With start false, detection is stopped.
     */
    public int startDetect(boolean start) {
        if (start) {
            // App mode 3 is set before the completeness check, so it is set even when 2 is
            // returned.
            TxCorePipe.txCore.TxSetAppMode(3);
            // This check also selects the next string, which _showDetectString then displays.
            if (isIHDetectComplete()) {
                return 2;
            }
            if (!this.txCorePipe.beginDetection(true, 3)) {
                return 1;
            }
            _showDetectString();
            _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_STRIKE));
            _setDetect(true);
        } else if (!this.txCorePipe.beginDetection(false, 0)) {
            return -1;
        } else {
            _setDetect(false);
        }
        return 0;
    }

    /**
     * actionType is the ACTION_TYPE_* from the message box (1 wrong key, 2 unstable tone, 3
     * discarded) and answer is the user's choice. result is the deferred IH result, used only for
     * the wrong-key case when answer is 0.
     */
    public void viewAction(int actionType, int answer, int result) {
        boolean finish;
        if (actionType == ACTION_TYPE_WORONGKEY) {
            if (answer == 0) {
                // The deferred result ends, resumes or keeps pausing detection itself.
                showInsIHDetectResults2(result);
                return;
            } else {
                // Any nonzero answer to the wrong-key box discards the readings for the current
                // string and resumes listening on the same string.
                resetStringIH(getCurString());
                finish = false;
            }
        } else if (actionType == ACTION_TYPE_TONE_INSTABLE) {
            // Read once up front so that both reset branches below use the same string.
            short curString = getCurString();
            if (answer == 0) {
                resetStringIH(curString);
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_PLAY_AGAIN));
                finish = false;
            } else if (setCurStringDetectCompelete() == 0) {
                if (!isIHDetectComplete()) {
                    _showDetectString();
                    finish = false;
                } else {
                    finish = true;
                }
            } else if (!TxCorePipe.txCore.TxRemoveIHString((short) 0)) {
                resetStringIH(curString);
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_PLAY_AGAIN_OR_REMOVE));
                finish = false;
            } else if (!isIHDetectComplete()) {
                _showDetectString();
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_STRIKE));
                finish = false;
            } else {
                finish = true;
            }
        } else if (actionType == ACTION_TYPE_DISCARDED) {
            // For a discarded string, a nonzero answer resets the string and retries it, while 0
            // tries to remove it from detection.
            if (answer != 0) {
                resetStringIH(TxCorePipe.txCore.TxGetInsPlayingString());
                finish = false;
            } else if (!TxCorePipe.txCore.TxRemoveIHString((short) 0)) {
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_TONE_INSTABLE));
                resetStringIH(TxCorePipe.txCore.TxGetInsPlayingString());
                finish = false;
            } else if (!isIHDetectComplete()) {
                _showDetectString();
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_STRIKE));
                finish = false;
            } else {
                finish = true;
            }
        } else {
            // Any other action type, including ACTION_TYPE_FINISHDETECT, just resumes listening.
            finish = false;
        }
        // finish true ends detection; otherwise resume=true restarts audio and the detect indicator.
        _finishDetect(finish, true);
    }

    /**
     * Flag bits are tested in order. Bit 16384 finishes detection in the pipe and then still
     * reaches the hint checks. Bit 32768 hands the result to ShowInsIHDetectResults1 and returns,
     * but only when 16384 is clear. Bits 16 and 64 pick a hint, with 16 taking priority. For
     * example, flags 16384|16 finish detection and show the holding hint.
     */
    private void _ProcessIHDetectResult(int flags, int ihResult) {
        if ((16384 & flags) != 0) {
            Log.i("调律检测页面帮助线程：", "收到完成一次检测消息。");
            this.txCorePipe.finishDetection(false);
        } else if ((flags & 32768) != 0) {
            ShowInsIHDetectResults1(flags, ihResult);
            return;
        }
        if ((flags & 16) != 0) {
            _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_HOLDING));
        } else if ((flags & 64) != 0) {
            _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_STRIKE));
        }
    }

    /**
     * finish ends the session; otherwise resume decides whether to resume listening. When both are
     * false, detection stays paused while a message box waits for the user.
     */
    private void _finishDetect(boolean finish, boolean resume) {
        if (finish) {
            // Detection is stopped in both branches, but the finish box is posted only when the
            // instrument is complete.
            if (isIHDetectComplete()) {
                Log.i("_finishDetect：", "完成乐器检测；需要用户确认是否设计调律曲线。");
                _messageBox(this.mActivityContext.getString(R.string.KEY_M_FINISHDETECT), MESSAGE_NOTHING, ACTION_TYPE_FINISHDETECT, 0);
            } else {
                Log.i("_finishDetect：", "程序或检测错误，无法继续检测。");
            }
            Log.i("_finishDetect：", "完成乐器检测；停止检测。");
            startDetect(false);
        } else if (resume) {
            // The audio feed is restarted before the indicator is turned back on.
            this.txCorePipe.resumeAudioWave();
            _setDetect(true);
        }
    }

    private void ShowInsIHDetectResults1(int flags, int ihResult) {
        // The indicator is turned off first and comes back on only if _finishDetect resumes.
        _setDetect(false);
        // Bit 0 set means the deviation was too large. The string is not judged; the user confirms
        // through a message box whose result carries the pending IH code in ihResult.
        if ((flags & 1) != 0) {
            Log.i("ShowInsIHDetectResults1：", "检测偏差过大，需要用户确认。偏差=" + TxCorePipe.txCore.TxGetDetectedDeviation());
            _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_WORONGKEY));
            _messageBox(this.mActivityContext.getString(R.string.KEY_M_WORONGKEY), MESSAGE_ACTION, ACTION_TYPE_WORONGKEY, ihResult);
            return;
        }
        showInsIHDetectResults2(ihResult);
    }

    /**
     * Returns the finish flag it passed to _finishDetect. For example, IH_Complete on the last
     * string keeps finish true, so the finish box is posted and detection stops. IH_Inconsistent
     * and IH_Discard leave both flags false, so detection stays paused until viewAction gets the
     * answer.
     */
    private boolean showInsIHDetectResults2(int ihResult) {
        boolean finish = true;
        boolean resume = false;
        switch (ihResult) {
            case IH_Incomplete:
                Log.i("ShowInsIHDetectResults2：", "完成一个键的检测，但是没有达到检测次数；");
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_PLAY_AGAIN));
                // finish stays true for a completed instrument, so _finishDetect stops detection.
                resume = true;
                finish = false;
                break;
            case IH_Complete:
                Log.i("ShowInsIHDetectResults2：", "完成一个键的检测。");
                if (!isIHDetectComplete()) {
                    _showDetectString();
                    _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_STRIKE));
                    resume = true;
                    finish = false;
                    break;
                } else {
                    resume = true;
                    break;
                }
            case IH_Inconsistent:
                Log.i("ShowInsIHDetectResults2：", "完成一个键的检测，但是信号不够稳定；");
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_TONE_INSTABLE));
                _messageBox(this.mActivityContext.getString(R.string.KEY_M_INCONSISTANT), MESSAGE_ACTION, ACTION_TYPE_TONE_INSTABLE, ihResult);
                finish = false;
                break;
            case IH_DeficientHars:
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_DEFICIENTHARS));
                resume = true;
                finish = false;
                break;
            case IH_Discard:
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_PLAY_AGAIN_OR_REMOVE));
                _messageBox(this.mActivityContext.getString(R.string.KEY_M_PLAY_AGAIN_OR_REMOVE), MESSAGE_ACTION, ACTION_TYPE_DISCARDED, ihResult);
                finish = false;
                break;
            // IH_Error keeps finish true, so the session ends; resume has no effect once finish is
            // set.
            case IH_Error:
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_DETECTERROR));
                resume = true;
                break;
            case IH_Invalid:
                Log.i("ShowInsIHDetectResults2：", "不是设定的检测弦；");
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_INVALID_TONE));
                resume = true;
                finish = false;
                break;
            case IH_IF:
                Log.i("ShowInsIHDetectResults2：", "无效信号；");
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_INVALID_TONE));
                resume = true;
                finish = false;
                break;
            default:
                Log.i("ShowInsIHDetectResults2：", "未知检测结果；");
                _showDetectComment(this.mActivityContext.getString(R.string.KEY_T2_INVALID_TONE));
                resume = true;
                finish = false;
                break;
        }
        _finishDetect(finish, resume);
        return finish;
    }

    private void _setDetect(boolean on) {
        // arg1 is 1 for on and 0 for off.
        Message.obtain(this.mActivityHandler, ActivityMsgType_ShowDetectOn, on ? 1 : 0, 0).sendToTarget();
    }

    private void _showDetectString() {
        String text;
        short playingString = TxCorePipe.txCore.TxGetInsPlayingString();
        // With both settings on, the key index and the note name are shown. With the index setting
        // alone, only the index is shown. Otherwise, including when both settings are off, only
        // the note name is shown.
        if (PianoSettingsHelper.isShowKeyIndex() && PianoSettingsHelper.isShowNoteName()) {
            text = this.mActivityContext.getString(R.string.T1_PLAYKEY, Integer.valueOf(playingString), this.txCorePipe.getPlayingNoteName());
        } else if (PianoSettingsHelper.isShowKeyIndex()) {
            text = this.mActivityContext.getString(R.string.T1_PLAYKEY0, Integer.valueOf(playingString));
        } else {
            text = this.mActivityContext.getString(R.string.T1_PLAYKEY1, this.txCorePipe.getPlayingNoteName());
        }
        Message.obtain(this.mActivityHandler, ActivityMsgType_ShowDetectKey, text).sendToTarget();
    }

    private void _showDetectComment(String comment) {
        Message.obtain(this.mActivityHandler, ActivityMsgType_ShowComment, comment).sendToTarget();
    }

    private void _messageBox(String message, int msgType, int actionType, int result) {
        MessageBoxContent messageBoxContent = new MessageBoxContent();
        messageBoxContent.actiontype = actionType;
        messageBoxContent.message = message;
        messageBoxContent.msgtype = msgType;
        messageBoxContent.result = result;
        Message.obtain(this.mActivityHandler, ActivityMsgType_ShowMessageBox, messageBoxContent).sendToTarget();
    }

    public short getCurString() {
        return TxCorePipe.txCore.TxGetInsPlayingString();
    }

    public void pauseDetection() {
        this.txCorePipe.pauseAudioWave();
    }

    public void resumeDetection() {
        this.txCorePipe.resumeAudioWave();
    }

    /**
     * Payload posted with ActivityMsgType_ShowMessageBox. Its actiontype and result match
     * viewAction's actionType and result parameters.
     */
    public static class MessageBoxContent {
        int actiontype;
        int msgtype;
        int result;
        String message = "";
    }
}
