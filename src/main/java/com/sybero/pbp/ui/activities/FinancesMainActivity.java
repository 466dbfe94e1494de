/*
 * Shows finance records as five swipeable pages, each with a matching tab label. setupTab must run
 * before setupViewPager, because it builds both the tab list and the fragment list that the pager
 * adapter is given. Each page is a FinancesMainViewPagerFragment whose "billStatus" argument is
 * its index, 0 to 4. Tab clicks and page swipes are kept in sync through one click listener per
 * tab, whose already-selected guard stops the two paths from calling each other endlessly.
 */
package com.sybero.pbp.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sybero.pbp.R;
import com.sybero.pbp.ui.fragments.FinancesMainViewPagerFragment;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.FragmentViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FinancesMainActivity extends ActionBarActivity {

    public static final String TAG = LogUtils.makeLogTag(FinancesMainActivity.class);

    private ViewPager viewPager; // 对应的viewPager

    private FragmentViewPagerAdapter viewPageAdapter;

    private List<View> tabList; // Tab页面列表

    private List<Fragment> fragList; // Fragment列表

    /**
     * Index of the last tab chosen by click or swipe; it starts at the first tab, "all".
     */
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finances_main);

        setupActionBar();
        setupTab();
        setupViewPager();
    }

    private void setupActionBar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(getString(R.string.finances_record_text));

        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FinancesMainActivity.this.finish();
                    }
                });
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // fragList must already be filled by setupTab, otherwise the adapter receives null.
        viewPageAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragList);
        viewPager.setAdapter(viewPageAdapter);
        viewPager.setCurrentItem(0);
        // With five pages, a limit of 5 keeps every page's fragment alive, so switching tabs does
        // not recreate them.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe clicks the matching tab so the tab selection follows the pager. That
                // listener then calls setCurrentItem for the page already showing.
                tabList.get(position).performClick();
            }
        });
    }

    private void setupTab() {
        tabList = new ArrayList<>();
        View allView = findViewById(R.id.all);
        // Marked selected up front to match the pager starting on page 0.
        allView.setSelected(true);
        tabList.add(allView);
        tabList.add(findViewById(R.id.to_deal));
        tabList.add(findViewById(R.id.dealing));
        tabList.add(findViewById(R.id.done));
        tabList.add(findViewById(R.id.undeal));
        fragList = new ArrayList<>();

        // Tab order fixes the billStatus value: all=0, to_deal=1, dealing=2, done=3, undeal=4.
        for (int i = 0; i < tabList.size(); i++) {
            View v = tabList.get(i);
            v.setOnClickListener(onClickTabLabel());

            Fragment frag = new FinancesMainViewPagerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("billStatus", i);
            frag.setArguments(bundle);
            fragList.add(frag);
        }
    }

    private View.OnClickListener onClickTabLabel() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against re-entry. Tapping a tab moves the pager, whose onPageSelected
                // clicks this same tab again; by then the tab is selected and nothing happens.
                if (!v.isSelected()) {
                    int index = 0;
                    for (int i = 0; i < tabList.size(); i++) {
                        View currentLable = tabList.get(i);
                        // Tabs are matched by view id. For example, tapping done selects index 3,
                        // deselects the other four and moves the pager to page 3.
                        if (v.getId() == currentLable.getId()) {
                            currentLable.setSelected(true);
                            index = i;
                        } else {
                            currentLable.setSelected(false);
                        }
                    }
                    viewPager.setCurrentItem(index);
                    currentPosition = index;
                }
            }
        };
    }
}
