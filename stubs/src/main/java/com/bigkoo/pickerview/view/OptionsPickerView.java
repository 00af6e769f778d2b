// Stand-in for Android-PickerView's OptionsPickerView: a dialog with one NumberPicker per option list, preselected,
// that hands the chosen indices to the builder's listener on confirm.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder options;
    private final List<List<T>> columns = new ArrayList<>();
    private final int[] selected = new int[3];
    private String title;

    public OptionsPickerView(OptionsPickerBuilder options) {
        this.options = options;
    }

    public void setTitleText(String text) {
        title = text;
    }

    public void setNPicker(List<T> options1, List<T> options2, List<T> options3) {
        columns.clear();
        for (List<T> column : Arrays.asList(options1, options2, options3))
            if (column != null)
                columns.add(column);
    }

    public void setSelectOptions(int option1) {
        selected[0] = option1;
    }

    public void setSelectOptions(int option1, int option2) {
        selected[0] = option1;
        selected[1] = option2;
    }

    public void show() {
        final LinearLayout row = new LinearLayout(options.context);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(options.bgColor);
        final NumberPicker[] pickers = new NumberPicker[columns.size()];
        for (int i = 0; i < pickers.length; i++) {
            List<T> column = columns.get(i);
            String[] labels = new String[column.size()];
            for (int n = 0; n < labels.length; n++)
                labels[n] = String.valueOf(column.get(n));
            NumberPicker picker = new NumberPicker(options.context);
            picker.setMinValue(0);
            picker.setMaxValue(labels.length - 1);
            picker.setDisplayedValues(labels);
            picker.setWrapSelectorWheel(false);
            picker.setValue(selected[i]);
            picker.setTextColor(options.textColorCenter);
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, options.textSizeSp,
                    options.context.getResources().getDisplayMetrics()));
            row.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            pickers[i] = picker;
        }
        TextView titleView = new TextView(options.context);
        titleView.setText(title);
        titleView.setTextColor(options.titleColor);
        titleView.setBackgroundColor(options.titleBgColor);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 24, 0, 24);

        // Unlike the library, which lays out its own wheel views, this stub puts one platform
        // NumberPicker per column into an AlertDialog.
        AlertDialog dialog = new AlertDialog.Builder(options.context)
                .setCustomTitle(titleView)
                .setView(row)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < pickers.length; i++)
                            selected[i] = pickers[i].getValue();
                        options.listener.onOptionsSelect(selected[0], selected[1], selected[2], row);
                    }
                })
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(options.submitColor);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(options.cancelColor);
        // Only the alpha of outSideColor is used here, as the window dim amount, and its RGB is
        // ignored; the library paints the area outside the picker in that colour.
        dialog.getWindow().setDimAmount(Color.alpha(options.outSideColor) / 255f);
    }
}
