/*
 * Shows the bank names from the bank_list string array in a plain list and hands the tapped name
 * back to the caller with RESULT_OK, then closes. onCreate sets the layout before initview runs,
 * because initview looks up the list view by id and would get null before setContentView.
 */
package com.garrerex.androidworkweb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrerex.androidworkweb.R;

/**
 * 选择开户银行，选中后把银行名放在 "TAG" 里返回。
 */
public class BankListActivity extends BaseActivity {
    /**
     * Filled in initview and read again by the click listener, so the position a tap reports
     * indexes the same array the adapter shows.
     */
    private String[] banks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_list);
        displaybackbtn();
        initview();
    }

    private void initview() {
        //设置标题栏名称
        getSupportActionBar().setTitle("选择开户银行");
        banks = getResources().getStringArray(R.array.bank_list);
        ListView bank_list = (ListView) findViewById(R.id.bank_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, banks);
        bank_list.setAdapter(adapter);
        bank_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("TAG", banks[position]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
