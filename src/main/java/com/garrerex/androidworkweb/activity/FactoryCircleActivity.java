/*
 * Shows the posts about one factory, split into five tabbed pages, with the title and factory id
 * taken from the intent extras "title" and "fid". The pager's adapter receives the tab titles and
 * fid, and the tab layout is bound to that pager. Unless the title is "我的提问", an action item opens
 * MyQuestionActivity for the same fid.
 */
package com.garrerex.androidworkweb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.umeng.analytics.MobclickAgent;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.adpter.FactoryAllAdapter;

/*所有信息界面*/
public class FactoryCircleActivity extends BaseActivity {

    private String title;
    /**
     * The length of this array sets how many tabs are added, and the same array is handed to the
     * adapter.
     */
    private String[] titles = {"全部", "问情况", "问吃住", "晒工资", "晒妹子"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_circle);
        initview();
        displaybackbtn();
    }
    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    private String TITLE = "title";
    private String fid;
    private void initview() {
        title = getIntent().getStringExtra(TITLE);
        fid = getIntent().getStringExtra("fid");
        getSupportActionBar().setTitle(title);
        ViewPager factory_all_vp = (ViewPager) findViewById(R.id.factory_all_vp);
        TabLayout tab_layout = (TabLayout) findViewById(R.id.tab_layout);
        tab_layout.setSelectedTabIndicatorColor(getResources().getColor(android.R.color.holo_blue_dark));
        tab_layout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tab_layout.setTabMode(TabLayout.MODE_FIXED);
        for (int i = 0; i < titles.length; i++) {
            tab_layout.addTab(tab_layout.newTab());
        }
        factory_all_vp.setAdapter(new FactoryAllAdapter(getSupportFragmentManager(), titles, fid));
        // Binding to the pager has to come after setAdapter so the tabs can match the adapter's
        // pages.
        tab_layout.setupWithViewPager(factory_all_vp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action item gets id 1, which onOptionsItemSelected checks; it is left out when the
        // page title is "我的提问".
        if (!title.equals("我的提问")){
            menu.add(Menu.NONE, 1, Menu.NONE, "我要提问");
            menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Passes the same fid on, so the new question is tied to this factory.
            case 1:
                //发布提问
                Intent intent = new Intent(this, MyQuestionActivity.class);
                intent.putExtra("fid",fid);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
