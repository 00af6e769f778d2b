/*
 * Lists tuning curves from the helper and acts on the current one: select, rename, edit values,
 * delete and search. Each reload copies the helper's items into the list, builds a new adapter
 * with the current index, and calls showCurveDetail. showCurveDetail sets the select button's
 * visibility and the delete button's alpha by whether the curve is the one the piano uses, another
 * curve under the piano, or a library curve. Every search goes through one path: button handlers
 * set flags, _searchTuningCurve passes them to the helper, reloads and leaves search mode. Before
 * opening the rename or edit screen a flag is set, and the next onStart uses it to reset the
 * helper's list before reloading.
 */
package com.lanririx.pianotunerpro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;

import com.lanririx.txcorelib.TxCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 调律曲线列表页面。
 *
 */
public class TuningCurveListActivity extends AppCompatActivity {
    private final static String TAG = "调律曲线列表页面：";
    ImageButton closeActivityButton;
    EditText searchTuningCurveKeyWordTextField;
    Group searchTuningCurveView;
    ImageButton checkCurveButton;
    ImageButton searchCurveButton;
    Button selectCurveButton;
    ImageButton editCurveNameCommentButton;
    ImageButton removeCurveButton;
    ImageButton helpImageButton;

    /**
     * These are filter flags read by _searchTuningCurve. The preset buttons set brand, model and
     * piano id. searchKeyWord switches to a text search, which ignores all three.
     */
    boolean searchStretchByBrand = false;
    boolean searchStretchByModel = false;
    boolean searchStretchByPid = false;
    boolean searchKeyWord = false;
    /**
     * Set just before the rename or edit screen opens. onStart then resets the helper's list once
     * and clears the flag.
     */
    boolean resetTuningCurveList = false;

    ListView curveListView;

    /**
     * Holds the curve items and the current index. The select, rename, edit and delete actions all
     * read the current curve from here, not from the ListView.
     */
    TuningCurveListHelper uiSCHlp = new TuningCurveListHelper();

    /**
     * The contents are replaced on every reloadData and handed to a freshly built adapter.
     */
    private List<TuningCurveListHelper.StretchListItem> curveList = new ArrayList<TuningCurveListHelper.StretchListItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuningcurve_list);

        Objects.requireNonNull(getSupportActionBar()).hide();

        // Must run before the first reloadData in onStart reads items and the current index from
        // the helper.
        uiSCHlp.initStretchList();

        // 创建数据ListView
        curveListView = (ListView) findViewById(R.id.stretch_listview);
        curveListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        curveListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the tapped row as the helper's current curve, which the button actions
                // read later.
                uiSCHlp.setCurStretch(position);
                Log.i(TAG, "选择条目="+position+"；调律曲线序数="+uiSCHlp.getCurStretchIndex());
                TuningCurveListItemAdapter adapter = (TuningCurveListItemAdapter) curveListView.getAdapter();
                adapter.initialItem = -1;
                adapter.notifyDataSetChanged();
                //显示详情
                showCurveDetail(position);
            }

        });


        closeActivityButton = (ImageButton) findViewById(R.id.listclose_imageButton);

        helpImageButton = (ImageButton) findViewById(R.id.curvelisthelp_imageButton);

        // 取得搜索容器。
        searchTuningCurveView = (Group) findViewById(R.id.group_searchcurve);

        // 取得操作按钮。
        selectCurveButton = (Button) findViewById(R.id.selectstretch_button);
        removeCurveButton = (ImageButton) findViewById(R.id.removestretch_imageButton);
        editCurveNameCommentButton = (ImageButton) findViewById(R.id.setstretchname_imageButton);
        checkCurveButton = (ImageButton) findViewById(R.id.editstretch_imageButton);
        searchCurveButton = (ImageButton) findViewById(R.id.searchstretch_imageButton);

        searchTuningCurveKeyWordTextField = (EditText) findViewById(R.id.editText_quickSearchCurves);

        searchTuningCurveKeyWordTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Text is centered while the field is idle and start-aligned while it has focus
                // for typing.
                if (!hasFocus) {
                    Log.i(TAG, "失去焦点。");
                    searchTuningCurveKeyWordTextField.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                else {
                    Log.i(TAG, "获取焦点-用于捕获点击事件。");
                    searchTuningCurveKeyWordTextField.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                }
            }
        });
        searchTuningCurveKeyWordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Search and Done both start a keyword search. Other actions do nothing, but
                // returning true still consumes them.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    searchKeyWord = true;
                    _searchTuningCurve();
                }

                // 作用是按下ENTER键时不换行。
                return true;
            }
        });

    }
    @Override
    protected void onStart() {
        super.onStart();

        // 进入曲线界面时都是正常的曲线列表界面，非搜索显示列表界面。
        showSearchTuningCurveView(false);
        // Each time the screen shows, it starts in list mode: search panel hidden, close and help
        // buttons visible.
        _showLeftRightBarItem(true);

        // 重置列表
        if (resetTuningCurveList) {
            // 曲线有操作后，需要恢复列表。
            uiSCHlp.resetStretchList();
            // Clearing the flag right after the reset means the reset happens once per rename or
            // edit round trip, not on every later onStart.
            resetTuningCurveList = false;
        }

        // 通过导航按钮也可以从详情页面返回的列表页面，这里一定要从新显示一次的。
        reloadData();
    }
    private boolean _isSearchCurve() {
        // The search panel's visibility is the only record of search mode; no separate flag is
        // kept.
        return searchTuningCurveView.getVisibility() == View.VISIBLE;
    }
    public void pressCloseActivity(View view) {
        // Close first leaves search mode if the panel is shown, and finishes the activity only
        // when the plain list is showing.
        if (_isSearchCurve()) {
            // 搜索界面显示时，先关闭搜索界面。
            showSearchTuningCurveView(false);
            return;

        }
        else {
            // 不是展示的搜索界面时，执行关闭处理。
            finish();
        }

    }

    private void reloadData() {
        // Clearing first means a shorter result, after a delete or a search, leaves no stale rows
        // behind.
        curveList.clear();
        // 从模型取得曲线列表。
        TuningCurveListHelper.StretchListItem[] stretchItems = uiSCHlp.getStretchItems();
        Collections.addAll(curveList, stretchItems);
        int selectedStretchIndex = uiSCHlp.getCurStretchIndex();

        Log.i(TAG, "曲线数量="+curveList.size());

        // A new adapter is built on every reload so the rows get the helper's current index.
        TuningCurveListItemAdapter adapter = new TuningCurveListItemAdapter(this, R.layout.layout_tuningcurve_list_item, curveList, selectedStretchIndex);
        curveListView.setAdapter(adapter);
        // -1 means no current curve (pressSelectButton returns early on it), so scrolling is
        // skipped.
        if (selectedStretchIndex >=0 ) {
            curveListView.setSelection(selectedStretchIndex);
        }

        // 调用详情防止前期第一个被选中是空的。
        showCurveDetail(uiSCHlp.curStretchIndex);

    }
    private void showSearchTuningCurveView(boolean show) {
        if (show) {
            searchTuningCurveView.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE hides the panel but keeps its space in the layout.
            searchTuningCurveView.setVisibility(View.INVISIBLE);
        }
        // The group hands its visibility to the panel in the layout pass (ConstraintLayout 1.1.3).
        searchTuningCurveView.requestLayout();
    }
    private void _showLeftRightBarItem(boolean show) {
        if (show) {
            findViewById(R.id.listclose_imageButton).setVisibility(View.VISIBLE);
            findViewById(R.id.curvelisthelp_imageButton).setVisibility(View.VISIBLE);
        }
        else {
            // Hidden while searching; INVISIBLE keeps their space so the bar does not shift.
            findViewById(R.id.listclose_imageButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.curvelisthelp_imageButton).setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("WrongConstant")
    private void _searchTuningCurve() {
        // 隐藏键盘并清除焦点
        searchTuningCurveKeyWordTextField.clearFocus();

        // Hides the keyboard after focus is cleared. If the service is null, the step is skipped.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // 当输入框失去焦点时，隐藏键盘
            imm.hideSoftInputFromWindow(searchTuningCurveKeyWordTextField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Local copies let a keyword search clear the filters for this call without changing the
        // preset choice saved in the fields.
        boolean _searchStretchByBrand = searchStretchByBrand;
        boolean _searchStretchByModel = searchStretchByModel;
        boolean _searchStretchByPid   = searchStretchByPid;
        String  _szWord = "";
        if (searchKeyWord) {
            // 取得搜索的文字关键词。
            _szWord = searchTuningCurveKeyWordTextField.getText().toString();
            // An empty keyword returns before anything changes. The panel stays open and the list
            // stays as it was.
            if (_szWord.length() == 0) {
                return;
            }

            // A keyword search drops the brand, model and piano id filters.
            _searchStretchByBrand = _searchStretchByModel = _searchStretchByPid = false;
        }

        // The same-piano button passes true, true, true and an empty word. A keyword "abc" passes
        // false, false, false and "abc". Show all passes false, false, false and an empty word.
        uiSCHlp.setStretchList(_searchStretchByBrand, _searchStretchByModel, _searchStretchByPid, _szWord);
        // 调用详情防止前期第一个被选中是空的。
        reloadData();

        // 退出搜索界面。
        showSearchTuningCurveView(false);

        // 恢复导航条。
        _showLeftRightBarItem(true);

    }
    public void pressEditCurveNameAndCommentButton(View view) {
        // Four slots in order: brand, model, piano id, curve name. The array is replaced with null
        // when the current curve is the one the piano uses.
        String[] selectedCurveKeyStrings ={"", "", "", ""};

        // 取得当前的曲线。
        TxCore.JInsStretch curStretchModel = uiSCHlp.getCurStretchModel();
        // There is no current curve model, so the error is shown with its own suffix and no screen
        // opens.
        if (curStretchModel == null) {
            Toast hint = Toast.makeText(this, this.getString(R.string.app_error) + "102", Toast.LENGTH_LONG);
            hint.setGravity(Gravity.CENTER, 0, 0);
            hint.show();

            return;
        }

        // 如果是钢琴当前选用的拉伸曲线，将曲线键值指定为空。
        if (uiSCHlp.isCurPianoUsedStretch()) {
            selectedCurveKeyStrings = null;
        }
        else {
            selectedCurveKeyStrings[0] = curStretchModel._szInsBrand;
            selectedCurveKeyStrings[1] = curStretchModel._szInsModel;
            selectedCurveKeyStrings[2] = curStretchModel._szPID;
            selectedCurveKeyStrings[3] = curStretchModel.stretchName;
        }


        // 设置重置列表。
        resetTuningCurveList = true;
        // Sends the same entry-type constant as the edit path, together with the key array, which
        // may be null.
        Intent intentToEditCurveNameAndCommentMessage = new Intent(TuningCurveListActivity.this , EditCurveNameCommentActivity.class);
        intentToEditCurveNameAndCommentMessage.putExtra("EditCurveNameCommentActivity Type", TuningCurveChartHelper.editStretchFromCurveSelectView);
        intentToEditCurveNameAndCommentMessage.putExtra("EditCurveNameCommentActivity Stretch Key Strings", selectedCurveKeyStrings);

        startActivity(intentToEditCurveNameAndCommentMessage);
    }

    // 编辑調律曲線。
    public void pressEditTuningCurveValueButton(View view) {
        // Same layout as the rename screen's key strings; null is sent for the curve the piano is
        // using.
        String[] selectedCurveKeyStrings ={"", "", "", ""};

        // 取得当前的曲线。
        TxCore.JInsStretch curStretchModel = uiSCHlp.getCurStretchModel();
        // This suffix differs from the rename path's, so the two failures show different text.
        if (curStretchModel == null) {
            Toast hint = Toast.makeText(this, this.getString(R.string.app_error) + "101", Toast.LENGTH_LONG);
            hint.setGravity(Gravity.CENTER, 0, 0);
            hint.show();

            return;
        }

        // 如果是钢琴当前选用的拉伸曲线，将曲线键值指定为空。
        if (uiSCHlp.isCurPianoUsedStretch()) {
            selectedCurveKeyStrings = null;
        }
        else {
            selectedCurveKeyStrings[0] = curStretchModel._szInsBrand;
            selectedCurveKeyStrings[1] = curStretchModel._szInsModel;
            selectedCurveKeyStrings[2] = curStretchModel._szPID;
            selectedCurveKeyStrings[3] = curStretchModel.stretchName;
        }


        // 设置重置列表。
        resetTuningCurveList = true;
        // Opens the chart screen. Its extra keys differ from the rename screen's, but the entry
        // type and key-array layout are the same.
        Intent intentToCurveChart = new Intent(TuningCurveListActivity.this , TuningCurveChartActivity.class);
        intentToCurveChart.putExtra("ResultActivity Entance Type", TuningCurveChartHelper.editStretchFromCurveSelectView);
        intentToCurveChart.putExtra("Stretch Key Strings", selectedCurveKeyStrings);

        startActivity(intentToCurveChart);

    }
    public void pressDeleteButton(View view) {
        // Delete is allowed only for a curve under the current piano that the piano is not using.
        // A library curve and the in-use curve each get their own message.
        if (!uiSCHlp.isCurPianoStretch()) {
            Toast hint = Toast.makeText(this, this.getString(R.string.only_the_pianos_curve_can_be_deleted), Toast.LENGTH_LONG);
            hint.setGravity(Gravity.CENTER, 0, 0);
            hint.show();
            return;
        }

        if (uiSCHlp.isCurPianoUsedStretch()) {
            Toast hint = Toast.makeText(this, this.getString(R.string.can_not_delete_the_piano_selected_curve), Toast.LENGTH_LONG);
            hint.setGravity(Gravity.CENTER, 0, 0);
            hint.show();
            return;
        }

        // 删除参数可用，进行删除处理。
        if (uiSCHlp.curStretchIndex >=0) {
            // 删除按钮需要判断再提示删除的。
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Deletion waits for confirmation in a cancelable dialog.
            builder.setTitle(this.getString(R.string.notice));
            builder.setCancelable(true);
            builder.setMessage(this.getString(R.string.Are_you_sure_delete_this_Curve));

            builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 执行删除处理。
                    int result = uiSCHlp.deleteCurStretch();
                    // Only -2 shows an error. 0, -1 and any other result reload the list, since
                    // the delete may have changed it.
                    if (result == 0) {
                        // 成功删除后刷新列表。
                        reloadData();

                    }
                    else if (result == -1) {
                        // 返回-1时刷新列表。
                        reloadData();
                    }

                    else if (result == -2) {
                        // 删除失败，提示错误。
                        Toast hint = Toast.makeText(TuningCurveListActivity.this, getString(R.string.app_error), Toast.LENGTH_LONG);
                        hint.setGravity(Gravity.CENTER, 0, 0);
                        hint.show();
                    }
                    else {
                        //刷新删除了一个条目后的列表。
                        reloadData();
                    }
                }
            });
            // A null listener just dismisses the dialog and leaves the list unchanged.
            builder.setNegativeButton(this.getString(R.string.no), null);
            builder.show();

        }
    }

    // 搜索按钮。
    public void pressSearchCurveButton(View view) {
        showSearchTuningCurveView(true);
        _showLeftRightBarItem(false);

    }
    public void pressShowHelpButton(View view) {
        Intent intentToHelp = new Intent(this, HelpActivity.class);
        intentToHelp.putExtra("help type", HelpActivity.fromCurveList);
        startActivity(intentToHelp);
    }

    public void pressSelectButton(View view) {
        // -1 means no curve is current, so there is nothing to select.
        if (uiSCHlp.curStretchIndex == -1) {
            // 没有曲线可以供选择。
            return;
        }

        // 进行选择确认处理。
        TxCore.JInsStretch curStretchModel = uiSCHlp.getCurStretchModel();
        if (curStretchModel == null) {
            Toast hint = Toast.makeText(this, this.getString(R.string.app_error), Toast.LENGTH_LONG);
            hint.setGravity(Gravity.CENTER, 0, 0);
            hint.show();
        }
        else {
            // Result codes: 0 closes the list, 1 asks about a name clash, 2 means the curve limit
            // is reached, and anything else is an error.
            int result = uiSCHlp.selectStretch(curStretchModel);
            if (result == 0) {
                // 选择处理成功。
                finish();
            }
            else if (result == 1) {
                // 选择名称相同，可改名称确认。
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(R.string.notice));
                builder.setMessage(this.getString(R.string.curves_have_same_name_auto_set_name));

                builder.setPositiveButton(this.getString(R.string.myok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Accepting the automatic name closes the list, the same as a plain
                        // success.
                        finish();
                    }
                });
                builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 重置并切换到当前列表。
                        uiSCHlp.resetStretchList();

                        // After the reset, the list is redrawn from the helper so the screen
                        // matches the reset state.
                        reloadData();
                    }
                });
                builder.show();
            }
            else if (result == 2) {
                // 保存超额。
                Toast hint = Toast.makeText(this, this.getString(R.string.too_much_tuning_curve), Toast.LENGTH_LONG);
                hint.setGravity(Gravity.CENTER, 0, 0);
                hint.show();
            }
            else {
                Toast hint = Toast.makeText(this, this.getString(R.string.app_error), Toast.LENGTH_LONG);
                hint.setGravity(Gravity.CENTER, 0, 0);
                hint.show();
            }
        }


    }
    /**
     * index is the current curve index. Below 0 both flags stay false, so the select button shows
     * and delete is dimmed.
     */
    private void showCurveDetail(int index) {
        // 根据选中曲线的类型设置按钮状态。
        boolean hideSelectButton = false;
        boolean enableRemoveButton = false;
        if (index >= 0) {
            if (uiSCHlp.isCurPianoUsedStretch()) {
                // 当前钢琴使用的拉伸曲线。
                hideSelectButton = true;
                enableRemoveButton = false;
            }
            else if (uiSCHlp.isCurPianoStretch()) {
                // 当前钢琴之下的拉伸曲线。
                hideSelectButton = false;
                enableRemoveButton = true;
            }
            else {
                // 库中拉伸曲线。
                hideSelectButton = false;
                enableRemoveButton = false;
            }
        }

        // In-use curve: select hidden, delete dimmed. Another curve under the piano: select shown,
        // delete full. Library curve: select shown, delete dimmed.
        if (hideSelectButton) {
            selectCurveButton.setVisibility(View.INVISIBLE);
        }
        else {
            selectCurveButton.setVisibility(View.VISIBLE);
        }

        if (enableRemoveButton) {
            removeCurveButton.setAlpha(1f);
        }
        else {
            // Delete is dimmed by alpha only. The button stays clickable, and pressDeleteButton
            // explains why the curve cannot be deleted.
            removeCurveButton.setAlpha(0.2f);
        }


    }
    /**
     * Same keyword path as the keyboard's search action.
     */
    public void pressSearchKeyWordButton(View view) {
        searchKeyWord = true;
        _searchTuningCurve();

    }
    /**
     * Clears every filter, so the helper gets false for all three and an empty word.
     */
    public void pressShowAllTuningCurveButton(View view) {
        // 默认由于是全部显示。
        searchKeyWord = false;
        searchStretchByBrand = false;
        searchStretchByModel = false;
        searchStretchByPid = false;

        _searchTuningCurve();

    }
    public void pressShowSameBrandModelButton(View view) {
        // 同品牌型号的曲线。
        searchKeyWord = false;
        // Filters by brand and model only, without the piano id.
        searchStretchByBrand = true;
        searchStretchByModel = true;
        searchStretchByPid = false;

        _searchTuningCurve();
    }
    public void pressShowSamePianoButton(View view) {
        // 钢琴的曲线。
        searchKeyWord = false;
        searchStretchByBrand = true;
        searchStretchByModel = true;
        searchStretchByPid = true;

        _searchTuningCurve();
    }

    /**
     * Leaves search mode without running a search, so the list stays as last loaded.
     */
    public void pressCloseSearchButton(View view) {
        // 切回显示场景。
        showSearchTuningCurveView(false);
        _showLeftRightBarItem(true);

    }
}
