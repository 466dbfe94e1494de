/*
 * Hosts three market pages in a ViewPager under a row of tab views and keeps the selected tab and
 * the visible page in step. A tab click marks that tab selected, clears the rest and moves the
 * pager. A page swipe performs a click on the tab at the same index, which runs the same path.
 * Tabs and pages are matched by index, so tab i shows entry i of mFragList.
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

public class MarketFragment extends BaseFragment {

    private ViewGroup mTabs;
    private ViewPager mViewPager;
    private FragmentViewPagerAdapter mViewPageAdapter;
    private List<Fragment> mFragList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_market, container, false);
        // setupTab must run first because it fills mFragList, which setupViewPager hands to the
        // adapter.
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
        }
        mFragList.add(new PriceTendencyFragment());
        mFragList.add(new ShiborFragment());
        mFragList.add(new RepoPriceFragment());
    }

    private View.OnClickListener onClickHeader() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An already selected tab is ignored; this check also ends the round trip when a
                // swipe clicks the tab.
                if (!v.isSelected()) {
                    int selectPos = 0;
                    int count = mTabs.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View tab = mTabs.getChildAt(i);
                        // Tabs are matched by view id, so each tab needs an id of its own to be
                        // selected alone.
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
                // The new page's tab is not selected yet, so the click updates the selection and
                // calls setCurrentItem with the position already shown.
                mTabs.getChildAt(position).performClick();
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
