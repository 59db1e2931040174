/*
 * Lets the user pick a phone contact and returns it to the caller. initview loads the contacts as
 * maps with "name" and "phone" keys, shows them, and filters them again by name on every edit of
 * the search field. A tap returns that row's phone and username with RESULT_OK; Back returns
 * RESULT_CANCELED.
 */
package com.garrerex.androidworkweb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.utils.GetTelePhoneBook;

import java.util.ArrayList;
import java.util.HashMap;

public class ContacterActivity extends BaseActivity {

    private ArrayList<HashMap<String, String>> contactInfo;
    private ListView list;
    /**
     * Holds the current search matches. When it is non-empty, list positions refer to it;
     * otherwise they refer to contactInfo.
     */
    private ArrayList<HashMap<String,String>> templist=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacter);
        initview();
        displaybackbtn();
    }
    private void initview(){
        getSupportActionBar().setTitle("邀请好友");
        list=(ListView)findViewById(R.id.list);
        EditText searchview=(EditText)findViewById(R.id.searchview);
        searchview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so typing "ab" filters twice, first by "a" and then by
                // "ab".
                searchByCname(s.toString());

            }
        });
        // If loading throws, for example when contacts permission is refused, a toast explains it.
        // contactInfo then stays null and the list has no adapter.
        try {
            contactInfo= GetTelePhoneBook.loadPhoneContactData(this);
            SimpleAdapter adapter=new SimpleAdapter(this,contactInfo,R.layout.contacter_item,new String[]{"name","phone"},new int[]{R.id.name,R.id.phone});
            list.setAdapter(adapter);
        }catch (Exception e){
            Toast.makeText(this,"权限被拒绝，请打开设置->通讯录权限方便邀请通讯录好友",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String phonenum;
                    String username;
                // Picks the list the current adapter was built from, so the position maps to the
                // row the user saw.
                if (!templist.isEmpty()){
                    phonenum=templist.get(position).get("phone");
                    username=templist.get(position).get("name");
                }else {
                    phonenum=contactInfo.get(position).get("phone");
                    username=contactInfo.get(position).get("name");
                }
                Intent intent=new Intent();
                intent.putExtra("phone",phonenum);
                intent.putExtra("username",username);
                setResult(RESULT_OK,intent);
                finish();
            }
        });

    }
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Rebuilds templist from scratch and installs a new adapter. Matching is a case-sensitive
     * substring test, and an empty query matches every name, so clearing the field shows the full
     * list again through templist. Maps that are equal, with the same name and the same phone, are
     * kept once. Does nothing when the contacts failed to load or there are none.
     */
    private void searchByCname(String cname){
        templist.clear();
        if (contactInfo!=null && !contactInfo.isEmpty()){
            for (int i=0;i<contactInfo.size();i++){
                HashMap<String, String> map=contactInfo.get(i);
                String name=map.get("name");
                if (name.contains(cname)){
                    if (!templist.contains(map))
                        templist.add(map);
                }
            }
            SimpleAdapter simpleAdapter=new SimpleAdapter(this,templist,R.layout.contacter_item,
                    new String[]{"name","phone"},new int[]{R.id.name,R.id.phone});
            list.setAdapter(simpleAdapter);
            simpleAdapter.notifyDataSetChanged();
        }
    }
}
