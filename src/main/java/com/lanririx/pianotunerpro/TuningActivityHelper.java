/*
 * Connects a tuning screen to the pitch-detection core. A background HandlerThread is registered
 * on the shared TxCorePipe as its helper handler. It decodes detection-result flag words, enforces
 * purchase limits (non-purchasers are kept to demo keys and readings within ±100 cents), and posts
 * ActivityMsgType_* messages to the activity's handler. initDetectingHelper must run before
 * anything else, because it sets the handler, the context, the thread and the static demoKeys that
 * the static demo-key methods read. Recent cent readings are also kept to warn about a possible
 * wrong tuning pin or an unstable tuning method.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public class TuningActivityHelper {
	
	Handler mActivityHandler;	//调律界面的handler，供helper发送要主线程处理的消息
	Context mActivityContext;
	
	/**
	 * What codes for messages posted to mActivityHandler; the activity's handler must switch on
	 * these same values.
	 */
	public static final int ActivityMsgType_ShowKeyAndNote = -100;	
	public static final int ActivityMsgType_ShowDetectResult = -101;
	public static final int ActivityMsgType_ShowPitchAutoRecogMode = -102;
	public static final int ActivityMsgType_showToneState = -103;
	public static final int ActivityMsgType_showNotification = -104;
	public static final int ActivityMsgType_showOverpull = -105;

	/**
	 * Owns the looper behind mHelperHandler; created in initHandlerThread and ended by
	 * quitHandlerThread.
	 */
	private HandlerThread mDetectingHlpThread;
	
	TxCorePipe txCorePipe = TxCorePipe.getInstance();	// 通过它来控制音频和txcore

	/**
	 * Static, so shared by all instances and overwritten by each initDetectingHelper call;
	 * getNextDemoKey finds the nearest neighbour only if this array is in ascending order.
	 */
	private static short[] demoKeys;

	public Handler mHelperHandler;

	/**
	 * arg1 values for ActivityMsgType_showToneState.
	 */
	public static final int toneValid = 0;
	public static final int toneInvalid = 1;
	public static final int toneFinish = 2;
	public static final int toneEnd = 3;

	public static final String key_notice_tuning = "notice tuning";

	/**
	 * Set by startDetection and cleared at the first need-curve notice, so that notice is a
	 * non-toast once per start and a toast afterwards.
	 */
	private boolean noticeDetectIH = false;
	/**
	 * Largest cent step allowed between readings in the wrong-pin check; treble strings use 0.3
	 * instead.
	 */
	private static final float detecterror = 0.2f;
	private static final float trebledetecterror = 0.3f;
	private ArrayList<Float> detectRecoreds = new ArrayList<>();
	/**
	 * TuningError is the mean-absolute-cent threshold in _analyseTuning; analysis starts once more
	 * than TuningNumber readings (9 or more) are held.
	 */
	private static final int TuningError = 1;
	private static final int TuningNumber = 8;
	private ArrayList<Float> tuningRecoreds = new ArrayList<>();
	/**
	 * Caps the unstable-method warning across app runs, counted in SharedPreferences.
	 */
	private static final int AnalyseNoticeNumber = 3;
	/**
	 * arg1 display modes for ActivityMsgType_ShowKeyAndNote.
	 */
	public static final int unknowNote = 1;
	public static final int showNewDetectedKey = 4;
	public static final int normalShow = 2;
	public static final int noteInactive = 3;

	/**
	 * Must precede every other call; it starts the helper thread and loads the demo keys from the
	 * core.
	 */
	public void initDetectingHelper(Handler handler, Context context) {
		mActivityHandler = handler;
		mActivityContext = context;
		initHandlerThread();
		demoKeys = TxCorePipe.txCore.TxGetDemoStrings();
	}

	/**
	 * The handler runs on the helper thread, so core queries and result processing stay off the
	 * main thread and reach the UI only as messages.
	 */
	private void initHandlerThread() {
		mDetectingHlpThread = new HandlerThread("tuning help");
		mDetectingHlpThread.start();
		mHelperHandler = new Handler(mDetectingHlpThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// -1 means the key changed and -2 means the mode changed (mode in arg1); -6 and -3
				// do nothing; any other what is a result flag word with a Float cent difference in
				// obj.
				switch (msg.what) {
					case -6:
					case -3:
						break;
					case -1:
						Log.i("调律检测页面帮助线程：", "接收到键改变信息");
						_showPlayingKeyandNote(normalShow);
						break;
					case -2:
						Log.i("调律检测页面帮助线程：", "接收到改变检测模式信息");
						_showPitchAutoRecogMode(msg.arg1);
						break;
					default:
						// 其余消息的 what 即为检测结果的信号标志位
						Log.i("调律检测页面帮助线程：", "接收到检测结果处理信息");
						// obj must be a non-null Float, because unboxing a null throws on the
						// helper thread.
						_ProcessPitchDetectResult(msg.what, (Float) msg.obj);
						break;
				}
			}
		};
		txCorePipe.mHelperHandler = mHelperHandler;
	}

	// Ends the helper thread when its screen is destroyed.
	public void quitHandlerThread() {
		// quitSafely lets messages already due be handled before the looper stops.
		mDetectingHlpThread.quitSafely();
	}

	/**
	 * Reinstates this helper's handler on the shared pipe, whose mHelperHandler field can be
	 * reassigned.
	 */
	public void resetHelperHandler(){
		txCorePipe.mHelperHandler = mHelperHandler;
	}
	
	/**
	 * Returns true when demoKeys is empty; throws if initDetectingHelper has not filled demoKeys.
	 */
	static public boolean isNotDemoKey() {
		short playingString = TxCorePipe.txCore.TxGetInsPlayingString();
		for(short demoKeyNum: demoKeys) {
			if(demoKeyNum == playingString) return false;
		}
		return true;
	}

	/**
	 * With demoKeys {40,44,49} and key 44 playing, forward gives 49 and backward gives 40; at 49
	 * going forward there is no higher key, so 49 is returned unchanged.
	 */
	static public short getNextDemoKey(boolean forward) {
		short curPlaying = TxCorePipe.txCore.TxGetInsPlayingString();
		if(forward) for(short demoKey: demoKeys) {
			if(demoKey > curPlaying) return demoKey;
		} else {
			for(int i=demoKeys.length-1; i >=0; i--) {
				if(demoKeys[i] < curPlaying) return demoKeys[i];
			}
		}
		return curPlaying;
	}

	public void changeAutoDetectMode(int detmode) {
		// Non-purchasers in overpull are forced to mode 2 whatever was asked; the tone display is
		// ended before the switch.
		if(!PianoSettingsHelper.isPurchase()) {
			if(TxCorePipe.txCore.TxIsOverpull()) detmode = 2;
		}
		Log.i("changeAutoDetectMode", "自动识别模式="+detmode);
		_showToneState(toneEnd);		txCorePipe.changeAutoDetectMode(detmode);
	}
	
	public void changeInsPlayingString(short MidiNum, short SN) {
		_showToneState(toneEnd);
		// Without a purchase MidiNum is ignored: the sign of SN picks the direction to the next
		// demo key, and SN is reset to 0.
		if(!PianoSettingsHelper.isPurchase()) {
			MidiNum = getNextDemoKey(SN > 0);
			SN = 0;
		}
		txCorePipe.changeInsPlayingString(MidiNum, SN);
	}
	
	public void enableUnisonTuning(boolean enabled) {
		txCorePipe.setUnisonTuning(enabled, true);
	}
	
	public boolean startDetection() {
		PianoSettingsHelper.verifyPurchase();
		// In overpull the next unprepared key is selected with mode 2; when none is left (0), the
		// overpull result is shown instead.
		if(TxCorePipe.txCore.TxIsOverpull()) {
			short nextUnprepared = TxCorePipe.txCore.TxGetOverpullNextUnPreparedKey();
			if(nextUnprepared > 0) {
				TxCorePipe.txCore.TxSetInsPlayingString(nextUnprepared);
				TxCorePipe.txCore.TxChangeAutoDetectMode(2);
			} else _showOverpull(0);
		} else 	if(!PianoSettingsHelper.isPurchase() && isNotDemoKey()) {
			TxCorePipe.txCore.TxSetInsPlayingString(getNextDemoKey(true));
		}
		boolean success = txCorePipe.beginDetection(true, 1);
		// The display is refreshed only if detection started, and mode 0 shows the key as
		// unknowNote; noticeDetectIH is armed either way.
		if(success) {
			_showPlayingKeyandNote(TxCorePipe.txCore.TxGetAutoDetectMode() == 0? unknowNote : normalShow);
			_showPitchAutoRecogMode(TxCorePipe.txCore.TxGetAutoDetectMode());
		}
		noticeDetectIH = true;
		return success;
	}
	
	public void stopDetection() {
		boolean success = txCorePipe.beginDetection(false, 0);
		if(!success) return;
		// Purchase is re-verified only after a successful stop.
		PianoSettingsHelper.verifyPurchase();
	}
	
	//弹出提示
	private void _showNotification(String msg, boolean isToast){
		// arg1 is 1 for a toast, 0 otherwise.
		Message.obtain(mActivityHandler, ActivityMsgType_showNotification, isToast?1:0, 0, msg).sendToTarget();
	}

	private void _showOverpull(int arg) {
		float overpull = TxCorePipe.txCore.TxGetOverpull(TxCorePipe.txCore.TxGetInsPlayingString());
		// The current key's overpull value travels as obj (a boxed Float).
		Message.obtain(mActivityHandler, ActivityMsgType_showOverpull, arg, 0, overpull).sendToTarget();
	}
	
	//显示音的状态： arg1 为 toneValid/toneInvalid/toneFinish/toneEnd
	private void _showToneState(int arg1) {
		Message.obtain(mActivityHandler, ActivityMsgType_showToneState, arg1, 0).sendToTarget();
	}
	
	//显示当前键和音名： arg1 为显示方式；arg2 为键，obj 为音名
	public void _showPlayingKeyandNote(int arg) {
		short playingStringMidiNum = TxCorePipe.txCore.TxGetInsPlayingString();
		String noteName = TxCorePipe.txCore.TxGetNoteSymbal(playingStringMidiNum, (short) -1, (short) -1, true);
		// When overpull has no unprepared key left, the overpull result is posted before the key
		// message.
		if(arg == normalShow && TxCorePipe.txCore.TxIsOverpull())
			if(TxCorePipe.txCore.TxGetOverpullNextUnPreparedKey() == 0) _showOverpull(0);
		Message.obtain(mActivityHandler, ActivityMsgType_ShowKeyAndNote, arg, playingStringMidiNum, noteName).sendToTarget();
	}

	//显示检测模式
	private void _showPitchAutoRecogMode(int mode) {
		short playingStringMidiNum = TxCorePipe.txCore.TxGetInsPlayingString();
		String noteName = txCorePipe.getPlayingNoteName();
		Message.obtain(mActivityHandler, ActivityMsgType_ShowPitchAutoRecogMode, mode, playingStringMidiNum, noteName).sendToTarget();
	}

	//按信号标志位处理检测结果
	private void _ProcessPitchDetectResult(int TDresult, float CentDiff) {
		// Checked first, so this bit overrides every other flag; the 0x8000 branch also returns,
		// leaving the code below for in-progress results only.
		if ((TDresult & 0x4000) != 0) {	//连续播放的结束标志
			txCorePipe.finishDetection(true);
			return;
		}
		if ((TDresult & 0x8000) != 0) {	//当前音高分析结束的标志
			Log.i("_ProcessDetectResult", "请求完成检测后处理。signaltype = " + TDresult);
			// Flag 0x40 marks the tone invalid; with bit 2 as well, an exceed-range toast follows.
			if ((TDresult & 0x40) != 0) {
				_showToneState(toneInvalid);
				if ((TDresult & 2) != 0) {
					_showNotification(mActivityContext.getString(R.string.NOTICE_EXCEEDRANGE),true);
				}
			} else {
				if ((TDresult & 0x20) != 0) {
					_showToneState(toneValid);
				}
				// For non-purchasers, a non-demo key or a reading of 100 cents or more either way
				// resets that key's record, yet display still proceeds, with _showDetectResult
				// zeroing or clamping the offset.
				if(!PianoSettingsHelper.isPurchase()) {
					short note = TxCorePipe.txCore.TxGetInsPlayingString();
					if(TuningActivityHelper.isNotDemoKey()) {
						_showNotification(mActivityContext.getString(R.string.Not_demo_key, note), true);
						TxCorePipe.txCore.TxResetDetectRecord(note);
					} else 	if(Math.abs(CentDiff) >= 100) {
						_showNotification(mActivityContext.getString(R.string.can_not_exceed_100cents_if_no_inapp_purchase), true);
						TxCorePipe.txCore.TxResetDetectRecord(note);
					}
				}
				short quality = TxCorePipe.txCore.TxGetPartialQuality();
				if(!TxCorePipe.txCore.TxIsUnison()){
				    // Example: quality 10 gives 0.5, while quality 30 gives 1.5, which is clamped
				    // to 1.
				    float stability = quality/20.0f;
					_showDetectResult(true,
							CentDiff, true, stability>1?1:stability);
					_analyseTuning(CentDiff);
					_noticeWrongString(CentDiff);
					if ((TDresult & 0x1000) != 0) { //此音高还未进行微分音高
						if(noticeDetectIH) {
							noticeDetectIH = false; 
							_showNotification(mActivityContext.getString(R.string.need_detect_tuning_curve), false);
						} else _showNotification(mActivityContext.getString(R.string.need_detect_tuning_curve), true);
					} else if ((TDresult & 0x200) != 0) {
						Log.i("_ProcessDetectResult", "：---------------检测完成：检测精度低。");
						_showNotification(mActivityContext.getString(R.string.low_precision), true);
					}
				}
				else if((TDresult & 0x200) != 0){
					_showNotification(mActivityContext.getString(R.string.NOTICE_EXCEEDRANGE_UNISONS), false);
				}
				else{
					// Unison stability is |quality|/100, so -25 gives 0.25; the cent offset is
					// shown as a magnitude.
					float stability = quality/(float)100;
					stability = Math.abs(stability);
					_showDetectResult(true, Math.abs(CentDiff), true, stability);
				}
				// Bit 1 shows the newly detected key; otherwise auto mode 0 refreshes the current
				// one.
				if ((TDresult & 1) != 0) {//不同音检测
					_showPlayingKeyandNote(showNewDetectedKey);
				} else if(TxCorePipe.txCore.TxGetAutoDetectMode() == 0) _showPlayingKeyandNote(normalShow);
				if ((TDresult & 0x400) != 0) {
					Log.i("_ProcessDetectResult：", "检测完成, 可以改变检测弦/键设置");
				}
				_showToneState(toneEnd);
			}
			return;
		}

		if ((TDresult & 0x20) != 0) {
			Log.i("_ProcessDetectResult：","检测到有效信号");
			_showToneState(toneValid);
			if ((TDresult & 1) != 0) {//不同音检测
				Log.i("_ProcessDetectResult：","检测到不同弦/键");
				_showPlayingKeyandNote(showNewDetectedKey);
			} else{
				Log.i("_ProcessDetectResult：","检测到相同弦/键");
				if(TxCorePipe.txCore.TxGetAutoDetectMode() == 0) _showPlayingKeyandNote(normalShow);
			}
		}
		else if ((TDresult & 0x40) != 0) {
			_showToneState(toneInvalid);
			if ((TDresult & 2) != 0) {
				//显示超出范围的情况
				_showNotification(mActivityContext.getString(R.string.NOTICE_EXCEEDRANGE), true);
			}
		}

		// Bit 8 posts an unfinished reading with stability -1, so getTuningState is not applied.
		if ((TDresult & 8) != 0) {
			_showDetectResult(true,CentDiff,false, -1);
		}
	}

	/**
	 * Buffers readings until their count equals the configured number, then warns if each
	 * consecutive step and the first-to-last span are within error. Example: error 0.2 and
	 * readings 1.0, 1.1, 1.2 with a count of 3 give steps of 0.1 and a span of 0.2, so the notice
	 * is shown. The buffer is cleared after each check.
	 */
	private void _noticeWrongString(float CentDiff) {
		if (TxCorePipe.txCore.TxGetValidDetectCounts() == 0) { // 新检测音高开始，前一轮重置状态
			detectRecoreds.clear();
		}
		float error = detecterror;
		if(TxCorePipe.txCore.TxIsTrebleString(TxCorePipe.txCore.TxGetInsPlayingString())){
			error = trebledetecterror;
		}

		detectRecoreds.add(CentDiff);
		if(PianoSettingsHelper.isNoticeWrongString()){
			if (detectRecoreds.size() == PianoSettingsHelper.getNoticeWrongStringNum()) {
				boolean flag = true;
				for (int i = 1; i < detectRecoreds.size(); i++) {
					if (Math.abs(detectRecoreds.get(i) - detectRecoreds.get(i - 1)) > error) {
						flag = false;
					}
				}
				flag = flag & (Math.abs(detectRecoreds.get(detectRecoreds.size()-1) - detectRecoreds.get(0)) <= error);
				if (flag) {
					_showNotification(mActivityContext.getString(
							R.string.may_be_tuning_wrong_pin), false);
				}
				detectRecoreds.clear();
			}
		}
	}

	public void pauseDetection() {
		txCorePipe.pauseAudioWave();
	}

	public void resumeDetection(){
		txCorePipe.resumeAudioWave();
	}

	public boolean isPauseDetection(){
		return txCorePipe.isPausingDetection();
	}

	public void resetDetectRecords() {
		TxCorePipe.txCore.TxResetDetectRecord((short)0);
	}

	/**
	 * Non-purchasers see 0 on non-demo keys and otherwise an offset clamped to ±100. tuningstate
	 * stays 0 for unfinished results and is -1 when accuracy notices are off or the key is not
	 * allowed; otherwise it is 1 or 0 from getTuningState.
	 */
	private void _showDetectResult(boolean show, float offset, boolean finish,
                                   float stability) {
		if(!PianoSettingsHelper.isPurchase()) {
			if(TuningActivityHelper.isNotDemoKey()) offset = 0;
			else if(offset >= 100) offset = 100;
			else if(offset <= -100) offset = -100;
		}
		int tuningstate = 0;
		if (finish&&show){
			if(PianoSettingsHelper.isPurchase() || !isNotDemoKey()) { //当前键不是demo键，不显示；非公差，失败
				if(!PianoSettingsHelper.isTuningAccuracyNoticeEnable()) tuningstate = -1;
				else tuningstate = getTuningState(offset);
			} else tuningstate = -1;
		}
		// The activity reads these fields from the message's obj.
		final MessageDetectResultsContent c = new MessageDetectResultsContent();
		c.show = show;
		c.result = offset;
		c.finish = finish;
		c.tuningstate = tuningstate;
		c.instability = stability;
		Message.obtain(mActivityHandler, ActivityMsgType_ShowDetectResult,c).sendToTarget();
	}

	public int getAutoDetectMode() {
		return TxCorePipe.txCore.TxGetAutoDetectMode();
	}

	public boolean isFirstDetectResult() {
		return TxCorePipe.txCore.TxIsFirstDet();
	}
	/**
	 * Always false during overpull; otherwise true only when every entry from getUndetectedKeys is
	 * 0.
	 */
	public boolean isAllKeyDetected() {//判断是否已经全部检测完成了
		if(TxCorePipe.txCore.TxIsOverpull()) return false;
		for(short k: getUndetectedKeys()) if(k != 0) return false;
		return true;
	}

	public static int getBeatHarmonic() {
		return TxCorePipe.txCore.TxGetDetectHarIndex();
	}

	/**
	 * Nonzero only when the partial quality is negative; the sign then follows the detected
	 * deviation.
	 */
	public static int getBeatChange() {//返回波动情况
		int partialQuality = TxCorePipe.txCore.TxGetPartialQuality();
		if(partialQuality < 0 ){
			if(TxCorePipe.txCore.TxGetDetectedDeviation()>0)
				return 1;
			else 
				return -1;
		}
		return 0;
	}

	public int getTuningState(float offset) {
		int tuningState = 0;
		// Unison uses a fixed 1 cent. With an accuracy of 2, an offset of -1.5 gives 1 but exactly
		// 2 gives 0, because the comparison is strict.
		float TuningAccuracy = TxCorePipe.txCore.TxIsUnison() ? 1 : PianoSettingsHelper.getTuningAccuracy();
		if(Math.abs(offset)<TuningAccuracy)
			tuningState = 1;
		return tuningState;
	}

	/**
	 * Entry i is for key i+1 and is 1 when the key has no data, when C[0] rounds to 0, or when
	 * |C[1]| exceeds the tuning accuracy.
	 */
	public short[] getUndetectedKeys(){
		short keys = TxCorePipe.txCore.TxGetInsStringCount();
		float TuningAccuracy = PianoSettingsHelper.getTuningAccuracy();
        short[] undetectedKeys = new short[keys];
        for(short MidiNum_I = 0; MidiNum_I<keys;MidiNum_I++ ){
            float[] C = TxCorePipe.txCore.TxGetInsDetectedDeviation((short) (MidiNum_I+1));
            if(C!=null){
                boolean t = (short)Math.round(C[0]) == 0 || Math.abs(C[1])>TuningAccuracy;
                if(t)undetectedKeys[MidiNum_I] = 1;
                else undetectedKeys[MidiNum_I] = 0;
            }
            else undetectedKeys[MidiNum_I] = 1;
        }
        return undetectedKeys;
    }

	public static boolean hasTuningCurve(){
		return TxCorePipe.txCore.TxIsInsUseStretch();
	}
	public static boolean isUnisonTuning(){
		return TxCorePipe.txCore.TxIsUnison();
	}
	private void _analyseTuning(float CentDiff){
		// Warnings stop once the persisted count reaches 3; the buffer restarts when the valid
		// count is 1.
		SharedPreferences preferences = WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE);
		int noticeNumber = preferences.getInt(key_notice_tuning, 0);
		if(noticeNumber >= AnalyseNoticeNumber) return;
		if (TxCorePipe.txCore.TxGetValidDetectCounts() == 1) { 
			// 新记录开始，前一轮重置状态
			tuningRecoreds.clear();
		}
		tuningRecoreds.add(CentDiff);
		// The buffer is not cleared here, so every reading after the ninth analyses again. A sign
		// change counts as an alternation, with zero counted as positive.
		if(tuningRecoreds.size()>TuningNumber){
			float total = 0;
		    float totalAbs = 0;
			float cent;
			boolean positive = false;//上一数据标记，正还是负
			int totalAlternate = 0;//交替标记
			for (int i = 0; i < tuningRecoreds.size(); i++) {
				cent = tuningRecoreds.get(i);
				total = total + cent;
				totalAbs = totalAbs + Math.abs(cent);
				if(i==0){
					if(cent>0)positive = true;
					else positive = false;
				}
				else {
					if(positive && cent<0){
						positive = false;
						totalAlternate++;
					}
					else if(!positive && cent>=0){
						positive = true;
						totalAlternate++;
					}
				}
			}
			float avrg = total / tuningRecoreds.size();
			float absavrg = totalAbs / tuningRecoreds.size();
			boolean alternate = false;
			// The warning fires on a mean |cent| above 1, a mean below 2 and at least 4
			// alternations, or on 10 or more alternations (10*8 = 80). Example: nine readings
			// alternating +2 and -2 give 8 alternations, a mean |cent| of 2 and a mean of 0.22, so
			// the warning fires.
			if((absavrg>TuningError && avrg<2 && totalAlternate>=4)||
					totalAlternate*TuningNumber>=80){
				alternate = true;
			}
			if (alternate) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(key_notice_tuning, noticeNumber+1);
				editor.apply();
				_showNotification(mActivityContext.getString(R.string.tuning_method_isnot_stable), false);
			}
			
		}
	
	}
	/**
	 * Payload of ActivityMsgType_ShowDetectResult, built by _showDetectResult.
	 */
	public static class MessageDetectResultsContent{
		boolean show;
		float result;
		boolean finish;
		int tuningstate;
		float instability;
	}

	@Override
	public void finalize(){
	}
}
