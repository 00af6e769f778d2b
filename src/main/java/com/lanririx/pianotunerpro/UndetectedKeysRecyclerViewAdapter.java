package com.lanririx.pianotunerpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows one text row per key string in the list.
 */
public class UndetectedKeysRecyclerViewAdapter extends RecyclerView.Adapter<UndetectedKeysRecyclerViewAdapter.ViewHolder> {
    private static final String TAG ="RecyclerViewAdapter";
    private ArrayList<String> mKeyList = new ArrayList<>();
    private Context mContext;

    public UndetectedKeysRecyclerViewAdapter(Context context, ArrayList<String> list) {
        mKeyList = list;
        mContext = context;
    }

    /**
     * Replaces the list without notifying the adapter; callers must refresh the view themselves.
     */
    public void setKeyList(ArrayList<String> list) {
        mKeyList = list;
    }


    //加载布局文件，决定每条数据显示的样式
    @Override
    public UndetectedKeysRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.undetectedkeys_layout, viewGroup, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView key;

        public ViewHolder(View parent) {
            super(parent);
            key = parent.findViewById(R.id.undetectedkey_textView);
        }
    }

    @Override
    public void onBindViewHolder(UndetectedKeysRecyclerViewAdapter.ViewHolder viewHolder, int i) {
        // Items must be non-null; a null string shows as empty text only if setText accepts it, so
        // keep the list filled.
        final String key = mKeyList.get(i);
        viewHolder.key.setText(key);
    }

    @Override
    public int getItemCount() {
        return mKeyList.size();
    }
}
