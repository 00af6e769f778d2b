/*
 * Shows a piano tuning curve, or freshly detected pitch deviations, on a line chart over keys 1 to
 * 88, and lets the user step through keys and edit the curve's per-key values or harmonics. The
 * stretch edit mode that the helper receives from the launching intent in onCreate decides the
 * menu items, the title, the help page and what closing does. Buttons, check boxes and chart taps
 * change curKeyIndex or change the curve through the helper; drawCurves then rebuilds every chart
 * data set and showKeyInfo rewrites the key text. Closing goes through saving, which may first
 * send the user to the name and comment page, and onStart picks up a rename when the user comes
 * back.
 */
package com.lanririx.pianotunerpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.hb.dialog.myDialog.ActionSheetDialog;
import com.lanririx.txcorelib.TxCore;

import java.util.ArrayList;
import java.util.Objects;

public class TuningCurveChartActivity extends AppCompatActivity
        implements OnChartValueSelectedListener {

    private static final String TAG = "调律曲线页面";
    private LineChart chart;
    /**
     * Amount each plus or minus press passes to modifyStretch; in harmonic editing only its sign
     * is used.
     */
    private static final float AdjustCurveStep = 0.1f;

    /**
     * Read in onCreate; when the extra is absent the screen falls back to showing detection
     * results.
     */
    public static final String Entance_Type = "ResultActivity Entance Type";  //由其他Activity进入的ResultsActivity，传入类型
    /**
     * Key for a string array extra that onCreate hands to the helper together with the mode; it
     * may be absent.
     */
    public static final String Entance_StretchKeyStrings = "Stretch Key Strings";

    /**
     * Holds the curve, the detection data and the stretch edit mode; the activity keeps no curve
     * data of its own and asks the helper for everything it draws or shows.
     */
    TuningCurveChartHelper mHelper = new TuningCurveChartHelper();

    TextView curveNameTextView;


    int curKeyIndex = 49; //当前选择的钢琴键[1-88]

    ImageButton leftButton;
    ImageButton rightButton;

    Button plusButton;
    Button minusButton;

    CheckBox stretchBassCheckButton;  //低音端不同
    CheckBox stretchTrebleCheckButton; //高音端不同

    TextView keyIndexTextView;

    ConstraintLayout topLayout;

    ImageButton helpButton;
    ImageButton editButton;

    TextView activityTitleTextView;
    /**
     * Editing state of this screen, separate from the helper's stretch edit mode: EditNone means
     * viewing, and the other two values show plus, minus and the key controls.
     */
    CurveEditMode curveEditMode = CurveEditMode.EditNone;
    /**
     * Toggled from the option menu; when true, drawCurves adds the last saved detection as an
     * extra data set.
     */
    boolean showLastDetectedResults = false;
    /**
     * Name the helper reported when a newly detected curve was opened; pressCloseButton compares
     * the current name with it to see whether the user renamed the curve.
     */
    String orgCurveName = "";
    /**
     * drawCurves overwrites this with the position the detected set actually gets, e.g. 1 when
     * only the zero line comes before it, or 3 when both the tuning curve and the last detection
     * are drawn.
     */
    int detectedKeysSet = 2;  // index of the detected keys' data set in the chart

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuningcurve_chart);

        Objects.requireNonNull(getSupportActionBar()).hide();  //去掉ActionBar

        // The helper must be initialised before any of the mode or data calls below.
        mHelper.initTuningCurveHelper(this);
        String[] curveKeyStrings = getIntent().getStringArrayExtra(Entance_StretchKeyStrings);
        // With no type extra, the mode defaults to showing detection results.
        mHelper.setStretchEditMode(getIntent().getIntExtra(Entance_Type,TuningCurveChartHelper.editStretchForShowDetectResult),curveKeyStrings);
        // orgCurveName is set only in this mode, so in every other mode it stays empty.
        if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchFromDetectCurve)
            orgCurveName = mHelper.getStretchName();

        activityTitleTextView = findViewById(R.id.resulttitle_textView);
        keyIndexTextView = findViewById(R.id.value_textView);
        curveNameTextView = findViewById(R.id.curvename_textView);
        stretchBassCheckButton = findViewById(R.id.stretch_bass_checkBox);
        stretchTrebleCheckButton = findViewById(R.id.stretch_treble_checkBox);
        topLayout = findViewById(R.id.top_curve_layout);
        editButton = findViewById(R.id.edit_tuningcurve_imageButton);
        minusButton = findViewById(R.id.minus_button);
        plusButton = findViewById(R.id.plus_button);
        leftButton = findViewById(R.id.keydown_imageButton);
        rightButton = findViewById(R.id.keyup_imageButton);
        helpButton = findViewById(R.id.tuningcurvehelp_imageButton);

        // Must run before anything that touches chart, because chart is only assigned there.
        initSetChart();  //初始化图表相关设置

        // The key controls appear once a chart value is selected or editing starts.
        showSelectKeyOperations(false);  //隐藏选择琴键的控件

        // Posted so the toast runs after layout, when getLocationOnScreen reports the chart's real
        // position.
        chart.post(new Runnable() {
            @Override
            public void run() {
                _showAverrage();
            }
        });
    }

    protected void onStart() {
        super.onStart();
        // Re-applies the current editing state and redraws each time the screen becomes visible,
        // including on return from the name page or the help page.
        _setCurveEditMode(curveEditMode);
        drawCurves(true);
        // Back from the name page: if it renamed the piano's curve shown here, go on with its new
        // name and comment.
        if(mHelper.getStretchEditMode()!=TuningCurveChartHelper.editStretchFromDetectCurve && TxCorePipe.txCore.getInsStretch(mHelper.gOrgStretch)==null){
            // Copies the stored name and comment into the helper and also renames gOrgStretch, the
            // object this check looks up.
            TxCore.JInsStretch stored = TxCorePipe.txCore.TxGetInsStretch(false);
            mHelper.modifyStretchName(stored.stretchName, stored.stretchComment);
            mHelper.gOrgStretch.stretchName = stored.stretchName;
        }
        // Runs after the rename pickup, so the label shows the updated name.
        curveNameTextView.setText(mHelper.getStretchName());
    }

    private void _showAverrage(){
        if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchForShowDetectResult) {
            float average = mHelper.getPianoWholeOffset();
            int[] btnRect = new int[2];  //获取图表位置
            chart.getLocationOnScreen(btnRect);
            Toast newToast = Toast.makeText(TuningCurveChartActivity.this, getString(R.string.average_deviations_cents, average), Toast.LENGTH_SHORT);
            // Places the toast's top at the chart's on-screen y offset, so the message appears
            // over the chart.
            newToast.setGravity(Gravity.TOP, 0, btnRect[1]);
            newToast.show();
        }
    }

    /**
     * Shows or hides the key readout and both arrow buttons together; INVISIBLE keeps their layout
     * space, so the chart does not shift.
     */
    private void showSelectKeyOperations(boolean show){
        keyIndexTextView.setVisibility(show?View.VISIBLE:View.INVISIBLE);
        leftButton.setVisibility(show?View.VISIBLE:View.INVISIBLE);
        rightButton.setVisibility(show?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Returns true when the caller may close the screen and false when it must stay open;
     * detection results are never saved here.
     */
    private boolean saveStetch(){
        if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchForShowDetectResult)  //如果是即时检测的结果
            return true;

        int saveResult = mHelper.saveStretch();
        switch (saveResult) {
            case 0: //保存成功
                return true;

            case 1: //转到编辑名称页面
                // Switching a newly detected curve to curve edit mode before the name page opens
                // makes onStart's rename check apply when the user returns.
                if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchFromDetectCurve)
                    mHelper.changeStretchEditMode(TuningCurveChartHelper.editStretchForEditCurve);
                _gotoEditNameAndCommentView();
                return false;

            case 2: //曲线数量达到上限
                Toast newToast2= Toast.makeText(TuningCurveChartActivity.this, getString(R.string.this_piano_has_too_many_tuning_curves), Toast.LENGTH_LONG);
                newToast2.setGravity(Gravity.CENTER, 0, 0);
                newToast2.show();
                // Returns true, so the screen still closes after the limit message even though the
                // curve was not saved.
                return true;

            default:  // 未知错误
                Toast newToast3 = Toast.makeText(TuningCurveChartActivity.this, getString(R.string.app_error), Toast.LENGTH_LONG);
                newToast3.setGravity(Gravity.CENTER, 0, 0);
                newToast3.show();
                // False keeps the screen open after the error message.
                return false;
        }
    }

    /**
     * Clamps the key to 1..88, e.g. 0 becomes 1 and 90 becomes 88, then builds one fixed-width
     * line holding the key number, the note name and a value chosen by mode.
     */
    private void showKeyInfo(int keyIndex){
        curKeyIndex = keyIndex;
        if(curKeyIndex<1){
            curKeyIndex = 1;
        }else if(curKeyIndex>88){
            curKeyIndex = 88;
        }

        String keyName = mHelper.getNoteName(curKeyIndex);
        String infoStr = String.format(" % 2d(%s) ", curKeyIndex, keyName);
        // Pads two-character note names by one space to keep the value column in place.
        if(keyName.length()==2)
            infoStr += " ";
        // Seven blanks; each value format below also yields seven characters, e.g. 3.25 with
        // %+6.1f becomes "  +3.3" plus a trailing space, and harmonic 2 with %5d becomes "    2"
        // plus two spaces.
        String valStr = "       ";

        if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchForShowDetectResult) {
            if(mHelper.isDetected(curKeyIndex)){
                // The deviation dic[1] is shown only when the array exists and its first element
                // is positive; otherwise the blanks stay.
                float[] dic = mHelper.getRelativePitchDeviction(curKeyIndex);
                if(dic!=null&&dic[0]>0)
                    valStr = String.format("%+6.1f ", dic[1]);
            }else{
                valStr = "       ";
            }
        }else{
            // Harmonic editing shows the key's harmonic number; value editing and viewing show the
            // curve value with its sign.
            if(curveEditMode == CurveEditMode.EditCurveHar){
                if(curKeyIndex==0)
                    valStr = "       ";
                else {
                    valStr = String.format("%5d  ", mHelper.getStretchHarmonic(curKeyIndex));
                }
            }else
                valStr = String.format("%+6.1f ", mHelper.getStretchVal(curKeyIndex));
        }

        infoStr += valStr;

        keyIndexTextView.setText(infoStr);

    }

    /**
     * Clears both end-of-range check boxes; called on entering edit mode, so an earlier end-key
     * choice does not carry over.
     */
    private void _disableStretchChecks(){
        stretchTrebleCheckButton.setChecked(false);
        stretchBassCheckButton.setChecked(false);
    }

    /**
     * Picks the help page from the stretch edit mode, falls back to the results page for any other
     * mode, and passes it under the "help type" extra.
     */
    public void pressHelpButton(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        int helptype = HelpActivity.fromResultChart;
        if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchForEditCurve)
            helptype = HelpActivity.fromCheckTuningCurveChart;
        else if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchFromDetectCurve)
            helptype = HelpActivity.fromDetectedTuningCurveChart;
        intent.putExtra("help type", helptype);
        startActivity(intent);
    }

    public void pressLeftButton(View view) {
        selectKey(false);
    }

    public void pressRightButton(View view) {
        selectKey(true);
    }

    /**
     * Moves the selection one key, or in detection mode to the neighbouring detected key, and
     * highlights it; the chart's selection listener then refreshes the key text.
     */
    private void selectKey(boolean keyUp){
        if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchForShowDetectResult) {
            // In detection mode the arrows skip to the next detected key rather than the next key.
            // The highlight uses the detected keys' data set, and the index is clamped only after
            // the highlight call.
            curKeyIndex = mHelper.getNextDetectedKey(keyUp, curKeyIndex);
            chart.highlightValue(curKeyIndex, detectedKeysSet);
            if (curKeyIndex < 1) {
                curKeyIndex = 1;
            } else if (curKeyIndex > 88) {
                curKeyIndex = 88;
            }
        }else{
            // In curve modes stepping stops at keys 1 and 88 without a highlight.
            if((!keyUp && curKeyIndex==1) || (keyUp && curKeyIndex==88))
                return;

            curKeyIndex = keyUp?(curKeyIndex+1):(curKeyIndex-1);
            // Data set 1 is the tuning curve whenever drawCurves added it, so the highlight lands
            // on the curve at that key.
            chart.highlightValue(curKeyIndex, 1);
            if (curKeyIndex < 1) {
                curKeyIndex = 1;
            } else if (curKeyIndex > 88) {
                curKeyIndex = 88;
            }
        }

    }

    public void pressPlusButton(View view) {
        modifyStretch(AdjustCurveStep);
    }

    public void pressMinusButton(View view) {
        modifyStretch(-AdjustCurveStep);
    }

    /**
     * Checking the bass box unchecks the treble box and jumps to key 1, because value edits made
     * while it is checked always apply at key 1; unchecking does nothing here.
     */
    public void pressStretchBassCheckButton(View view) {
        if(((CheckBox)view).isChecked()){
            stretchTrebleCheckButton.setChecked(false);
            curKeyIndex = 1;
            chart.highlightValue(1, 1);
        }
    }

    /**
     * Same as the bass box, but for the treble end at key 88.
     */
    public void pressStretchTrebleCheckButton(View view) {
        if(((CheckBox)view).isChecked()){
            stretchBassCheckButton.setChecked(false);
            curKeyIndex = 88;
            chart.highlightValue(88, 1);
        }
    }


    /**
     * Builds the action sheet from the stretch edit mode: a newly detected curve offers only
     * re-detection; detection results offer reset, save and, when a previous record exists, show
     * or hide it; any other mode offers value editing, harmonic editing and renaming.
     */
    public void pressOptionButton(View view) {
        int mode = mHelper.getStretchEditMode();
        ActionSheetDialog actiondialog = new ActionSheetDialog(TuningCurveChartActivity.this).builder()
                .setTitle(getString(R.string.select_tuningcurve_oprations));
        if(mode==TuningCurveChartHelper.editStretchFromDetectCurve) {  //新检测的调律曲线
            actiondialog.addSheetItem(getString(R.string.redetect_tuning_curve), null, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            redetectCurve();
                        }
                    });
        }else if(mode==TuningCurveChartHelper.editStretchForShowDetectResult){
            actiondialog.addSheetItem(getString(R.string.reset_results), null, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    redetectCurve();
                }
            });

            actiondialog.addSheetItem(getString(R.string.save_results), null, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {

                    mHelper.saveDetectedRecord();
                }
            });

            //有上次检测记录时，增加【显示】或【隐藏】选项
            if(mHelper.hasLastDetectedRecord()) {
                // The label follows the current flag, so one item toggles showLastDetectedResults
                // and redraws.
                if(!showLastDetectedResults)
                    actiondialog.addSheetItem(getString(R.string.show_last_detected_results), null, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                showLastDetectedResults = true;
                                drawCurves(true);
                            }
                    });
                else
                    actiondialog.addSheetItem(getString(R.string.hide_last_detected_results), null, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            showLastDetectedResults = false;
                            drawCurves(true);
                        }
                    });
            }


        }

        else {
            actiondialog.addSheetItem(getString(R.string.modify_curve_value), null, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    _setCurveEditMode(CurveEditMode.EditCurveVal);
                }
            });

            actiondialog.addSheetItem(getString(R.string.modify_curve_harmonic), null, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    _setCurveEditMode(CurveEditMode.EditCurveHar);
                }
            });

            actiondialog.addSheetItem(getString(R.string.action_edit_name_comment), null, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    _gotoEditNameAndCommentView();
                }
            });


        }

        actiondialog.show();
    }

    /**
     * Undoes the current work according to the mode and then always finishes this screen; for a
     * newly detected curve it first resets the string data and opens the detection screen again.
     */
    private void redetectCurve(){  //重新检测
        int mode = mHelper.getStretchEditMode();
        if(mode==TuningCurveChartHelper.editStretchFromDetectCurve) {
            DetectTuningCurveHelper.resetAllStringIH();
            startActivity(new Intent(TuningCurveChartActivity.this, DetectTuningCurveActivity.class));
        }else if(mode==TuningCurveChartHelper.editStretchForEditCurve){ //是编辑现有曲线时
            mHelper.deselectStretch();
        }else if(mode==TuningCurveChartHelper.editStretchForShowDetectResult){
            mHelper.resetDetect();
        }

        finish();
    }

    /**
     * Switches the controls between viewing and editing. Viewing shows the curve name and the top
     * bar and hides plus, minus and both check boxes, leaving the key readout as it is; editing
     * hides the top bar and the name and shows the key controls, plus and minus.
     */
    private void _setCurveEditMode(CurveEditMode mode){
        curveEditMode = mode;
        if(curveEditMode == CurveEditMode.EditNone){
            topLayout.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            minusButton.setVisibility(View.INVISIBLE);
            plusButton.setVisibility(View.INVISIBLE);
            stretchBassCheckButton.setVisibility(View.INVISIBLE);
            stretchTrebleCheckButton.setVisibility(View.INVISIBLE);
            stretchBassCheckButton.setChecked(false);
            stretchTrebleCheckButton.setChecked(false);
            curveNameTextView.setVisibility(View.VISIBLE);

            if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchForShowDetectResult)
                activityTitleTextView.setText(R.string.Curve_title_results);
            else
                activityTitleTextView.setText(R.string.Curve_title_curve);

            showKeyInfo(curKeyIndex);

        }else {  //修改曲线
            _disableStretchChecks();
            showSelectKeyOperations(true);
            topLayout.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.VISIBLE);
            minusButton.setVisibility(View.VISIBLE);
            plusButton.setVisibility(View.VISIBLE);
            stretchBassCheckButton.setChecked(false);
            stretchTrebleCheckButton.setChecked(false);
            curveNameTextView.setVisibility(View.INVISIBLE);

            // Looks up the same title view already held in activityTitleTextView.
            TextView title = findViewById(R.id.resulttitle_textView);
            title.setText(R.string.Curve_title_edit_curve);

            // The end-range check boxes apply only to value editing, so harmonic editing hides
            // them and refreshes the readout to show harmonic numbers.
            if(curveEditMode==CurveEditMode.EditCurveHar) {
                stretchBassCheckButton.setVisibility(View.INVISIBLE);
                stretchTrebleCheckButton.setVisibility(View.INVISIBLE);
                showKeyInfo(curKeyIndex);
            }else{
                stretchBassCheckButton.setVisibility(View.VISIBLE);
                stretchTrebleCheckButton.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Plus and minus do nothing while viewing; otherwise the change goes to the helper, and the
     * chart and readout are refreshed afterwards.
     */
    private void modifyStretch(float stepVal){
        if(curveEditMode==CurveEditMode.EditNone)
            return;

        // Only the sign of the step matters here: the minus button's -0.1 asks the helper for a
        // decrease at the current key.
        if(curveEditMode==CurveEditMode.EditCurveHar){  //修改泛音
            boolean bIncrease = false;
            if(stepVal>0){
                bIncrease = true;
            }

            mHelper.modifyStretchHar(bIncrease, curKeyIndex);
        }else{
            boolean bincrease = true;
            // A checked end box moves the edit to key 1 or 88 and passes true as the helper's
            // third argument; with neither box checked, the current key is used with false.
            if(stretchBassCheckButton.isChecked()) {
                curKeyIndex = 1;
            } else if(stretchTrebleCheckButton.isChecked()) {
                curKeyIndex = 88;
            } else{
                bincrease=false;
            }

            mHelper.modifyStretchKey((short) curKeyIndex, stepVal,bincrease);
        }
        // Redraws first and then refreshes the readout, so both show the changed value.
        drawCurves(true);
        showKeyInfo(curKeyIndex);
    }

    private void _gotoEditNameAndCommentView(){
        Intent intent = new Intent(this, EditCurveNameCommentActivity.class);
        startActivity(intent);
    }

    /**
     * Configures the chart once: both value axes and a bottom key axis with grey labels, dragging
     * on and scaling off, this activity as the selection listener and MyChartMarker as the marker
     * view.
     */
    private void initSetChart() {
        chart =  findViewById(R.id.view_result);
        chart.setDrawGridBackground(false);

        Description description =  chart.getDescription();
        description.setEnabled(false);


        chart.setDrawBorders(false);

        //左侧纵坐标
        chart.getAxisLeft().setEnabled(true);
        chart.getAxisLeft().setDrawAxisLine(true);
        chart.getAxisLeft().setTextColor(Color.rgb(123, 123, 123));

        //右侧纵坐标
        chart.getAxisRight().setEnabled(true);
        chart.getAxisRight().setDrawAxisLine(true);
        chart.getAxisRight().setTextColor(Color.rgb(123, 123, 123));
        chart.getAxisRight().setDrawGridLines(false);

        //底部横坐标
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.rgb(123, 123, 123));

        // 背景色
        chart.setBackgroundColor(getColor(R.color.chart_background));

        //交互设置
        chart.setTouchEnabled(true); // 打开关闭所有交互模式
        chart.setDragEnabled(true);// 是否可以拖拽
        chart.setScaleEnabled(false);// 是否可以缩放
        chart.setPinchZoom(false);
        chart.setOnChartValueSelectedListener(this);
        chart.setDrawGridBackground(false);

        MyChartMarker mv = new MyChartMarker(this, R.layout.activity_marker);

        mv.setChartView(chart);
        chart.setMarker(mv);
    }

    /**
     * Rebuilds every data set from the helper and replaces the chart data. The set order is fixed:
     * the zero line at 0, then the tuning curve, the last saved detection and the current
     * detection, each added only when its condition holds, so the indexes of later sets shift.
     */
    private void drawCurves(boolean bRepaint){
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        // 数据1，0度轴线
        ArrayList<Entry> entries1 = new ArrayList<>();
        entries1.add(new Entry(0,0));
        // Spans x from 0 to 89, so the zero line runs past keys 1 and 88 on both sides.
        entries1.add(new Entry(89,0));

        LineDataSet dataSet1 = new LineDataSet(entries1, "0");

        dataSet1.setLineWidth(1.5f);


        dataSet1.setColor(Color.rgb(123, 123, 123));

        dataSet1.setDrawValues(false);
        dataSet1.setDrawCircles(false);

        dataSets.add(dataSet1);

        //数据2：调律曲线
        if(PianoSettingsHelper.hasTuningCurve() || mHelper.getStretchEditMode()>=TuningCurveChartHelper.editStretchFromCurveSelectView) {
            // Reached when the piano has a tuning curve or the mode is
            // editStretchFromCurveSelectView or any higher mode constant.
            int[] keys = mHelper.getStretchKeyList();
            float[] offset = mHelper.getStretchKeyVals();
            // With no keys or arrays of different lengths, the method returns before setData, and
            // the chart keeps its previous data, including the zero line and the detection sets.
            if (keys.length == 0 || offset.length != keys.length) {
                return;
            }

            ArrayList<Entry> entries2 = new ArrayList<>();
            // Values are plotted by position, not by the keys array: offset[0] goes to x 1 and,
            // for a full list, offset[87] goes to x 88.
            for (int n = 1; n <= offset.length; n++) {
                entries2.add(new Entry(n, offset[n-1]));
            }

            LineDataSet dataSet2 = new LineDataSet(entries2, "tuning curve");

            dataSet2.setLineWidth(1.2f);
            dataSet2.setDrawCircleHole(false);
            dataSet2.setDrawCircles(false);
            int color = getColor(R.color.chart_tuningcurveline);
            dataSet2.setColor(color);
            dataSet2.setCircleColor(color);
            dataSet2.setCircleHoleColor(color);
            dataSet2.setDrawValues(false);

            // Cubic smoothing for the curve; the detection sets below use straight segments with a
            // circle at each point.
            dataSet2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            dataSets.add(dataSet2);
        }

        //数据3：上次保存的检测结果
        if(showLastDetectedResults){
            int[] detectedKeys = mHelper.getLastDetectedKeys();
            float[] detectedVals = mHelper.getLastDetectedVals();
            // Keys and values are paired by index, so detectedVals must be at least as long as
            // detectedKeys.
            if(detectedKeys!=null&&detectedKeys.length>0){
                ArrayList<Entry> entries2 = new ArrayList<>();
                for (int n = 0; n < detectedKeys.length; n++) {
                    entries2.add(new Entry(detectedKeys[n], detectedVals[n]));
                }

                LineDataSet dataSet2 = new LineDataSet(entries2, "last detected keys");
                dataSet2.setLineWidth(1.2f);
                dataSet2.setCircleHoleRadius(4f);
                dataSet2.setDrawCircleHole(true);
                dataSet2.setDrawCircles(true);
                dataSet2.setValueTextSize(16f);
                int color = getColor(R.color.chart_lastdetectedkeys);
                dataSet2.setColor(color);
                dataSet2.setCircleColor(color);
                dataSet2.setCircleHoleColor(color);
                dataSet2.setDrawValues(false);

                dataSet2.setMode(LineDataSet.Mode.LINEAR);
                dataSets.add(dataSet2);
            }
        }

        //数据4：检测的数据点
        if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchForShowDetectResult) {
            int[] detectedKeys = mHelper.getDetectedKeyList();
            float[] detectedVals = mHelper.getDetectedValList();
            if(detectedKeys!=null&&detectedKeys.length>0){
                ArrayList<Entry> entries2 = new ArrayList<>();
                for (int n = 0; n < detectedKeys.length; n++) {
                    entries2.add(new Entry(detectedKeys[n], detectedVals[n]));
                }

                LineDataSet dataSet2 = new LineDataSet(entries2, "detected keys");
                dataSet2.setLineWidth(1.2f);
                dataSet2.setCircleHoleRadius(4f);
                dataSet2.setDrawCircleHole(true);
                dataSet2.setDrawCircles(true);
                dataSet2.setValueTextSize(16f);
                int color = getColor(R.color.chart_detectedkeys);
                dataSet2.setColor(color);
                dataSet2.setCircleColor(color);
                dataSet2.setCircleHoleColor(color);
                dataSet2.setDrawValues(false);

                dataSet2.setMode(LineDataSet.Mode.LINEAR);
                // Records the index this set gets before it is added, so selectKey highlights the
                // detected points.
                detectedKeysSet = dataSets.size();
                dataSets.add(dataSet2);
            }
        }


        LineData lineData = new LineData(dataSets);
        if(bRepaint)
            chart.invalidate();
        chart.setData(lineData);

    }

    /**
     * Close works in stages: detection results just close; while editing it only returns to
     * viewing; otherwise it saves and closes, except that a newly detected curve still carrying
     * its original name first asks whether to rename it.
     */
    public void pressCloseButton(View view) {
        if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchForShowDetectResult) {
            finish();
            return;
        }

        // The top bar is hidden exactly in the edit states, so this tests for editing.
        if(topLayout.getVisibility()!=View.VISIBLE){
            _setCurveEditMode(CurveEditMode.EditNone);
            Log.i(TAG,"结束编辑。");
            return;
        }

        if(!saveStetch()){
            return; //保存不成功
        }else{ //保存成功
            if(mHelper.getStretchEditMode()==TuningCurveChartHelper.editStretchFromDetectCurve){ //新增的调律曲线
                String curName = mHelper.getStretchName();
                if(curName.equals(orgCurveName)){  //没有修改名字
                    AlertDialog.Builder builder = new AlertDialog.Builder(TuningCurveChartActivity.this);
                    builder.setTitle(getString(R.string.notice));
                    builder.setMessage(getString(R.string.curve_name_not_modified_notice));
                    builder.setPositiveButton(getString(R.string.myok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // As on the save path's name request, the curve moves to curve edit
                            // mode before the name page opens.
                            mHelper.changeStretchEditMode(TuningCurveChartHelper.editStretchForEditCurve);  //改为编辑状态
                            _gotoEditNameAndCommentView();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {  //不接受询问
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });
                    builder.show();
                }else{
                    finish();
                }
            }else {
                finish();
            }

        }

    }

    /**
     * Turns a tapped or highlighted chart point into the selected key and shows the key controls
     * if they are hidden.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        Log.i("Entry selected", e.toString());

        Log.i("LOW HIGH", "low: " + chart.getLowestVisibleX() + ", high: " + chart.getHighestVisibleX());

        Log.i("MIN MAX", "xMin: " + chart.getXChartMin() + ", xMax: " + chart.getXChartMax() + ", yMin: " + chart.getYChartMin() + ", yMax: " + chart.getYChartMax());

        if(keyIndexTextView.getVisibility()!=View.VISIBLE){
            showSelectKeyOperations(true);
        }

        // The x value is truncated and clamped, e.g. the zero line's end points at 0 and 89 select
        // keys 1 and 88.
        int keyIndex = (int)e.getX();
        if(keyIndex<1){
            keyIndex = 1;
        }
        if(keyIndex>88)
            keyIndex = 88;


        // Choosing any other key clears an end box, so later value edits go to the chosen key
        // instead of being forced to 1 or 88.
        if(keyIndex!=1&&stretchBassCheckButton.isChecked())
            stretchBassCheckButton.setChecked(false);
        if(keyIndex!=88&&stretchTrebleCheckButton.isChecked())
            stretchTrebleCheckButton.setChecked(false);
        showKeyInfo(keyIndex);
    }

    @Override
    public void onNothingSelected() {
        // Clearing the selection changes nothing on screen; the last key stays selected.
        Log.i("Nothing selected", "Nothing selected.");
    }

    //曲线编辑模式
    enum CurveEditMode {EditCurveVal, EditCurveHar, EditNone}
}
