/*
 * Keeps a filtered and reordered list of tuning curves (stretches) read from the TxCore engine,
 * tracks which entry is selected, and builds display rows for them. initStretchList or
 * setDefaultStretchList must run first: they reset the filters, set keyWord to an empty string
 * (resetStretchList reads its length) and load every owner record. setStretchList and
 * resetStretchList rebuild gStretchList through _setStretchList, which puts the current piano's
 * curves first and fixes curStretchIndex. getStretchItems turns the list into rows at the same
 * positions, so an index from the list view can be passed to setCurStretch. deleteCurStretch and
 * selectStretch change the engine's data, and only deleteCurStretch reloads the list itself.
 */
package com.lanririx.pianotunerpro;

import android.util.Log;

import com.lanririx.txcorelib.TxCore;

import java.util.ArrayList;
import java.util.Collections;

public class TuningCurveListHelper {
    private final static String TAG = "调律曲线列表：";

    /**
     * The keyword and the three same-as-current-piano flags are stored by setStretchList and read
     * again by resetStretchList. keyWord is null until initStretchList or setStretchList sets it.
     */
    public String keyWord;
    private boolean sameBrand;
    private boolean sameModel;
    private boolean samePid;
    // stretch 的index
    public int curStretchIndex;
    /**
     * Read from PianoSettingsHelper in initStretchList. A value of 1 makes getStretchItems join
     * owner first and last names with no space; any other value joins them with one space.
     */
    private int languageID = 1;
    /**
     * The filtered curves in display order. curStretchIndex and the rows from getStretchItems both
     * index this list.
     */
    ArrayList<TxCore.JInsStretch> gStretchList = new ArrayList<>();
    /**
     * Every owner record, loaded by initStretchList with empty filters and matched to curves by
     * brand, model and PID in getStretchItems.
     */
    ArrayList<TxCore.JTxInsOwnerInfo> gssOwnerList = new ArrayList<>();

    public TuningCurveListHelper() {
    }

    public void initStretchList() {
        samePid = false;
        sameModel = false;
        sameBrand = false;
        keyWord = "";
        // -1 tells _setStretchList that this is a first load, so it selects the curve in use or
        // the first one.
        curStretchIndex = -1;
        languageID = PianoSettingsHelper.getLanguageID();
        resetStretchList();

        // Empty strings for all four filters fetch the whole owner list. It is loaded only here,
        // so owners added later are not seen until the next initStretchList.
        TxCore.JTxInsOwnerInfo[] insOwnerInfos = TxCorePipe.txCore.getInsOwnerList("","","","");
        gssOwnerList.clear();
        Collections.addAll(gssOwnerList, insOwnerInfos);
        Log.i(TAG, "全部owner=" + gssOwnerList.size());
    }

    /**
     * Queries the engine with the chosen filters, where a false flag or an empty keyword becomes
     * null, then reorders the list and fixes curStretchIndex. Returns the number of curves found,
     * or 0 when it stops early on a stale index.
     */
    private int _setStretchList(boolean stretchSameBrand, boolean stretchSameModel, boolean stretchSamePid, String keywords) {
        TxCore.JTxInsInfo curInsInfo = TxCorePipe.txCore.TxGetInsInfo();
        String brand = stretchSameBrand ? curInsInfo._szInsBrand : null;
        String model = stretchSameModel ? curInsInfo._szInsModel : null;
        String pid = stretchSamePid ? curInsInfo._szPID: null;
        // A null keywords throws here, so callers pass an empty string when they want no keyword
        // filter.
        String kw = keywords.length() == 0 ? null : keywords;

        // 保护index值，防止跟数组长度冲突
        if (curStretchIndex >= 0 && curStretchIndex >= gStretchList.size()){
            // An index past the end of the list as it stands before the reload is dropped to -1,
            // and the method returns 0 without querying, leaving gStretchList as it was. The next
            // call then treats the load as a first one.
            curStretchIndex = -1;
            return 0;
        }
        TxCore.JInsStretch[] nameStretchs = TxCorePipe.txCore.getInsStretchs(
                brand , model, pid, kw, true);
        gStretchList.clear();
        Collections.addAll(gStretchList, nameStretchs);
        int totalNum = nameStretchs.length;
        Log.i(TAG, "调律曲线数量=" + gStretchList.size());

        // 筛选出与当前钢琴一致的曲线放到Stretchlist的最前面
        ArrayList<Integer> ll = new ArrayList<>();
        // Collects, in ascending order, the positions of the curves that belong to the current
        // piano.
        for(int i=0;i<gStretchList.size();i++) {
            if(TxCorePipe.txCore.isSameInsStretch(curInsInfo, gStretchList.get(i)))
                ll.add(i);
        }
        Log.i(TAG, "当前曲线数量=" + ll.size());
        // Swapping position i with the i-th match moves every match to the front in its original
        // order, because each later match lies past the slots already filled. For example, matches
        // at 2 and 5 in six items swap 0 with 2 and then 1 with 5, leaving the two matches at 0
        // and 1.
        for(int i=0;i<ll.size();i++)    // 调整当前钢琴的曲线置顶
            Collections.swap(gStretchList, i, ll.get(i));

        int usedStretchIndex = -1;
        // The curve in use is looked for only on a first load with the piano set to use a curve;
        // otherwise usedStretchIndex stays -1.
        if(curStretchIndex == -1 && curInsInfo._useStretch)    // 这是初次进来的情况
        {
            TxCore.JInsStretch curStretch = TxCorePipe.txCore.TxGetInsStretch(false);
            for (int i = 0; i < ll.size(); i++) {   // 在置顶的曲线中查找正在使用的曲线，取最后一个匹配
                if (TxCorePipe.txCore.isSameStretch(curStretch, gStretchList.get(i)))
                    usedStretchIndex = i;
            }
        }

        // An index from a previous load that is still below totalNum is kept as a position. It is
        // not re-matched to the curve it pointed to before the reorder.
        if(totalNum == 0)   // 如果没有曲线，则 curindex 定义为 -1
            curStretchIndex = -1;
        else if(curStretchIndex == -1)  // 如果是第一次得到曲线列表，看看当前钢琴，如果是正在使用的曲线，更新curIndex；否则选中第1条，index=0
            curStretchIndex = Math.max(usedStretchIndex, 0);
        else if(curStretchIndex >= totalNum) // 以免应用由于某种原因没有设置好引起的意外
            curStretchIndex = 0;
        return totalNum;
    }

    // 返回内部变量 当前调律曲线对象
    private TxCore.JInsStretch _getCurStretch() {
        // Null when nothing is selected (-1) or when the index is past the list.
        if (curStretchIndex < 0 || curStretchIndex >= gStretchList.size()) return null;
        return gStretchList.get(curStretchIndex);
    }

    // 是否是 当前钢琴的 stretch
    private boolean _isInsModelStretch(TxCore.JInsStretch stretch) {
        TxCore.JTxInsInfo insInfo = TxCorePipe.txCore.TxGetInsInfo();
        return TxCorePipe.txCore.isSameInsStretch(insInfo, stretch);
    }

    // 按给定的筛选条件，设置 stretchlist
    public void setStretchList(boolean stretchSameBrand, boolean stretchSameModel,
            boolean stretchSamePid, String keywords) {
        // The filters are stored first so that a later resetStretchList, after adding or deleting
        // a curve, repeats the same query. The selected index is kept while it stays in range.
        this.sameBrand = stretchSameBrand;
        this.sameModel = stretchSameModel;
        this.samePid = stretchSamePid;
        this.keyWord = keywords;
        _setStretchList(sameBrand, sameModel, samePid, keyWord);
    }

    // 调律曲线列表项，含调律曲线的联系人
    public final static class StretchListItem {
        /**
         * Every field starts empty, so rows for the current piano can leave model and PID blank.
         */
        public String stretchName="", stretchComment="", insBrand="", insModel="", insPid="", insContact="";
    }

    /**
     * Builds one row per entry of gStretchList, at the same index. The current piano's curves show
     * *** with no model or PID, plus a check mark on the curve whose name matches the one the
     * piano uses. Other curves show brand and model joined in insBrand and the PID after SN:. The
     * contact comes from the first owner record with the same key.
     */
    public StretchListItem[] getStretchItems() {
        TxCore.JTxInsInfo curInsInfo = TxCorePipe.txCore.TxGetInsInfo();
        // The piano identity is brand, model and PID joined by line breaks, which the one-line
        // fields can not hold, so two pianos can not join to the same key. The same key is built
        // for owners and list items below, so all three must be built in the same way.
        String cRecordUD = curInsInfo._szInsBrand + "\n" + curInsInfo._szInsModel + "\n" + curInsInfo._szPID;
        TxCore.JInsStretch curInsStretch = TxCorePipe.txCore.TxGetInsStretch(false);

        int ownerCount = gssOwnerList.size();
        // Owner keys are built once, so each curve is compared against ready strings instead of
        // rebuilding them for every curve.
        String[] ownerRecordUDs = new String[ownerCount];
        for (int i = 0; i < gssOwnerList.size(); i++)
            ownerRecordUDs[i] = gssOwnerList.get(i)._szInsBrand + "\n" + gssOwnerList.get(i)._szInsModel + "\n" + gssOwnerList.get(i)._szPID;

        StretchListItem[] listItems = new StretchListItem[gStretchList.size()];

        boolean isCurUsingStretch = TxCorePipe.txCore.TxIsInsUseStretch();
        for (int i=0; i<gStretchList.size(); i++) {
            StretchListItem stretchListItem = new StretchListItem();

            TxCore.JInsStretch item = gStretchList.get(i);
            String itemRecordUD = item._szInsBrand + "\n" + item._szInsModel + "\n" + item._szPID;
            if (cRecordUD.equals(itemRecordUD)) {    //如果是当前的
            stretchListItem.insBrand = "***";
            stretchListItem.insModel = "";
            stretchListItem.insPid = "";
            // curInsStretch is read only when the piano uses a curve.
            if (isCurUsingStretch == true && item.stretchName.equals(curInsStretch.stretchName))
                stretchListItem.insBrand += "(\u2713)";
            }
            else  {
                // insModel stays empty for these rows because the model is already part of
                // insBrand, which the adapter joins with insModel.
                if(!item._szInsModel.isEmpty())
                    stretchListItem.insBrand = item._szInsBrand + " " + item._szInsModel;
                else
                    stretchListItem.insBrand = item._szInsBrand;
                stretchListItem.insPid = "SN:" + item._szPID;
            }
            stretchListItem.stretchName = item.stretchName;
            stretchListItem.stretchComment = item.stretchComment;

            for (int j=0; j<ownerCount; j++) {
                if (ownerRecordUDs[j].equals(itemRecordUD)) {
                    if (languageID == 1) stretchListItem.insContact =
                            gssOwnerList.get(j).FirstName + gssOwnerList.get(j).LastName;
                    else stretchListItem.insContact = gssOwnerList.get(j).FirstName +
                                " " + gssOwnerList.get(j).LastName;
                    // Setting j to ownerCount ends the search at the first owner with a matching
                    // key. With no match, insContact stays empty.
                    j = ownerCount;
                }
            }
            listItems[i] = stretchListItem;
        }

        return listItems;
    }

    // 返回内部变量 当前调律曲线索引
    public int getCurStretchIndex() {
        return curStretchIndex;
    }

    // 获取所有调律曲线的数量，
    public static int getStretchEntityCount() {
        // No filters are applied, so the count covers every curve whatever the current piano or
        // keyword. A null array from the engine counts as zero.
        TxCore.JInsStretch[] nameStretchs = TxCorePipe.txCore.getInsStretchs(null,
                null, null, null, false);
        return nameStretchs == null ? 0 : nameStretchs.length;
    }

    // 新建、删除调律曲线后，要重新刷新Stretchlist
    public void resetStretchList() {
        // Reruns the query with the stored filters. keyWord must already be set by initStretchList
        // or setStretchList.
        _setStretchList(sameBrand, sameModel, samePid, keyWord);
    }

    // 按当前钢琴选择默认的筛选条件，设置list。
    public void setDefaultStretchList() {
        // Loads the full list with every filter off, and the loop below then inspects that list.
        initStretchList();

        int totalNum = gStretchList.size();
        if (totalNum == 0) {
            return;
        }

        TxCore.JTxInsInfo curInsInfo = TxCorePipe.txCore.TxGetInsInfo();
        TxCore.JInsStretch curStretch = TxCorePipe.txCore.TxGetInsStretch(false);
        if (curInsInfo._useStretch == false){   // 未使用调律曲线时，用当前钢琴的品牌型号
            curStretch._szInsBrand = curInsInfo._szInsBrand;
            curStretch._szInsModel = curInsInfo._szInsModel;
        }

        boolean stretchSameBrand = false, stretchSameModel = false, stretchSamePid = false;
        for(int i=0;i < totalNum;i++) {
            if (TxCorePipe.txCore.isSameInsStretch(curInsInfo, gStretchList.get(i))){
                stretchSamePid = true;
            }
            // Each curve's name and PID are written into the object the engine returned before
            // comparing. Name and PID are then equal on both sides, so they cannot be what makes
            // isSameStretch fail.
            curStretch.stretchName = gStretchList.get(i).stretchName;
            curStretch._szPID = gStretchList.get(i)._szPID;
            if (TxCorePipe.txCore.isSameStretch(curStretch, gStretchList.get(i))){
                stretchSameModel = true;
            }
        }
        // The flags are widened. A curve for this exact piano turns on the brand, model and PID
        // filters; a model match alone turns on brand and model; with neither, all stay off and
        // the full list remains.
        if (stretchSamePid == true) {
            stretchSameBrand = true;
            stretchSameModel = true;
        }
        else if (stretchSameModel == true) {
            stretchSameBrand = true;
            stretchSamePid = false;
        }

        curStretchIndex = -1;
        // The chosen flags go only to this query and are not stored in the fields, which
        // initStretchList cleared. A later resetStretchList therefore queries with every filter
        // off.
        _setStretchList(stretchSameBrand, stretchSameModel, stretchSamePid, "");
        Log.i(TAG, "全部调律曲线数量=" + gStretchList.size());
    }

    //  删除当前曲线的接口。删除之后，刷新list，index设置到 oldcurIndex处，如果list的尺寸不够，index = 容器Size - 1。
    public int deleteCurStretch() {
        // When the selected curve is the one the piano is using, the current index is returned
        // unchanged.
        if (isCurPianoUsedStretch()) {
            // 正在使用的曲线不删除，此处是保险处理
            return curStretchIndex;
        }

        TxCore.JInsStretch curStretch = _getCurStretch();

        // 旧的曲线索引oldcurIndex
        int oldcurIndex = -2;
        // The last curve equal to the selected one gives the old position. -2 marks not found, and
        // the same -2 is returned when the curve does not belong to the current piano.
        for (int i=0; i<gStretchList.size(); i++) {
            if (TxCorePipe.txCore.isSameStretch(gStretchList.get(i), curStretch)) oldcurIndex = i;
        }
        if(oldcurIndex == -2) return -2;    // when the list is empty, normally不会执行到这里。

        // 如果没有钢琴型号或者PID关联，不删除
        if (_isInsModelStretch(curStretch) == false)
            return -2;

        // On a failed delete the list is not reloaded, but the old position is still returned.
        // With the last of three curves at index 2, the reload leaves two curves and the index
        // drops to 1. An emptied list gives -1, which setCurStretch rejects with false.
        if (TxCorePipe.txCore.deleteStretch(curStretch)) {
            resetStretchList();
            if(oldcurIndex >= gStretchList.size())
                oldcurIndex = gStretchList.size() -1;
            setCurStretch(oldcurIndex);
        }
        return oldcurIndex;
    }

    // 设置全局变量 当前调律曲线索引，- 外部以索引的方式来设置，如开始时，根据是否使用调律曲线，给索引
    public boolean setCurStretch(int index) {
        // An index of -1 selects 0 and then, if the piano uses a curve, the last list entry equal
        // to that curve; true is returned only when such an entry is found. An out-of-range index
        // returns false and leaves curStretchIndex alone.
        boolean curSet = false;
        boolean isCurUsingStretch = TxCorePipe.txCore.TxIsInsUseStretch();
        TxCore.JInsStretch curStretch = TxCorePipe.txCore.TxGetInsStretch(false);

        // An empty list returns false before any change, so curStretchIndex keeps its old value.
        if (gStretchList.size() == 0) {
            return false;
        }
        else if (index == -1) { // 这是初次进来的情况
            curStretchIndex = 0;    // 初次进来。
            if (isCurUsingStretch) {
                for (int i=0; i<gStretchList.size(); i++) {
                    if (TxCorePipe.txCore.isSameStretch(curStretch, gStretchList.get(i))) {
                        curStretchIndex = i;
                        curSet = true;
                    }
                }
            }
        }
        else if(index >= gStretchList.size() || index <0){
            curSet = false;
        }
        else{
            curStretchIndex = index;
            curSet = true;
        }

        return curSet;
    }

    public TxCore.JInsStretch getCurStretchModel() {
        return _getCurStretch();
    }

    public boolean isCurPianoStretch() {
        TxCore.JInsStretch curStretch = _getCurStretch();
        if (curStretch == null) return false;
        return _isInsModelStretch(curStretch);  // 判断当前曲线是否属于当前钢琴。
    }

    public boolean isCurPianoUsedStretch() {
        // 判断条件：当前钢琴PID 正在使用这条 当前PID的调律曲线。
        if (TxCorePipe.txCore.TxIsInsUseStretch() == false) return false;
        TxCore.JInsStretch curStretch = _getCurStretch();   // 当前调律曲线
        if (curStretch == null) return false;   // 没有曲线，不是；
        if (_isInsModelStretch(curStretch) == false) return false; // 不是当前钢琴的曲线，则不是；

        // Once the curve is known to belong to this piano, only its name is compared with the
        // active curve.
        return (curStretch.stretchName.equals(TxCorePipe.txCore.TxGetInsStretch(false).stretchName));
    }

    // 选择调律曲线，此选择有别于 点击setCurstretch()。
    public int selectStretch(TxCore.JInsStretch stretch) {
        // Returns 0 after making a curve of this piano the active one, and -1 when stretch is null
        // or that step fails. For a curve of another piano it returns the first value from
        // addStretch after copying the curve to this piano. The 0 is not a position in
        // gStretchList.
        if (stretch == null) return -1;
        TxCore.JTxInsInfo insInfo = TxCorePipe.txCore.TxGetInsInfo();
        // 如果曲线属于当前钢琴，只需设置并启用调律曲线；否则把曲线复制给当前钢琴。
        int newStretchIndex = -1;
        if (TxCorePipe.txCore.isSameInsStretch(insInfo, stretch)) {
            boolean curSet = _SetInsStretch(stretch);
            if (curSet)   // 返回成功
                newStretchIndex = 0;
        }
        else{
            // These writes change the passed object itself, which can be an entry of gStretchList
            // obtained from getCurStretchModel. The list is not reloaded here.
            stretch._szInsBrand = insInfo._szInsBrand;
            stretch._szInsModel = insInfo._szInsModel;
            stretch._szPID = insInfo._szPID;
            int[] indexs = TxCorePipe.txCore.addStretch(stretch); // add to db
            newStretchIndex = indexs[0];
        }

        return newStretchIndex;
    }


    private boolean _SetInsStretch(TxCore.JInsStretch txStretch) {
        boolean curSet = false;
        // An empty name switches the curve off and counts as success. Otherwise the curve is
        // enabled and the instrument record updated only when TxSetInsStretch succeeds; if it
        // fails, false is returned and nothing else is changed.
        if (txStretch.stretchName.isEmpty()) {
            TxCorePipe.txCore.TxEnableInsStretch(false);
            curSet = true;
        }
        else if (TxCorePipe.txCore.TxSetInsStretch(txStretch)) {
            TxCorePipe.txCore.TxEnableInsStretch(true);
            TxCorePipe.txCore.updateInstrument(TxCorePipe.txCore.TxGetInsInfo(), null, false);
            curSet = true;
        }
        return curSet;
    }
}
