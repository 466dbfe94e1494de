/*
 * Lists bills in five status tabs (all, to_deal, dealing, done, undeal), each a
 * BondMainViewPagerFragment whose "billStatus" argument is its tab index 0 to 4. Tab taps and page
 * swipes are kept in step, and currentPosition records the page last chosen, so revokeBill can
 * hand a confirmed revoke to that page's fragment. editorBill opens DiscountBondActivity for a
 * result, and an OK result for the edit or for request code 3 refreshes every page.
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
import com.sybero.pbp.ui.fragments.BondMainViewPagerFragment;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.FragmentViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BondMainActivity extends ActionBarActivity {
    public static final String TAG = LogUtils
            .makeLogTag(BondMainActivity.class);
    /**
     * Request code that editorBill passes to startActivityForResult and that onActivityResult
     * matches.
     */
    private static int EDITOR = 2;
    private ViewPager viewPager;
    private List<Fragment> fragList;
    private List<View> tabList;
    private FragmentViewPagerAdapter viewPageAdapter;
    /**
     * Index of the shown page; it is updated only in the tab listener, which swipes also reach
     * through performClick, so it follows both.
     */
    private int currentPosition = 0;
    /**
     * Dialog handed back by the confirm callback in revokeBill and kept so onActivityResult can
     * dismiss it; null until a revoke is confirmed.
     */
    private Dialog mdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bond_main);
        setupActionBar();
        // setupTab must come first: it fills fragList, which setupViewPager passes to the adapter.
        setupTab();
        setupViewPager();
    }

    private void setupActionBar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(getString(R.string.bond_record_text));
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupViewPager() {

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPageAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(),
                fragList);
        viewPager.setAdapter(viewPageAdapter);
        viewPager.setCurrentItem(0);
        // Five tabs, so a limit of 5 keeps every page's fragment alive.
        viewPager.setOffscreenPageLimit(5);

        viewPager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes select the matching tab; when the change came from a tap, that tab is
                // already selected and the click does nothing.
                tabList.get(position).performClick();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void setupTab() {

        tabList = new ArrayList<View>();

        View all = findViewById(R.id.all);
        // The first tab starts selected to match pager item 0.
        all.setSelected(true);
        tabList.add(all);
        tabList.add(findViewById(R.id.to_deal));
        tabList.add(findViewById(R.id.dealing));
        tabList.add(findViewById(R.id.done));
        tabList.add(findViewById(R.id.undeal));

        fragList = new ArrayList<Fragment>();

        // Order in tabList is the page order, so index i is both the page position and the
        // "billStatus" argument, e.g. done is 3.
        for (int i = 0; i < tabList.size(); i++) {
            View each = tabList.get(i);
            each.setOnClickListener(onClickTabLabel());

            BondMainViewPagerFragment frag = new BondMainViewPagerFragment();
            Bundle args = new Bundle();
            args.putInt("billStatus", i);
            frag.setArguments(args);
            fragList.add(frag);
        }
    }

    private android.view.View.OnClickListener onClickTabLabel() {
        return new android.view.View.OnClickListener() {
            public void onClick(View v) {
                if (!v.isSelected()) {
                    int selectPos = 0;
                    for (int i = 0; i < tabList.size(); i++) {
                        View tab = tabList.get(i);
                        // Matches by view id, so each tab view needs its own id.
                        if (v.getId() == tab.getId()) {
                            tab.setSelected(true);
                            selectPos = i;
                        } else {
                            tab.setSelected(false);
                        }
                    }

                    viewPager.setCurrentItem(selectPos);
                    currentPosition = selectPos;
                }
            }
        };
    }

    /**
     * The revoke runs only after the user confirms the dialog, and it goes to the fragment of the
     * page shown at that moment.
     */
    public void revokeBill(final String uid) {
        CommonUtils.showNativeDialog("确定撤销此订单", this,
                new CommonUtils.Dialogsubmit() {
                    @Override
                    public void dosubmit(Dialog dialog) {
                        mdialog = dialog;
                        ((BondMainViewPagerFragment) fragList.get(currentPosition))
                                .revokeBill(uid);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mdialog is null if this activity was recreated since revokeBill. Every page is refreshed,
        // not only the current one.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            if (mdialog != null) {
                mdialog.dismiss();
            }
            for (int i = 0; i < fragList.size(); i++) {
                ((BondMainViewPagerFragment) fragList.get(i)).onRefresh();
            }
        }

        // Both result cases refresh all five pages; the edit result leaves mdialog untouched.
        if (requestCode == EDITOR && resultCode == RESULT_OK) {
            for (int i = 0; i < fragList.size(); i++) {
                ((BondMainViewPagerFragment) fragList.get(i)).onRefresh();
            }
        }
    }

    public void editorBill(JSONObject data) {
        Intent intent = new Intent(this, DiscountBondActivity.class);
        // The bill is passed as its JSON text under "data".
        intent.putExtra("data", data.toString());
        startActivityForResult(intent, EDITOR);
    }
}
