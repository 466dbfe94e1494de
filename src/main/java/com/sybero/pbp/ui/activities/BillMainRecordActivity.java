/*
 * Shows bill records in five tabs, each paired with a BillMainViewPagerFragment page whose
 * "billStatus" is the tab's index, 0 to 4. Tab clicks and page swipes keep the selected tab and
 * the ViewPager page in step. The filter menu item opens a BillRecordFilterDialog that is created
 * once and reused. Closing it refreshes every page, and the pages can read the chosen filter
 * through getFilterValue.
 */
package com.sybero.pbp.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sybero.pbp.R;
import com.sybero.pbp.ui.fragments.BillMainViewPagerFragment;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.BillRecordFilterDialog;
import com.sybero.pbp.widget.adapters.FragmentViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillMainRecordActivity extends ActionBarActivity {

	public static final String TAG = LogUtils.makeLogTag(BillMainRecordActivity.class);

	private List<Fragment> fragList;
	private List<View> tabList;
	private FragmentViewPagerAdapter viewPageAdapter;
	private ViewPager viewPager;
	private BillRecordFilterDialog dialog;

	/**
	 * Index of the selected tab and page, updated both by tab clicks and by swipes.
	 */
	private int currentPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_main);

		setupActionBar();
		// Must run before setupViewPager, which reads fragList and tabList.
		setupTab();
		setupViewPager();

	}

	/**
	 * 设置位于页面顶部的Toolbar
	 */
	private void setupActionBar() {
		Toolbar mActionBarToolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mActionBarToolbar);

		// 显示标题
		getSupportActionBar().setTitle(getString(R.string.bill_record_text));

		// 设置返回按钮
		mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);

		// 设置返回标题的点击事件
		mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 设置fragment 显示区域
	 */
	private void setupViewPager() {
		viewPager = (ViewPager)findViewById(R.id.view_pager);
		viewPageAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragList);
		viewPager.setAdapter(viewPageAdapter);
		viewPager.setCurrentItem(0);
		// 设置缓存的页面数量为 tab数量
		viewPager.setOffscreenPageLimit(tabList.size());
		viewPager.setOnPageChangeListener(onPageChange());
	}

	/**
	 * 设置Tab部分
	 */
	private void setupTab() {
		tabList = new ArrayList<View>();
		View all = findViewById(R.id.all);
		// The "all" tab starts selected to match page 0.
		all.setSelected(true);
		tabList.add(all);
		tabList.add(findViewById(R.id.to_deal));
		tabList.add(findViewById(R.id.dealing));
		tabList.add(findViewById(R.id.done));
		tabList.add(findViewById(R.id.undeal));

		fragList = new ArrayList<Fragment>();
		for (int i = 0; i < tabList.size(); i++) {
			View each = tabList.get(i);
			each.setOnClickListener(onClickTabLabel());

			// 初始化Fragment
			BillMainViewPagerFragment frag = new BillMainViewPagerFragment();
			Bundle args = new Bundle();
			// billStatus is the tab index: all=0, to_deal=1, dealing=2, done=3, undeal=4.
			args.putInt("billStatus", i);
			frag.setArguments(args);
			fragList.add(frag);
		}
	}

	/**
	 * 点击tab项 设置fragment跳转
	 */
	private View.OnClickListener onClickTabLabel() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An already-selected tab is ignored. So after a tab click moves the pager, the
				// performClick from onPageSelected does nothing.
				if (!v.isSelected()) {
					int sel = 0;
					for (int i = 0; i < tabList.size(); i++) {
						View tab = tabList.get(i);
						// Tabs are matched by view id. sel stays 0 if no tab matches.
						if (v.getId() == tab.getId()) {
							tab.setSelected(true);
							sel = i;
						} else {
							tab.setSelected(false);
						}
					}
					viewPager.setCurrentItem(sel);
					currentPosition = sel;
				}

			}
		};
	}

	/**
	 * PageChangeListener for ViewPager
	 */
	private ViewPager.OnPageChangeListener onPageChange() {
		return new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				LogUtils.LOGD(TAG, "current select: " + position);
				currentPosition = position;
				// A swipe goes through the tab click handler so the highlight follows the page.
				tabList.get(position).performClick();
			}

		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_bill_record, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The filter item is consumed here and opens the dialog. Other items go to the superclass.
		boolean resultValue = false;
		if (item.getItemId() == R.id.filter) {
			resultValue = true;
			showConfirmDialog();
		} else {
			resultValue = super.onOptionsItemSelected(item);
		}
		return resultValue;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (dialog != null) {
			// The dialog is hidden, not dismissed, so the same instance and its filter values
			// survive.
			dialog.hide();
		}
	}

	/**
	 * 获取过滤数据
	 */
	public Map<String, String> getFilterValue() {
		// Returns null until the filter dialog has been opened at least once.
		return dialog == null ? null : dialog.getFilterValue();
	}

	private void showConfirmDialog() {
		if (dialog == null) {
			dialog = new BillRecordFilterDialog(this);
			dialog.setOnCloseListener(new BillRecordFilterDialog.OnCloseListener() {

				@Override
				public void onClose() {
					// Takes fragments from the fragment manager's list at the same indexes as
					// fragList and calls onRefresh on each so they reload with the new filter.
					for (int i = 0; i < fragList.size(); i++) {
						BillMainViewPagerFragment frag = (BillMainViewPagerFragment)getSupportFragmentManager()
								.getFragments().get(i);
						frag.onRefresh();
					}
				}
			});
		}
		if (dialog != null) {
			dialog.show();
		}
	}
}
