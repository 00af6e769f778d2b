/*
 * Settings screen for the tuner. It reads and writes global preferences through
 * PianoSettingsHelper static accessors, backs up and restores piano data files in a Huawei Drive
 * application-data container, and runs an in-app purchase flow. Switches, check boxes and three
 * wheel pickers write to the helper as soon as they are touched, and onStart reloads the controls
 * from it. Cloud work starts from a confirmation dialog, goes through Huawei ID sign-in while the
 * static accessToken is empty, and then runs queryCloudInfo on a worker thread, which lists,
 * deletes, updates, creates or downloads files and posts its results back to the UI thread.
 * Purchase requests go through mGlobalHelper, and their answers come back either through
 * onActivityResult or as messages to mMessageHandler on the main looper.
 */
package com.lanririx.pianotunerpro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lanririx.hwicloud.CredentialManager;
import com.huawei.agconnect.common.api.Logger;
import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.http.FileContent;
import com.huawei.cloud.base.media.MediaHttpDownloader;
import com.huawei.cloud.base.media.MediaHttpUploader;
import com.huawei.cloud.base.util.StringUtils;
import com.huawei.cloud.services.drive.Drive;
import com.huawei.cloud.services.drive.model.About;
import com.huawei.cloud.services.drive.model.File;
import com.huawei.cloud.services.drive.model.FileList;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

/**
 * Two pieces of state are touched both on the UI thread and on the cloud worker thread: the static
 * accessToken and the backupFolder field. View fields are only touched on the UI thread, either
 * directly or through runOnUiThread.
 */
public class GlobalSettingsActivity extends AppCompatActivity {
    private static final String TAG = "全局设置";
    /**
     * The two sign-in request codes let onActivityResult tell which button started the sign-in.
     * 3002 comes from backup and leads to query type 1; 3003 comes from restore and leads to type
     * 2.
     */
    private static int REQUEST_SIGN_IN_LOGIN = 3002;
    private static int REQUEST_SIGN_IN_LOGIN2 = 3003;

    private static final String personalBackUpFolder = "YiPuPianoTuner";    // 华为云备份目录
    /**
     * Cloud files are matched to these fragments with String.contains, so the fragments must stay
     * distinct from each other. A cloud name that contains several of them is counted under
     * whichever branch of queryCloudInfo tests first.
     */
    private static final String pianofileSimpleName = "instruments";        // 备份文件名不含时间，方便覆盖
    private static final String curvefileSimpleName = "Stretchs0";
    private static final String recordsfileSimpleName = "Records0";
    private static final String ownerfileSimpleName = "insowners";
    private static final String PianoNumFileSimpleName = "pianonum";
    /**
     * The local copy of the piano count lives under getFilesDir() with this name. Its cloud copy
     * is recognised by PianoNumFileSimpleName, which this name contains.
     */
    private static final String PianoNumFileName = "pianonum.dat";

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes. Files strictly smaller than this are sent or fetched in
     * the libraries' direct mode rather than the media transfer mode.
     */
    private static final int DIRECT_UPLOAD_MAX_SIZE = 20 * 1024 * 1024;
    private static final int DIRECT_DOWNLOAD_MAX_SIZE = 20 * 1024 * 1024;

    private CheckBox scientificNotationBtn; // 科学记数法记名
    private CheckBox hermhzNotationBtn;     // 汉译频率记名
    private Button wrongStringNoticeNumBtn;      // 设置最大敲击次数提醒
    private Button tuningAccuracyBtn;       // 设置音分提醒灵敏度
    private TextView localFilesInfoTextView;
    private TextView cloudFilesInfoTextView;
    private TextView purchaseCompatTextView; // 支持页面设置购买状态
    private Button untunedPianosBtn;        // 设置离线提醒
    private ConstraintLayout purchaseInfoLayout;
    /**
     * Each list holds the strings its picker shows, and each picker callback maps the selected
     * position back into this list. The lists must therefore be filled before the pickers are
     * built, and must not change afterwards.
     */
    private ArrayList<String> wrongStringNoticeNumList = new ArrayList<>();
    /**
     * Each picker is built once in onCreate, after which every press of its button calls show on
     * the same instance.
     */
    private OptionsPickerView wrongStringNoticeNumPickerView;
    private ArrayList<String> tuningAccuracyList = new ArrayList<>();
    private OptionsPickerView tuningAccuracyPickerView;
    private ArrayList<String> untunedPianosList = new ArrayList<>();
    private OptionsPickerView untunedPianosPickerView;
    private ProgressBar waitingAnimation;
    private ProgressBar waitingUploadAnimation;
    private ProgressBar waitingRestoreAnimation;
    /**
     * Serves the purchase calls and the local piano count. It is wired to mMessageHandler in
     * onCreate, so its results reach this screen as handler messages.
     */
    private PianoSettingsHelper mGlobalHelper = new PianoSettingsHelper();

    /**
     * Holds the thread that runs _getAbout. _getAbout sets the field back to null when it
     * finishes.
     */
    Thread aboutThread;
    /**
     * queryCloudInfo clears this field at the start of each upload, so only the first
     * _doBackUpData call in that upload sends a create-folder request. Later calls place their
     * files in the same folder.
     */
    private File backupFolder;  // 本次备份的云端目录，每次备份只建一个

    /**
     * Holds the token from the last successful Huawei ID sign-in. Because the field is static, it
     * lasts beyond this activity instance for as long as the process lives. The backup and restore
     * buttons test it for the empty string to decide whether to sign in first. refreshAT hands
     * this same value back to the Drive credential.
     */
    public static String accessToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters here. The helper gets the handler before any purchase button
        // can be pressed, and the views are looked up before the picker setup because the pickers
        // write text onto the buttons.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_settings);
        Objects.requireNonNull(getSupportActionBar()).hide();    // hide the action bar

        mGlobalHelper.initHelper(mMessageHandler, PianoSettingsHelper.CurPiano);

        // 根据全局变量，对按键和判据赋值
        scientificNotationBtn = (CheckBox) findViewById(R.id.scientificNotation_checkBox);
        hermhzNotationBtn = (CheckBox) findViewById(R.id.hermhzNotation_checkBox);
        wrongStringNoticeNumBtn = (Button) findViewById(R.id.wrrongstringnoticenumber_button);
        tuningAccuracyBtn = (Button) findViewById(R.id.tuningaccuracynotice_button);
        untunedPianosBtn = (Button) findViewById(R.id.untunedpianos_button);
        localFilesInfoTextView = (TextView) findViewById(R.id.textView_backuppiano_info);
        cloudFilesInfoTextView = (TextView) findViewById(R.id.textView_restorepiano_info);
        purchaseInfoLayout = (ConstraintLayout)findViewById(R.id.purchase_layout);

        purchaseCompatTextView = (TextView)findViewById(R.id.purchase_appcompattextview);
        waitingAnimation = (ProgressBar)findViewById(R.id.waiting_progressBar);
        waitingAnimation.setVisibility(View.INVISIBLE);
        waitingUploadAnimation = (ProgressBar)findViewById(R.id.waiting_upload_progressBar);
        waitingUploadAnimation.setVisibility(View.INVISIBLE);
        waitingRestoreAnimation = (ProgressBar)findViewById(R.id.waiting_restore_progressBar);
        waitingRestoreAnimation.setVisibility(View.INVISIBLE);

        // The lists must be filled before the three init calls. Each init reads an item from its
        // list to label its button, so an empty list would throw IndexOutOfBoundsException there.
        setPickerViewContentList();
        initAccuracyPicker();
        initWrongStringNoticePicker();
        initUntunedDaysPicker();

        // Writes the current piano count to the local count file, so the file exists before any
        // upload tries to send it.
        _setPianoNumFile();

        // The local line is built from the helper's count and size. The cloud line set next starts
        // as the not-obtained placeholder, and pressRestorePianosButton compares the displayed
        // text against that same string to decide whether a query must run before a restore.
        localFilesInfoTextView.setText(_getLocalFilesInfo());

        // 显示未获得信息，让用户手动获得
        cloudFilesInfoTextView.setText(getString(R.string.not_obtained));
    }


    /**
     * finish is called before overridePendingTransition so that the slide-in animation applies to
     * this exit.
     */
    public  void pressCloseActivityBtn(View view) {
        finish();
        // 结束此Activity时，返回的页面从左侧滑入
        overridePendingTransition(android.R.anim.slide_in_left, 0);
    }

    @Override
    protected void onStart() {
        // The controls are refreshed on every start, not only on create, so settings changed
        // elsewhere while this screen was stopped show up when it comes back.
        super.onStart();
        setUIObjects();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        System.out.println("onRestart()");
    }


    /**
     * 根据全局变量，设置页面控件内容、状态和可用性
     */
    private void setUIObjects() {
        // 记音选项
        if (PianoSettingsHelper.getDefaultNotationFormat() == 1) {
            // Format 1 means scientific notation, and any other stored value checks the other box.
            // Only the box for the stored format is set here; the two press handlers keep the pair
            // mutually exclusive.
            scientificNotationBtn.setChecked(true);
        } else {
            hermhzNotationBtn.setChecked(true);
        }

        // Each switch is looked up by id again instead of being kept in a field. The press
        // handlers below do the same lookups, so they always read the widget the user sees.
        final SwitchCompat showKeyIndexSwitch = (SwitchCompat) findViewById(R.id.showkeyindex_switch);
        showKeyIndexSwitch.setChecked(PianoSettingsHelper.isShowKeyIndex());

        final SwitchCompat showNoteNameSwitch = (SwitchCompat) findViewById(R.id.shownotename_switch);
        showNoteNameSwitch.setChecked(PianoSettingsHelper.isShowNoteName());

        // 最大敲击提醒：
        final SwitchCompat wrongstringNoticeSwitch = (SwitchCompat) findViewById(R.id.wrrongstringnotice_switch);
        wrongstringNoticeSwitch.setChecked(PianoSettingsHelper.isNoticeWrongString());

        // 音分提醒:
        final SwitchCompat tuningAccuracySwitch = (SwitchCompat) findViewById(R.id.tuningaccuracynotice_switch);
        tuningAccuracySwitch.setChecked(PianoSettingsHelper.isTuningAccuracyNoticeEnable());

        // 音高不稳定提醒：
        final SwitchCompat toneInstableNoticeSwitch = (SwitchCompat) findViewById(R.id.toneinstablenotice_switch);
        toneInstableNoticeSwitch.setChecked(PianoSettingsHelper.isSignalQulityNoticeOn());

        // 自动更新设置
        final SwitchCompat autoNoticeUploadSwitch = (SwitchCompat) findViewById(R.id.autonotice_upload_switch);
        autoNoticeUploadSwitch.setChecked(PianoSettingsHelper.enableNoticeUpload());

    }

    // 设置备份信息文本：
    private String _getLocalFilesInfo() {
        // Builds the local summary from the helper's piano count and total local file size.
        // Formatter.formatFileSize turns the byte count into a unit string for this context.
        int pianonum = mGlobalHelper.getPianoNumber();
        long localSize = PianoSettingsHelper.getLocalFileSize();

        return getString(R.string.local_piano_file_info, pianonum, Formatter.formatFileSize(this, localSize));
    }

    /**
     * The two check boxes work as a pair. Checking this one clears the other and stores format 1;
     * unchecking it checks the other again and stores 0. After any tap exactly one box is checked,
     * and the stored value matches it.
     */
    public void pressScientificNotationSwitch(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        int format = 0;
        if (checked) {  // 按下的是科学记数法
            hermhzNotationBtn.setChecked(false);
            format = 1;
        }
        else {  // 不是科学记数法，默认为汉译记音
            hermhzNotationBtn.setChecked(true);
        }
        PianoSettingsHelper.setDefaultNotationFormat(format);
    }


    /**
     * Mirror of pressScientificNotationSwitch: checked stores 0, and unchecked falls back to
     * scientific and stores 1. The initial 0 is always overwritten by one of the two branches.
     */
    public void pressHermhzNotationSwitch(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        int format = 0;
        if (checked) {  // 选中汉译记音
            scientificNotationBtn.setChecked(false);
            format = 0;
        }
        else {  // 不是汉译记音，改为科学记数法
            scientificNotationBtn.setChecked(true);
            format = 1;
        }

        PianoSettingsHelper.setDefaultNotationFormat(format);
    }

    /**
     * If key index is turned off while note names are also off, note names are forced back on and
     * that is stored too, so at least one label type stays visible. The tapped key index state is
     * still stored as requested.
     */
    public void pressShowKeyIndexSwitch(View view) {
        boolean checked = ((SwitchCompat) view).isChecked();
        if (!checked) {
            final SwitchCompat showNoteNameSwitch = (SwitchCompat) findViewById(R.id.shownotename_switch);
            if (!showNoteNameSwitch.isChecked()) {
                // 两者至少保留一个，未选中使其打开
                showNoteNameSwitch.setChecked(true);
                PianoSettingsHelper.enableShowNoteName(true);
            }
        }
        PianoSettingsHelper.enableShowKeyIndex(checked);
    }

    /**
     * Mirror of pressShowKeyIndexSwitch, with the two switches swapped. Turning both off is never
     * possible because the other one is switched back on.
     */
    public void pressShowNoteNameSwitch(View view) {
        boolean checked = ((SwitchCompat) view).isChecked();
        if (!checked) {
            final SwitchCompat KeyIndexSwitch = (SwitchCompat) findViewById(R.id.showkeyindex_switch);
            if (!KeyIndexSwitch.isChecked()) {
                // 两者至少保留一个，未选中使其打开
                KeyIndexSwitch.setChecked(true);
                PianoSettingsHelper.enableShowKeyIndex(true);
            }
        }
        PianoSettingsHelper.enableShowNoteName(checked);
    }

    // 最大敲击提醒的开关:
    public void pressWrongStringNoticeSwitch(View view) {
        boolean checked = ((SwitchCompat) view).isChecked();
        PianoSettingsHelper.enableNoticeWrongString(checked);
    }

    public void pressWrongStringNoticeBtn(View view) {
        // 检查开关按钮是否打开
        final SwitchCompat switchButton = (SwitchCompat) findViewById(R.id.wrrongstringnotice_switch);
        // The switch is read from the view rather than from the helper, so the check follows what
        // is shown on screen.
        if (switchButton.isChecked() == false) {
            return; // 开关未打开，则返回
        }
        // 弹出面板
        wrongStringNoticeNumPickerView.show();
    }

    // 音分提醒的开关：
    public void pressTuningAccuracySwitch(View view) {
        boolean checked = ((SwitchCompat) view).isChecked();
        PianoSettingsHelper.enableTuningAccuracyNotice(checked);
    }

    public void pressTuningAccuracyBtn(View view) {
        // 检查开关按钮是否打开
        final SwitchCompat switchButton = (SwitchCompat) findViewById(R.id.tuningaccuracynotice_switch);
        // As with the wrong-string picker, the visible switch state decides whether the picker
        // opens. A tap while the switch is off does nothing.
        if (switchButton.isChecked() == false) {
            return; // 开关未打开，则返回
        }
        // 弹出面板
        tuningAccuracyPickerView.show();
    }

    /**
     * Stores the tone-instability reminder flag. setUIObjects reads the same flag back into
     * toneinstablenotice_switch.
     */
    public void pressSoundQualitySwitch(View view) {
        boolean checked = ((SwitchCompat) view).isChecked();
        PianoSettingsHelper.setSignalQulityNotice(checked);
    }

    public void pressNoticeAutoNoticeUploadSwitch(View view) {
        boolean checked = ((SwitchCompat) view).isChecked();
        PianoSettingsHelper.enableNoticeUpload(checked);
    }

    /**
     * With no token, the yes button only signs in. The sign-in result then runs a query-only pass
     * (bQuery true), which fills the info lines, and the user presses backup again to upload. With
     * a token, yes calls queryCloudInfo(1, false), which performs the upload.
     */
    public void pressBackupPianosButton(View view) {
        // 首先检查登录状态，点击登录后，调用相应的接口进行登录
        if (accessToken.isEmpty()) {
            // The dialog is cancelable and its negative button has no listener, so dismissing it
            // starts no cloud work.
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
            normalDialog.setTitle(getString(R.string.notice));
            normalDialog.setCancelable(true);
            normalDialog.setMessage(getString(R.string.need_login_huawei_cloud));
            normalDialog.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 登录华为云
                            driveLogin(true);
                        }
                    });
            normalDialog.setNegativeButton(getString(R.string.no),null);
            normalDialog.show();
        }
        else {
            // This confirmation is the last step before files in the cloud are overwritten or
            // deleted by queryCloudInfo.
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
            normalDialog.setTitle(getString(R.string.notice));
            normalDialog.setCancelable(true);
            normalDialog.setMessage(getString(R.string.upload_notice));

            normalDialog.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            queryCloudInfo(1, false);
                        }
                    });
            normalDialog.setNegativeButton(getString(R.string.cancel),null);
            normalDialog.show();
        }
    }


    /**
     * Restore needs both a token and a finished query. While the cloud line still shows the
     * placeholder, the only button runs a query (type 2, bQuery true) that can fill that line.
     * Once real info is shown, the next press offers the actual restore, queryCloudInfo(2, false).
     */
    public void pressRestorePianosButton(View view) {
        if (accessToken.isEmpty()) {
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
            normalDialog.setTitle(getString(R.string.notice));
            normalDialog.setCancelable(true);
            normalDialog.setMessage(getString(R.string.need_login_huawei_cloud));
            normalDialog.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 登录华为云
                            driveLogin(false);
                        }
                    });
            normalDialog.setNegativeButton(getString(R.string.cancel),null);
            normalDialog.show();
        }
        else {
            // The check compares displayed text. A query that finds none of the four data kinds
            // leaves the placeholder in place, so this branch keeps offering a query and the
            // restore itself is never offered.
            if (cloudFilesInfoTextView.getText().toString().equals(getString(R.string.not_obtained))) {
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
                normalDialog.setTitle(getString(R.string.notice));
                normalDialog.setCancelable(true);
                normalDialog.setMessage(getString(R.string.quary_huwei_cloud_next_action));
                normalDialog.setPositiveButton(getString(R.string.myok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                queryCloudInfo(2, true);
                            }
                        });
                normalDialog.show();
            }
            else {
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
                normalDialog.setTitle(getString(R.string.notice));
                normalDialog.setCancelable(true);
                normalDialog.setMessage(getString(R.string.restore_notice));
                normalDialog.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                queryCloudInfo(2, false);
                            }
                        });
                normalDialog.setNegativeButton(getString(R.string.cancel),null);
                normalDialog.show();
            }
        }
    }

    public void pressCalibrationButton(View view) {
        Intent i = new Intent(this, CalibrationActivity.class);
        startActivity(i);
    }

    /**
     * If the purchase is already recorded, the buttons are greyed out and purchaseInfoLayout is
     * hidden without any network call. Otherwise the helper checks IAP availability, and the
     * spinner stays visible until onActivityResult or a handler message hides it.
     */
    public void pressShowPurchaseInfoBtn(View view) {
        // 根据当前状态，显示或隐藏支持选项
        if (PianoSettingsHelper.isPurchase()) { // 已经购买无需查询，直接显示
            Log.i("准备显示购买操作：", "已经购买，直接显示。");
            _setPurchasedButton();
            purchaseInfoLayout.setVisibility(View.INVISIBLE);
        }
        else { // 华为IAP查询购买结果：
            Log.i("准备显示购买操作：", "发起查询历史购买信息过程。");
            // The helper may launch an IAP screen whose result comes back in onActivityResult, or
            // it may report directly through mMessageHandler.
            mGlobalHelper.isEnableInAppPurchase(this);
            waitingAnimation.setVisibility(View.VISIBLE);
        }
    }

    public void pressUntunedPianosBtn(View view) {
        untunedPianosPickerView.show();
    }

    /**
     * Starts a purchase through the helper. The spinner is hidden again by onActivityResult or by
     * one of the handler's error cases.
     */
    public void pressPurchaseBtn(View view) {
        mGlobalHelper.purchaseFunction(this);
        waitingAnimation.setVisibility(View.VISIBLE);
    }

    /**
     * This call is given the handler directly, so its outcome arrives as a handler message that
     * hides the spinner.
     */
    public void pressRestorePurchaseBtn(View view) {
        PianoSettingsHelper.obtainPurchasedInfo(this, mMessageHandler);
        waitingAnimation.setVisibility(View.VISIBLE);
    }

    // 点击帮助文本：在单行折叠与完整显示之间切换
    public void pressItemHelpText(View view) {
        // A max line count of 1 marks the collapsed state. A tap then expands to unlimited lines
        // with upright 16sp text in the help colour; any other count collapses to one italic 14sp
        // line in grey. The view is cast to TextView, so only text views may be wired to this
        // handler.
        TextView helpText = (TextView) view;
        if (helpText.getMaxLines() == 1) {
            helpText.setMaxLines(Integer.MAX_VALUE);
            helpText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            helpText.setTextColor(getColor(R.color.help_text));
            helpText.setTextSize(16.0f);
        }
        else {
            helpText.setMaxLines(1);
            helpText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            helpText.setTextColor(getColor(R.color.helptext_grey));
            helpText.setTextSize(14.0f);
        }
    }

    /***********************************面板设置相关函数************************************************/
    // 初始化相关数据
    private void setPickerViewContentList() {
        // 初始化：向待选列表中添加数据：
        for(int index = 3; index < 12; index++){
            // Holds counts 3 to 11 inclusive, nine items in all. initWrongStringNoticePicker
            // relies on item i holding the value i + 3.
            wrongStringNoticeNumList.add(String.valueOf(index));
        }

        // 初始化：向待选列表中添加数据：
        float []accuracyDataList = PianoSettingsHelper.getTuningAccuracyList();
        // Each value is rendered with two decimals, so 0.5 becomes "0.50". The picker callback
        // parses this text back, which means the stored value is the two-decimal rounding of the
        // helper's entry.
        for (float item : accuracyDataList) {
            tuningAccuracyList.add(String.format("%.2f", item));
        }

        // Item 0 is the no-reminder label and items 1 to 30 are day counts, 31 items in all. A
        // picker position therefore equals the number of days, with 0 meaning off.
        untunedPianosList.add(getString(R.string.not_notice));
        for(int index = 1; index <= 30; index++){
            untunedPianosList.add(String.valueOf(index));
        }
    }

    // 初始化Picker对话框
    private void initAccuracyPicker() {
        //条件选择器
        tuningAccuracyPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            // Only the first wheel is used, so options2 and options3 are ignored. The button text
            // changes only when setTuningAccuracy returns true; a rejected value leaves the old
            // label.
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                // 获取对应的数据，对其进行解析，读取其中的数值
                if (PianoSettingsHelper.setTuningAccuracy(Float.parseFloat(tuningAccuracyList.get(options1)))) {
                    // 修改按钮上的文字
                    String accuracyText = tuningAccuracyList.get(options1);
                    tuningAccuracyBtn.setText(getString(R.string.tuning_accuracy_btn_text, accuracyText));
                }
            }
        })
                .setItemVisibleCount(8) // 设置选装显示的行数
                .setContentTextSize(24) // 设置选项内容文字的大小
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setOutSideColor(0x00000000) //设置外部遮罩颜色
                .build();
        // 设置初始值，使得弹出的面板选中当前项目
        float index = PianoSettingsHelper.getTuningAccuracy();
        tuningAccuracyPickerView.setTitleText(getString(R.string.tuning_accuracy_notice));
        tuningAccuracyPickerView.setNPicker(tuningAccuracyList, null, null);
        // The formula maps 0.25 to item 0, 0.50 to item 1 and 1.00 to item 3 (1.00 / 0.25 = 4,
        // plus 0.0001, truncated to 4, minus 1). The small addend keeps a quotient such as 3.9999
        // from truncating one step too low. The item must fall inside tuningAccuracyList, or the
        // get that labels the button throws.
        int currentitem = (int) (index / 0.25f + 0.0001f) - 1;
        tuningAccuracyPickerView.setSelectOptions(currentitem);
        tuningAccuracyBtn.setText(getString(R.string.tuning_accuracy_btn_text, tuningAccuracyList.get(currentitem)));
    }

    /**
     * Uses the same styling as the accuracy picker. The selected string is parsed to an int and
     * stored without checking the helper's answer, and the button text is then updated from the
     * same item.
     */
    private void initWrongStringNoticePicker() {
        wrongStringNoticeNumPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                // 获取对应的数据，对其进行解析，读取其中的数值
                PianoSettingsHelper.setNoticeWrongStringNum(Integer.parseInt(wrongStringNoticeNumList.get(options1)));

                // 修改按钮上的文字
                String noticeNumText = wrongStringNoticeNumList.get(options1);
                wrongStringNoticeNumBtn.setText(getString(R.string.wrong_string_notice_btn_text, noticeNumText));
            }
        })
                .setItemVisibleCount(8) // 设置选装显示的行数
                .setContentTextSize(24) // 设置选项内容文字的大小
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setOutSideColor(0x00000000) //设置外部遮罩颜色
                .build();
        // 设置初始值，使得弹出的面板选中当前项目
        int index = PianoSettingsHelper.getNoticeWrongStringNum();
        wrongStringNoticeNumPickerView.setTitleText(getString(R.string.wrong_string_notice));
        wrongStringNoticeNumPickerView.setNPicker(wrongStringNoticeNumList, null, null);
        // A stored count of 5 selects item 2, which shows "5". The stored count must lie in 3 to
        // 11; otherwise the get for the button text throws IndexOutOfBoundsException.
        int currentitem = index - 3;
        wrongStringNoticeNumPickerView.setSelectOptions(currentitem);
        wrongStringNoticeNumBtn.setText(getString(R.string.wrong_string_notice_btn_text, wrongStringNoticeNumList.get(currentitem)));
    }

    private void initUntunedDaysPicker() {
        untunedPianosPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            // The position itself is stored as the day count, so no parsing of the list text is
            // needed. Position 0 shows the no-reminder label; any other position goes through the
            // days_ format with that number.
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置，选中位置即为天数，0表示不提醒
                PianoSettingsHelper.setUntunedPianoDays(options1);

                // 修改按钮上的文字
                if (options1 == 0) {
                    untunedPianosBtn.setText(untunedPianosList.get(0));
                }
                else {
                    untunedPianosBtn.setText(getString(R.string.days_, options1));
                }
            }
        })
                .setItemVisibleCount(8) // 设置选装显示的行数
                .setContentTextSize(24) // 设置选项内容文字的大小
                .setDividerColor(Color.LTGRAY)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setOutSideColor(0x00000000) //设置外部遮罩颜色
                .build();
        // 设置初始值，使得弹出的面板选中当前项目
        untunedPianosPickerView.setTitleText(getString(R.string.select_untuned_days));
        untunedPianosPickerView.setNPicker(untunedPianosList, null, null);
        int untunedDay = PianoSettingsHelper.getUntunedPianoDays();
        // The stored day count doubles as the initial wheel position, so it is expected to lie in
        // 0 to 30 to match the list.
        untunedPianosPickerView.setSelectOptions(untunedDay);
        if (untunedDay == 0) {
            untunedPianosBtn.setText(untunedPianosList.get(0));
        }
        else {
            untunedPianosBtn.setText(getString(R.string.days_, untunedDay));
        }
    }

    // 响应华为IAP与华为帐号登录结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three groups of request codes arrive here: the two IAP codes handled together with the
        // helper, and the two Drive sign-in codes defined above. Any other request code leaves
        // this method without action.
        super.onActivityResult(requestCode, resultCode, data);
        // A present intent with a success code moves on to the product list request. In that case
        // the spinner stays up until the helper reports back through mMessageHandler.
        if (requestCode == 6666) { //华为IAP请求后返回结果
            if (data != null) {
                Log.e("onActivityResult：完成登录", "开始请求产品列表。");
                int returnCode = IapClientHelper.parseRespCodeFromIntent(data);
                if (returnCode == OrderStatusCode.ORDER_STATE_SUCCESS) {
                    mGlobalHelper.requestInAppList(this);
                }
                else {
                    if (returnCode == 60000) { // 取消登录
                        waitingAnimation.setVisibility(View.INVISIBLE);
                    }
                    else { // 其他值，提示用户
                        Toast.makeText(this, getString(R.string.inapp_purchase_request_error, resultCode), Toast.LENGTH_SHORT).show();
                        waitingAnimation.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else { // 登录取消
                Log.e("onActivityResult：取消登录", "停止等待状态。");
                waitingAnimation.setVisibility(View.INVISIBLE);
            }
        }
        else if (requestCode == 6667) { // 华为IAP购买函数返回结果
            // The spinner is hidden first, so every exit below, including the early returns,
            // leaves it hidden.
            waitingAnimation.setVisibility(View.INVISIBLE);
            if (data == null) {
                Log.e("onActivityResult", "data is null");
                return;
            }
            // The purchase result is parsed from the returned intent, and its return code picks
            // one of the outcomes below.
            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            switch(purchaseResultInfo.getReturnCode()) {
                // Cancel, failure and any unlisted code all store "not purchased" with time 0. An
                // owned product and a success both go through _setPurchaseSuccess.
                case OrderStatusCode.ORDER_STATE_CANCEL:
                    // 用户取消支付
                    PianoSettingsHelper.setPurchased(false, 0);
                    Log.d("onActivityResult", "User cancel payment");
                    break;
                case OrderStatusCode.ORDER_STATE_FAILED:
                    PianoSettingsHelper.setPurchased(false, 0);
                    Log.d("onActivityResult", "ORDER_STATE_FAILED");
                    break;
                case OrderStatusCode.ORDER_PRODUCT_OWNED:
                    // 已经购买
                    Log.d("onActivityResult", "已经购买。");
                    _setPurchaseSuccess();
                    break;
                // On success the purchase data JSON is parsed. Purchase type 0 marks success and
                // returns. A JSON error returns without changing the stored state, and any other
                // purchase type falls through to the same success marking after the try.
                case OrderStatusCode.ORDER_STATE_SUCCESS:
                    Log.d("onActivityResult", "购买成功！");
                    String purchaseData = purchaseResultInfo.getInAppPurchaseData();
                    try {
                        InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(purchaseData);
                        if (inAppPurchaseData.getPurchaseType() == 0) { // 普通商品
                            // pay ok
                            _setPurchaseSuccess();
                            return;
                        }
                    } catch (JSONException e) {
                        Log.d("onActivityResult", "获得购买成功反馈，但是获取购买数据失败，App设置为没有购买。");
                        e.printStackTrace();
                        return;
                    }

                    // 未验证购买签名
                    _setPurchaseSuccess();
                    break;
                default:
                    PianoSettingsHelper.setPurchased(false, 0);
                    Log.d("onActivityResult", "未知购买错误。");
                    break;
            }
        }
        else if (requestCode == REQUEST_SIGN_IN_LOGIN || requestCode == REQUEST_SIGN_IN_LOGIN2) {
            Log.i(TAG, "onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
            // The sign-in result is wrapped in a task. On success the token is stored in the
            // static field before the credential is built, because refreshAT reads that field.
            Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);

            if (authHuaweiIdTask.isSuccessful()) {
                AuthHuaweiId authHuaweiId = authHuaweiIdTask.getResult();
                accessToken = authHuaweiId.getAccessToken();
                String unionID = authHuaweiId.getUnionId();

                // CredentialManager receives the union id, the token and refreshAT. Its return
                // code picks one of the three outcomes below, and only 0 leads to cloud work.
                int credResult = CredentialManager.getInstance().init(unionID, accessToken, refreshAT);

                if (credResult == 0) {
                    showTips(getString(R.string.login_huwei_cloud_success));
                    Log.i(TAG, getString(R.string.login_huwei_cloud_success));
                    // After sign-in only a query runs (bQuery true), which fills the cloud info
                    // line. The backup or restore the user asked for does not happen until the
                    // button is pressed again. Request code 3002 maps to type 1 and the other code
                    // to type 2.
                    queryCloudInfo(requestCode == REQUEST_SIGN_IN_LOGIN ? 1 : 2, true);
                }
                else if (900150003 == credResult) {
                    // 不开通Drive权限时，接口返回错误码900150003
                    showTips(getString(R.string.login_huwei_cloud_no_drive));
                    Log.i(TAG, "login: drive is not enabled");
                }
                else {
                    showTips(getString(R.string.login_huwei_cloud_error));
                    Log.i(TAG, getString(R.string.login_huwei_cloud_error));
                }
            }
            else {
                // On failure the task's exception is cast to ApiException to log its status code.
                Log.d(TAG, "onActivityResult, signIn failed: " + ((ApiException) authHuaweiIdTask.getException()).getStatusCode());
                Toast.makeText(getApplicationContext(), "onActivityResult, signIn failed.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the purchase flag together with the current time in milliseconds since the epoch,
     * then greys out the purchase buttons. It is called on the UI thread from onActivityResult and
     * from mMessageHandler.
     */
    private void _setPurchaseSuccess() {
        // 返回时间
        Date date = new Date();

        PianoSettingsHelper.setPurchased(true, date.getTime());

        // 设置按钮的外观
        _setPurchasedButton();
    }

    /**
     * Appends the purchased marker to the title and disables both the purchase and
     * restore-purchase buttons at half alpha. Nothing in this class enables them again.
     */
    private void _setPurchasedButton() {
        // 设置按钮的外观
        String purchaseTitle = getString(R.string.purchase_fullfunction) + getString(R.string.have_purchased);
        purchaseCompatTextView.setText(purchaseTitle);
        findViewById(R.id.purchase_imageButton).setEnabled(false);
        findViewById(R.id.purchase_imageButton).setAlpha(0.5f);
        //  恢复购买按钮也设置为不可用
        findViewById(R.id.restore_imageButton).setEnabled(false);
        findViewById(R.id.restore_imageButton).setAlpha(0.5f);
    }

    /**
     * Switches the app-wide default night mode before sign-in. The setting applies to the whole
     * process, not only to this screen.
     */
    private void driveLogin(boolean isUpload) {
        // 设置日间、夜间模式：MODE_NIGHT_NO：日间模式；MODE_NIGHT_YES：夜间模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // Asks for an access token and an ID token with two Drive scopes, one for files and one
        // for application data.
        List<Scope> scopeList = new ArrayList<>();
        scopeList.add(new Scope("https://www.huawei.com/auth/drive.file"));
        scopeList.add(new Scope("https://www.huawei.com/auth/drive.appdata"));
        HuaweiIdAuthService authService = null;
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setAccessToken()
                .setIdToken()
                .setScopeList(scopeList)
                .createParams();

        authService = HuaweiIdAuthManager.getService(this, authParams);

        // 拉起授权页面获取code
        if (isUpload) {
            // The request code records whether backup or restore started the sign-in, so
            // onActivityResult can pick the matching query type.
            startActivityForResult(authService.getSignInIntent(), REQUEST_SIGN_IN_LOGIN);
        }
        else {
            startActivityForResult(authService.getSignInIntent(), REQUEST_SIGN_IN_LOGIN2);
        }
    }

    /**
     * get about info
     */
    private void checkUpdateCloudProtocol() {
        aboutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                _getAbout();
            }
        });

    }

    /**
     * get about thread
     */
    private void _getAbout() {
        // This is a blocking network call, so it must run off the main thread. The catch swallows
        // every exception, so aboutThread is cleared at the end whether the call succeeds or
        // fails.
        try {
            Drive drive = buildDrive();
            About about = drive.about().get().setFields("*").execute();
            Log.i(TAG, "用户信息: " + about.toString());
            _checkUpdateProtocol(about);
        } catch (Exception e) {
            Log.e(TAG, "getInfo error: " + e.toString());
        }
        aboutThread = null;
    }

    /**
     * 检查是否需要更新云空间协议
     * @param about
     */
    private void _checkUpdateProtocol(About about) {
        // The update page opens only when all of these hold: about is not null, needUpdate is a
        // Boolean true, updateUrl is a non-empty String, and its scheme is exactly "https". Values
        // of any other type count as absent. If no app can view the link, the error is logged
        // instead of crashing.
        if (about == null) {
            return;
        }
        Log.d(TAG, "checkUpdate: " + about.toString());
        boolean hasUpdated = false;
        Object hasUpdate = about.get("needUpdate");
        if (hasUpdate instanceof Boolean) {
            hasUpdated = ((Boolean) hasUpdate).booleanValue();
        }
        if (!hasUpdated) {
            return;
        }
        String updateUrl = "";
        Object updateUrlObject = about.get("updateUrl");
        if (updateUrlObject instanceof String) {
            updateUrl = (String) updateUrlObject;
        }
        if (TextUtils.isEmpty(updateUrl)) {
            return;
        }
        Uri uri = Uri.parse(updateUrl);
        String scheme = uri.getScheme();
        if (!"https".equals(scheme)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "Activity Not found");
        }
    }

    // get credential and build Drive
    private Drive buildDrive() {
        // Builds a new Drive client from the credential set up after sign-in. Every cloud helper
        // in this class calls this afresh instead of keeping one client.
        DriveCredential credential = CredentialManager.getInstance().getCredential();
        Drive drive = new Drive.Builder(credential, this).build();
        return drive;
    }

    /**
     * backup files to personal folder
     */
    private void _doBackUpData(String path) throws IOException {
        // Creates one new cloud file from a local path inside backupFolder, creating that folder
        // under applicationData on the first call after the field was cleared. IOExceptions are
        // logged and rethrown, which ends the caller's upload sequence.
        try {
            Drive drive = buildDrive();
            // create folder
            Map<String, String> appProperties = new HashMap<>();
            appProperties.put("appProperties", "property");
            File folder = new File();
            folder.setFileName(personalBackUpFolder)
                    .setMimeType("application/vnd.huawei-apps.folder")
                    .setAppSettings(appProperties)
                    .setParentFolder(Collections.singletonList("applicationData"));

            // The folder request is sent before the local file is checked, so a run whose local
            // file is missing can still leave an empty new folder behind.
            if (backupFolder == null)   // 本次备份的第一个新文件才建目录
                backupFolder = drive.files().create(folder).execute();
            folder = backupFolder;

            java.io.File fileLocal = new java.io.File(path);
            if (!fileLocal.exists()) {
                Log.i(TAG, "文件不存在（未创建），不能上传: " + fileLocal.getPath());
                return;
            }

            Log.i(TAG, "上传新文件: " + fileLocal.getPath() + "; 文件大小=" + fileLocal.length());
            // The cloud file keeps the local file name. Later queries find it only if that name
            // contains one of the fragments declared above.
            File file = new File();
            file.setFileName(fileLocal.getName())
                    .setMimeType("application/octet-stream")
                    .setParentFolder(Collections.singletonList(folder.getId()));

            //add file content
            FileContent content = new FileContent("application/octet-stream", fileLocal);

            // call create
            file = drive.files().create(file, content).setFields("*").execute();

        } catch (IOException e) {
            Logger.e(TAG, "BackUpData error: " + e.toString());
            throw e;
        }
    }

    /**
     * update file
     */
    private void _updateFile(File file, String path) throws IOException {
        // Replaces the content of an existing cloud file by id, keeping its name and setting a
        // description and the favourite flag. A null file, an empty path or a missing local file
        // returns without any change. Exceptions are logged and rethrown to queryCloudInfo.
        try {
            if (file == null || TextUtils.isEmpty(path)) {
                Logger.e(TAG, "updateFile error, need to create file.");
                return;
            }

            java.io.File fileLocal = new java.io.File(path);
            if (!fileLocal.exists()) {    // 本地文件不存在，不做更新
                Log.i(TAG, "本地文件不存在（可能删除了本地数据、卸载了App等），不能更新云数据文件: " + file.getFileName() + "准备更新的本地文件：" + fileLocal.getPath());
                return;
            }

            FileContent content = new FileContent(null, fileLocal);
            File newFileMetadata = new File();
            newFileMetadata.setFileName(file.getFileName()).setDescription("update folder").setFavorite(true);
            Drive drive = buildDrive();

            // The update is addressed by the cloud file id, so the file keeps its identity and
            // parent folder rather than being recreated.
            Drive.Files.Update update = drive.files().update(file.getId(), newFileMetadata, content);

            // 小文件直接上传
            MediaHttpUploader uploader = update.getMediaHttpUploader();
            // Files under 20 MiB use direct upload; a 1 MiB file, for example, is sent in direct
            // mode. Larger files use the uploader's other mode.
            boolean bDirect = fileLocal.length() < DIRECT_UPLOAD_MAX_SIZE;
            uploader.setDirectUploadEnabled(bDirect);
            File result = update.execute();
            Log.i(TAG, "上传文件: " + fileLocal.getPath() + "; 文件大小=" + fileLocal.length());
        } catch (Exception e) {
            Logger.e(TAG, "updateFile error: " + e.toString());
            throw e;
        }
    }

    // 查询服务器端信息
    // 简化实现低优先级功能，不可重入
    private void queryCloudInfo(int type, boolean bQuery) {
        // Type 1 means backup and type 2 means restore; the type picks which spinner shows and
        // which branch runs. With bQuery true, the pass only reads cloud state and updates the
        // info lines, whatever the type.
        if (type == 1) {
            waitingUploadAnimation.setVisibility(View.VISIBLE);
        }
        else if (type == 2) {
            waitingRestoreAnimation.setVisibility(View.VISIBLE);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (accessToken == null) { // 需要授权
                        return;
                    }

                    // 文件名本地缓存
                    PianoSettingsHelper.FileNames fileNames = PianoSettingsHelper.getFileNames();

                    // 开始查询
                    int pianofilenum = 0;
                    int curvefilenum = 0;
                    int ownerfilenum = 0;
                    int recordfilenum = 0;
                    int pianoNumFileNum = 0;
                    long fileSize = 0;
                    long lastModifyTime = 0;
                    File oldPianosFile = null;
                    File oldCurvesFile = null;
                    File oldOwnersFile = null;
                    File oldRecordsFile = null;
                    File oldPianoNumFile = null;
                    Log.i(TAG, "开始查询文件: ");

                    // Everything from here on is network work on this worker thread. Every view
                    // update is posted to the UI thread through showTips, _showCloudInfo or
                    // runOnUiThread.
                    Drive drive = buildDrive();
                    Drive.Files.List request = drive.files().list();

                    FileList files = null;
                    // Each request asks for up to 10 non-folder entries in applicationData,
                    // ordered by name. The loop ends at the first page that holds any file, when
                    // no cursor remains, or on a null result. It moves on to the next cursor only
                    // while pages come back empty, so at most one non-empty page of 10 files is
                    // examined below.
                    do {
                        files = request
                                .setQueryParam("mimeType!='application/vnd.huawei-apps.folder'")
                                .setPageSize(10) // 分页一次10个
                                .setOrderBy("fileName")
                                .setFields("category,nextCursor,files(id,fileName,size,editedTime)")
                                .setContainers("applicationData")
                                .execute();
                        if (null == files || files.getFiles().size() > 0 || StringUtils.isNullOrEmpty(files.getNextCursor())) {
                            break;
                        }
                        request.setCursor(files.getNextCursor());
                    } while (null != files);

                    // Only the four data kinds add to the total size and the latest edit time. The
                    // count file is downloaded over the local count file and read back as the
                    // cloud piano count, which stays -1 if no count file is found. For example,
                    // data files edited at t1 < t2 give lastModifyTime t2, and the size is the sum
                    // of those files.
                    if (bQuery) {   // 仅仅查询
                        if (null != files && files.getFiles().size() > 0) {
                            Log.i(TAG, "查询的文件数量=" + files.getFiles().size());
                            int tmpPianoNum = -1;
                            for (File tmpfile : files.getFiles()) {
                                Log.i(TAG, "查询的文件=" + tmpfile.getSize() + tmpfile.getFileName()+tmpfile.getEditedTime().toString());
                                if (tmpfile.getFileName().contains(pianofileSimpleName) || tmpfile.getFileName().contains(curvefileSimpleName) || tmpfile.getFileName().contains(ownerfileSimpleName) || tmpfile.getFileName().contains(recordsfileSimpleName)) {
                                    if (lastModifyTime < tmpfile.getEditedTime().getValue()) {
                                        lastModifyTime = tmpfile.getEditedTime().getValue();
                                    }
                                    fileSize += tmpfile.getSize();
                                }

                                // This download overwrites the local count file. That is why the
                                // upload branch rewrites the file from MainActivity.pianoNumber
                                // before sending it.
                                if (tmpfile.getFileName().contains(PianoNumFileSimpleName)) {
                                    // 原地下载
                                    _doRestoreData(tmpfile, _getPianoNumFileName());

                                    // 读入文件数据
                                    tmpPianoNum = _getPianoNumFromFile();
                                }
                            }

                            // Nothing is shown when none of the four data kinds was found
                            // (lastModifyTime stays 0), and the cloud line then keeps its
                            // placeholder.
                            if (lastModifyTime > 0) {
                                Log.i(TAG, "查询的文件时间=" + new Date(lastModifyTime));

                                // 显示云端备份信息
                                _showCloudInfo(lastModifyTime, fileSize, tmpPianoNum);
                            }
                        }

                        Log.d(TAG, "query ok ");
                    }
                    else {  // 恢复或备份
                        // Each file counts under the first fragment it contains, tested in this
                        // order: instruments, curves, owners, records, count. The last matching
                        // file in name order becomes the one kept, and fileSize here totals all
                        // five kinds.
                        if (null != files && files.getFiles().size() > 0) {
                            Log.i(TAG, "查询的文件数量=" + files.getFiles().size());
                            for (File tmpfile : files.getFiles()) {
                                Log.i(TAG, "查询的文件=" + tmpfile.getSize() + tmpfile.getFileName()+tmpfile.getEditedTime());
                                if (tmpfile.getFileName().contains(pianofileSimpleName)) {
                                    pianofilenum++;
                                    fileSize += tmpfile.getSize();
                                    oldPianosFile = tmpfile;
                                }
                                else if (tmpfile.getFileName().contains(curvefileSimpleName)) {
                                    curvefilenum++;
                                    fileSize += tmpfile.getSize();
                                    oldCurvesFile = tmpfile;
                                }
                                else if (tmpfile.getFileName().contains(ownerfileSimpleName)) {
                                    ownerfilenum++;
                                    fileSize += tmpfile.getSize();
                                    oldOwnersFile = tmpfile;
                                }
                                else if (tmpfile.getFileName().contains(recordsfileSimpleName)) {
                                    recordfilenum++;
                                    fileSize += tmpfile.getSize();
                                    oldRecordsFile = tmpfile;
                                }
                                else if (tmpfile.getFileName().contains(PianoNumFileSimpleName)) {
                                    pianoNumFileNum++;
                                    fileSize += tmpfile.getSize();
                                    oldPianoNumFile = tmpfile;
                                }
                            }
                        }
                        else {
                            Log.i(TAG, "查询的文件数量=0");
                        }

                        // Upload writes the local files over the kept cloud copies. Restore writes
                        // the kept cloud copies over the local files.
                        if (type == 1) { // 上传
                            _setPianoNumFile();     // 查询会把云端的钢琴数量下载到本地文件，上传前重写
                            // Cleared for each upload so that this upload creates at most one new
                            // folder, and only when some kind has no cloud file yet.
                            backupFolder = null;
                            // For each kind: if any cloud copy exists, every other copy of that
                            // kind is deleted and the kept one is updated in place; otherwise a
                            // new file is created. For example, with instruments files A and B
                            // listed in that order, A is deleted and B receives the local content.
                            // A failed delete is only logged, but a failed update or create throws
                            // and skips the remaining kinds.
                            if (null != oldPianosFile) {    // 已经存在，删除多余的，而后覆盖
                                if (pianofilenum > 1) {
                                    for (File tmpfile : files.getFiles()) {
                                        if (tmpfile.getFileName().contains(pianofileSimpleName) && tmpfile != oldPianosFile) {
                                            _deleteFile(tmpfile);
                                        }
                                    }
                                }

                                _updateFile(oldPianosFile, fileNames.pianosFile);
                            }
                            else {
                                _doBackUpData(fileNames.pianosFile);
                            }

                            if (null != oldCurvesFile) {    // 已经存在，删除多余的，而后覆盖
                                if (curvefilenum > 1) {
                                    for (File tmpfile : files.getFiles()) {
                                        if (tmpfile.getFileName().contains(curvefileSimpleName) && tmpfile != oldCurvesFile) {
                                            _deleteFile(tmpfile);
                                        }
                                    }
                                }
                                _updateFile(oldCurvesFile, fileNames.curvesFile);
                            }
                            else {
                                _doBackUpData(fileNames.curvesFile);
                            }

                            if (null != oldOwnersFile) {    // 已经存在，删除多余的，而后覆盖
                                if (ownerfilenum > 1) {
                                    for (File tmpfile : files.getFiles()) {
                                        if (tmpfile.getFileName().contains(ownerfileSimpleName) && tmpfile != oldOwnersFile) {
                                            _deleteFile(tmpfile);
                                        }
                                    }
                                }
                                _updateFile(oldOwnersFile, fileNames.ownersFile);
                            }
                            else {
                                _doBackUpData(fileNames.ownersFile);
                            }

                            if (null != oldRecordsFile) {    // 已经存在，删除多余的，而后覆盖
                                if (recordfilenum > 1) {
                                    for (File tmpfile : files.getFiles()) {
                                        if (tmpfile.getFileName().contains(recordsfileSimpleName) && tmpfile != oldRecordsFile) {
                                            _deleteFile(tmpfile);
                                        }
                                    }
                                }
                                _updateFile(oldRecordsFile, fileNames.recordsFile);
                            }
                            else {
                                _doBackUpData(fileNames.recordsFile);
                            }

                            if (null != oldPianoNumFile) {    // 已经存在，删除多余的，而后覆盖
                                if (pianoNumFileNum > 1) {
                                    for (File tmpfile : files.getFiles()) {
                                        if (tmpfile.getFileName().contains(PianoNumFileSimpleName) && tmpfile != oldPianoNumFile) {
                                            _deleteFile(tmpfile);
                                        }
                                    }
                                }
                                _updateFile(oldPianoNumFile, _getPianoNumFileName());
                            }
                            else {
                                _doBackUpData(_getPianoNumFileName());
                            }

                            // The upload date below is recorded only when every step above
                            // finished without throwing.
                            Log.d(TAG, "backup ok ");
                            // 记录上传状态
                            mGlobalHelper.setUploadPianoSettingsDate();
                        }
                        else {  // 恢复
                            // Each kind found in the cloud overwrites its local file. Kinds with
                            // no cloud copy leave the local file as it is.
                            if (null != oldPianosFile) {
                                _doRestoreData(oldPianosFile, fileNames.pianosFile);
                            }

                            if (null != oldCurvesFile) {
                                _doRestoreData(oldCurvesFile, fileNames.curvesFile);
                            }

                            if (null != oldOwnersFile) {
                                _doRestoreData(oldOwnersFile, fileNames.ownersFile);
                            }

                            if (null != oldRecordsFile) {
                                _doRestoreData(oldRecordsFile, fileNames.recordsFile);
                            }

                            // The count file is handled last, so the info line shows its edit time
                            // and the count just downloaded. Unlike in query mode, fileSize here
                            // includes the count file.
                            if (null != oldPianoNumFile) {
                                _doRestoreData(oldPianoNumFile, _getPianoNumFileName());
                                // 显示云端备份信息
                                _showCloudInfo(oldPianoNumFile.getEditedTime().getValue(), fileSize, _getPianoNumFromFile());
                            }

                            Log.d(TAG, "restore ok ");
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends here with a toast shown through the UI thread. This
                    // includes a NumberFormatException from reading the count. The spinner is
                    // still hidden by the block below.
                    Log.d(TAG, "query error " + e.toString());
                    showTips(getString(R.string.quary_huwei_cloud_error) + " " + e.toString());
                }

                // Runs after both success and failure, using the type captured from the enclosing
                // call.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (type == 1) {
                            waitingUploadAnimation.setVisibility(View.INVISIBLE);
                        }
                        else if (type == 2) {
                            waitingRestoreAnimation.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                return;
            }
        }).start();
    }

    /**
     * Can be called from the worker thread because the toast is posted to the UI thread. It is
     * shown long and centred.
     */
    private void showTips(final String tips) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Called from the worker thread, with all view work posted to the UI thread. The local line is
     * rebuilt and gets the last backup date in the short date style of the default locale, with no
     * separating space when getLanguageID returns 2 and one space otherwise. The cloud line shows
     * the given piano count, which is -1 when the query found no count file, and the formatted
     * size.
     */
    private void _showCloudInfo(final long lasttime, final long filesize, final int pianonum) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 更新显示的备份信息：
                String localFilesStr = _getLocalFilesInfo();
                DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
                Date date = new Date(lasttime);
                String lastBackUpTimeStr = getString(R.string.last_backup_date, format.format(date));
                if( PianoSettingsHelper.getLanguageID() == 2) {
                    localFilesStr += (lastBackUpTimeStr);
                }
                else {
                    localFilesStr += ( " " + lastBackUpTimeStr);
                }

                localFilesInfoTextView.setText(localFilesStr);

                // 显示云端文件信息：
                String cloudFilesStr = getString(R.string.cloud_files_info, pianonum, Formatter.formatFileSize(GlobalSettingsActivity.this, filesize));
                cloudFilesInfoTextView.setText(cloudFilesStr);
            }
        });
    }

    /**
     * restore files to local
     */
    private void _doRestoreData(File file, String path) throws IOException {
        // Downloads a cloud file by id into memory, then writes it to path and replaces any
        // earlier content there. IOExceptions are logged and rethrown to queryCloudInfo.
        Drive drive = buildDrive();
        String filterString = "fileName = '" + file.getFileName() + "' and mimeType != 'application/vnd.huawei-apps.folder'";
        try {
            Drive.Files.List request = null;
            FileList files = null;
            request = drive.files().list();
            do {
                files = request
                        .setQueryParam(filterString)
                        .setPageSize(10) // 分页一次10个
                        .setOrderBy("fileName")
                        .setFields("category,nextCursor,files/id,files/fileName,files/size")
                        .setContainers("applicationData")
                        .execute();
                if (null == files || files.getFiles().size() > 0 || StringUtils.isNullOrEmpty(files.getNextCursor())) {
                    break;
                }
                request.setCursor(files.getNextCursor());
            } while (null != files);

            // 找到文件进行下载
            Drive.Files.Get get = drive.files().get(file.getId());
            MediaHttpDownloader downloader = get.getMediaHttpDownloader();
            // The range 0 to size-1 covers the whole file; a 500-byte file, for example, requests
            // bytes 0 to 499. Files under 20 MiB download in direct mode.
            final long length = file.getSize();
            boolean bDirect = length < DIRECT_DOWNLOAD_MAX_SIZE;
            downloader.setContentRange(0, length - 1)
                    .setDirectDownloadEnabled(bDirect);

            Logger.i(TAG, "下载文件: " + file.getFileName() + " 到：" + path);
            java.io.File fileLocal = new java.io.File(path);
            // 下载完成后才写本地文件，下载失败时本地文件不变
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            get.executeContentAndDownloadTo(data);
            try (FileOutputStream out = new FileOutputStream(fileLocal)) {
                data.writeTo(out);
            }
        } catch (IOException e) {
            Logger.e(TAG, "RestoreData error: " + e.toString());
            throw e;
        }

    }

    /**
     * delete file
     * @param file
     */
    private void _deleteFile(File file) {
        // Deletes by id. An IOException is logged and swallowed, so a failed delete never stops
        // the upload that called it.
        try {
            Drive drive = buildDrive();
            drive.files().delete(file.getId()).execute();
            Log.i(TAG, "删除文件：" + file.getFileName() + file.getSize());
        }  catch (IOException e) {
            Log.e(TAG, "deleteFile error: " + e.toString());
        }
    }

    // 设置钢琴数量文件
    private void _setPianoNumFile() {
        // 保存云端钢琴数量文件
        try {
            // Writes MainActivity.pianoNumber as decimal text with no line break, replacing the
            // file; a count of 12, for example, becomes the two characters "12".
            // _getPianoNumFromFile reads it back from the first line. Write errors are printed and
            // ignored, which leaves whatever the file held before.
            java.io.File fileLocal = new java.io.File(_getPianoNumFileName());
            FileOutputStream out = new FileOutputStream(fileLocal);
            out.write(String.valueOf(MainActivity.pianoNumber).getBytes());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the absolute path in app-private storage. It is used both as the upload source and as
     * the download target for the count.
     */
    private String _getPianoNumFileName() {
        // 钢琴数量文件路径
        return getFilesDir() + "/" + PianoNumFileName;
    }

    // 从文件获得钢琴数量
    private int _getPianoNumFromFile() {
        // 读取云端钢琴数量文件
        java.io.File fileLocal = new java.io.File(_getPianoNumFileName());
        // Parses the first line as an int, and a missing or unreadable file returns 0. An empty
        // file makes readLine return null, and a non-numeric line fails to parse; both throw
        // NumberFormatException, which is not an IOException and so propagates out of this method.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileLocal)))) {
            String readLines = reader.readLine();
            Log.i(TAG, "从PianoNumFile解析的云端钢琴数量: " + readLines);
            return Integer.parseInt(readLines);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Bound to the main looper, so the cases may touch views directly. It receives results from
     * mGlobalHelper and from obtainPurchasedInfo. Most cases hide the purchase spinner, and the
     * meaning of arg1, arg2 and obj depends on each what value.
     */
    private final Handler mMessageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1: // 登录成功
                    // 此处开始访问列表，注意登录成功有回调
                    mGlobalHelper.requestInAppList(GlobalSettingsActivity.this.getParent());
                    Log.d("查询是否可以内购", "用户登录的帐号在华为IAP支持的范围内。");

                    break;
                case 100: // 手机不支持内购
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.The_current_region_does_not_support_HUAWEI_IAP),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 104: // 用户的购买信息查询
                    waitingAnimation.setVisibility(View.INVISIBLE);

                    // Only a return code of 0 can lead to a purchase being marked. Under it, order
                    // indicators 0 and -1 both call _setPurchaseSuccess, and any other value only
                    // shows a toast.
                    int returncode = msg.arg1;
                    int ordernum = msg.arg2;
                    if (returncode == 0) {
                        if (ordernum == 0) { // 确定已经购买
                            Log.d("查询产品列表", "确定已经购买。");
                            Toast.makeText(getApplicationContext(), getString(R.string.purchase_result_restoresuccess), Toast.LENGTH_SHORT).show();

                            // 在本地标记购买标记
                            _setPurchaseSuccess();
                        }
                        else if (ordernum == -1) { // 沙盒测试环境下确定已经购买
                            Log.d("查询产品列表", "沙盒测试：确定已经购买。");
                            Toast.makeText(getApplicationContext(), getString(R.string.purchase_result_restoresuccess_dev), Toast.LENGTH_SHORT).show();
                            _setPurchaseSuccess();
                        }
                        else { // 购买的产品标识不正确
                            Toast.makeText(getApplicationContext(), getString(R.string.purchased_ID_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.obtainPurchaseInfo_other_results, returncode),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case 106: // 查询历史购买信息
                    // The spinner is hidden first. Values of arg1 outside 0, 1 and 2 then end
                    // without any toast.
                    waitingAnimation.setVisibility(View.INVISIBLE);

                    if (msg.arg1 == 1) { // 用户没有购买
                        Toast.makeText(getApplicationContext(), getString(R.string.purchase_result_no_anypurchase), Toast.LENGTH_SHORT).show();
                    }
                    else if (msg.arg1 == 0) { // 获取产品列表错误
                        Toast.makeText(getApplicationContext(), getString(R.string.purse_productslist_error), Toast.LENGTH_SHORT).show();
                    }
                    else if (msg.arg1 == 2) { // 查询历史购买过程错误
                        Toast.makeText(getApplicationContext(), getString(R.string.obtainPurchaseInfo_nopurchase), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 102: // 查询产品列表返回的错误，错误码为msg.arg2，或者未知错误
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    if (msg.arg1 == 0) {
                        int errcode = msg.arg2;
                        Toast.makeText(getApplicationContext(), getString(R.string.get_productlist_error, errcode),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.get_productlist_unkonwerror),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 103: // 购买过程返回的错误
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    if (msg.arg1 == 0) {
                        int errcode = msg.arg2;
                        Toast.makeText(getApplicationContext(), getString(R.string.purchase_error, errcode),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.purchase_unknowerror),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 105: // 获得历史购买信息错误
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    if (msg.arg1 == 1) {
                        int errcode = msg.arg2;
                        Toast.makeText(getApplicationContext(), getString(R.string.obtainPurchaseInfo_error, errcode),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.obtainPurchaseInfo_unknowerror),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 101: // 完成价格查询，并且完成更新，可以购买了
                {
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    // msg.obj must be a String, since the cast would throw for any other type. It
                    // is shown in parentheses after the purchase title, and then the info layout
                    // is hidden.
                    String purchaseCompatTextViewInfoStr = (String) msg.obj;

                    purchaseCompatTextView.setText(getString(R.string.purchase_fullfunction) + "(" + purchaseCompatTextViewInfoStr + ")");

                    Log.d("完成价格查询：", "显示本地货币价格。");

                    // 隐藏
                    purchaseInfoLayout.setVisibility(View.INVISIBLE);
                }
                    break;
                case 107: // Activity获得购买结果查询信息：
                {
                    // The spinner is hidden only while no purchase is recorded. Once a purchase is
                    // recorded, this message leaves the spinner as other paths set it.
                    if (false == PianoSettingsHelper.isPurchase()) {
                        waitingAnimation.setVisibility(View.INVISIBLE);
                        Log.i("Activity获得购买结果查询信息：",
                                "完成一次购买信息查询。");
                    }
                }
                    break;
                default:
                    waitingAnimation.setVisibility(View.INVISIBLE);
                    // 处理其他消息
                    Log.d("错误", "未定义。");
                    break;
            }
        }
    };

    /**
     * Returns the current static token rather than fetching a new one, so a refresh yields the
     * token from the last sign-in.
     */
    private DriveCredential.AccessMethod refreshAT = new DriveCredential.AccessMethod() {
        @Override
        public String refreshToken() {
            return accessToken;
        }
    };

}
