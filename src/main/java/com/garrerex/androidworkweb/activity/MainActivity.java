/*
 * Hosts four tab fragments in one container. Each fragment is created only the first time its tab
 * is picked, and tabs are switched with a single fragment transaction. The fragments array is
 * indexed by tab position, each fragment is tagged with its tab title, and onCreate,
 * selectfragment and onActivityResult all share this array and the current field. onCreate
 * restores both from the FragmentManager, then adds the listener, and finally selects tab 0.
 */
package com.garrerex.androidworkweb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.fragment.FactoryAllFragment;
import com.garrerex.androidworkweb.fragment.MainFragment;
import com.garrerex.androidworkweb.fragment.MeFragment;
import com.garrerex.androidworkweb.fragment.MoneyAssistFragment;

/**
 * 主界面：底部四个标签（首页 工友圈 补贴 我的），每个 fragment 第一次选中时添加。
 */
public class MainActivity extends BaseActivity {
    private String[] titles = {"首页", "工友圈", "补贴", "我的"};
    /**
     * One slot per tab title; a null slot means that tab's fragment has not been added yet.
     */
    private Fragment[] fragments = new Fragment[titles.length];
    private Fragment current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle(R.string.app_name);
        TabLayout tab_layout = (TabLayout) findViewById(R.id.main_tab_layout);
        for (int i = 0; i < titles.length; i++) {
            tab_layout.addTab(tab_layout.newTab().setText(titles[i]));
            // 重建时（如旋转屏幕）FragmentManager 已恢复加过的 fragment：按标题找回，不重复添加
            fragments[i] = getSupportFragmentManager().findFragmentByTag(titles[i]);
            // Only a restored fragment that is neither detached nor hidden was on screen, so it
            // becomes current and is hidden or detached at the next switch.
            if (fragments[i] != null && !fragments[i].isDetached() && !fragments[i].isHidden()) {
                current = fragments[i];
            }
        }
        tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectfragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The listener was added after the tabs, so the first tab's automatic selection raised no
        // callback; this call shows that tab.
        selectfragment(0);
    }

    private void selectfragment(int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // 其它标签每次显示时重建界面（刷新登录状态等）；工友圈每次建界面都新建分页 adapter，
        // 旧的分页 fragment 会和新的叠在一起，所以它的界面不重建，只隐藏、显示
        if (current instanceof FactoryAllFragment) {
            transaction.hide(current);
        } else if (current != null) {
            transaction.detach(current);
        }
        // There are three cases. A fragment never created is added under its title tag. A hidden
        // one, which in this class can only be FactoryAllFragment, is shown. Any other was
        // detached and is attached again, which rebuilds its view.
        if (fragments[position] == null) {
            fragments[position] = newfragment(position);
            transaction.add(R.id.container, fragments[position], titles[position]);
        } else if (fragments[position].isHidden()) {
            transaction.show(fragments[position]);
        } else {
            transaction.attach(fragments[position]);
        }
        current = fragments[position];
        transaction.commit();
    }

    private Fragment newfragment(int position) {
        switch (position) {
            case 1:
                return new FactoryAllFragment();
            case 2:
                return new MoneyAssistFragment();
            case 3:
                return new MeFragment();
            default:
                return new MainFragment();
        }
    }

    /**
     * 选照片（PickPhotoView）和裁剪（Crop）都是从 activity 启动的，结果交给每个已添加的 fragment。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tabs not created yet are skipped. Each receiving fragment gets every result, so each
        // must check the request code itself.
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] != null && fragments[i].isAdded()) {
                fragments[i].onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
