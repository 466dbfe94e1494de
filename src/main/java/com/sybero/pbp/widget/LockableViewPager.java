/*
 * Pager that can ignore swipes: one flag, settable at any time, decides whether touch events reach
 * ViewPager's own handling.
 */
package com.sybero.pbp.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off. setCurrentItem still changes pages while locked.
 */
public class LockableViewPager extends ViewPager {

	private boolean swipeLocked;

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeLocked(boolean swipeLocked) {
		this.swipeLocked = swipeLocked;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The short-circuit keeps super from seeing any event while locked, so child views get the
		// touches and no drag begins.
		return !swipeLocked && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !swipeLocked && super.onTouchEvent(ev);
	}
}
