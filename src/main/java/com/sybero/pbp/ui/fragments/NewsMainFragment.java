/*
 * Builds one NewsFragment per tab view in header_bar, passing the tab's index as newsType, and
 * shows them in a ViewPager kept in step with the tabs. As NewsFragment reads that argument, index
 * 0 gives the news list and every later index gives the comment list. Tab clicks move the pager,
 * page swipes click the matching tab, and the selected-state check stops the round trip.
 */
package com.sybero.pbp.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybero.pbp.R;
import com.sybero.pbp.widget.adapters.FragmentViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class NewsMainFragment extends BaseFragment {

    private ViewGroup mTabs;
    private ViewPager mViewPager;
    private FragmentViewPagerAdapter mViewPageAdapter;
    private List<Fragment> mFragList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news_main, container, false);
        // setupTab must run first, because it fills mFragList for the pager adapter.
        setupTab(v);
        setupViewPager(v);
        return v;
    }

    private void setupTab(View v) {
        mTabs = (ViewGroup)v.findViewById(R.id.header_bar);
        int count = mTabs.getChildCount();

        mFragList = new ArrayList<>();
        for (int i=0; i<count; i++) {
            View each = mTabs.getChildAt(i);
            if (i == 0) {
                each.setSelected(true);
            }
            each.setOnClickListener(onClickHeader());
            // A fragment is made for each tab, so the pager has exactly as many pages as
            // header_bar has children.
            NewsFragment frag = new NewsFragment();
            Bundle args = new Bundle();
            args.putInt("newsType", i);
            frag.setArguments(args);
            mFragList.add(frag);
        }

    }

    private View.OnClickListener onClickHeader() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tab that is already selected is ignored, which also ends the click that a
                // swipe performs.
                if (!v.isSelected()) {
                    int selectPos = 0;
                    int count = mTabs.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View tab = mTabs.getChildAt(i);
                        // Tabs are matched by view id, so each tab needs an id of its own.
                        if (v.getId() == tab.getId()) {
                            tab.setSelected(true);
                            selectPos = i;
                        } else {
                            tab.setSelected(false);
                        }
                    }
                    mViewPager.setCurrentItem(selectPos);
                }
            }
        };
    }

    private void setupViewPager(View v) {
        mViewPager = (ViewPager)v.findViewById(R.id.view_pager);
        mViewPageAdapter = new FragmentViewPagerAdapter(getChildFragmentManager(), mFragList);
        mViewPager.setAdapter(mViewPageAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Clicking the new page's tab updates the tab selection; its setCurrentItem call
                // then targets the page already shown.
                mTabs.getChildAt(position).performClick();
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
