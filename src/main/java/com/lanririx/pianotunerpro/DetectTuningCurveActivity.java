/*
 * Runs the listening pass that measures a tuning curve. DetectTuningCurveHelper takes the audio
 * and posts progress back through messageHandler, while this screen shows the live waveform, the
 * key being detected, advice text, toasts and dialogs. Answers to dialogs go back to the helper
 * through viewAction. When the helper reports the pass finished, or the user declines to redo
 * existing data, the screen checks the detection result and either opens TuningCurveChartActivity
 * or offers a fresh start. The helper's auto mode is saved in onCreate and restored in onDestroy.
 */
package com.lanririx.pianotunerpro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.newventuresoftware.waveform.WaveformView;

import java.util.Objects;

/**
 * 听音调校曲线界面。
 */
public class DetectTuningCurveActivity extends AppCompatActivity {
    /**
     * Created along with the activity, but usable only after initDetectingHelper in onCreate gives
     * it the handler and this context.
     */
    private DetectTuningCurveHelper mDetectCurveHelper = new DetectTuningCurveHelper();
    private WaveformView mRealtimeWaveformView;
    private TextView messageOneTextView;//显示当前监测的钢丝调性的textview
    private TextView messageTwoTextView;//显示监测进度及调音建议的textview

    /**
     * 消息处理
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message's what selects the action and obj carries its payload: a String for
            // comment and key messages, a MessageBoxContent for message boxes. ShowDetectOn is
            // accepted but does nothing. The Handler was built without a Looper argument, so it
            // runs on the main thread that creates the activity, which lets these calls touch
            // views.
            switch (msg.what) {
                case DetectTuningCurveHelper.ActivityMsgType_ShowComment:
                    showDetectComment((String) msg.obj);
                    break;
                case DetectTuningCurveHelper.ActivityMsgType_ShowDetectOn:
                    break;
                case DetectTuningCurveHelper.ActivityMsgType_ShowDetectKey:
                    showDetectKey((String) msg.obj);
                    break;
                case DetectTuningCurveHelper.ActivityMsgType_ShowMessageBox: {
                    DetectTuningCurveHelper.MessageBoxContent content = (DetectTuningCurveHelper.MessageBoxContent) msg.obj;
                    messageBox(content.message, content.msgtype, content.actiontype, content.result);
                }
                break;
                default:
                    Log.e("DetectingActivity消息错误", "没有定义。");
                    break;
            }
        }
    };

    //region Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_detect_tuningcurve);
        // 隐藏actionbar
        Objects.requireNonNull(getSupportActionBar()).hide();
        // initialize detect helper
        mDetectCurveHelper.initDetectingHelper(messageHandler, this);
        // 保存自动模式，退出时恢复
        DetectTuningCurveHelper.storeAutoMode();
        // 获取实时采样画图控件并设置画图函数
        mRealtimeWaveformView = findViewById(R.id.waveformView);
        mDetectCurveHelper.txCorePipe.setAudioDataReceivedListener(new AudioDataReceivedListener() {
            @Override
            public void onAudioDataReceived(short[] data) {
                   mRealtimeWaveformView.setSamples(data);
            }
        });
        // 实时调性
        messageOneTextView = findViewById(R.id.textView_detectedkey);
        // 推荐动作
        messageTwoTextView = findViewById(R.id.textView_detectnotice);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // 清空两个textview
        messageOneTextView.setText("");
        messageTwoTextView.setText("");
        // 开始检测
        int result = startDetection(true);
        // A result of 2 means data is already stored. Yes wipes it with resetAllStringIH and
        // starts again, while No skips detection and goes straight to the result check in
        // gotoCurveView. Because onStart runs on each return to the screen, the question can be
        // asked again.
        if (result == 2) {
            // 已经有数据了，询问是否删除之前的数据，重新开始检测。
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.notice));
            dialog.setMessage(getString(R.string.You_have_detected_a_tuning_curve__Do_you_want_to_start_a_new_detection));
            dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DetectTuningCurveHelper.resetAllStringIH();
                    startDetection(true);
                }
            });
            dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 不重新开始
                    gotoCurveView();
                }
            });
            dialog.show();
        } else if (result != 0) {
            // 0 covers both a normal start and a missing microphone permission, so only other
            // values are logged.
            Log.e("DetectTuningCurveActivity", "程序流程错误。");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Detection pauses while the activity is hidden and resumes when it returns, apart from
        // the full stop in onDestroy.
        mDetectCurveHelper.resumeDetection();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDetectCurveHelper.pauseDetection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left with the back button while detecting: the recording stops too.
        mDetectCurveHelper.startDetect(false);
        // 恢复普通调音模式
        DetectTuningCurveHelper.restoreAutoMode();
        // The helper's handler thread is quit last, after detection is stopped and the auto mode
        // is restored.
        mDetectCurveHelper.quitHandlerThread();
    }
    //endregion

    //region Message handling
    // 显示当前检测中的调性。这儿需要连续过渡。
    private void showDetectKey(String message) {
        // Cancelling the running fade first lets a new key restart the animation; an empty message
        // only stops the fade and leaves the old text.
        messageOneTextView.clearAnimation();
        if (!message.isEmpty()) {
            messageOneTextView.setText(message);
            //region 渐变
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(800);
            // Three repeats play the 800 ms fade four times in all, about 3.2 seconds, and each
            // pass starts again from fully transparent.
            alphaAnimation.setRepeatCount(3);
            messageOneTextView.startAnimation(alphaAnimation);
            //endregion
        }
    }

    // 显示检测推荐
    private void showDetectComment(String message) {
        messageTwoTextView.setText(message);
    }
    //endregion

    /**
     * 显示消息提示
     *
     * @param message message
     * @param msgtype 0-不需要UI交互,只需要发送动作给调音core,1-显示Toast,2-显示AlertDialog（是/否）,4-单个“好”button的AlertDialog
     */
    public void messageBox(String message, int msgtype, int actiontype, int result) {
        // The branch depends on msgtype, and an unmatched value shows nothing. The toast's
        // vertical offset equals the waveform's y position on screen, so with Gravity.TOP it
        // appears level with the top of the waveform.
        if (msgtype == DetectTuningCurveHelper.MESSAGE_TOAST) {
            //显示toast
            int[] viewlocation = new int[2];
            mRealtimeWaveformView.getLocationOnScreen(viewlocation);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, viewlocation[1]);
            toast.show();
        } else if (msgtype == DetectTuningCurveHelper.MESSAGE_ACTION) {
            //显示alertdialog,确定之后需要发送动作给调音core
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.notice));
            dialog.setMessage(message);
            // Yes sends choice 0 and No sends -1 to viewAction, together with the unchanged
            // actiontype and result, so the helper can tell which question was answered.
            dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //发送确定动作给调音类。type:0
                    mDetectCurveHelper.viewAction(actiontype, 0, result);
                }
            });
            dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //发送否定动作给调音类。type:-1
                    mDetectCurveHelper.viewAction(actiontype, -1, result);
                }
            });
            dialog.show();
        } else if (msgtype == DetectTuningCurveHelper.MESSAGE_NOTHING) {
            // 不需要UI交互
            if (actiontype == DetectTuningCurveHelper.ACTION_TYPE_FINISHDETECT) {
                //进入鸟瞰图，需要停止所有检测
                stopAndGotoCurveView();
            }
        } else if (msgtype == DetectTuningCurveHelper.MESSAGE_NOTICE_OK) {
            //显示alertdialog,确定之后需要发送动作给调音core
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.notice));
            dialog.setMessage(message);
            // The single OK button always reports choice 0; this dialog has no negative path.
            dialog.setPositiveButton(getString(R.string.myok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //发送确定动作给调音类。type:0
                    mDetectCurveHelper.viewAction(actiontype, 0, result);
                }
            });
            dialog.show();
        }
    }

    /**
     * 因听音调校曲线已达100%，跳转到曲线鸟瞰图
     */
    private void stopAndGotoCurveView() {
        startDetection(false);
        gotoCurveView();
    }

    private void gotoCurveView() {
        // check error,
        int errorNo = TuningCurveChartHelper.getCurveDetectionResult();
        // 0 means the curve is usable. The chart opens with entrance type 3 and this activity
        // finishes, so going back from the chart does not return here, and onDestroy stops
        // detection.
        if (errorNo == 0) {
            Intent intent = new Intent(this, TuningCurveChartActivity.class);
            intent.putExtra("ResultActivity Entance Type", 3);
            startActivity(intent);
            finish();
        } else {
            String errorMessage;
            // -2 always takes the message for detection type 0, and other errors use the message
            // for the current detection type. Confirming the warning clears all string data and
            // starts a new pass.
            if (errorNo == -2) {
                // 以检测类型为0处理
                errorMessage = PianoSettingsHelper.getCurveDetectionErrorMsg(0);
            } else {
                errorMessage = PianoSettingsHelper.getCurveDetectionErrorMsg(PianoSettingsHelper.getCurveDetectionType());
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.warning));
            dialog.setMessage(errorMessage);
            dialog.setPositiveButton(getString(R.string.myok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 开始下一次检测
                    DetectTuningCurveHelper.resetAllStringIH();
                    startDetection(true);
                }
            });
            dialog.show();
        }
    }

    /**
     * 开始听音调校。
     *
     * @param inputAudio, 是否检查麦克风权限
     * @return start statement, 0-start succeeded or no permission to record audio, 2-already has data
     */
    private int startDetection(boolean inputAudio) {
        int result = 0;
        // Without RECORD_AUDIO the method only shows a toast and returns 0, the same value as a
        // successful start; this activity never requests that permission itself. With inputAudio
        // false the check is skipped.
        if (inputAudio) {
            //region 检查麦克风权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Toast toast = Toast.makeText(this, "没有麦克风权限", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                result = mDetectCurveHelper.startDetect(true);
            }
            //endregion
        } else {
            result = mDetectCurveHelper.startDetect(true);
        }
        return result;
    }

    /**
     * 点击返回按钮，结束听音调校。
     *
     * @param view view
     */
    public void pressBackButton(View view) {
        // Stopping detection and restoring the mode are left to onDestroy.
        finish();
    }
}
