/*
 * Binds each JTXPianoListItem to a row of the given layout. When ArrayAdapter passes a recycled
 * convertView, the row and its ViewHolder of looked-up TextViews are reused. Dates use the short
 * style of the default locale, pianos flagged untuned show their next-tuning date in red, and the
 * row at initialItem gets a highlight background.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanririx.txcorelib.TxCore;

import java.text.DateFormat;
import java.util.List;

public class PianoListItemAdapter extends ArrayAdapter<TxCore.JTXPianoListItem> {

    private int resourceId;

    /**
     * Position to highlight; any negative value highlights none. getView reads it on every call.
     */
    public int initialItem = -1;

    /**
     * Created once per adapter, using the default locale at construction time.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    static class ViewHolder {
        TextView indexNum;
        TextView pianoBrandModel;
        TextView pianoPid;
        TextView contactName;
        TextView telephone;
        TextView lastTuningDate;
        TextView nextTuningDate;
    }

    public PianoListItemAdapter(Context context, int textViewResourceId, List<TxCore.JTXPianoListItem> objects, int initialItem) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.initialItem = initialItem;
    }

    @Override
    public View getView(int position,  View convertView, ViewGroup parent) {
        TxCore.JTXPianoListItem pianoItem = getItem(position);
        View view;
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // views are cached in a ViewHolder tag; later binds then skip findViewById.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            holder = new ViewHolder();
            holder.indexNum = view.findViewById(R.id.textView_index);
            holder.pianoBrandModel = view.findViewById(R.id.textView_piano);
            holder.pianoPid = view.findViewById(R.id.textView_piano_sn);
            holder.contactName = view.findViewById(R.id.textView_firstname);
            holder.telephone = view.findViewById(R.id.textView_piano_telephone);
            holder.lastTuningDate = view.findViewById(R.id.textView_lasttuningdate);
            holder.nextTuningDate = view.findViewById(R.id.textView_nexttuningdate);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        if (pianoItem != null) {
            holder.indexNum.setText(String.format("%d", pianoItem.insIndex));
            String brandModel = pianoItem.brand;
            // The model is added after a space only when present: brand A with model B shows "A
            // B", and with no model just "A".
            if (!pianoItem.model.isEmpty()) {
                brandModel += " " + pianoItem.model;
            }
            holder.pianoBrandModel.setText(brandModel);
            holder.pianoPid.setText(pianoItem.pid);
            holder.contactName.setText(pianoItem.contact);
            holder.telephone.setText(pianoItem.telephone);
            // A date of 0 or less shows the None string instead of a formatted date.
            if (pianoItem.lastTuningDate > 0)
                holder.lastTuningDate.setText(dateFormat.format(pianoItem.lastTuningDate));
            else
                holder.lastTuningDate.setText(R.string.None);
            if (pianoItem.nextTuningDate > 0)
                holder.nextTuningDate.setText(dateFormat.format(pianoItem.nextTuningDate));
            else
                holder.nextTuningDate.setText(R.string.None);
            // Both branches set a color because a recycled row keeps the color of the item it
            // showed before; the background below is reset for the same reason.
            if (pianoItem.untunedPiano) {
                holder.nextTuningDate.setTextColor(Color.rgb(198, 22, 22));
            } else {
                holder.nextTuningDate.setTextColor(getContext().getColor(R.color.item_text));
            }

        }

        if ((initialItem >= 0) && (initialItem == position))
            view.setBackgroundResource(R.color.btn_text_disable_color);
        else {
            view.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        return view;
    }

}
