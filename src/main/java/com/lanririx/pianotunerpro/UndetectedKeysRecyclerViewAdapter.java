/*
 * A RecyclerView adapter that shows one string per row, each in the TextView of an inflated
 * undetectedkeys_layout row.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class UndetectedKeysRecyclerViewAdapter extends RecyclerView.Adapter<UndetectedKeysRecyclerViewAdapter.ViewHolder> {
    private static final String TAG ="RecyclerViewAdapter";
    private ArrayList<String> mKeyList = new ArrayList<>();
    private Context mContext;

    public UndetectedKeysRecyclerViewAdapter(Context context, ArrayList<String> list) {
        // Keeps the caller's list by reference, so later changes to it show up after the adapter
        // is notified.
        mKeyList = list;
        mContext = context;
    }

    /**
     * Swaps the list without notifying RecyclerView; the caller must call notifyDataSetChanged for
     * the rows to refresh.
     */
    public void setKeyList(ArrayList<String> list) {
        mKeyList = list;
    }


    //加载布局文件，决定每条数据显示的样式
    @Override
    public UndetectedKeysRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.undetectedkeys_layout, viewGroup, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView key;

        public ViewHolder(View itemView) {
            super(itemView);
            key = itemView.findViewById(R.id.undetectedkey_textView);
        }
    }

    @Override
    public void onBindViewHolder(UndetectedKeysRecyclerViewAdapter.ViewHolder viewHolder, int position) {
        final String key = mKeyList.get(position);
        viewHolder.key.setText(key);
    }

    @Override
    public int getItemCount() {
        // The row count follows whichever list is held now.
        return mKeyList.size();
    }
}
