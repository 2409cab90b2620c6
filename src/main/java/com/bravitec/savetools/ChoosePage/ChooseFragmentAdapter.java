/*
 * Gives the choose page's ViewPager the fragment-per-page handling of MainAdapter and adds a tab
 * title per position: 0 is pictures, 1 is videos.
 */
package com.bravitec.savetools.ChoosePage;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravitec.savetools.MainPage.MainAdapter;

import java.util.List;

/**
 * 选择页的两个标签：图片、视频
 */
public class ChooseFragmentAdapter extends MainAdapter {
    private static final String[] TITLES = {"图片", "视频"};

    public ChooseFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position must be 0 or 1; a third fragment in the list would throw
        // ArrayIndexOutOfBoundsException here.
        return TITLES[position];
    }
}
