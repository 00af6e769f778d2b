/*
 * Manages the app's global and per-piano settings: it stores user preferences in one private
 * SharedPreferences file, edits the current piano and its owner through TxCorePipe.txCore, and
 * runs the in-app purchase flow with the IAP client. An instance is set up by initHelper, which
 * counts settings visits, keeps a snapshot of the current instrument and owner, and can start a
 * new or cloned piano; modifyPiano then writes the edited PianoEditInfo back as an add or an
 * update, chosen by _newModel. Static members hold the purchase flag and read or write individual
 * preferences. Purchase callbacks report results as Messages whose what is one of the ptype_
 * codes.
 */
package com.lanririx.pianotunerpro;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanririx.txcorelib.TxCore;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;

public class PianoSettingsHelper
{
    private static final String TAG="全局和琴设置：";

    /**
     * Single product ID: it is requested in requestInAppList, bought in purchaseFunction, and
     * compared against owned records in obtainPurchasedInfo.
     */
    private static final String productID="FULL_FUNCTION";
    /**
     * Request codes handed to startResolutionForResult, so the activity's result handler can tell
     * a login result (6666, the same value isEnableInAppPurchase passes as a literal) from a
     * purchase result (6667).
     */
    public static final int iaptype_autologin=6666;
    public static final int iaptype_success=6667;

    /**
     * Piano count allowed per instrument type without purchase: with 99 stored the next add is
     * allowed, with 100 it is refused.
     */
    private final static int maxpianos_nopurchase=100;

    /**
     * Modes for initHelper; NewPiano is also the owner_mode value in _modifyModelEntity that
     * updates a shared owner record in place.
     */
    public static final int CurPiano=1;
    public static final int NewPiano=2;
    public static final int ClonePiano=3;

    private static final int NoticeUntunedDays=7;
    private static final long NoticeUploadDays=30;

    /**
     * The what values of Messages sent to the activity Handler; for the error codes, arg1 tells an
     * IapApiException (status code in arg2) from another failure, with the pairing set per method.
     */
    public static final int ptype_enable=1;
    public static final int ptype_area_not_supported=100;
    public static final int ptype_show_price=101;
    public static final int ptype_get_product_error=102;
    public static final int ptype_purchase_error=103;
    public static final int ptype_have_purchased=104;
    public static final int ptype_obtainPurchaseInfo_error=105;
    public static final int ptype_parse_produces_Info_error=106;
    public static final int ptype_obtainPurchaseInfo_complete=107;

    /**
     * Static, so the purchase state is shared by every instance and by the static add-piano
     * checks; setPurchased and initSetPurchaseState are what change it.
     */
    public static boolean mPurchased=false;
    /**
     * One shared Date that setPurchased changes in place through setTime; it starts at epoch 0
     * until a non-zero purchase time is given.
     */
    private static Date mPurchaseDate=new Date(0);
    /**
     * Target of every Message sent by the instance purchase methods; it is only set in initHelper,
     * so that call has to come first.
     */
    private Handler mActivityHander;

    /**
     * All keys below live in the same private preferences file named by default_file_name, whether
     * a method reaches it through getPreferences or opens it directly.
     */
    private static final String key_standardfreqency="standard freqency";    // 标准音高
    private static final String key_tuningaccuracy="tuning accuracy";    // 调音准确度
    private static final String key_showkeyindex="show key index";    // 音条上是否显示琴键编号
    private static final String key_shownotename="show note name";    // 音条上是否显示音名
    private static final String key_snotationformat="notation format";    // 音名符号
    private static final String key_inAppPurchase="in-App purchase";    // 已购买
    private static final String key_inAppPurchaseDate="in-App purchase date";    // 购买日期
    private static final String key_firstdate="first date";    //第一次启动软件日期
    private static final String key_entertimes="settings times";    //进入设置界面的次数
    private static final String key_noticeuntueddays="notice untuned days";    //调音后搁置通知日期
    private static final String key_enabletuningaccuracy="enable tuning accuracy";    //音分误差范围通知是否启用
    private static final String key_signalqualitynotice="signal quality notice";    //信号质量通知
    private static final String key_defaultsensitivity="default sensitivity";    //麦克风灵敏度
    private static final String key_lastModifyAddPianoDate ="last modify or add piano date";    //琴录入或者修改日期
    private static final String key_updatePianoSettingsDate ="backup piano settings date";    //备份琴设置数据的日期
    private static final String key_enableNoticeUpload ="enable notice upload";    //启动上传琴调音数据提示
    private static final String key_enableNoticeWrongString="enable NoticeWrong String";    //启用敲击琴弦不足提示
    private static final String key_noticeWrongStringNum= "enable NoticeWrong String Num";    //敲击提示预设值
    /**
     * Working owner record: filled from the current instrument in initHelper, cleared for a new or
     * cloned piano, edited by modifyPiano and replaced after a successful save.
     */
    private TxCore.JTxInsOwnerInfo spOwnerInfo;
    /**
     * Snapshot of the instrument taken in initHelper before any new or cloned piano is set up;
     * restorePianoModel puts it back into the core.
     */
    private TxCore.JTxInsInfo orgInsinfo;

    public static final String default_file_name="detecting helper";
    /**
     * True from creatNewPianoModel until a save succeeds; while true _modifyModelEntity adds an
     * instrument instead of updating the current one.
     */
    private boolean _newModel=false;

    /**
     * Raw, non-deduplicated history kept by getHistoryTextList; getPianoModelHistoryList reads its
     * parallel brand and model arrays.
     */
    TxCore.JTxHistoryText historyTextList;

    /**
     * Returns the file every setting in this class uses; it depends on WelcomeHelper.mApplication
     * being set.
     */
    public static SharedPreferences getPreferences() {
        return WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 for CurPiano or any other mode; for ClonePiano and NewPiano it returns
     * creatNewPianoModel's result, which is the current piano count or -1/-2 when no piano can be
     * added.
     */
    public int initHelper(Handler activityHandler, int vmode) {
        mActivityHander=activityHandler;
        // 启动软件设置次数计数
        SharedPreferences preferences = getPreferences();
        // A missing counter reads as 0, so the first visit stores 1 and runs the first-time
        // branch.
        int timesset = preferences.getInt(key_entertimes, 0) + 1;
        android.content.SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key_entertimes, timesset);
        // First-time setup only: records the first-launch time and turns unison detection off by
        // default.
        if (timesset==1) {
            // 首次启动软件设置，记录时间
            Date dt = new Date();
            long ltime=dt.getTime();
            editor.putLong(key_firstdate, ltime);
            TxCorePipe.txCore.TxEnableUnison(false);      // 默认关闭同音检测
        }
        editor.apply();
        verifyPurchase(); // 验证购买信息
        // The snapshot and owner are taken after the purchase check and before a new or cloned
        // model replaces the core's current instrument.
        orgInsinfo =TxCorePipe.txCore.TxGetInsInfo();
        spOwnerInfo =TxCorePipe.txCore.getInsOwner(orgInsinfo);

        int retcode=0;
        // 初始化钢琴信息
        if (vmode==ClonePiano) {
            retcode=creatNewPianoModel(true);
        } else if (vmode==NewPiano){
            retcode=creatNewPianoModel(false);
        }
        return retcode;
    }

    /* 钢琴录入信息设置（录入信息对象） */
    public static final class PianoEditInfo {
        public int type = 0;
        public String model = "";
        public String brand = "";
        public String pid = "";
        public String year="";
        public String pianoLocation ="";
        public long lastTuning=0;
        public long nextTuning=0;
        public String remarks="";
        boolean useStretch=false;
        public String stretchName="";
        public String stretchComment="";
        public String ownerFirstName="";
        public String ownerLastName="";
        public String contact="";
    }

    /**
     * Builds an edit form from an instrument and an optional owner; with a null owner the name and
     * contact fields stay empty strings.
     */
    public PianoEditInfo _setPianoInfo(TxCore.JTxInsInfo ins,TxCore.JTxInsOwnerInfo spown) {
        PianoEditInfo pianoentity=new PianoEditInfo();
        pianoentity.type=ins._InstrumentType;
        pianoentity.brand=ins._szInsBrand;
        pianoentity.model=ins._szInsModel;
        pianoentity.pid=ins._szPID;
        // Only four-digit years are shown, e.g. 1998 gives "1998" while 0 (unset) gives "".
        if (ins._lProductDate >=1000 && ins._lProductDate <=9999)
            pianoentity.year=String.format("%d",ins._lProductDate);
        else
            pianoentity.year="";
        pianoentity.pianoLocation =ins._szInsBrand;
        pianoentity.lastTuning=ins._DetectTime;
        pianoentity.nextTuning=ins._NextTuningTime;
        pianoentity.pianoLocation =ins._PianoLocation;
        pianoentity.remarks =ins._szComment;

        pianoentity.useStretch =ins._useStretch;
        // With a curve the core's current stretch supplies name and comment; without one a
        // localized placeholder name is shown and the comment is empty.
        if (ins._useStretch) {
            TxCore.JInsStretch stretch=TxCorePipe.txCore.TxGetInsStretch(false);
            pianoentity.stretchName =stretch.stretchName;
            pianoentity.stretchComment=stretch.stretchComment;
        } else {
            pianoentity.stretchName=WelcomeHelper.mApplication.getString(R.string.no_tuning_curve);
            pianoentity.stretchComment="";
        }

        if (spown!= null) {
            pianoentity.ownerFirstName = spown.FirstName;
            pianoentity.ownerLastName = spown.LastName;
            pianoentity.contact = spown.Contact;
        }
        return pianoentity;
    }

    /* 修改钢琴信息对象 */
    private void _modifyModelInfo(TxCore.JTxInsInfo ins, PianoEditInfo pianoinfo) {
        // 基本信息
        ins._szInsBrand =pianoinfo.brand.trim();
        ins._szInsModel =pianoinfo.model.trim();
        ins._szPID = pianoinfo.pid.trim();
        ins._PianoLocation = pianoinfo.pianoLocation.trim();
        // An empty year is stored as 0; any other text goes to Integer.parseInt, so it has to be
        // digits or a NumberFormatException is thrown.
        if (pianoinfo.year.isEmpty())
            ins._lProductDate=0;
        else
            ins._lProductDate= Integer.parseInt(pianoinfo.year);
        ins._DetectTime=pianoinfo.lastTuning;
        ins._NextTuningTime=pianoinfo.nextTuning;
        ins._szComment = pianoinfo.remarks;
    }

    /**
     * Names are trimmed and contact is not; the brand, model and ID copied here are overwritten
     * from the trimmed instrument fields in _modifyModelEntity.
     */
    private void _modifyOwnerInfo(TxCore.JTxInsOwnerInfo spOwnerInfo,PianoEditInfo pianoinfo) {
        spOwnerInfo.FirstName = pianoinfo.ownerFirstName.trim();
        spOwnerInfo.LastName = pianoinfo.ownerLastName.trim();
        spOwnerInfo.Contact = pianoinfo.contact;

        spOwnerInfo._InstrumentType = (short)pianoinfo.type;
        spOwnerInfo._szInsBrand = pianoinfo.brand;
        spOwnerInfo._szInsModel= pianoinfo.model;
        spOwnerInfo._szPID = pianoinfo.pid;
    }

    /* 将模型对象录入或存储钢琴信息文件 */
    private int _modifyModelEntity(TxCore.JTxInsInfo ins, TxCore.JTxInsOwnerInfo spOwnerInfo, int owner_mode) {
        // Returns 0 on success, -3 when an owner shared by several pianos of this type is changed
        // in mode 0, otherwise the core's add or update status; -1 stays only if no core call sets
        // it.
        int status=-1;
        // The owner record is keyed by the instrument's type, brand, model and ID, so it is synced
        // from the trimmed instrument values before saving.
        spOwnerInfo._InstrumentType = ins._InstrumentType;
        spOwnerInfo._szInsBrand = ins._szInsBrand;
        spOwnerInfo._szInsModel = ins._szInsModel;
        spOwnerInfo._szPID = ins._szPID;

        // The current stretch is read here but only written back for a new model, after
        // relabelling it with the new piano's brand, model and ID.
        TxCore.JInsStretch stretch= TxCorePipe.txCore.TxGetInsStretch(false);
        if (_newModel) {
            // 录入新数据
            stretch._szInsBrand = ins._szInsBrand;
            stretch._szInsModel = ins._szInsModel;
            stretch._szPID = ins._szPID;
            int[] ret;
            // With both names empty the piano is added with no owner record.
            if (spOwnerInfo.LastName.isEmpty() && spOwnerInfo.FirstName.isEmpty()) // 无业主信息时不录入业主
                ret=TxCorePipe.txCore.addInstrument(ins, null);
            else
                ret=TxCorePipe.txCore.addInstrument(ins, spOwnerInfo);
            status=ret[0];
            // The curve is only stored once the instrument itself was added and actually uses a
            // curve.
            if (status==0 && ins._useStretch){
                TxCorePipe.txCore.addStretch(stretch);
            }
        }else { // 修改数据
            // Edit path: compares the core's stored owner for the current instrument with the
            // edited one to see whether owner data changed.
            TxCore.JTxInsInfo curins = TxCorePipe.txCore.TxGetInsInfo();
            boolean isOldPianoOwnerModify = false;
            TxCore.JTxInsOwnerInfo curownerinfo = TxCorePipe.txCore.getInsOwner(curins);
            if (curownerinfo != null) {
                if (TxCorePipe.txCore.isInsOwnerModified(curownerinfo, spOwnerInfo)) //修改后不一致
                    isOldPianoOwnerModify = true;
            }
            boolean ownerexist = false;
            // Mode 0 refuses the change when that owner has more than one piano of this type;
            // NewPiano updates the existing owner record; any other mode passes ownerexist=false
            // to the update.
            if (isOldPianoOwnerModify) {
                if (owner_mode == 0) {
                    int num = TxCorePipe.txCore.getOwnerInsNum(curownerinfo, ins._InstrumentType);
                    if (num > 1) {
                        status = -3;  // 该业主在相同钢琴类别下有多台钢琴
                        ownerexist = false; // 不修改业主数据
                    }
                } else if (owner_mode == NewPiano) {
                    ownerexist = true; // 修改已存在的业主数据
                }
            }
            // A -3 result skips the update entirely, so nothing is saved.
            if (status != -3)
                status = TxCorePipe.txCore.updateAInstrument(ins, curins, spOwnerInfo, ownerexist);
        }

        // Success caches the owner, makes the saved instrument current, leaves new-model mode and
        // stamps the modify date that noticeUploadPianoSettings compares.
        if (status==0) //录入/存储成功
        {
            this.spOwnerInfo=spOwnerInfo;
            _setInsObjectModel(ins);
            _newModel=false;
            _setLastModifyPianoDate();
        }
        return status;
    }

    /**
     * Every instrument made current also gets the stored default notation format reapplied.
     */
    private void _setInsObjectModel(TxCore.JTxInsInfo ins) {
        TxCorePipe.txCore.TxSetInsInfo(ins);
        // 使用默认音名符号
        TxCorePipe.txCore.TxSetInsNoteformat((short)getDefaultNotationFormat());
    }

    /**
     * Puts back the instrument captured by initHelper, e.g. when leaving edit of a new piano
     * without saving.
     */
    public void restorePianoModel() {
        _setInsObjectModel(orgInsinfo);
    }

    // 判断是否可以添加新钢琴
    public static boolean enableAddDemoPiano() // 判断是否到达最大值
    {
        // Boolean form of enableAddPiano: false when the type is full, or when unpurchased with
        // 100 or more pianos.
        short instype= (short)TxCorePipe.txCore.TxGetInsType();
        int[] counts= TxCorePipe.txCore.getInstrumentCount(instype);
        if (counts[0] >= counts[1])
            return false;
        else if (isPurchase() || counts[0]<maxpianos_nopurchase)
            return true;
        return false;
    }
    // 判断是否可以添加新钢琴
    public static int enableAddPiano() // 判断是否到达最大值
    {
        // counts[0] is the number of pianos of the current type and counts[1] its limit; e.g.
        // {100, 500} unpurchased returns -2, {99, 500} returns 99, and {500, 500} returns -1 even
        // after purchase.
        short instype= (short)TxCorePipe.txCore.TxGetInsType();
        int[] counts= TxCorePipe.txCore.getInstrumentCount(instype);
        if (counts[0] >= counts[1])
            return -1;
        else if (isPurchase() || counts[0]<maxpianos_nopurchase)
            return counts[0];
        return -2;
    }
    // 新钢琴
    public int creatNewPianoModel(boolean isclone) {
        // A negative count returns at once, leaving the current instrument and owner untouched.
        int cout= enableAddPiano();
        if (cout < 0) return cout; // 判断是否到达最大值

        short instype= (short)TxCorePipe.txCore.TxGetInsType();
        // A new piano resets owner, standard pitch, tuning-curve keys and sensitivity to the
        // stored defaults, keeping only the instrument type.
        if (!isclone) {
            TxCorePipe.txCore.TxSetInsType(instype); // 钢琴类别重新设置
            spOwnerInfo.clearOwnerInfo(); // 业主信息清空
            spOwnerInfo._InstrumentType=instype;
            TxCorePipe.txCore.TxChangeInsStdFreq(PianoSettingsHelper.getDefaultStdFreq(), true);
            int[] truningcurvekeys=TuningCurveChartHelper.getDefaultTuningCurveKeys();
            TuningCurveChartHelper.setPianoTuningCurveKeys(truningcurvekeys);
            TxCorePipe.txCore.TxSetSensitivity(PianoSettingsHelper.getDefaultSensitivity());
        }
        else  {
            // A clone keeps the instrument data and curve, clears the owner except its instrument
            // keys, and wipes the detection records.
            spOwnerInfo.clearOwnerInfo(); // 业主信息清空
            TxCore.JTxInsInfo ins=TxCorePipe.txCore.TxGetInsInfo();
            spOwnerInfo._InstrumentType=ins._InstrumentType;
            spOwnerInfo._szInsBrand = ins._szInsBrand;
            spOwnerInfo._szInsModel = ins._szInsModel;
            spOwnerInfo._szPID = ins._szPID;

            // 记录清空-Clone Piano
            TxCorePipe.txCore.TxResetDetectRecord((short)0);

        }
        // 钢琴基本信息清空
        TxCore.JTxInsInfo ins=TxCorePipe.txCore.TxGetInsInfo();
        // -1 marks the piano as never detected; dates, year and location are cleared in both
        // cases.
        ins._DetectTime=-1; // 未检测
        ins._NextTuningTime=0;
        ins._lProductDate=0;
        ins._PianoLocation ="";
        _setInsObjectModel(ins);
        // From here until a successful modifyPiano, saving adds a new instrument.
        _newModel=true;
        return cout;
    }

    // 取钢琴资料
    public PianoEditInfo getPianoInfo() {
        // Reads the core's current instrument each call, so it reflects a new or cloned model at
        // once.
        return _setPianoInfo(TxCorePipe.txCore.TxGetInsInfo(),spOwnerInfo);
    }

    /**
     * A positive status means pianos remain and the first item of an unfiltered list becomes
     * current; 0 means the last one was deleted; negative values change nothing more.
     */
    public int removeCurPiano() {
        TxCore.JTxInsInfo ins=TxCorePipe.txCore.TxGetInsInfo();
        int statues=TxCorePipe.txCore.deleteInstrument(ins);
        short instype= (short)TxCorePipe.txCore.TxGetInsType();
        if (statues>0) { //删除后仍有钢琴可以选择，则选择一个作为当前钢琴
            TxCore.JTXPianoListItem[] pianoslist=TxCorePipe.txCore.getPianoList(0,0,"","","","");
            if (pianoslist.length>0) {
                TxCorePipe.txCore.selectPianoListItem(pianoslist[0]);
            }
        } else if (statues==0){ //最后一个钢琴已经删除，保持钢琴类别不变化
            // The type read after the delete is set again so the empty list keeps the same
            // instrument type.
            TxCorePipe.txCore.TxSetInsType(instype); // 钢琴类别重新设置
        }
        return statues;
    }

    /**
     * Applies the form to the core's current instrument and to the cached owner, then saves; the
     * return value is _modifyModelEntity's status.
     */
    public int modifyPiano(PianoEditInfo pianoinfo, int owermodify_mode) {
        TxCore.JTxInsInfo ins = TxCorePipe.txCore.TxGetInsInfo();
        TxCore.JTxInsOwnerInfo owner=spOwnerInfo;
        _modifyModelInfo(ins, pianoinfo);
        _modifyOwnerInfo(owner, pianoinfo);
        return _modifyModelEntity(ins, owner, owermodify_mode);
    }

    public static int[] getStretchCount(){
        TxCore.JTxInsInfo insinfo=TxCorePipe.txCore.TxGetInsInfo();
        return TxCorePipe.txCore.getInsStretchCount(insinfo);
    }

    /**
     * Compares used against allowed curves, e.g. {3, 5} gives true and {5, 5} false.
     */
    public static boolean couldAddStretch(){
        int[] re=getStretchCount();
        if (re[0]<re[1])
            return true;
        return false;
    }

    public boolean hasTuningCurveDetected(){
        return TxCorePipe.txCore.TxIsIHDetectionComplete();
    }

    public int getTuningCurveDetectedKeys(){
        return TxCorePipe.txCore.getTuningCurveDetectedKeys();
    }

    // 立式钢琴默认调律曲线
    static private float[] verticalStretch ={-6.456F, -5.616F, -4.921F, -4.339F, -5.083F, -4.623F, -4.231F,
            -3.897F, -3.535F, -3.219F, -2.942F, -2.696F, -2.473F, -2.272F, -2.095F, -1.933F, -1.788F, -2.252F, -2.109F,
            -1.968F, -1.839F, -1.72F, -1.606F, -1.503F, -1.402F, -1.265F, -1.177F, -1.075F, -0.981F, -0.886F, -1.303F,
            -1.24F, -1.179F, -1.125F, -1.07F, -1.027F, -0.984F, -0.94F, -0.895F, -0.843F, -0.783F, -0.715F, -0.651F,
            -0.579F, -0.495F, -0.403F, -0.292F, -0.158F, 0.0F, 0.174F, 0.371F, 0.599F, 0.876F, 1.178F, 1.498F, 1.833F,
            2.175F, 2.511F, 2.859F, 3.205F, 3.561F, 3.929F, 4.297F, 4.667F, 5.048F, 5.445F, 5.866F, 6.319F, 6.81F,
            7.348F, 7.938F, 8.589F, 9.308F, 10.102F, 10.977F, 11.942F, 13.004F, 14.169F, 15.445F, 16.839F, 18.363F,
            20.023F, 21.837F, 23.757F, 25.861F, 28.153F, 30.648F, 33.358F};

    // 立式钢琴各键的谐波序号
    static private short[] verticalHar={4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    // 三角钢琴默认调律曲线
    static private float[] grandStretch = {-10F,-8.5F,-7.26F,-6.23F,-5.84F,-5.11F,-4.5F,-4F,-3.55F,-3.17F,-2.85F,-2.57F,-2.33F,-2.11F,-1.93F,-1.77F,-1.63F,-1.87F,
            -1.76F,-1.65F,-1.54F,-1.45F,-1.35F,-1.27F,-1.19F,-1.03F,-0.97F,-0.88F,-0.8F,-0.72F,-1.18F,-1.13F,-1.09F,-1.05F,-1.01F,-0.98F,-0.94F,-0.9F,-0.86F,-0.8F,
            -0.73F,-0.65F,-0.57F,-0.5F,-0.41F,-0.33F,-0.23F,-0.12F,0F,0.13F,0.27F,0.44F,0.68F,0.94F,1.23F,1.54F,1.87F,2.21F,2.59F,
            2.98F,3.42F,3.91F,4.45F,5.04F,5.8F,6.63F,7.46F,8.31F,9.2F,10.21F,11.4F,12.46F,13.51F,14.67F,15.93F,17.3F,18.77F,
            20.47F,22.11F,24.01F,26.08F,28.33F,30.77F,33.33F,36.13F,39.15F,42.4F,45.91F};
    // 三角钢琴各键的谐波序号
    static private short[] grandHar={4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Category 1 loads the grand-piano tables, any other value the upright ones; each stretch
     * table pairs with its harmonic table key by key.
     */
    public static boolean useDefaultCurve(int category) {
        boolean ruslts=false;
        if (category==1) { // 三角钢琴
            ruslts=TxCorePipe.txCore.setPianoTuningCurve(WelcomeHelper.mApplication.getString(R.string.default_grand),grandHar,grandStretch);
        }else {
            ruslts=TxCorePipe.txCore.setPianoTuningCurve(WelcomeHelper.mApplication.getString(R.string.default_vertical),verticalHar,verticalStretch);
        }
        // After the curve is set it is also stored; an add result of 0 or 1 counts as success and
        // anything else turns the result to false.
        if (ruslts) {
            Log.i(TAG,"新增曲线名称="+TxCorePipe.txCore.TxGetInsStretch(false).stretchName);
            int[] retcode = TxCorePipe.txCore.addStretch(TxCorePipe.txCore.TxGetInsStretch(false));
            Log.i(TAG,"实际新增曲线名称="+TxCorePipe.txCore.TxGetInsStretch(false).stretchName);
            if ( retcode[0]==0 || retcode[0]==1)// 更新或添加成功
                ruslts=true;
            else
                ruslts=false;
        }
        return ruslts;
    }
    public static float getStdFreq() {
        return TxCorePipe.txCore.TxGetInsStdFreq();
    }

    public boolean changeStdFreq(float fr) {
        // Accepts 400 to 480 inclusive, e.g. 442 is applied to the current piano and 390 is logged
        // and refused.
        if (fr<400 || fr>480){
            Log.e("设置标准音频率错误","频率超出范围："+fr);
            return false;
        }
        TxCorePipe.txCore.TxChangeInsStdFreq(fr, false);
        return true;
    }


    public static int getDefaultNotationFormat() {
        SharedPreferences preference=getPreferences();
        return preference.getInt(key_snotationformat, 0);
    }
    public static void setDefaultNotationFormat(int value) {
        android.content.SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key_snotationformat, value);
        editor.apply();
        TxCorePipe.txCore.TxSetInsNoteformat((short)value);
    }

    public static float getDefaultStdFreq() {
        SharedPreferences preference=getPreferences();
        // Without a stored value the default pitch is 440.
        float freq=preference.getFloat(key_standardfreqency, 440.0f);
        return freq;
    }
    public static void setDefaultStdFreq(float stdFreq_value) {
        // Values outside 400 to 481 are ignored silently; an accepted value is only stored and
        // reaches the core when creatNewPianoModel applies it to a new piano.
        if (stdFreq_value<400 || stdFreq_value>481)
            return;
        android.content.SharedPreferences.Editor editor = getPreferences().edit();
        editor.putFloat(key_standardfreqency, stdFreq_value);
        editor.apply();
    }

    public static int getDefaultSensitivity() { // 开启软件时软件默认灵敏度为
        // The core's current sensitivity is the fallback when no default was ever saved.
        int detapSnvty =  TxCorePipe.txCore.TxGetSensitivity();
        SharedPreferences preference=getPreferences();
        return preference.getInt(key_defaultsensitivity, detapSnvty);
    }
    public static void setDefaultSensitivity(int snvty) {
        android.content.SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key_defaultsensitivity, snvty);
        editor.apply();
    }

    public static int getPianoSensitivity() { // 用户对当前钢琴设置的灵敏度
        return TxCorePipe.txCore.TxGetSensitivity();
    }


    public static void setPianoSensitivity(int value) {
        TxCorePipe.txCore.TxSetSensitivity(value);
    }

    // 是否启用敲击琴弦提示
    public static void enableNoticeWrongString(boolean enable) {
        android.content.SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key_enableNoticeWrongString, enable);
        editor.apply();
    }

    // 敲击琴弦msg是否开启
    public static boolean isNoticeWrongString() {
        SharedPreferences preference=getPreferences();
        return preference.getBoolean(key_enableNoticeWrongString, true);
    }

    public static void setNoticeWrongStringNum(int num) {
        android.content.SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key_noticeWrongStringNum, num);
        editor.apply();
    }

    public static int getNoticeWrongStringNum() {
        SharedPreferences preference=getPreferences();
        // Without a stored value the strike-count threshold is 4.
        return preference.getInt(key_noticeWrongStringNum, 4);
    }

    public static boolean setTuningAccuracy(float value) {
        // Accepted range is 0.1 to 50; the stored default is 0.5.
        if (value<0.1 || value>50) {
            Log.e("设置准确度提示错误：","数值超出范围-"+value);
            return false;
        }
        android.content.SharedPreferences.Editor editor = getPreferences().edit();
        editor.putFloat(key_tuningaccuracy, value);
        editor.apply();
        return true;
    }
    public static float getTuningAccuracy() {
        SharedPreferences preference=getPreferences();
        return preference.getFloat(key_tuningaccuracy, 0.5f);
    }
    public static float[] getTuningAccuracyList() { // 0.25开始
        // Twelve steps of 0.25: 0.25, 0.5, ... 3.0.
        float[] value=new float[12];
        for (int i=0;i<12;i++) {
            value[i] = (i + 1) * 0.25f;
        }
        return value;
    }

    public static void enableTuningAccuracyNotice(boolean enable){
        android.content.SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key_enabletuningaccuracy, enable);
        editor.apply();
    }
    public static boolean isTuningAccuracyNoticeEnable(){
        SharedPreferences preference=getPreferences();
        return preference.getBoolean(key_enabletuningaccuracy, true);
    }

    public static void setSignalQulityNotice(boolean enable) {
        android.content.SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key_signalqualitynotice, enable);
        editor.apply();
    }
    public static boolean isSignalQulityNoticeOn(){
        SharedPreferences pref = getPreferences();
        return pref.getBoolean(key_signalqualitynotice, true);
    }

    public static int getLanguageID() {
        Locale currentLocale = Locale.getDefault();
        // Returns 2 for a "zh" locale and 1 for every other language.
        if (currentLocale.getLanguage().trim().equals("zh")) { // 中文
            Log.i(TAG,"系统为中文");
            return 2;
        }
        return 1;
    }

    public static void setUntunedPianoDays(int days){
        android.content.SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key_noticeuntueddays, days);
        editor.apply();
    }
    public static int getUntunedPianoDays(){
        SharedPreferences preference=getPreferences();
        // Falls back to NoticeUntunedDays, 7 days.
        return preference.getInt(key_noticeuntueddays, NoticeUntunedDays);
    }

    public static int getPianoType() {
        return TxCorePipe.txCore.TxGetPianoType();
    }
    public static void setPianoType(int type) {
        TxCorePipe.txCore.TxSetPianoType(type);
    }
    public static int getCurveDetectionType() {
        int count=TxCorePipe.txCore.TxGetTuningCurveDetectionStrings();
        // Seven or fewer strings give scheme 1, e.g. 7 gives 1 and 8 gives 2.
        if (count <= 7)
            return 1; // 方案1
        return 2; // 方案2
    }
    public static String getCurveDetectionErrorMsg(int btype) {
        // 0 gives the generic app error, 1 the base curve message, any other value the base
        // message plus the extra text.
        if (btype==0)
            return WelcomeHelper.mApplication.getString(R.string.app_error);
        String msg=WelcomeHelper.mApplication.getString(R.string.curve_detection_error);
        if (btype==1)
            return msg;
        return msg+WelcomeHelper.mApplication.getString(R.string.curve_detection_error_additon);
    }

    public static void enableShowKeyIndex(boolean show) {
        android.content.SharedPreferences.Editor editor = WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key_showkeyindex, show);
        editor.apply();
    }
    public static boolean isShowKeyIndex() {
        SharedPreferences pref =WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE);
        return pref.getBoolean(key_showkeyindex, true);
    }

    public static void enableShowNoteName(boolean show) {
        android.content.Context mContext=WelcomeHelper.mApplication;
        android.content.SharedPreferences.Editor editor = mContext.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key_shownotename, show);
        editor.apply();
    }
    public static boolean isShowNoteName() {
        SharedPreferences pref = WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE);
        return pref.getBoolean(key_shownotename, true);
    }

    public static boolean isTuningUnisons() {
        return TxCorePipe.txCore.TxIsUnison();
    }

    public static boolean enableShowDetectResult() {
        return TxCorePipe.txCore.hasInsDetectedKeys();
    }
    public static boolean hasDetectResult() {
        return TxCorePipe.txCore.hasInsDetectedKeys();
    }

    public int getPianoNumber(){
        short instype=(short)TxCorePipe.txCore.TxGetInsType();
        int[] num=TxCorePipe.txCore.getInstrumentCount(instype);
        return num[0]; // 当前钢琴类别下已经录入的钢琴总数
    }


    public static void storeUserSettings(){
        TxCorePipe.txCore.storeUserStatus();
    }
    public static void restoreUserSettings(){
        TxCorePipe.txCore.restoreUserStatus();
    }
    public static boolean hasTuningCurve(){
        return TxCorePipe.txCore.TxIsInsUseStretch();
    }
    public static boolean noticeUploadPianoSettings(){
        // 已经创建钢琴，并包含没有上传的修改
        Date date = new Date();
        // Both times default to the same now value, so with neither key stored the difference is 0
        // and no notice is shown; with no backup ever recorded the backup time is now and the
        // result stays false.
        SharedPreferences preference=WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE);
        long mbackup_time=preference.getLong(key_updatePianoSettingsDate,date.getTime());
        long mlast_time=WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).getLong(key_lastModifyAddPianoDate, date.getTime());
        // NoticeUploadDays is a long, so 30*24*60*60*1000 = 2,592,000,000 ms is computed without
        // int overflow; a notice needs the last modify to be more than 30 days after the last
        // backup.
        if (enableNoticeUpload() && mlast_time-mbackup_time>NoticeUploadDays*24*60*60*1000) // 最后修改距上次备份超过提示天数
            return true;
        return false;
    }
    /**
     * Stamps the backup time that noticeUploadPianoSettings compares.
     */
    public void setUploadPianoSettingsDate(){   // 每次上传设置以后调用
        android.content.SharedPreferences.Editor editor =  WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        Date dt = new Date();
        long ltime=dt.getTime();
        editor.putLong(key_updatePianoSettingsDate, ltime);
        editor.apply();
    }

    private void _setLastModifyPianoDate() {
        android.content.SharedPreferences.Editor editor = WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        Date dt = new Date();
        long ltime=dt.getTime();
        editor.putLong(key_lastModifyAddPianoDate, ltime);
        editor.apply();
    }

    public static void enableNoticeUpload(boolean upload) {
        android.content.SharedPreferences.Editor editor = WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key_enableNoticeUpload, upload);
        editor.apply();
    }
    public static boolean enableNoticeUpload() {
        SharedPreferences pref =WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE);
        return pref.getBoolean(key_enableNoticeUpload, true);
    }


    /**
     * Starts the purchase chain: a ready environment leads to requestInAppList, a not-logged-in
     * error opens the login page, and an unsupported region sends ptype_area_not_supported to
     * mActivityHander.
     */
    public void isEnableInAppPurchase(Activity activity) {
        //活动/片段/任务让用户登录检测流程。
        Iap.getIapClient(activity).isEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                Status status = result.getStatus();
                // Status code 0 means the account's region supports in-app purchase.
                if (status.getStatusCode()==0){
                    Log.i("isEnableInAppPurchase：","查询结果-用户当前登录的华为帐号所在的服务地支持IAP。继续查询产品列表");
                    requestInAppList(activity); // 查询
                } else {
                    Log.i("isEnableInAppPurchase：","查询结果-无效代码="+status.getStatusCode());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException iapException = (IapApiException)e;
                    Status status = iapException.getStatus();
                    // 60050 is handled as not logged in and 60054 as an unsupported region; other
                    // codes are only logged.
                    if (status.getStatusCode() == 60050) { // 用户未登录
                        Log.i("isEnableInAppPurchase: ","用户未登录。准备弹出登录页面。");
                        // 用户未登录。
                        if (status.hasResolution()) {
                            // The login result comes back to the activity with request code 6666.
                            try { status.startResolutionForResult(activity, 6666);
                            } catch (IntentSender.SendIntentException exp) {
                                Log.e("isEnableInAppPurchase: ","用户未登录。准备弹出登录页面错误。");
                            }
                        }
                    } else if (status.getStatusCode() == 60054) {
                        // 用户登录的华为帐号所在的服务地不支持IAP
                        Log.i("isEnableInAppPurchase: ","用户未登录。当前地区不支持内购。");
                        Message.obtain(mActivityHander, ptype_area_not_supported).sendToTarget();// 向"唯一"对象发送消息
                    } else {
                        Log.i("isEnableInAppPurchase：","查询结果-错误="+status.getStatusCode()+status.getStatusMessage());
                    }
                }
            }
        });
    }

    /**
     * Asks for the single non-consumable product and sends its price string as the Message obj
     * with ptype_show_price.
     */
    public void requestInAppList(Activity activity) {
        List<String> inAppProductLists = new ArrayList();//商品列表
        inAppProductLists.add(productID);
        ProductInfoReq req = new ProductInfoReq();
        // priceType: 0：消耗型商品; 1：非消耗型商品; 2：订阅型商品
        req.setPriceType(1);// 必须有
        req.setProductIds(inAppProductLists);// 填写从获取到的商品的列表
        Task task = Iap.getIapClient(activity).obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                List<ProductInfo> inAppPurchaseDataList = ((ProductInfoResult)o).getProductInfoList();
                // A price is only reported when exactly one product comes back and its ID matches;
                // any other result sends nothing.
                if (inAppPurchaseDataList.size()==1) { // 当前只有一个产品
                    if (inAppPurchaseDataList.get(0).getProductId().equals(productID)) {
                        // 将商品价格返回
                        Message.obtain(mActivityHander,PianoSettingsHelper.ptype_show_price, inAppPurchaseDataList.get(0).getPrice()).sendToTarget();// 向"唯一"对象发送消息
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException)e;
                    int returnCode = apiException.getStatusCode();
                    // arg1 0 with arg2 the status code for an IapApiException; arg1 1 and arg2 0
                    // for other failures.
                    Message.obtain(mActivityHander,PianoSettingsHelper.ptype_get_product_error, 0, returnCode).sendToTarget();// 向"唯一"对象发送消息
                } else {
                    //其他外部错误 Other external errors
                    Message.obtain(mActivityHander,PianoSettingsHelper.ptype_get_product_error, 1,0).sendToTarget();// 向"唯一"对象发送消息
                }
            }
        });
    }

    /**
     * Creates the purchase intent and starts the payment page; its result reaches the activity
     * under iaptype_success, and failures send ptype_purchase_error with the same arg1 and arg2
     * pairing as requestInAppList.
     */
    public void purchaseFunction(Activity activity){
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productID);
        req.setPriceType(1);
        req.setDeveloperPayload("purchase piano tuner(home)");
        // 发起购买
        Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                // 获取购买信息
                Status status = result.getStatus();
                // Without a resolution nothing is started and no Message is sent.
                if (status.hasResolution()) {
                    try {
                        // iaptype_success为自定义的支付请求码
                        status.startResolutionForResult(activity, iaptype_success);
                    } catch (IntentSender.SendIntentException exp) {
                        Log.e("createPurchaseIntent:","发起购买错误：");
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException)e;
                    int returnCode = apiException.getStatusCode();
                    // 调用支付接口失败，进行相关错误处理
                    Message.obtain(mActivityHander, ptype_purchase_error, 0, returnCode).sendToTarget();// 向"唯一"对象发送消息
                } else {
                    //其他外部错误 Other external errors
                    Message.obtain(mActivityHander, ptype_purchase_error, 1,0).sendToTarget();// 向"唯一"对象发送消息
                }

            }
        });
    }

    // 设置购买信息（用户配置文件中）
    public static void setPurchased(boolean purchase, long datetime) {
        // A datetime of 0 keeps the previous purchase date; flag and date are written together to
        // preferences.
        mPurchased=purchase;
        if (datetime!=0)
            mPurchaseDate.setTime(datetime);
        android.content.SharedPreferences.Editor editor = WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key_inAppPurchase, mPurchased);
        editor.putLong(key_inAppPurchaseDate, mPurchaseDate.getTime());
        editor.apply();
    }
    // 是否已经购买
    public static boolean isPurchase() {
        return mPurchased;
    }
    // 初始化（用户配置文件中）
    public static void initSetPurchaseState() { // 注意：设置购买状态时，一并改变
        SharedPreferences pref =WelcomeHelper.mApplication.getSharedPreferences(default_file_name, Context.MODE_PRIVATE);
        // Only raises the in-memory flag: a stored false leaves mPurchased as it is.
        boolean purchase = pref.getBoolean(key_inAppPurchase, false);
        if (purchase)
            mPurchased=true;
    }

    /**
     * Static so it can run without initHelper; it reports through its own Handler, which may be
     * null and then is skipped.
     */
    public static void obtainPurchasedInfo(Activity activity, Handler activityHandler) {
        Log.i("钢琴校音器：","查询已购买信息。");
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(1);
        Task task=Iap.getIapClient(activity).obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object obj) {
                OwnedPurchasesResult result=(OwnedPurchasesResult)obj;
                // A null result or list counts as no purchase: ptype_parse_produces_Info_error
                // with arg1 1 and the flag reset to false.
                if (result==null || result.getInAppPurchaseDataList()==null){
                    Log.e("钢琴校音器-obtainOwnedPurchases：","商品列表为空-没有购买记录。");
                    if (activityHandler!=null)
                        Message.obtain(activityHandler, ptype_parse_produces_Info_error,1,0).sendToTarget();// 向"唯一"对象发送消息-商品列表为空
                    setPurchased(false, 0);
                    return;
                }
                // Records are applied in list order, so a later record that calls setPurchased
                // overrides what an earlier one set; each parsed record sends its own
                // ptype_have_purchased.
                for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                    String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                    try {
                        InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                        int purchaseType = inAppPurchaseDataBean.getPurchaseType();
                        int purchaseStatus = inAppPurchaseDataBean.getPurchaseState();
                        int productFlag = -1; // 0：本产品已购买；1：其他状态；-1：沙盒环境
                        // purchaseType 0 is treated as the sandbox environment and counts as
                        // purchased whatever the product, leaving productFlag at -1.
                        if (purchaseType==0){ // 沙盒测试环境
                            Log.i("obtainPurchasedInfo:","沙盒环境恢复购买成功");
                            setPurchased(true, inAppPurchaseDataBean.getPurchaseTime());
                        } else if (purchaseStatus == 0) {
                            Log.i("钢琴校音器-购买的产品：",inAppPurchaseDataBean.getProductName());
                            // A state-0 record with another product ID sets flag 1 and leaves the
                            // purchase state unchanged.
                            if (inAppPurchaseDataBean.getProductId().equals(productID)) {
                                setPurchased(true, inAppPurchaseDataBean.getPurchaseTime());
                                Log.i("钢琴校音器-商品已经购买：",inAppPurchaseDataBean.getProductId());
                                productFlag = 0;
                            }else { // 标识不正确
                                productFlag = 1;
                            }
                        } else {
                            // State 2, -1 and every other non-zero state all clear the purchase;
                            // only the log text differs.
                            if (purchaseStatus == 2) {
                                Log.i("钢琴校音器-退款的产品：",inAppPurchaseDataBean.getProductName());
                                setPurchased(false, 0);
                            } else if (purchaseStatus == -1) { // 未赋值
                                Log.i("钢琴校音器-初始化：",inAppPurchaseDataBean.getProductName());
                                setPurchased(false, 0);
                            } else { // 已取消
                                Log.i("钢琴校音器-已取消：", inAppPurchaseDataBean.getProductName()+"purchaseState(应该=1)="+purchaseStatus);
                                setPurchased(false, 0);
                            }
                            productFlag = 1;
                        }
                        // arg1 is the purchase state and arg2 the flag: 0 this product bought, 1
                        // other state, -1 sandbox.
                        if (activityHandler!=null)
                            Message.obtain(activityHandler, ptype_have_purchased, purchaseStatus, productFlag).sendToTarget();// 向"唯一"对象发送消息-正常
                    }
                    catch (JSONException e) {
                        // A record that is not valid JSON sends ptype_parse_produces_Info_error
                        // with arg1 0 and clears the purchase.
                        Log.e("钢琴校音器-obtainOwnedPurchases：","解析商品列表错误。");
                        if (activityHandler!=null)
                            Message.obtain(activityHandler, ptype_parse_produces_Info_error,0,0).sendToTarget();// 向"唯一"对象发送消息-错误
                        setPurchased(false, 0);
                    }
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // arg1 1 with the status code for an IapApiException; arg1 0 and arg2 0 for other
                // failures.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException)e;
                    int returnCode = apiException.getStatusCode();
                    Log.e("钢琴校音器-obtainOwnedPurchases：","addOnFailureListener；"+"returnCode = " + returnCode);
                    if (activityHandler!=null)
                        Message.obtain(activityHandler, ptype_obtainPurchaseInfo_error, 1, returnCode).sendToTarget();// 向"唯一"对象发送消息-出错1
                } else {
                    //其他外部错误 Other external errors
                    Log.e("钢琴校音器-obtainOwnedPurchases：","addOnFailureListener；"+"Other external errors");
                    if (activityHandler!=null)
                        Message.obtain(activityHandler, ptype_obtainPurchaseInfo_error,0,0).sendToTarget();// 向"唯一"对象发送消息-出错2
                }
            }
        });
        task.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                Log.e("钢琴校音器-obtainOwnedPurchases：","完成查询-OnCompleteListener。");
                // The completion notice is only sent while the app is still unpurchased.
                if (activityHandler!=null && !isPurchase())
                    Message.obtain(activityHandler, ptype_obtainPurchaseInfo_complete, 0, 0).sendToTarget();
            }
        });
    }

    public static void verifyPurchase() {
    }

    public static final class FileNames {
        public String pianosFile = "";
        public String curvesFile = "";
        public String ownersFile = "";
        public String recordsFile = "";
    }

    /**
     * Maps the core's four file paths by position: pianos, curves, owners, then records.
     */
    public static FileNames getFileNames() {
        FileNames names = new FileNames();
        String[]  recordfilenames=TxCorePipe.txCore.getFileNames();
        names.pianosFile=recordfilenames[0];
        names.curvesFile=recordfilenames[1];
        names.ownersFile=recordfilenames[2];
        names.recordsFile=recordfilenames[3];
        return names;
    }

    /**
     * Adds the byte sizes of the four data files; a path that is missing or not a regular file
     * adds 0, so the result is 0 when none exist.
     */
    public static long getLocalFileSize(){
        FileNames names=getFileNames();
        long size = 0;
        File file = new File(names.pianosFile);
        if (file.exists() && file.isFile()) {
            size += file.length();
        }
        File files = new File(names.curvesFile);
        if (files.exists() && files.isFile()) {
            size += files.length();
        }
        File filesf = new File(names.ownersFile);
        if (filesf.exists() && filesf.isFile()) {
            size += filesf.length();
        }
        File fileres = new File(names.recordsFile);
        if (fileres.exists() && fileres.isFile()) {
            size += fileres.length();
        }
        return size;
    }

    /**
     * Refreshes the raw history field and returns a copy whose brand and contact arrays hold each
     * distinct value once, in HashSet order.
     */
    public TxCore.JTxHistoryText getHistoryTextList(){
        historyTextList=TxCorePipe.txCore.getHistoryTextList();
        Set<String> set = new HashSet<>(Arrays.asList(historyTextList.brand)); // 转换成集合,并去重复数据
        Set<String> set_contact = new HashSet<>(Arrays.asList(historyTextList.contact)); // 转换成集合,并去重复数据
        // Arrays are sized to the distinct counts, so the loops below fill each slot exactly once.
        TxCore.JTxHistoryText newHistoryTextList=new TxCore.JTxHistoryText(set.size(),set_contact.size());
        int i=0;
        for (String st:set) {
            newHistoryTextList.brand[i]=st;
            i++;
        }
        i=0;
        for (String st:set_contact) {
            newHistoryTextList.contact[i]=st;
            i++;
        }
        return newHistoryTextList;
    }

    /**
     * Needs getHistoryTextList called first, because it reads the field that call fills, and the
     * model array has to be at least as long as brand.
     */
    public List<String> getPianoModelHistoryList(String brand) {
        List<String> MTlist;
        // An empty brand returns every distinct non-empty model; e.g. with pairs (A,M1), (B,M2),
        // (A,M1) it gives M1 and M2.
        if (brand.length()==0) {
            Set<String> model = new HashSet<>();
            for (int i=0;i<historyTextList.brand.length;i++) {
                if (!historyTextList.model[i].isEmpty())
                    model.add(historyTextList.model[i]);
            }
            MTlist = new ArrayList<>(model);
        }else { // 查找指定品牌的所有琴型（去同）
            Set<String> model = new HashSet<>(); // 转换成集合,并去重复数据
            for (int i=0;i<historyTextList.brand.length;i++) {
                // The brand match is exact and case-sensitive; with the pairs above, brand "A"
                // gives only M1.
                if (historyTextList.brand[i].equals(brand) && !historyTextList.model[i].isEmpty())
                    model.add(historyTextList.model[i]);
            }
            MTlist = new ArrayList<>(model); // 结果返回List列表
        }
        return MTlist;
    }
}
