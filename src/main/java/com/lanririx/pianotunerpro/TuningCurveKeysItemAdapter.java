/*
 * Binds each key item to a list row holding one CheckBox. Inflated rows are reused through a
 * holder stored as the view tag. Each bind shows the item's text and selected flag, disables the
 * box for items marked definitive, and attaches a click listener that flips the flag on that item
 * object.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.util.List;

/**
 * Adapter for the curve key list; each row holds a CheckBox bound to one key item, and changes go
 * straight into the shared list.
 */
public class TuningCurveKeysItemAdapter extends ArrayAdapter<TuningCurveChartHelper.TuningCurveKeyItem> {
    static class ViewHolder {
        CheckBox keyNam;
        boolean enable;
        boolean selected;
    }

    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    private int resourceId;
    private List<TuningCurveChartHelper.TuningCurveKeyItem> itemList;

    public TuningCurveKeysItemAdapter(@NonNull Context context, int resource, @NonNull List<TuningCurveChartHelper.TuningCurveKeyItem> objects) {
        super(context, resource, objects);

        this.itemList = objects;
        this.resourceId = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TuningCurveChartHelper.TuningCurveKeyItem item = itemList.get(position);

        ViewHolder viewHolder = null;
        View contentView;
        // Inflates only when there is no recycled row. Otherwise it reuses the holder saved by
        // setTag, so findViewById runs once per row view.
        if (convertView == null) {
            contentView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.keyNam = (CheckBox) contentView.findViewById(R.id.checkBox_curvekey);

            contentView.setTag(viewHolder);
        } else {
            contentView = convertView;
            viewHolder = (TuningCurveKeysItemAdapter.ViewHolder) contentView.getTag();
        }


        if (item != null) {

            viewHolder.keyNam.setText(item.keyText);
            // Checked and enabled state are set on every bind because a recycled row still carries
            // the values of the item it showed before.
            viewHolder.keyNam.setChecked(item.selected);
            if (item.definitive) {
                viewHolder.keyNam.setEnabled(false);
            } else {
                viewHolder.keyNam.setEnabled(true);
            }

            
            // A new listener is set on every bind. A recycled checkbox then toggles the item now
            // at this position, not the one it was first bound to.
            viewHolder.keyNam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.selected = !item.selected;
                    // Writes back the same object, so the only change to the list is the flag just
                    // flipped.
                    itemList.set(position, item);
                    Log.i("测试：", "onClick=" + position + " "+ item.selected);
                }
            });
            
        }

        return contentView;
    }
}
