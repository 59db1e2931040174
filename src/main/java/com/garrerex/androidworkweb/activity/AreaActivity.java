/*
 * Lets the user pick a province and then a city from the bundled SQLite table tCity. initview runs
 * DBManager's open and close, then opens DBManager.DB_PATH/city.s3db directly and keeps it in
 * database until onDestroy. getProvince loads the rows whose sBelongCode is "0" into two parallel
 * lists, so a province's name and code share an index. Tapping a row queries the cities belonging
 * to that code and hands their names to CityActivity for a result. A RESULT_OK reply is passed
 * unchanged to this activity's caller, and the activity then finishes.
 */
package com.garrerex.androidworkweb.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.db.DBManager;

import java.util.ArrayList;

public class AreaActivity extends BaseActivity {
    private SQLiteDatabase database;
    private ArrayList<String> province_name;
    private ArrayList<String> province_code;
    private ListView province_list;
    /**
     * Request code that onActivityResult matches to recognise the reply from CityActivity.
     */
    private static final int  CITY_SELECT_TAG=10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area);
        displaybackbtn();
        initview();
    }
    @Override
    protected void onResume() {
        MobclickAgent.onResume(getcontext());
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(getcontext());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (database != null) {
            database.close();
        }
    }

    private void initview(){
        DBManager dbManager = new DBManager(this);
        dbManager.openDatabase();
        dbManager.closeDatabase();
        // Opened after the DBManager calls. The handle is shared by getProvince and the click
        // listener and is closed in onDestroy.
        database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/city.s3db", null);
        province_name=new ArrayList<>();
        province_code=new ArrayList<>();
        // Must run before the adapter is built, because the adapter is given the filled list and
        // is not notified of later changes.
        getProvince();
        province_list=(ListView)findViewById(R.id.province_list);
        ArrayAdapter<String> adapter=new  ArrayAdapter<>(this, android.R.layout.simple_list_item_1,android.R.id.text1,province_name);
        province_list.setAdapter(adapter);
        province_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes province_code, which lines up with the displayed province_name
                // entry because both lists are filled in the same loop. For example, tapping the
                // third row filters on the third sCode as sBelongCode.
                String[] selection={province_code.get(position)};
                Cursor cur=database.query("tCity",null,"sBelongCode=?",selection,null,null,null);
                ArrayList<String> province_city_list=new ArrayList<>();
                if (cur!=null && cur.moveToFirst()){
                    do {
                        String name= cur.getString(cur.getColumnIndex("sName"));
                        province_city_list.add(name);
                    } while (cur.moveToNext());
                }
                // Each simple_list_item_1 row is a TextView, so its text is the tapped province
                // name sent as SNAME.
                TextView textView=(TextView)view;
                Intent intent=new Intent(getcontext(),CityActivity.class);
                intent.putStringArrayListExtra("SCODE",province_city_list);
                intent.putExtra("SNAME",textView.getText());
                startActivityForResult(intent,CITY_SELECT_TAG);
                // Closed only after the city names have been copied into the intent's list.
                cur.close();
            }
        });
    }
    private void getProvince(){
        // Provinces are the top-level rows, which have a parent code of "0".
        String[] selection={"0"};
        Cursor cur=database.query("tCity",null,"sBelongCode=?",selection,null,null,null);
        if (cur!=null && cur.moveToFirst()){
            do {
                String name= cur.getString(cur.getColumnIndex("sName"));
                String sCode=cur.getString(cur.getColumnIndex("sCode"));
                province_name.add(name);
                province_code.add(sCode);
            } while (cur.moveToNext());
        }
        if (cur!=null){
            cur.close();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==CITY_SELECT_TAG && resultCode==RESULT_OK){
            // The chosen city arrives in data, which goes straight back to whoever started this
            // activity.
            setResult(RESULT_OK,data);
            finish();
        }
    }
}
