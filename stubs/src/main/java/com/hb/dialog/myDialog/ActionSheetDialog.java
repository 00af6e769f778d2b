// Stand-in for com.hb.dialog's ActionSheetDialog: a titled list dialog; picking an item runs that item's
// listener with the item's 1-based position.
package com.hb.dialog.myDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetDialog {
    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final Context context;
    private final List<CharSequence> items = new ArrayList<>();
    private final List<OnSheetItemClickListener> listeners = new ArrayList<>();
    private String title;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /** color: text colour of the item, or null for the default. */
    public ActionSheetDialog addSheetItem(String text, Integer color, OnSheetItemClickListener listener) {
        SpannableString item = new SpannableString(text);
        if (color != null)
            item.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
        items.add(item);
        listeners.add(listener);
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listeners.get(which).onClick(which + 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
