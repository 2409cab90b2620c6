/*
 * Backs a ViewPager with a list of fragments that the caller supplies, one page per fragment in
 * list order, so the page count and each page read the same list.
 */
package com.bravitec.savetools.MainPage;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的页面适配器，每页一个 Fragment
 */
public class MainAdapter extends FragmentPagerAdapter {
    /**
     * The list is held by reference, not copied, so a change in its size must be followed by
     * telling the pager its data changed.
     */
    private final List<Fragment> fragments;

    public MainAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
