/*
 * Shows five tab labels above a ViewPager of five CapitalMainViewPagerFragment pages, each given
 * its tab index as "billStatus". Tabs and pages are kept in step: selecting a page clicks its tab,
 * and clicking a tab selects its page and records currentPosition. editorBill opens
 * DiscountCapitalActivity for a result. revokeBill asks for confirmation and then hands the uid to
 * the fragment at currentPosition. An OK result for request code 3 or EDITOR refreshes every
 * fragment.
 */
package com.sybero.pbp.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sybero.pbp.R;
import com.sybero.pbp.ui.fragments.CapitalMainViewPagerFragment;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.FragmentViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CapitalMainActivity extends ActionBarActivity
{
    public static final String TAG = LogUtils.makeLogTag(CapitalMainActivity.class);
    private List<View> tabList;
    private ViewPager viewPager;
    private FragmentViewPagerAdapter viewPageAdapter;
    private List<Fragment> fragList;
    /**
     * Index of the selected tab and page, updated by the tab click handler and read by revokeBill
     * to pick the fragment.
     */
    private int currentPosition = 0;
    /**
     * Dialog handed to the confirm callback in revokeBill, kept so that an OK result for request
     * code 3 can dismiss it.
     */
    private Dialog mdialog;
    /**
     * Request code for DiscountCapitalActivity, matched in onActivityResult.
     */
    private static int EDITOR = 2;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capital_main);
        setupActionBar();
        // setupTab must run first because it fills fragList, which the pager adapter receives.
        setupTab();
        setupViewPager();
    }

    private void setupActionBar()
    {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(getString(R.string.capital_record_text));
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                CapitalMainActivity.this.finish();
            }
        });
    }

    private void setupViewPager()
    {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPageAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragList);
        viewPager.setAdapter(viewPageAdapter);
        viewPager.setCurrentItem(0);
        // A limit of 5 covers all five pages, so no page fragment is torn down while swiping
        // between them.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override public void onPageScrollStateChanged(int state)
            {
            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override public void onPageSelected(int position)
            {
                // The tab is clicked in code so its handler updates selection and currentPosition;
                // after a tab click the tab is already selected, so this second click does nothing
                // and the two listeners don't keep calling each other.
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
            CapitalMainViewPagerFragment frag = new CapitalMainViewPagerFragment();
            Bundle bundle = new Bundle();
            // billStatus runs from 0 to 4 in the order the tabs were added above.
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
                // Clicking the selected tab does nothing. Tabs are matched by view id; if none
                // matches, tabIndex stays 0.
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

    public void editorBill(JSONObject data)
    {
        Intent intent = new Intent(this, DiscountCapitalActivity.class);
        intent.putExtra("data", data.toString());
        startActivityForResult(intent, EDITOR);
    }

    public void revokeBill(final String uid)
    {
        CommonUtils.showNativeDialog("确定撤销此订单", CapitalMainActivity.this, new CommonUtils.Dialogsubmit()
        {
            @Override
            public void dosubmit(Dialog dialog)
            {
                mdialog = dialog;
                // The fragment is chosen by currentPosition, so the revoke goes to the page on
                // screen when confirmed.
                CapitalMainViewPagerFragment child = (CapitalMainViewPagerFragment) fragList.get(currentPosition);
                child.revokeBill(uid);
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both request codes refresh every fragment; only code 3 also dismisses the stored
        // confirmation dialog.
        if (requestCode == 3 && resultCode == RESULT_OK)
        {
            if (mdialog != null)
            {
                mdialog.dismiss();
            }
            CapitalMainViewPagerFragment child = null;
            for (int i = 0; i < fragList.size(); i++)
            {
                child = (CapitalMainViewPagerFragment) fragList.get(i);
                child.onRefresh();
            }
        }
        if (requestCode == EDITOR && resultCode == RESULT_OK)
        {
            CapitalMainViewPagerFragment child = null;
            for (int i = 0; i < fragList.size(); i++)
            {
                child = (CapitalMainViewPagerFragment) fragList.get(i);
                child.onRefresh();
            }
        }
    }
}
