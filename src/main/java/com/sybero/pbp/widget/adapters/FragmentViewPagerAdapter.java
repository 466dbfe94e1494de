package com.sybero.pbp.widget.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a fixed list of fragments, one page each.
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public FragmentViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * After a restore the FragmentManager hands back the fragments it kept instead of calling
	 * getItem, so the list is updated with the fragment actually shown at each position.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.set(position, fragment);
		return fragment;
	}

	/**
	 * The fragment shown at position.
	 */
	public Fragment getFragment(int position) {
		return fragments.get(position);
	}
}
