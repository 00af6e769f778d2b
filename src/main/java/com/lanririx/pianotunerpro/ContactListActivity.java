/*
 * Lets the user pick one contact and hands its name and phone number back to the calling activity
 * as a result. On every start it checks the contacts permission and asks for it if needed. It then
 * reads each phone row, sorts the rows by name and shows them through ContactListItemAdapter. Two
 * lists are kept: fullcontactlist holds everything loaded, while contactlist is what the ListView
 * shows, and the search box rebuilds it from the full list. A row tap only records its position in
 * contactlist, and the confirm button reads that position to build the result.
 */
package com.lanririx.pianotunerpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ContactListActivity extends AppCompatActivity {
    private static final String TAG="联系人列表";
    /**
     * Request code for the contacts permission request; onRequestPermissionsResult matches on it.
     */
    private static final int contactRequestCode =1;

    /**
     * Returned as the result code instead of RESULT_OK, so the caller must compare against this
     * value; the two string keys below name the intent extras that carry the picked name and
     * number.
     */
    public static final int SelectContactResultCode =90001;
    public static final String SelectContactName="select contact name";
    public static final String SelectContactTelephone ="select contact telephone";
    /**
     * 专用class用于联系人列表排序
     */
    private static class ComparatorContactItem implements Comparator<ContactListItem> {
        /**
         * True sorts names ascending by the Collator of the default locale; false swaps the
         * arguments to sort in reverse.
         */
        boolean ascend;

        public ComparatorContactItem(boolean ascend) {
            this.ascend = ascend;
        }

        @Override
        public int compare(ContactListItem o1, ContactListItem o2) {
            Collator myCollator = Collator.getInstance(Locale.getDefault());
            // A locale Collator orders names by that locale's collation rules rather than by raw
            // character values as String.compareTo would.
            return ascend ? myCollator.compare(o1.contactName, o2.contactName) : myCollator.compare(o2.contactName, o1.contactName);
        }
    }

    /**
     * 联系人列表数据
     */
    private List<ContactListItem> contactlist=new ArrayList<>();
    /**
     * Every loaded row, sorted by name; searches always filter from here. contactlist above is the
     * visible subset and is passed directly to the adapter, so changing it changes what the list
     * shows after _resetList.
     */
    private List<ContactListItem> fullcontactlist=new ArrayList<>();
    /**
     * 列表视图
     */
    ListView contactListView;

    /**
     * 选中的联系人
     */
    private int selectedItem=-1;

    /**
     * 搜索按钮
     */
    ImageButton searchButton;
    /**
     * 联系人快速搜索栏
     */
    SearchView searchContactView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        //隐藏actionbar
        Objects.requireNonNull(getSupportActionBar()).hide();
        //设置列表视图
        contactListView = findViewById(R.id.contact_listview);
        // Single choice mode keeps the tapped row marked, matching the single selectedItem index.
        contactListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        //设置联系人列表响应事件
        contactListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes contactlist, the filtered list, not fullcontactlist;
                // selectedItem stays -1 until a row is tapped and each search sets it back to -1.
                selectedItem=position;
                Log.e(TAG,"姓名: "+contactlist.get(position).contactName+"；电话："+contactlist.get(position).telephone);
            }
        });
        //初始化快速搜索功能
        searchButton=findViewById(R.id.searchContact_imageButton);
        searchContactView=findViewById(R.id.quickSearchContactView);
        searchContactView.setBackgroundColor(getResources().getColor(R.color.item_background,this.getTheme()));

        searchContactView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search box restores the full list; returning false lets the
                // SearchView run its own close handling as well.
                contactlist.clear();
                contactlist.addAll(fullcontactlist);
                _resetList();
                return false;
            }
        });

        searchContactView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e(TAG, "TextSubmit : " + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.e("CSDN_LQR", "TextChange --> " + newText);
                // Filtering runs on every text change, so the submit callback above only logs.
                _searchContact(newText);
                return false;
            }
        });

        //设置searchview内部TextView的样式
        int id = searchContactView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        //获取内部TextView控件
        TextView textView = searchContactView.findViewById(id);
        //设置字体颜色大小等
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(getColor(R.color.item_title));
        textView.setHintTextColor(getColor(R.color.hint_text));
        textView.setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onStart() {
        // This runs on every start, not only at creation, so coming back to the activity reloads
        // the contacts; without the permission nothing is read until the request's callback grants
        // it.
        super.onStart();
        //检查权限
        if(ContextCompat.checkSelfPermission(ContactListActivity.this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            //权限不够 动态申请权限
            ActivityCompat.requestPermissions(ContactListActivity.this,
                    new String[]{Manifest.permission.READ_CONTACTS},contactRequestCode);
        }else{
            //有权限则加载联系人
            readContacts();
        }
    }

    /**
     * 回调函数，处理权限
     * @param requestCode 请求代码
     * @param permissions 权限类型
     * @param grantResults 权限允许程度
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        switch (requestCode) {
            case contactRequestCode:
                // An empty grantResults array means the request was cancelled, and it is handled
                // like a denial: a centered toast and no contacts loaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //有权限则加载联系人
                    readContacts();
                } else {
                    Toast toast = Toast.makeText(ContactListActivity.this, getString(R.string.can_not_access_contact), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
        }
    }

    /**
     * 读取联系人列表
     */
    private void readContacts(){
        Cursor cursor=null;
        try{
            // Phone.CONTENT_URI yields one row per phone number, so a contact with two numbers
            // appears twice, once with each number; the null projection and selection fetch all
            // columns and rows.
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
                    null,null,null);
            if(cursor!=null){
                // onStart runs this on each return to the activity, so both lists are refilled
                // from the start.
                fullcontactlist.clear();
                contactlist.clear();
                while (cursor.moveToNext()){
                    //取出联系人
                    @SuppressLint("Range") String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    //取出联系人电话
                    @SuppressLint("Range") String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    //联系人
                    ContactListItem item=new ContactListItem();
                    // All whitespace is removed from names, e.g. "Li Ming" becomes "LiMing", so a
                    // search containing an inner space never matches. Numbers lose spaces, tabs
                    // and hyphens, e.g. "12 34-56" becomes "123456".
                    item.contactName=displayName.replaceAll("\\s","");
                    item.telephone=number.replaceAll("\\s|\t|\\-","");
                    //加入列表
                    fullcontactlist.add(item);
                    Log.i(TAG, "联系人=" + item.contactName + " " + item.telephone);
                }
                Log.i(TAG,"全部联系人="+fullcontactlist.size());
                //排序
                ComparatorContactItem comparator=new ComparatorContactItem(true);
                // Only the full list is sorted; contactlist is filled from it afterwards, and
                // search filtering keeps that order.
                Collections.sort(fullcontactlist,comparator);
                //更新联系人表
                contactlist.addAll(fullcontactlist);
                _resetList();
            }
        }catch (Exception e){
            // Any failure while reading ends the loop and is only printed; the finally block still
            // closes the cursor.
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * 更新联系人列表
     */
    private void _resetList(){
        // Each call builds a new adapter over contactlist itself, so after every clear and refill
        // the ListView shows the list's current contents.
        ContactListItemAdapter contactListItemAdapter = new ContactListItemAdapter(this,
                R.layout.layout_contact_list_item, contactlist);
        contactListView.setAdapter(contactListItemAdapter);
    }

    /**
     * 选择联系人之后的返回
     * @param view view
     */
    public void pressCloseActivity(View view) {
        // A position at or past the list end gets an error toast and the activity finishes without
        // a result. When selectedItem is -1 (nothing chosen), setResult is never called, so the
        // caller receives RESULT_CANCELED.
        if (selectedItem>=contactlist.size()){
            Toast toast = Toast.makeText(ContactListActivity.this, getString(R.string.app_error), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }else if (selectedItem>=0){
            //向上一个activity返回姓名和电话
            Intent intent=new Intent();
            intent.putExtra(SelectContactName,contactlist.get(selectedItem).contactName);
            intent.putExtra(SelectContactTelephone,contactlist.get(selectedItem).telephone);
            setResult(SelectContactResultCode,intent);
            Log.i(TAG,contactlist.get(selectedItem).contactName+" "+contactlist.get(selectedItem).telephone);
        }
        finish();
    }

    /**
     * 取消选择联系人
     * @param view view
     */
    public void pressCancel(View view) {
        finish();
    }
    /**
     * 搜索联系人
     */
    private void _searchContact(String contactName){
        // The old position would point into the previous filtered list, so the selection is
        // cleared first.
        selectedItem=-1;
        contactlist.clear();
        for (ContactListItem item: fullcontactlist){
            // This is a case-sensitive substring match on the trimmed query. An empty or all-space
            // query matches every item, so clearing the box shows the full list. Example: " li "
            // trims to "li" and does not match "LiMing".
            if(item.contactName.contains(contactName.trim())){
                contactlist.add(item);
            }
        }
        _resetList();
    }

    /**
     * ContactListView中的一个条目所包含的数据
     */
    public final static class ContactListItem{
        public String contactName="";
        public String telephone="";
    }
}
