/*
 * A singleton that records mono 16-bit PCM from the microphone at 44100 Hz on its own thread and
 * feeds every sample to the shared TxCore for pitch detection. Each read is copied into a message
 * for a HandlerThread, which runs processAudioSignal there. That thread also runs every control
 * request (pause, resume, key, mode, unison, harmonic, deviation, sensitivity), so these take
 * effect in order between sample batches. Results go out as messages to mHelperHandler and as
 * amplitude pairs to the listener. initTxCore must run before recording or any control call,
 * because it creates the handler; mHelperHandler and the listener must be set before results
 * arrive.
 */
package com.lanririx.pianotunerpro;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.lanririx.txcorelib.TxCore;

import java.util.Arrays;
import java.util.Vector;

public class TxCorePipe {
    private static final String TAG = "TxCorePipe";
    private static final float Signal_Scope = 0.8f;
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLE_BITS = 16;    // bits per sample
    /**
     * Read by the recording loop on every pass; stopRecording clears it so the loop exits.
     */
    private volatile boolean mShouldContinue;
    /**
     * Shared across threads: while true the recording loop drops what it reads. Set by
     * finishDetection and message 16; cleared by message 3, beginDetection(true), initTxCore and
     * an auto-resumed finishDetection.
     */
    private volatile boolean _DiscardWaveIn;
    /**
     * Receives results: positive TxCore flags and finished detections, -1 for the key index, -2
     * for the auto-detect mode, -3 for the unison state. It is assigned from outside this class.
     */
    public Handler mHelperHandler;

    /**
     * One TxCore shared by the whole app, including WelcomeHelper.
     */
    public static TxCore txCore = new TxCore();
    private static TxCorePipe instance = new TxCorePipe();

    private HandlerThread mTxCoreThread;
    private Handler mTxCoreMsgHandler;

    /**
     * Identifies the one live recording thread; null means not recording. The loop compares it
     * with the current thread, so clearing or replacing it stops an older thread.
     */
    private volatile Thread mThread;

    private AudioDataReceivedListener mListener;

    public void setAudioDataReceivedListener(AudioDataReceivedListener listener)
    {
        mListener = listener;
    }

    private TxCorePipe() {
    }

    public static TxCorePipe getInstance()
    {
        return instance;
    }

    // 初始化处理器线程。
    public void initHandlerThread() {
        mTxCoreThread = new HandlerThread("txcore pipe realtime thread.");
        mTxCoreThread.start();

        mTxCoreMsgHandler = new Handler(mTxCoreThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Codes: 1 samples, 3 resume, 16 pause, 4 key change, 6 auto-detect mode, 8
                // unison, 11 harmonic, 12 preset deviation, 13 sensitivity.
                switch (msg.what) {
                    case 1: // 接收到录音数据。
                        short[] buf = (short[]) msg.obj;
                        // 传入进行信号处理
                        processAudioSignal(buf);
                        break;
                    case 3: {
                        _DiscardWaveIn = false;
                        Log.i(TAG,"接收到重新检测请求信息。");
                        break;
                    }
                    case 16: {
                        _DiscardWaveIn = true;
                        Log.i(TAG,"接收到暂停检测请求信息。");
                        break;
                    }
                    case 4: {
                        _changeInsPlayingString(msg.arg1,msg.arg2);
                        break;
                    }
                    // 改变自动检测模式
                    case 6: {
                        Log.i(TAG,"改变自动识别模式=" + msg.arg1);
                        _changeAutoDetectMode(msg.arg1);
                        break;
                    }
                    case 8: {
                        _setUnisonTuning(msg.arg1 == 1,true);
                        break;
                    }
                    case 11: {
                        _changeHarmonic(msg.arg1);
                        break;
                    }
                    case 12: {
                        _changePresetDeviation((float)msg.obj);
                        break;
                    }
                    case 13: {
                        _changeSensitivity(msg.arg1);
                    }
                }
            }
        };
    }

    /**
     * 一次性初始化。
     * @param sProfilePath 要指定配置文件保存路径。
     */
    public void initTxCore(String sProfilePath)
    {
        // TxInit runs before the path is set and the saved status is restored; the handler thread
        // starts last.
        txCore.TxInit((short) 0);
        txCore.SetFilePath(sProfilePath);
        txCore.restoreUserStatus();
        _DiscardWaveIn = false;
        initHandlerThread();
    }


    public boolean recording() {
        return mThread != null;
    }

    public void startRecording(final int mode) {
        // Only one recorder at a time; a second call is ignored, along with its mode.
        if (mThread != null)
            return;

        mShouldContinue = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(mode);
            }
        });
        mThread.start();
    }

    public void stopRecording() {
        if (mThread == null)
            return;

        mShouldContinue = false;
        // Does not wait for the thread. The old thread sees mThread changed, leaves after its
        // current read returns, and releases its recorder.
        mThread = null;
    }

    public boolean isRecording()
    {
        return mThread != null || mShouldContinue;
    }

    private void record(int mode) {
        Log.v(TAG, "Start");
        // Audio priority makes gaps between reads less likely.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // buffer size in bytes (default buffer size)
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            // Fallback of one second of audio: 44100 samples × 2 bytes = 88200 bytes.
            bufferSize = SAMPLE_RATE * 2;
        }

        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        // 设置音名格式和音频信号格式。
        txCore.TxSetInsNoteformat((short) PianoSettingsHelper.getDefaultNotationFormat());
        txCore.TxSetAudioSignalFormat(SAMPLE_RATE,SAMPLE_BITS, 300.0f ,Signal_Scope);
        // TxCore gets its note format, signal format and detection mode before the recorder's
        // state is checked.
        txCore.TxSetDetection(mode);

        // The format is pushed to TxCore before this check, so a failed init still leaves TxCore
        // configured but records nothing; the recorder is released and recording ends.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Audio Record can't initialize!");
            audioRecord.release();
            // Only clears the state if no newer recording has replaced this thread.
            if (mThread == Thread.currentThread())
                stopRecording();
            return;
        }
        audioRecord.startRecording();

        Log.v(TAG, "Start recording");

        long shortsRead = 0;
        // bufferSize counts bytes and each sample is 2 bytes; for example, 88200 bytes gives 44100
        // samples per read.
        short[]  audioData = new short[bufferSize / 2]; // 按音频格式转换
        // Only the thread startRecording last started goes on; a stopped one ends after its read.
        while (mShouldContinue && mThread == Thread.currentThread()) {
            int numberOfShort = audioRecord.read(audioData, 0, audioData.length);
            if (numberOfShort <= 0) // an error code: nothing was read
                continue;
            shortsRead += numberOfShort;

            if (!_DiscardWaveIn) { // 暂停检测时不传递数据。
                // Each message carries its own copy of the samples read, as the next read refills
                // audioData before the handler may process them.
                Message.obtain(mTxCoreMsgHandler, 1, 0,0,Arrays.copyOf(audioData, numberOfShort)).sendToTarget();
            }
        }

        // The recording thread stops and releases its own recorder once the loop ends.
        audioRecord.stop();
        audioRecord.release();

        Log.v(TAG, String.format("Recording stopped. Samples read: %d", shortsRead));
    }

    /** 处理音频数据。
     * @param pData 音频数据。
     */
    private void processAudioSignal(short[] pData) {
        int nDetectResult;

        // Collects amplitude pairs from this batch; initial capacity 64, growing by 32.
        Vector<Short> outputBuffer = new Vector<>(64,32);

        for (short aPData : pData) {
            // The product is an int, so doubling cannot overflow a short; for example, -32768 is
            // passed as -65536.
            TxCore.JTxIntFloatStruct pIntFloatStruct = txCore.TxDetectAudioSignal(aPData * 2);

            // When this bit is set, no other flag of that sample is handled; auto-resume applies
            // only in app modes 1 and 10.
            nDetectResult = pIntFloatStruct.txInt & 0x4000; // 是否完成一次检测?
            if (nDetectResult != 0) {
                finishDetection((txCore.TxGetAppMode() == 1 || txCore.TxGetAppMode() == 10));
            } else if (pIntFloatStruct.txInt != 0) {
                // Bit 0x100 asks for the amplitude pair; each value is cast to short and appended.
                // The bit is then removed so any remaining flags go to the helper as the message
                // code. For example, 0x101 collects a pair, then sends what=1.
                if ((pIntFloatStruct.txInt & 0x100) != 0) {
                    int[] intArray = txCore.TxGetAudioAMP();
                    if (intArray.length == 2) {
                        int left = intArray[0];
                        int right = intArray[1];
                        outputBuffer.add((short) left);
                        outputBuffer.add((short) right);
                    }
                    pIntFloatStruct.txInt -= 0x100;
                }

                if (pIntFloatStruct.txInt != 0) {
                    Log.d(TAG, "一次快速检测，通知页面帮助过程；");
                    Message.obtain(mHelperHandler, pIntFloatStruct.txInt, 0, 0, pIntFloatStruct.txFloat).sendToTarget();
                }
            }
        }

        // The listener is called only when at least one pair was collected, and it runs on the
        // TxCore handler thread.
        if (outputBuffer.size() > 0 ) {
            short[] outputBufferCopy = new short[outputBuffer.size()];
            for (int i = 0; i < outputBufferCopy.length; i++) {
                outputBufferCopy[i] = outputBuffer.get(i);
            }
            mListener.onAudioDataReceived(outputBufferCopy);
        }
    }

    /** 开始或停止检测某个琴键上的音高。
     *
     * @param bStartIt true=检测; false=停止检测；
     */
    public boolean beginDetection(boolean bStartIt, int frameMode) {
        if (bStartIt) {
            _DiscardWaveIn = false; // 恢复接收音频信号。
            // frameMode 0 means use TxCore's current app mode. Mode 3 also switches auto-detect to
            // mode 2 before recording starts.
            if (frameMode != 0)  {
                if (frameMode == 3) {
                    txCore.TxChangeAutoDetectMode(2);
                }

            } else {
                frameMode = txCore.TxGetAppMode();
            }

            // 设置标定常数
            if (frameMode == 9) {
                txCore.TxSetCalibration(0f);
            } else {
                txCore.TxSetCalibration(CalibrationHelper.getDefaultCalibrationVal());
            }

            startRecording(frameMode); // Start audio sampling process...
        } else {
            stopRecording(); // Stop audio sampling process...
            // 存储检测状态，标定操作除外。
            if (txCore.TxGetAppMode() != 9) {
                txCore.storeUserStatus();
            }
        }

        return true;
    }

    public void finishDetection(boolean autoResume) {
        // Stops forwarding before the result is fetched, so later reads are dropped until
        // something resumes.
        _DiscardWaveIn = true; // 暂停接收音频信号
        TxCore.JTxIntIntFloatStruct pDetectionResultStruct = txCore.TxFinishDetect();
        // The helper gets txInt1 as the message code, txInt2 as arg1 and txFloat as obj.
        Message.obtain(mHelperHandler, pDetectionResultStruct.txInt1, pDetectionResultStruct.txInt2, 0, pDetectionResultStruct.txFloat).sendToTarget();
        Log.i(TAG,"完成一次检测，通知页面帮助处理。autoresume = " + autoResume);

        //如果设置了自动重启检测，则在结束后立刻恢复接收。
        if (autoResume) {
            _DiscardWaveIn = false;
        }
    }

    // 恢复音频信号采集的处理过程。
    public void resumeAudioWave()
    {
        // Goes through the queue, so samples already queued are still processed before forwarding
        // resumes; pauseAudioWave below behaves the same way.
        Message.obtain(mTxCoreMsgHandler , 3, 0).sendToTarget();
    }

    // Pause detection.
    public void pauseAudioWave()
    {
        Message.obtain(mTxCoreMsgHandler, 16, 0).sendToTarget();
    }

    /**
     *
     * @param keyIndex  指定琴键；为0时使用当前琴键；
     * @param offset  琴键偏移量；
     */
    public void changeInsPlayingString(short keyIndex, short offset)
    {
        Message.obtain(mTxCoreMsgHandler, 4, keyIndex, offset).sendToTarget();
    }

    /**
     * 根据指定琴键和偏移量，改变琴键选择；
     * @param keyIndex 琴键01234……
     * @param offset 当前琴键不变，则为0；如果为1，则改变为相邻的更大序号的琴键；
     */
    private void _changeInsPlayingString(int keyIndex, int offset)
    {
        // Key 0 means the current key. For example, with key 0, current key 40 and offset 1, the
        // new key is 41.
        short baseKeyIndex = (short)keyIndex;
        if (baseKeyIndex == 0) {
            baseKeyIndex = txCore.TxGetInsPlayingString(); // 如果参数为0，则保持当前琴键选择；
        }
        baseKeyIndex += offset;
        boolean resetStatus = txCore.TxSetInsPlayingString(baseKeyIndex); // 切换琴键，如果成功则重置检测；
        // Detection is reset to mode 0 only when TxCore accepts the new key.
        if (resetStatus) {
            txCore.TxSetDetection (0);
        }
        // Sent whether or not the change succeeded, carrying the key TxCore now reports.
        Message.obtain(mHelperHandler, -1, txCore.TxGetInsPlayingString(), 0).sendToTarget();
    }

    // 用户手动改变乐音检测模式。
    public void changeAutoDetectMode(int nMode)
    {
        Message.obtain(mTxCoreMsgHandler, 6, nMode, 0).sendToTarget();
    }

    private void _changeAutoDetectMode(int nMode)
    {
        txCore.TxChangeAutoDetectMode(nMode);
        // Auto-detect mode 2 without a purchase moves the selection to a demo key, unless the
        // current key already is one.
        if (nMode == 2 && !PianoSettingsHelper.isPurchase()) { // 当切换到自动识别模式时，重置琴键为演示用键；
            if (TuningActivityHelper.isNotDemoKey()) { // 只有当不属于demo key时，才会改变当前琴键；
                txCore.TxSetInsPlayingString(TuningActivityHelper.getNextDemoKey(true));
                txCore.TxSetDetection(0);
            }
        }
        // 通知页面当前的检测模式；
        Message.obtain(mHelperHandler, -2, txCore.TxGetAutoDetectMode(), 0).sendToTarget();
    }

    //change unison tuning mode
    public void setUnisonTuning(boolean bEnable, boolean bSynchroniseFlag)
    {
        // With the flag set, the change is queued and the helper is then sent -3; without it, the
        // change is applied at once on the caller's thread and no notification is sent.
        if (bSynchroniseFlag) {
            Message.obtain(mTxCoreMsgHandler, 8, bEnable ? 1 : 0, 0).sendToTarget();
        } else {
            _setUnisonTuning(bEnable, false);
        }
    }

    private void _setUnisonTuning(boolean bEnable, boolean bSynchroniseFlag)
    {
        txCore.TxEnableUnison(bEnable);

        if (bSynchroniseFlag) {
            Message.obtain(mHelperHandler, -3, bEnable ? 1 : 0, 0).sendToTarget();
        }
    }

    // 改变检测的泛音；
    public void changeHarmonic(int nHar)
    {
        Message.obtain(mTxCoreMsgHandler, 11, nHar, 0).sendToTarget();
    }

    private void _changeHarmonic(int nHar)
    {
        // The helper is refreshed only when TxCore accepts the new harmonic.
        if (txCore.TxChangeDetectHar((short) 0,(short) nHar)) { // 如果改变成功，则通知页面更新显示。
            Message.obtain(mHelperHandler, -1, txCore.TxGetInsPlayingString(), 0).sendToTarget();
        }
    }

    //修改预置偏差。浮点数；Δ值
    public void changePresetDeviation(float fCent)
    {
        // fCent is boxed as the message obj and unboxed by the handler's float cast.
        Message.obtain(mTxCoreMsgHandler, 12, fCent).sendToTarget();
    }

    private void _changePresetDeviation(float fCent)
    {
        txCore.TxChangeCurrentHarRefFreq(fCent);

        // Sends the refresh whether or not the reference changed.
        Message.obtain(mHelperHandler, -1, txCore.TxGetInsPlayingString(), 0).sendToTarget();
    }

    // 修改检测灵敏度；
    public void changeSensitivity(int nSensitivity)
    {
        Message.obtain(mTxCoreMsgHandler, 13, nSensitivity, 0).sendToTarget();
    }

    /**
     * A direct call applies the change on the caller's thread, outside the queue.
     */
    public void _changeSensitivity(int nSensitivity)
    {
        txCore.TxSetSensitivity(nSensitivity);
    }

    public String getPlayingNoteName() // 获取当前演奏琴键的音名
    {
        return txCore.TxGetNoteSymbal(txCore.TxGetInsPlayingString(), (short) -1, (short) -1, true);
    }
    public String getKeyNoteName(int nKeyIndex) // 获取指定琴键的音名
    {
        return txCore.TxGetNoteSymbal((short) nKeyIndex, (short) -1, (short) -1, true);
    }

    /**
     * Reports the discard flag; recording may still be running while it is true.
     */
    public boolean isPausingDetection() { return _DiscardWaveIn;}

}
