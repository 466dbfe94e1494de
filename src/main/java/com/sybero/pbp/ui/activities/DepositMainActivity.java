/*
 * Shows five tab labels above a ViewPager of five DepositMainViewPagerFragment pages, each given
 * its tab index as "billStatus". setupTab builds the tab list and the fragments. setupViewPager
 * then hands those fragments to the pager adapter. Tabs and pages are kept in step: choosing a
 * page clicks its tab, and clicking a tab marks only that tab selected and moves the pager to it.
 */
package com.sybero.pbp.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sybero.pbp.R;
import com.sybero.pbp.ui.fragments.DepositMainViewPagerFragment;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.FragmentViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class DepositMainActivity extends ActionBarActivity
{
    public static final String TAG = LogUtils.makeLogTag(DepositMainActivity.class);
    private List<View> tabList;
    private ViewPager viewPager;
    private FragmentViewPagerAdapter viewPageAdapter;
    private List<Fragment> fragList;
    /**
     * Index of the selected tab, written by the tab click handler.
     */
    private int currentPosition = 0;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_main);
        setupActionBar();
        // Must precede setupViewPager, which passes fragList to the pager adapter.
        setupTab();
        setupViewPager();
    }

    private void setupActionBar()
    {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(getString(R.string.deposit_record_text));
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                DepositMainActivity.this.finish();
            }
        });
    }

    private void setupViewPager()
    {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPageAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragList);
        viewPager.setAdapter(viewPageAdapter);
        viewPager.setCurrentItem(0);
        // A limit of 5 covers all five pages, so each page fragment stays alive while swiping.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            public void onPageScrollStateChanged(int state)
            {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            public void onPageSelected(int position)
            {
                // Clicks the matching tab so its handler updates the selection; after a tab click
                // that tab is already selected, so this click does nothing and the listeners don't
                // loop.
                tabList.get(position).performClick();
            }
        });
    }

    private void setupTab()
    {
        tabList = new ArrayList<View>();
        View tabAll = findViewById(R.id.all);
        tabAll.setSelected(true);
        tabList.add(tabAll);
        tabList.add(findViewById(R.id.to_deal));
        tabList.add(findViewById(R.id.dealing));
        tabList.add(findViewById(R.id.done));
        tabList.add(findViewById(R.id.undeal));
        fragList = new ArrayList<Fragment>();
        for (int i = 0; i < tabList.size(); i++)
        {
            View each = tabList.get(i);
            each.setOnClickListener(onClickTabLabel());
            DepositMainViewPagerFragment frag = new DepositMainViewPagerFragment();
            Bundle bundle = new Bundle();
            // billStatus takes values 0 to 4, following the order the tabs were added.
            bundle.putInt("billStatus", i);
            frag.setArguments(bundle);
            fragList.add(frag);
        }
    }

    private View.OnClickListener onClickTabLabel()
    {
        return new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Clicking the selected tab is ignored. Tabs are matched by view id, and tabIndex
                // stays 0 if no tab matches.
                if (!view.isSelected())
                {
                    int tabIndex = 0;
                    for (int i = 0; i < tabList.size(); i++)
                    {
                        View each = tabList.get(i);
                        if (view.getId() == each.getId())
                        {
                            each.setSelected(true);
                            tabIndex = i;
                        }
                        else
                        {
                            each.setSelected(false);
                        }
                    }
                    viewPager.setCurrentItem(tabIndex);
                    currentPosition = tabIndex;
                }
            }
        };
    }
}
