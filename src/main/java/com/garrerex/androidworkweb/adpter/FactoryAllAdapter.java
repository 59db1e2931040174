package com.garrerex.androidworkweb.adpter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garrerex.androidworkweb.fragment.BaseFactoryAllFragment;

/**
 * One page per title; each page gets its title and the same fid.
 */
public class FactoryAllAdapter extends FragmentStatePagerAdapter {
    /**
     * Stays empty when the two-argument constructor is used.
     */
    private String fid="";

    public FactoryAllAdapter(FragmentManager fm, String[] strs) {
        super(fm);
        this.strs = strs;
    }

    public FactoryAllAdapter(FragmentManager fm, String[] strs, String fid) {
        super(fm);
        this.strs = strs;
        this.fid = fid;
    }

    private String[] strs;

    @Override
    public int getCount() {
        return strs.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Called whenever the pager needs a fragment; off-screen fragments are destroyed, so this
        // can run again for the same position.
        return BaseFactoryAllFragment.newInstance(strs[position], fid);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return strs[position];
    }



}
