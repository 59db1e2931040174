/*
 * Builds a tab bar over a ViewPager whose pages come from FactoryAllAdapter, using this fragment's
 * child fragment manager and the fixed titles array.
 */
package com.garrerex.androidworkweb.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.adpter.FactoryAllAdapter;

/**
 * Hosts one scrollable tab per entry of titles, backed by a ViewPager.
 */
public class FactoryAllFragment extends BaseFragment {
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Tab labels in display order; the array's length sets how many tabs the loop adds, and the
     * same array is handed to the pager adapter.
     */
    private String[] titles = {"全部", "问情况", "问吃住", "晒工资", "晒妹子"};
    public FactoryAllFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_factoryall_list, container, false);
        initview(view);
        return view;
    }


    private void initview(View v){
        ViewPager factory_all_vp = (ViewPager) v.findViewById(R.id.factory_all_vp);
        TabLayout tab_layout = (TabLayout) v.findViewById(R.id.tab_layout);
        tab_layout.setSelectedTabIndicatorColor(getResources().getColor(android.R.color.holo_blue_dark));
        tab_layout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tab_layout.setTabMode(TabLayout.MODE_SCROLLABLE);
        for (int i = 0; i < titles.length; i++) {
            tab_layout.addTab(tab_layout.newTab());
        }

        // The pages are this fragment's children, so they go and come back with its view.
        factory_all_vp.setAdapter(new FactoryAllAdapter(getChildFragmentManager(),titles));
        // Links the tab bar to the pager, so selecting a tab or swiping a page keeps both in step.
        tab_layout.setupWithViewPager(factory_all_vp);
    }
}
