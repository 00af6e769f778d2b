/*
 * Keeps a working copy of one piano's tuning (stretch) curve for an editing screen and relays
 * reads, edits and saves to the TxCore engine through the static TxCorePipe.txCore.
 * initTuningCurveHelper must supply a Context first; setStretchEditMode then loads gCurStretch for
 * the chosen mode and snapshots it into gOrgStretch. The getters and modify methods read and
 * change only gCurStretch, and saveStretch writes it back along a mode-specific path, refreshing
 * the snapshot on success. The detection-record queries and the static key-selection helpers,
 * which use shared preferences and the engine's detect string table, keep no state of their own.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanririx.txcorelib.TxCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TuningCurveChartHelper {

    /**
     * The numeric order of these modes matters: getStretchVal tests mode <
     * editStretchFromCurveSelectView, so modes 0 and 1 take one branch and modes 2 and 3 the
     * other.
     */
    public static final int editStretchForShowDetectResult = 0;//显示检测结果
    public static final int editStretchForEditCurve = 1;//编辑当前曲线
    public static final int editStretchFromCurveSelectView = 2;//曲线选择页面选择曲线后编辑
    public static final int editStretchFromDetectCurve = 3;//检测后进入编辑。

    /*用于记录状态*/
    TxCore.JInsStretch gCurStretch = null;
    /**
     * gOrgStretch is the snapshot that updateStretch receives as the prior version and that
     * isSameStretch compares. It is rebuilt after loading and after each successful save.
     */
    TxCore.JInsStretch gOrgStretch = null;

    /**
     * Needed for string resources in detect mode, getStretchName, autoDesigneCurStretch and
     * getCurveKeyItemList, so initTuningCurveHelper has to run before those.
     */
    Context mActivityContext;//活动上下文


    private static final String TAG = "调律曲线管理：";
    /**
     * Used as both the preferences file name and the key inside it.
     */
    public  static final String default_tuning_curve_keys = "default tuning curve keys";

    /**
     * Used only for note names; all other engine calls go through the static TxCorePipe.txCore.
     */
    private TxCorePipe txPipe =  TxCorePipe.getInstance();

    public TuningCurveChartHelper(){
    }
    public void initTuningCurveHelper(Context ctx){
        mActivityContext = ctx;
    }

    private int _stretchEditMode = editStretchForEditCurve;


    /**
     * 启动调律曲线帮助类，初始化调律曲线。
     * @param editMode 编辑模式 editStretchForShowDetectResult,editStretchForEditCurve,editStretchFromCurveSelectView,editStretchFromDetectCurve
     * @param curveSelected 已选择的曲线 {brand,model,piano ID,curve Name}
     */
    public void setStretchEditMode(int editMode, String[] curveSelected) {
        // The detect-curve branch starts from a blank curve for the instrument. If detection is
        // complete, it replaces that with the estimate, and an estimatedResult of 0 shifts the
        // curve's ends. Trace for the first key: a value of -25 would become -35, which is below
        // -30, so base is -30 - (-25) = -5. A value of 5 would become -5, which is above -10, so
        // base is -15. A value of -15 keeps base at -10.
        _stretchEditMode = editMode;

        if(_stretchEditMode==editStretchFromDetectCurve){
            gCurStretch = TxCorePipe.txCore.creatNewStretch(TxCorePipe.txCore.TxGetInsInfo());
            //截取调律曲线头尾
            if(TxCorePipe.txCore.TxIsIHDetectionComplete()==true) {
                gCurStretch = TxCorePipe.txCore.TxEstimateInsStretch();
                if(gCurStretch.estimatedResult==0) {
                    float base = -10;
                    if (gCurStretch.stretchVals[0] + base < -30)
                        base = -30 - gCurStretch.stretchVals[0];
                    else if (gCurStretch.stretchVals[0] + base > -10)
                        base = -10 - gCurStretch.stretchVals[0];
                    // The arguments go in the key, left-range, right-range order that
                    // modifyStretchKey uses: key 1, nothing to the left, 36 to the right.
                    gCurStretch = TxCorePipe.txCore.TxAdjustStretch(gCurStretch, base, (short) 1, (short) 0, (short) 36);
                    // This reads index 87 and so needs at least 88 values. For example, a top
                    // value of 95 gives base -15, applied at key 88 with a range of 36 to its
                    // left.
                    if (gCurStretch.stretchVals[87] > 80) {
                        base = 80 - gCurStretch.stretchVals[87];
                        gCurStretch = TxCorePipe.txCore.TxAdjustStretch(gCurStretch, base, (short) 88, (short) 36, (short) 0);
                    }
                }
            }
            // The new-curve name is set on every detect-mode path, including the blank curve kept
            // when detection is incomplete.
            gCurStretch.stretchName =mActivityContext.getString(R.string.new_curve_name);
        }
        else if(_stretchEditMode ==editStretchFromCurveSelectView){
            // A lookup is made only for a complete {brand, model, piano ID, name} selection. A
            // missing or malformed selection, or a failed lookup, falls back to the piano's
            // current curve.
            if(curveSelected!=null && curveSelected.length==4) {
                TxCore.JInsStretch curveDescribes = new TxCore.JInsStretch(TxCorePipe.txCore.TxGetInsStringCount());
                curveDescribes._szInsBrand = curveSelected[0];
                curveDescribes._szInsModel = curveSelected[1];
                curveDescribes._szPID = curveSelected[2];
                curveDescribes.stretchName = curveSelected[3];
                TxCore.JInsStretch gTmpStretch = TxCorePipe.txCore.getInsStretch(curveDescribes);
                if (gTmpStretch != null) {
                    gCurStretch = gTmpStretch;
                } else {
                    gCurStretch = TxCorePipe.txCore.TxGetInsStretch(false);
                }
            }
            else
                gCurStretch = TxCorePipe.txCore.TxGetInsStretch(false);
        }
        else{
            gCurStretch = TxCorePipe.txCore.TxGetInsStretch(false);
        }

        Log.i(TAG,"曲线编辑类型="+editMode);
        // The snapshot is taken after every branch, so saveStretch always has an original to
        // compare against.
        gOrgStretch = new TxCore.JInsStretch(gCurStretch);
    }

    /**
     * 根据检测键位，计算调律曲线并返回结果。
     * @return 测算结果，检测未完成时返回-2
     */
    public static int getCurveDetectionResult(){

        // -2 means detection is not finished; any other value is the engine's estimatedResult, of
        // which autoDesigneCurStretch treats -1 and 1 as failures.
        int result = -2;
        if(TxCorePipe.txCore.TxIsIHDetectionComplete() == true){
            TxCore.JInsStretch tmpStretch = TxCorePipe.txCore.TxEstimateInsStretch();
            result = tmpStretch.estimatedResult;
            Log.i(TAG,"测算调律曲线结果="+result);
        }
        return result;
    }

    public String getStretchName(){
        // In detect and curve-select modes, the edited curve's name is shown even when the piano
        // has no stretch enabled; otherwise the R.string.None text appears.
        if(_stretchEditMode ==editStretchFromDetectCurve || _stretchEditMode ==editStretchFromCurveSelectView
                || TxCorePipe.txCore.TxIsInsUseStretch()==true) {
            return gCurStretch.stretchName;
        }
        else {
            return mActivityContext.getString(R.string.None);
        }
    }

    /*获取当前的调律曲线*/

    /**
     * 返回当前曲线的备注。
     */
    public String getStretchComment(){
        return gCurStretch.stretchComment;
    }

    /**
     * Sets the edited curve's name and comment; a blank name changes nothing and gives false.
     */
    public boolean modifyStretchName(String name, String comment){
        // name must not be null. A name made only of whitespace leaves both name and comment
        // unchanged.
        if(name.trim().isEmpty()) return false;
        gCurStretch.stretchName = name;
        gCurStretch.stretchComment = comment;
        return true;
    }

    /**
     * Array index i maps to key i+1, and only entries with a harmonic above 0 are kept. For
     * example, stretchHars {0,3,0,2} gives keys {2,4}.
     */
    public int[] getStretchKeyList(){
        List<Integer> keys = new ArrayList<Integer>();
        for(int i=0;i<gCurStretch.stretchHars.length;i++){
            if(gCurStretch.stretchHars[i]>0)
                keys.add(i+1);//索引和key的关系
        }
        int[] gStretchKeys = new int[keys.size()];
        for(int i=0;i<gStretchKeys.length;i++){
            gStretchKeys[i] = keys.get(i);
        }
        return gStretchKeys;
    }
    /**
     * Uses the same filter as getStretchKeyList, so the results are parallel: the example
     * {0,3,0,2} gives {3,2}.
     */
    public int[] getStretchKeyHars(){
        List<Integer> hars = new ArrayList<Integer>();
        for(int i=0;i<gCurStretch.stretchHars.length;i++){
            if(gCurStretch.stretchHars[i]>0)
                hars.add((int)gCurStretch.stretchHars[i]);
        }
        int[] gStretchHars = new int[hars.size()];
        for(int i=0;i<gStretchHars.length;i++){
            gStretchHars[i] = hars.get(i);
        }
        return gStretchHars;
    }
    /**
     * Loops over stretchVals but filters on stretchHars, so stretchHars must be at least as long.
     * Output is parallel to the two methods above.
     */
    public float[] getStretchKeyVals(){
        List<Float> vals = new ArrayList<Float>();
        for(int i=0;i<gCurStretch.stretchVals.length;i++){
            if(gCurStretch.stretchHars[i]>0)
                vals.add(gCurStretch.stretchVals[i]);
        }
        float[] gStretchVals = new float[vals.size()];
        for(int i=0;i<gStretchVals.length;i++){
            gStretchVals[i] = vals.get(i);
        }
        return gStretchVals;
    }
    public float getStretchVal(int key){
        // Returns 0 for every key when the piano stretch is disabled, except in the detect-curve and
        // curve-select modes, where that curve is shown anyway. Keys are 1-based, and anything
        // outside 1..length also returns 0.
        if(TxCorePipe.txCore.TxIsInsUseStretch()==false &&_stretchEditMode <editStretchFromCurveSelectView)
            return 0;
        // Key n reads index n-1, so key 1 is the first value.
        if (key>=1 && key<=gCurStretch.stretchVals.length){
            return gCurStretch.stretchVals[key-1];
        }
        else{
            return 0;
        }
    }

    /*检测相关参数*/

    /**
     * 是否有已检测到的测试点。
     */
    public boolean hasDetectedKeys(){
        // Reports detected keys only in show-detect-result mode; every other mode gives false
        // without asking the engine.
        if(_stretchEditMode !=editStretchForShowDetectResult)
            return false;
        return TxCorePipe.txCore.hasInsDetectedKeys();
    }
    public int[] getDetectedKeyList(){
        return TxCorePipe.txCore.getInsDetectedKeyList();
    }
    public float[] getDetectedValList(){
        return TxCorePipe.txCore.getInsDetectedValList();
    }
    public boolean showLastDetectedRecord(){
        if(_stretchEditMode !=editStretchForShowDetectResult)
            return false;
        boolean detected = false;
        // Only records[0] is inspected. The result is true when any of its harmonics is above 0
        // and false when there are no records.
        TxCore.JTXInsDetectedRecord[] records = TxCorePipe.txCore.getInsDetectRecords(TxCorePipe.txCore.TxGetInsInfo());
        if(records.length>0){
            for(int i=0;i<records[0].detectedHars.length;i++){
                if(records[0].detectedHars[i]>0){
                    detected = true;
                    break;
                }
            }
        }

        return detected;
    }
    public int[] getLastDetectedKeys() {
        TxCore.JTXInsDetectedRecord[] records = TxCorePipe.txCore.getInsDetectRecords(TxCorePipe.txCore.TxGetInsInfo());
        if (records.length == 0) {
            return new int[0];
        }
        else{
            // The first pass counts the harmonics above 0 to size the array, and the second fills
            // in 1-based keys. For example, detectedHars {0,2,0,4} gives {2,4}.
            int keyNo = 0;
            for (int i = 0; i < records[0].detectedHars.length; i++) {
                if(records[0].detectedHars[i]>0){
                    keyNo++;
                }
            }
            int[] lastKeys = new int[keyNo];
            int  j = 0;
            for (int i = 0; i < records[0].detectedHars.length; i++) {
                if(records[0].detectedHars[i]>0){
                    lastKeys[j++] = (i+1);
                }
            }
            return lastKeys;
        }
    }
    public float[] getLastDetectedVals(){
        TxCore.JTXInsDetectedRecord[] records = TxCorePipe.txCore.getInsDetectRecords(TxCorePipe.txCore.TxGetInsInfo());
        if(records.length==0) {
            return new float[0];
        }
        else{
            // Same filter and order as getLastDetectedKeys, so vals[j] belongs to keys[j]. The
            // example {0,2,0,4} gives {detectedDevs[1], detectedDevs[3]}.
            int keyNo = 0;
            for(int i=0;i<records[0].detectedHars.length;i++){
                if(records[0].detectedHars[i]>0){
                    keyNo++;
                }
            }
            float[] lastVals = new float[keyNo];
            int  j = 0;
            for(int i=0;i<records[0].detectedHars.length;i++){
                if(records[0].detectedHars[i]>0){
                    lastVals[j++] = records[0].detectedDevs[i];
                }
            }
            return lastVals;
        }
    }
    public boolean hasLastDetectedRecord(){
        TxCore.JTXInsDetectedRecord[] records = TxCorePipe.txCore.getInsDetectRecords(TxCorePipe.txCore.TxGetInsInfo());
        return records.length>0;
    }

    /**
     * 回填已检测到的调律点为有效检测记录。
     */
    public void saveDetectedRecord(){
        // The old records are deleted before the current one is added; reversing the order would
        // delete the record just added.
        TxCore.JTXInsDetectedRecord[] records = TxCorePipe.txCore.getInsDetectRecords(TxCorePipe.txCore.TxGetInsInfo());
        for(TxCore.JTXInsDetectedRecord record_i : records){
            TxCorePipe.txCore.deleteInsDetectRecord(record_i);
        }
        TxCorePipe.txCore.addInsCurDetectRecord();
    }

    public boolean isDetected(int key){
        // A linear search through the engine's current detected key list, with keys compared
        // exactly as given.
        int[] hars = getDetectedKeyList();
        boolean isDetected = false;
        for(int i=0;i<hars.length;i++){
            if(hars[i]==key) {
                isDetected = true;
                break;
            }
        }
        return  isDetected;
    }

    //获取当前音准偏移
    public float getPitchDeviation(int key){
        float deviation = 0;
        float[] vals = getDetectedValList();
        int[] hars = getDetectedKeyList();
        // Assumes the key and value lists are parallel. An undetected key returns 0, which cannot
        // be told apart from a measured deviation of 0.
        for(int i=0;i<hars.length;i++){
            if(key==hars[i]) {
                deviation = vals[i];
                break;
            }
        }
        return deviation;
    }

    //获取相对音准偏移
    public float[] getRelativePitchDeviction(int key){
        // The key is narrowed to short, as the engine call requires.
        return TxCorePipe.txCore.TxGetInsDetectedDeviation((short) key);
    }

    /**
     * 返回钢琴当前整体音高修正值。
     */
    public float getPianoWholeOffset(){
        return TxCorePipe.txCore.getInsPitchOffset();
    }

    /**
     * 根据检测结果自动生成当前设计曲线。
     * @return 是否生成成功
     */
    public boolean autoDesigneCurStretch(){
        boolean result = true;
        TxCore.JInsStretch tmpStretch = TxCorePipe.txCore.TxEstimateInsStretch();
        // Only -1 and 1 are rejected; 0 and any other estimate code overwrite the working curve.
        if(tmpStretch.estimatedResult==-1 || tmpStretch.estimatedResult==1){
            result = false;
        }
        else
        {
            /*可直接更新当前设计曲线*/
            System.arraycopy(tmpStretch.stretchHars, 0, gCurStretch.stretchHars, 0, tmpStretch.stretchHars.length);
            // Copies use the estimate's array lengths, so gCurStretch's arrays must be at least
            // that long. The snapshot is left alone, so saveStretch still sees the change.
            System.arraycopy(tmpStretch.stretchVals, 0, gCurStretch.stretchVals, 0, tmpStretch.stretchVals.length);
            gCurStretch.stretchName = mActivityContext.getString(R.string.new_curve_name);
        }
        return result;
    }
    /**
     * 调整指定键的曲线值。
     * @param key 键号
     * @param increase 调整量
     * @param flatLowHigh 首尾键是否带动相邻区段一起调整
     */
    public void modifyStretchKey(short key,float increase,boolean flatLowHigh){
        short leftRange = 0;
        short rightRange = 0;
        // Keys outside 1..string count are ignored. Otherwise both ranges default to 0, so only
        // the key itself is passed on.
        if(key<=0 ||key>TxCorePipe.txCore.TxGetInsStringCount()){
            return;
        }
        else if(key==1 && flatLowHigh==true){
            // With flatLowHigh, key 1 passes a right range of 32 and the last key passes a left
            // range of 24. On an 88-string piano, for example, key 88 gets a left range of 24.
            rightRange = 32;
        }
        else if((key==TxCorePipe.txCore.TxGetInsStringCount()) && flatLowHigh==true){
            leftRange = 24;
        }
        gCurStretch = TxCorePipe.txCore.TxAdjustStretch(gCurStretch,increase,key,leftRange,rightRange);
    }

    /**
     * Limits cover only the first 40 keys (max) and the first 24 keys (min), indexed by key-1.
     */
    private static final int[] StringMaxHarTable = {6,6,6,6,6,6,6,6,
                                              5,5,5,5,5,5,5,5,
                                              4,4,4,4,4,4,4,4,
                                              3,3,3,3,3,3,3,3,
                                              2,2,2,2,2,2,2,2};// 钢琴第n键最大泛音次数
    private static final int[] StringMinHarTable = {4,4,4,4,
                                              3,3,3,3,3,3,3,3,
                                              2,2,2,2,2,2,2,2,
                                              2,2,2,2};// 钢琴第n键最小泛音次数
    /**
     * 调整指定键使用的泛音次数。
     * @param isIncrease 增加或减少
     * @param key 键号
     */
    public void modifyStretchHar(boolean isIncrease,int key){
        if(key>0 && key<=TxCorePipe.txCore.TxGetInsStringCount()) {
            short hars = gCurStretch.stretchHars[key-1];
            if(isIncrease==true){
                hars++;
            }
            else{
                hars--;
            }
            // A step that leaves 0..8 is dropped. Otherwise the maximum caps the value, then the
            // minimum raises it. For example, key 3 at 6 increased to 7 is capped to 6. Key 30 at
            // 2 decreased to 1 stays 1, since no minimum applies past key 24. Any key past 40
            // becomes 1.
            if(hars>=0 && hars<=8){
                short newHars = 1;//超出最大值表的键固定为1
                if(key <= StringMaxHarTable.length){
                    newHars = hars > StringMaxHarTable[key-1] ? (short) StringMaxHarTable[key-1] : hars;
                }
                if(key <= StringMinHarTable.length && newHars < StringMinHarTable[key-1]){
                    newHars = (short) StringMinHarTable[key-1];
                }
                gCurStretch.stretchHars[key - 1] = newHars;
            }
        }
    }
    /**
     * Keys outside 1..string count report 1 rather than failing.
     */
    public int getStretchHarmonic(int key){
        if(key>0 && key<=TxCorePipe.txCore.TxGetInsStringCount()) {
            return gCurStretch.stretchHars[key-1];
        }
        else
            return 1;
    }

    /**
     * 调整完毕后，更新调律曲线
     */
    public int saveStretch(){
        // In show-detect-result mode none of the branches run and 0 is returned without saving.
        int result = 0;
        if(_stretchEditMode==editStretchFromDetectCurve){
            int[] taskResult = TxCorePipe.txCore.addStretch(gCurStretch);
            // addStretch result 1 keeps the curve but takes the name the engine assigned. Results
            // 0 and 1 then refresh the snapshot and enable the curve on the piano if
            // TxSetInsStretch accepts it.
            if(taskResult[0] == 1){
                gCurStretch.stretchName = TxCorePipe.txCore.TxGetInsStretchName();
            }
            result = taskResult[0];
            if(taskResult[0] == 0 || taskResult[0]== 1) {
                gOrgStretch = new TxCore.JInsStretch(gCurStretch);
                if(TxCorePipe.txCore.TxSetInsStretch(gCurStretch)==true)
                    TxCorePipe.txCore.TxEnableInsStretch(true);
            }
        }
        else if(_stretchEditMode==editStretchForEditCurve){
            // The stored curve is updated against the snapshot first; only 0 goes on to the piano.
            // Codes other than 0 and 1 are logged and returned.
            result = TxCorePipe.txCore.updateStretch(gCurStretch,gOrgStretch);
            if(result==0){
                result = _modifyCurPianoStretch();//更新到钢琴
            }
            else if(result!=1){
                Log.i(TAG,"保存调律曲线错误，code="+result+"原曲线："+gOrgStretch.stretchName+"现曲线："+gCurStretch.stretchName);
            }
        }
        else if(_stretchEditMode==editStretchFromCurveSelectView){
            result = TxCorePipe.txCore.updateStretch(gCurStretch,gOrgStretch);
            if(result==0){
                // Compares the pre-update snapshot with the piano's current curve. Only when they
                // match is the piano updated; otherwise just the snapshot is refreshed.
                TxCore.JInsStretch tmpStretch = TxCorePipe.txCore.TxGetInsStretch(false);
                if(TxCorePipe.txCore.isSameStretch(gOrgStretch,tmpStretch)==false){//更新后原曲线不是当前曲线
                    gOrgStretch = new TxCore.JInsStretch(gCurStretch);

                }
                else{//更新后原曲线是当前曲线
                    result = _modifyCurPianoStretch();//更新到钢琴
                }
            }
        }
        return result;
    }

    /**
     * 把当前调律曲线更新到钢琴。
     */
    public int _modifyCurPianoStretch(){
        // 0 refreshes the snapshot, 1 passes through unchanged, and every other code collapses to
        // -1.
        int result = TxCorePipe.txCore.updateInsStretch(gCurStretch);
        if(result==0){
            gOrgStretch = new TxCore.JInsStretch(gCurStretch);
        }
        else if(result!=1){
            result = -1;
        }
        return result;
    }

    /**
     * 队列已检测值重置，并重置到数据库
     */
    public void resetDetect(){
        // Outside show-detect-result mode, this also clears every string's detection, disables the
        // stretch and zeroes its time. The record reset and the instrument write happen in every
        // mode.
        if(this._stretchEditMode !=editStretchForShowDetectResult){
            TxCorePipe.txCore.TxResetIHAllStrings();
            TxCorePipe.txCore.TxEnableInsStretch(false);
            TxCorePipe.txCore.setInsStretchTime(0);
        }
        TxCorePipe.txCore.TxResetDetectRecord((short)(0));//无论编辑模式都重置
        TxCorePipe.txCore.updateInstrument(TxCorePipe.txCore.TxGetInsInfo(),null,false);

    }

    /**
     * 禁用当前调律曲线
     */
    public void deselectStretch(){
        // Turning the stretch off is written to the instrument at once through updateInstrument.
        TxCorePipe.txCore.TxEnableInsStretch(false);
        TxCorePipe.txCore.updateInstrument(TxCorePipe.txCore.TxGetInsInfo(),null,false);
    }

    public int getNextDetectedKey(boolean up,int currentKey){
        return  TxCorePipe.txCore.getNextDetectedKey(up, currentKey);
    }
    public TuningCurveKeyItem[] getCurveKeyItemList(){
        // Each of the 76 keys becomes one item. An item is selected when it appears in the saved
        // or default keys, and definitive when it is in the fixed list, which also appends the
        // must_select suffix to its text.
        int[] entireKeys = getEntireTuningCurveKeys();
        int[] selectedKeys = getDefaultTuningCurveKeys();
        int[] definitiveKeys = getDefinitiveTuningCurveKeys();
        int nSize = entireKeys.length;
        TuningCurveKeyItem[] itemList = new TuningCurveKeyItem[nSize];
        for (int i=0;i< nSize; i++){
            TuningCurveKeyItem tmpItem = new TuningCurveKeyItem();
            int iKeyIndex = entireKeys[i];
            tmpItem.keyIndex = iKeyIndex;
            tmpItem.keyText = mActivityContext.getString(R.string.key_,iKeyIndex);
            for(int selected : selectedKeys){
                if(selected == iKeyIndex){
                    tmpItem.selected = true;
                }
            }
            for(int must : definitiveKeys){
                if(must == iKeyIndex){
                    tmpItem.definitive = true;
                    tmpItem.keyText += WelcomeHelper.mApplication.getString(R.string.must_select);
                }
            }
            itemList[i] = tmpItem;
        }
        return itemList;
    }

    /**
     * 获取默认调律曲线点，如果默认选中没有设置，则是当前钢琴调音曲线点。
     */
    public static int[] getDefaultTuningCurveKeys(){
        // The file name and the key are the same constant. A stored set comes from a HashSet, so
        // the order of the returned keys is not defined.
        Set<String> defaultKeys = WelcomeHelper.getMyPreferences(TuningCurveChartHelper.default_tuning_curve_keys).getStringSet(default_tuning_curve_keys, null);
        if(defaultKeys != null){
            int[] selectedKeyIndex = new int[defaultKeys.size()];
            int i = 0;
            for(String aKey : defaultKeys){
                selectedKeyIndex[i] = Integer.parseInt(aKey);
                i++;
            }
            return selectedKeyIndex;
        }
        else{
            int[] pianoOverKeys = TuningCurveChartHelper.getPianoTuningCurveKeys();
            Log.i(TAG, "钢琴目前检测调律曲线键=" + pianoOverKeys.length);

            // Counts the keys at or below 64 and keeps that many leading entries. For example,
            // {16,28,40,52,64,76} counts 5 and returns {16,28,40,52,64}.
            int questionKeys = 0;
            for (int iKey : pianoOverKeys) {
                if (iKey <= 64) questionKeys += 1;
            }//符合条件的键数
            return Arrays.copyOf(pianoOverKeys, questionKeys);
        }
    }

    public static boolean setDefaultTuningCurveKeys(int[] keys){
        SharedPreferences.Editor my_preferences = WelcomeHelper.getMyPreferences(TuningCurveChartHelper.default_tuning_curve_keys).edit();
        Set<String> defaultKeys = new HashSet<>();
        for(int key_i : keys){
            defaultKeys.add(String.valueOf(key_i));
        }
        my_preferences.putStringSet(default_tuning_curve_keys, defaultKeys);
        // apply() writes in the background, and the method reports true whatever happens.
        my_preferences.apply();

        return true;
    }

    /**
     * 获取钢琴目前检测调律曲线点。
     */
    public static int[] getPianoTuningCurveKeys(){
        return TxCorePipe.txCore.getPianoTuningCurveKeys();
    }

    /**
     * 设置钢琴目前检测调律曲线点。
     * @param keys 不可为空
     */
    public static boolean setPianoTuningCurveKeys(int[] keys){
        boolean result = false;
        // An empty array gives false without calling the engine. Otherwise the result is true only
        // when the engine returns 0, and each key is narrowed to short.
        if(keys.length>0) {
            short[] stringTable = new short[keys.length];
            for (int i = 0; i < keys.length; i++) {
                stringTable[i] = (short) keys[i];
            }
            if(TxCorePipe.txCore.TxSetIHDetectStringTable(stringTable)==0){
                result = true;
            }
        }
        return result;
    }

    public static int[] getDefinitiveTuningCurveKeys(){
        // A new array is built on every call, so callers may change it.
        int[] definitiveKeys = {16, 28, 40, 52, 64};
        Log.i(TAG, "钢琴必须检测调律曲线键=" + definitiveKeys.length);
        return definitiveKeys;
    }

    public static int[] getEntireTuningCurveKeys(){
        // 88-12 gives 76 entries holding keys 1..76.
        int[] entireKeys = new int[88-12];
        for(int i =0;i<entireKeys.length;i++){
            entireKeys[i] = i+1;
        }
        return entireKeys;
    }
    public String[] getEntireTuningCurveKeysLabels(){
        int[] entireKeys = TuningCurveChartHelper.getEntireTuningCurveKeys();
        String[] strList = new String[entireKeys.length];
        for(int i=0; i<entireKeys.length; i++){

            String keyStr = txPipe.getKeyNoteName(entireKeys[i]);
            // Each label is the 1-based key number, a space and its note name from txPipe.
            strList[i] = String.format("%d %s", i+1,keyStr);
        }
        return strList;
    }

    /**
     * 重置调律曲线相应键的检测值
     * @param keyList 检测键列表中的下标
     */
    public void resetTuningCurveDetectedKeys(int[] keyList){
        // keyList holds positions in the piano's detect key list, not key numbers. For example, a
        // list of {16,28,40} with keyList {0,2} resets strings 16 and 40. The length check does
        // not bound each position.
        int[] overKeyList = TuningCurveChartHelper.getPianoTuningCurveKeys();
        if(keyList.length> overKeyList.length)
            return;
        for(int key_i : keyList){
            short strNo = (short)overKeyList[key_i];
            TxCorePipe.txCore.TxResetStringIH(strNo);
            TxCorePipe.txCore.TxResetDetectRecord(strNo);
        }
        TxCorePipe.txCore.updateInstrument(TxCorePipe.txCore.TxGetInsInfo(),null,false);
    }

    public String getNoteName(int currentKey) {
        return txPipe.getKeyNoteName(currentKey);
    }

    public int getStretchEditMode(){
        return _stretchEditMode;
    }

    /**
     * Unlike setStretchEditMode, this changes only the mode and leaves gCurStretch and gOrgStretch
     * as they are.
     */
    public void changeStretchEditMode(int mode){
        _stretchEditMode = mode;
    }

    /**
     * One row of the key picker built by getCurveKeyItemList; keyIndex is package-private, while
     * the other fields are public.
     */
    public static final class TuningCurveKeyItem{
        int keyIndex = 0;
        public String keyText = "";
        public boolean selected = false;
        public boolean definitive = false;
    }

}
