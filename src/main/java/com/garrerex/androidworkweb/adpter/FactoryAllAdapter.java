/*
 * Supplies the pages of a ViewPager, one per title, each a BaseFactoryAllFragment built from its
 * title and the shared factory id fid. The tab label for a page is that same title. fid stays an
 * empty string when the two-argument constructor is used.
 */
package com.garrerex.androidworkweb.adpter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garrerex.androidworkweb.fragment.BaseFactoryAllFragment;

public class FactoryAllAdapter extends FragmentStatePagerAdapter {
    private String fid="";

    public FactoryAllAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    public FactoryAllAdapter(FragmentManager fm, String[] titles, String fid) {
        super(fm);
        this.titles = titles;
        this.fid = fid;
    }

    private String[] titles;

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        return BaseFactoryAllFragment.newInstance(titles[position], fid);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }



}
