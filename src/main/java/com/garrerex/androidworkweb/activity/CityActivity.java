/*
 * Lists the city names passed in the "SCODE" extra under a title taken from the "SNAME" extra, and
 * returns the chosen place as the "AREA" extra with RESULT_OK. Both extras are read in initview
 * before the adapter is built, and the click listener reuses the same two fields.
 */
package com.garrerex.androidworkweb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrerex.androidworkweb.R;

import java.util.ArrayList;

/**
 * 城市列表：AreaActivity 传入省份名 SNAME 和该省的城市名 SCODE，选中后返回 "省 市"。
 */
public class CityActivity extends BaseActivity {
    private ArrayList<String> city_names;
    private CharSequence province_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        displaybackbtn();
        initview();
    }

    private void initview() {
        city_names = getIntent().getStringArrayListExtra("SCODE");
        province_name = getIntent().getCharSequenceExtra("SNAME");
        //设置标题栏名称
        getSupportActionBar().setTitle(province_name);
        ListView city_list = (ListView) findViewById(R.id.city_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, city_names);
        city_list.setAdapter(adapter);
        city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // For province P and the city C at the tapped position, the extra reads "P C",
                // with one space between them.
                intent.putExtra("AREA", province_name + " " + city_names.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
