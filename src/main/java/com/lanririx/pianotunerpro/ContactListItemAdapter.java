/*
 * Turns each contact item into a list row that shows its name and phone number. Recycled row views
 * are reused through a ViewHolder, so the two TextViews are looked up only once per inflated row.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.util.List;

public class ContactListItemAdapter extends ArrayAdapter<ContactListActivity.ContactListItem> {
    DateFormat dateFormat=DateFormat.getDateInstance(DateFormat.SHORT);

    static class ViewHolder{
        TextView contactNameView;
        TextView telephoneView;
    }

    private int resourceId;

    public ContactListItemAdapter(Context context, int resource, List<ContactListActivity.ContactListItem> objects){
        super(context,resource,objects);
        resourceId=resource;
    }
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final ContactListActivity.ContactListItem listItem=getItem(position);
        View view;
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row to reuse. The layout is inflated with
        // attachToRoot false so the ListView adds the row itself, and the row's TextViews are
        // cached in its tag for later reuse.
        if (convertView==null){
            view= LayoutInflater.from(getContext()).inflate(resourceId,parent,false);
            viewHolder=new ViewHolder();
            viewHolder.contactNameView=view.findViewById(R.id.textView_contactname);
            viewHolder.telephoneView=view.findViewById(R.id.textView_telephonenum);
            view.setTag(viewHolder);
        }else {
            view=convertView;
            viewHolder=(ViewHolder)view.getTag();
        }
        if(listItem!=null){
            viewHolder.contactNameView.setText(listItem.contactName);
            viewHolder.telephoneView.setText(listItem.telephone);
        }
        return view;
    }
}
