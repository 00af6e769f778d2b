/*
 * Shows the rows from TuningCurveListHelper.getStretchItems in a list view, fills four text fields
 * per row and shades one row as selected. Views are recycled through a ViewHolder stored as the
 * view's tag, and the background is set on every call.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TuningCurveListItemAdapter extends ArrayAdapter<TuningCurveListHelper.StretchListItem> {
    private int resourceId;
    /**
     * Position of the highlighted row, given as the helper's curStretchIndex. A negative value
     * highlights nothing. The field is public, so callers can change it and refresh the list.
     */
    public int initialItem = -1;
    public TuningCurveListItemAdapter(Context context, int textViewResourceId, List<TuningCurveListHelper.StretchListItem> objects, int curIndex) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        initialItem = curIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TuningCurveListHelper.StretchListItem stretchListItem = getItem(position);
        View view;
        ViewHolder viewHolder;
        // Only newly inflated views look up their text views; recycled views reuse the holder. The
        // layout must therefore contain all four ids.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.curveName = (TextView)view.findViewById(R.id.textView_stretchnameitem);
            viewHolder.curveComment = (TextView)view.findViewById(R.id.textView_stretchcommentitem);
            viewHolder.pianoBrandModel = (TextView)view.findViewById(R.id.textView_pianoitme);
            viewHolder.pianoPid = (TextView)view.findViewById(R.id.textView_piano_snitem);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        if (stretchListItem != null) {
            viewHolder.curveName.setText(stretchListItem.stretchName);
            viewHolder.curveComment.setText(stretchListItem.stretchComment);
            // Model is empty for every row the helper builds, so this shows insBrand followed by a
            // space.
            String pianoBranModel = stretchListItem.insBrand + " " + stretchListItem.insModel;
            viewHolder.pianoBrandModel.setText(pianoBranModel);
            viewHolder.pianoPid.setText(stretchListItem.insPid);
        }

        // Both branches set the background because a recycled view may still carry the highlight
        // from another position.
        if (initialItem >= 0 && initialItem == position)
            view.setBackgroundResource(R.color.btn_text_disable_color); // 选中项的背景，其余为透明背景
        else
            view.setBackgroundColor(Color.argb(0, 0, 0, 0));

        return view;
    }

    class ViewHolder {
        TextView curveName;
        TextView curveComment;
        TextView pianoBrandModel;
        TextView pianoPid;
    }
}
