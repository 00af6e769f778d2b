/*
 * Runs the app's home screen for a piano tuner. onCreate loads the layout, starts WelcomeHelper
 * with the app's files directory and begins loading purchase information. onStart runs each time
 * the screen returns to view: on a first install it first enforces the privacy statement, then it
 * refreshes button dimming and labels from the current piano and the count of available pianos,
 * checks for an app update through JosApps, may show an upload reminder and requests the
 * microphone permission. The button handlers read state that onStart left behind (button alpha and
 * pianoNumber) to decide which screen or notice to show.
 */
package com.lanririx.pianotunerpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanririx.hwicloud.CredentialManager;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    private final static String TAG = "主页面";

    /**
     * Button alpha doubles as state: onStart sets startTuningImageButton to 1f only when a current
     * piano exists, and pressStartButton and pressAddPianoButton test for exactly 1f.
     */
    ImageButton startTuningImageButton, selectPianoImageButton;

    /**
     * Starts at -1 and is overwritten in onStart with getAvailablePianos(); pressAddPianoButton
     * treats -1 as "database full". Being static, the value is shared by every instance of this
     * activity.
     */
    static public int pianoNumber = -1;

    private WelcomeHelper mHelper = new WelcomeHelper();

    //控制提醒上传钢琴调音参数的频率
    private long lastNoticeUploadDate = (new Date()).getTime();
    /**
     * Starts true, so the first onStart where the helper allows it shows the upload reminder; it
     * stays false after that until the five-day window has passed.
     */
    private boolean noticeUpload = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Hide the Action Bar
        Objects.requireNonNull(getSupportActionBar()).hide();

        //获得data file路径
        String  dataFilePath = getFilesDir().getPath();
        Log.i(TAG, "数据文件路径：" + dataFilePath);

        //初始化Helper
        mHelper.initialHelper(getApplication(), dataFilePath);

        startTuningImageButton = (ImageButton)findViewById(R.id.starttuning_imageButton);
        selectPianoImageButton  = (ImageButton)findViewById(R.id.selectpiano_imageButton);

        //初始化购买状态，并获取已购买信息。
        PianoSettingsHelper.initSetPurchaseState();
        PianoSettingsHelper.obtainPurchasedInfo(this, null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //检查隐私声明
        if (isFirstInstall() == true){
            //读取并设置SharePreference（显示隐私声明）
            boolean showStatement = getSharedPreferences("detecting helper", Context.MODE_PRIVATE).getBoolean("show privacy statement", false);

            // A false flag means the statement has not been shown yet. The flag is written before
            // the statement screen is launched, so the next onStart takes the else branch instead
            // of opening it again, and the return skips all the refreshing below.
            if(showStatement == false){
                //显示隐私声明
                SharedPreferences.Editor editor = getSharedPreferences("detecting helper",
                        Context.MODE_PRIVATE).edit();
                editor.putBoolean("show privacy statement", true);
                editor.apply();

                Intent intent = new Intent(this, PrivacyStatementActivity.class);
                startActivity(intent);

                return;
            } else {
                //读取privacy statement
                boolean statement = getSharedPreferences("detecting helper", Context.MODE_PRIVATE).getBoolean("privacy statement", false);

                //必须接受隐私声明
                if (statement == false){
                    // Once the statement has been shown, the "privacy statement" preference must
                    // be true; otherwise the activity closes.
                    Log.e(TAG, "不接受隐私声明，退出App");
                    finish();
                    return;
                }
            }
        }

        //获得当前钢琴
        String curPiano = mHelper.getCurPianoDescription();

        //点亮或者释放调音键
        float buttonAplha = (curPiano.length() > 0)? 1f: 0.3f;
        // An empty description means no current piano: the start button is dimmed to 0.3, and the
        // label shows the "None" string in parentheses.
        String pianoName = curPiano;
        if (curPiano.length() == 0)
            pianoName = "(" + getString(R.string.None) + ")";

        startTuningImageButton.setAlpha(buttonAplha);
        //设置钢琴调音键的标签
        String buttonString = getString(R.string.piano_) + pianoName;
        ((TextView)findViewById(R.id.tuningpiano_textView)).setText(buttonString);

        //备用钢琴个数。
        pianoNumber = mHelper.getAvailablePianos();
        // With zero available pianos the select button is dimmed; any other count, including -1,
        // leaves it fully opaque.
        buttonAplha = (pianoNumber == 0)? 0.3f: 1f;
        selectPianoImageButton.setAlpha(buttonAplha);

        //设置Settings按钮的标签
        String settingsText = getString(R.string.settings);
        //判断是否已经购买过使用权限
        if (PianoSettingsHelper.isPurchase() == false){
            //没有购买
            settingsText += getString(R.string.and_purchase);
        }
        ((TextView)findViewById(R.id.settings_textView)).setText(settingsText);

        //App 远程升级
        checkUpdate();

        //提醒用户可以上传调音参数（每5天最多一次）
        if (PianoSettingsHelper.noticeUploadPianoSettings())
            if (noticeUpload){
                // The reminder shows only when the helper allows it and noticeUpload is armed.
                // Otherwise, once more than 5*24*60*60*1000 = 432,000,000 ms have passed since it
                // was last shown, the flag is re-armed so the reminder appears on a later onStart,
                // not this one. The cast to long keeps the multiplication in 64-bit arithmetic.
                _notcieUploadPianoSettings();
            } else if ((new Date().getTime() - lastNoticeUploadDate) >
                    (long)5*24*60*60*1000){
                noticeUpload = true;
            }

        //获得麦克风的权限。
        requestPermission(this, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Shows an informational dialog whose OK button only dismisses it, then disarms the reminder
     * and stamps the current time. onStart uses that time for the five-day check.
     */
    private void _notcieUploadPianoSettings(){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.notice));
        alertDialogBuilder.setMessage(getString(R.string.notice_upload));
        alertDialogBuilder.setPositiveButton(getString(R.string.myok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogBuilder.show();

        noticeUpload = false;
        lastNoticeUploadDate = new Date().getTime();
    }

    //判断是否是首次安装（安装后未更新过）
    private boolean isFirstInstall() {
        // Equal install and update times mean the package has never been updated. If the package
        // lookup throws, the method falls through to true, so the privacy check still runs.
        try {
            //比较首次安装时间与最后更新时间
            return getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime == getPackageManager()
                    .getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saves the user settings when the activity is destroyed, before signing out of the
        // credential manager.
        PianoSettingsHelper.storeUserSettings();

        //Exit the Huawei Mobile Service
        CredentialManager.getInstance().exit(this);

        System.out.println("onDestroy()");
    }

    //Check if there is a new version.
    public void checkUpdate() {
        // The result arrives asynchronously in UpdateCallBack.onUpdateInfo, which holds this
        // activity so it can show the update dialog.
        JosApps.getAppUpdateClient(this).checkAppUpdate(this, new UpdateCallBack(this));
    }

    public void pressStartButton(View view) {
        // Any alpha other than 1f means onStart found no current piano, so a centered toast asks
        // the user to add or select one instead of opening the tuning screen.
        if (startTuningImageButton.getAlpha() != 1f){ //说明没有选取钢琴。
            Toast toast = Toast.makeText(this, getString(R.string.add_or_select_piano_first),Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            return;
        }

        Intent intent = new Intent(this, PianoSettingsActivity.class);
        startActivity(intent);
    }

    public void pressSelectPianoButton(View view) {
        Intent intent = new Intent(this, PianoListActivity.class);
        startActivity(intent);
    }

    public void pressAddPianoButton(View view) {

        // The database is full: OK only closes this notice.
        if ( pianoNumber == -1 ){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.notice));
            alertDialogBuilder.setMessage(getString(R.string.can_not_add_more_piano));
            alertDialogBuilder.setPositiveButton(getString(R.string.myok), null);
            alertDialogBuilder.show();
            return;
        }

        // When enableAddDemoPiano() returns false: a notice, then OK opens the new-piano screen.
        if (PianoSettingsHelper.enableAddDemoPiano() == false){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.notice));
            alertDialogBuilder.setMessage(getString(R.string.can_not_add_more_piano_when_no_purchase));
            alertDialogBuilder.setPositiveButton(getString(R.string.myok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _addPiano(false);
                }
            });
            alertDialogBuilder.show();
            return;
        }

        //判断是否是调音模式，如果是，则让用户选择。
        if (startTuningImageButton.getAlpha() == 1f){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.notice));
            alertDialogBuilder.setMessage(getString(R.string.select_clone_or_new_piano));
            alertDialogBuilder.setPositiveButton(getString(R.string.new_piano), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _addPiano(false);
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.clone), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _addPiano(true);
                }
            });
            alertDialogBuilder.show();
            return;
        }

        // With no current piano there is nothing to clone, so a new piano is created directly.
        _addPiano(false);
    }

    //设置是添加“新”钢琴，还是“复制”钢琴。
    private void _addPiano(boolean clone){
        // The chosen mode travels to PianoSettingsActivity as the "new piano" extra, either
        // ClonePiano or NewPiano.
        int mode;
        if (clone == true)
            mode = PianoSettingsHelper.ClonePiano;
        else
            mode = PianoSettingsHelper.NewPiano;

        Intent intent = new Intent(this, PianoSettingsActivity.class);
        intent.putExtra("new piano", mode);
        startActivity(intent);
    }

    public void pressSettingsButton(View view) {
        Intent intent = new Intent(this, GlobalSettingsActivity.class);
        startActivity(intent);
    }

    public void pressHelpButton(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("help type", HelpActivity.fromStart); // 主程序帮助
        startActivity(intent);
    }

    //获得麦克风的权限。
    public void requestPermission(Activity context, String permissionName) {
        // Always checks RECORD_AUDIO on this activity. A request, with request code 0, is made
        // only when the permission is not granted and the system reports that no rationale should
        // be shown; otherwise nothing is requested.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},  0);
            }
        }
    }


    /**
     * 检测App的升级状况
     */
    private static class UpdateCallBack implements CheckUpdateCallBack {
        /**
         * Kept so that showUpdateDialog can be attached to this activity.
         */
        private MainActivity apiActivity;

        private UpdateCallBack(MainActivity apiActivity) {
            this.apiActivity = apiActivity;
        }

        @Override
        public void onUpdateInfo(Intent data) {
            if (data != null) {
                Log.i("App 升级：", "获得更新信息。");
                // Both status and failcause default to -1 when the extra is absent, and a
                // failcause of -1 means there is no error to log.
                int rst = data.getIntExtra("status", -1);
                int failCause = data.getIntExtra("failcause", -1);
                if (failCause != -1) {
                    Log.e("App 升级：", "返回错误码 = " + failCause + "失败信息 = " + data.getStringExtra("failreason"));
                }
                boolean compulsoryUpdateCancel = data.getBooleanExtra("compulsoryUpdateCancel", false);//标识点击了强制更新的取消按钮
                Serializable info = data.getSerializableExtra("updatesdk_update_info");
                // The update dialog appears only when the serialized extra is an ApkUpgradeInfo;
                // any other value, or a missing one, shows nothing.
                if (info instanceof ApkUpgradeInfo) {
                    ApkUpgradeInfo upgradeInfo = (ApkUpgradeInfo) info;

                    // 通过JOS客户端展示app更新弹窗，isShowIgnore表示是否展示“忽略”按钮。
                    JosApps.getAppUpdateClient(apiActivity).showUpdateDialog(
                            apiActivity, upgradeInfo, false);

                    Log.e("App 升级：", "onUpdateInfo status: " + rst + ",failcause: " + failCause
                            + ",isExit: " + compulsoryUpdateCancel + ",updateInfo: " + info.toString());
                }
            } else {
                Log.i("App 升级：", "未获得更新信息。");
            }
        }

        /**
         * The market and store error callbacks have empty bodies, so those outcomes are ignored.
         */
        @Override
        public void onMarketInstallInfo(Intent data) {
        }

        @Override
        public void onMarketStoreError(int responseCode) {
        }

        @Override
        public void onUpdateStoreError(int responseCode) {
        }
    }
}
