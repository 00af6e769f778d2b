/*
 * Lets the user pick which keys the tuning curve is checked on. The helper is initialized first,
 * then its key items are copied into a list that backs the adapter. A row click flips that item's
 * selected flag and redraws the list. On finish, the selected key indexes are collected in list
 * order into an int array and passed to the static setter. A failed save keeps the screen open
 * with an error toast; a successful one closes it.
 */
package com.lanririx.pianotunerpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TuningCurveKeysActivity extends AppCompatActivity {

    private static final String TAG = "设置调律曲线检测键：";
	
    TuningCurveChartHelper mHelper = new TuningCurveChartHelper();

    ListView curveKeyListView;

    /**
     * This is the same list object the adapter holds, so flag changes made here show up after
     * notifyDataSetChanged.
     */
    private List<TuningCurveChartHelper.TuningCurveKeyItem> curvekeylist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuningcurve_keys);

        Objects.requireNonNull(getSupportActionBar()).hide();

        // 初始化当前界面的辅助处理对象。
        mHelper.initTuningCurveHelper(this);
        
        curveKeyListView = (ListView) findViewById(R.id.curveKyes_ListView);
        curveKeyListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        curveKeyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the flag on the tapped item. The adapter then re-reads the list and
                // redraws the checkbox to match.
                if (curvekeylist.get(position).selected) {
	                curvekeylist.get(position).selected = false;
                } else {
	                curvekeylist.get(position).selected = true;
                }
                TuningCurveKeysItemAdapter adapter = (TuningCurveKeysItemAdapter) curveKeyListView.getAdapter();
                adapter.notifyDataSetChanged();


            }
        });
        TuningCurveChartHelper.TuningCurveKeyItem[] curveKeyItemList = mHelper.getCurveKeyItemList();
        // Copies the helper's array into the list so the adapter can be built on a List. An empty
        // array gives an empty list, and finish then saves an empty key set.
        Collections.addAll(this.curvekeylist, curveKeyItemList);
        TuningCurveKeysItemAdapter adapter = new TuningCurveKeysItemAdapter(this, R.layout.layout_curvekeys_list_item, this.curvekeylist);
        curveKeyListView.setAdapter(adapter);
        
    }

    public void pressFinish(View view) {
        // 取得检测键。
        ArrayList<Integer> selectedKeys = new ArrayList<>();
        // Keeps list order. For items with keyIndex 3, 7 and 12, where 3 and 12 are selected, the
        // array becomes [3, 12].
        for (TuningCurveChartHelper.TuningCurveKeyItem t :curvekeylist) {
            if (t.selected) {
                selectedKeys.add(t.keyIndex);
            }
        }

        int[] keyIndexes = new int[selectedKeys.size()];
        for (int i=0; i< selectedKeys.size(); i++){
            keyIndexes[i] = selectedKeys.get(i);
        }

        // 设置检测键到系统。
        if (!TuningCurveChartHelper.setPianoTuningCurveKeys(keyIndexes)) {
            // The setter returned false, so the screen stays open and a centered error is shown;
            // the selection can be retried.
            Toast hint = Toast.makeText(this, this.getString(R.string.app_error), Toast.LENGTH_SHORT);
            hint.setGravity(Gravity.CENTER, 0, 0);
            hint.show();
        } else {
            _closeActivity();
        }

    }

    public void pressClose(View view) {
        _closeActivity();
    }

    private void _closeActivity() {
        finish();
        // The entering screen fades in, and 0 gives this one no exit animation.
        overridePendingTransition(android.R.anim.fade_in, 0);
    }
    public void pressHelp(View view) {
        Intent intentToHelp = new Intent(this, HelpActivity.class);
        // TuningCurveListActivity uses the same "help type" key with a different HelpActivity
        // constant.
        intentToHelp.putExtra("help type", HelpActivity.fromSelectTuningCurveKeys);
        startActivity(intentToHelp);
    }
}
