/*
 * Runs a banner carousel. A ViewPager created in the constructor fills the layout, and
 * setImageResources gives it the banner list and an adapter whose pages are ImageViews that the
 * listener loads and handles taps for. startImageCycle posts a task on the Handler that advances
 * one page every three seconds and reposts itself. stopImageCycle and detaching from the window
 * cancel the task. The task and the adapter both read infoList, so they always work from the
 * latest list given.
 */
package com.sybero.pbp.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sybero.pbp.listeners.ImageCycleViewListener;
import com.sybero.pbp.widget.model.BannerEntities;

import java.util.ArrayList;

/**
 * Banner carousel: a ViewPager of images that moves to the next banner every few seconds and
 * wraps after the last. The listener loads each image and handles taps.
 */
public class HomeLinelayout extends LinearLayout {

	/**
	 * Delay between page changes, in milliseconds.
	 */
	private static final long CYCLE_DELAY = 3000;

	private ViewPager viewPager;
	private ArrayList<BannerEntities> infoList = new ArrayList<BannerEntities>();
	private ImageCycleViewListener imageCycleViewListener;
	/**
	 * Bound to the thread that builds the view, normally the main thread, so the cycle task may
	 * change the pager.
	 */
	private Handler handler = new Handler();

	private Runnable cycleTask = new Runnable() {
		@Override
		public void run() {
			int count = infoList.size();
			if (count > 1) {
				// Wraps to the first page after the last, e.g. with 4 banners page 3 goes to
				// (3+1)%4 = 0. With zero or one banner nothing moves and the task is not reposted,
				// so cycling ends until startImageCycle runs again.
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
				handler.postDelayed(cycleTask, CYCLE_DELAY);
			}
		}
	};

	public HomeLinelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		viewPager = new ViewPager(context);
		addView(viewPager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setImageResources(ArrayList<BannerEntities> infoList, ImageCycleViewListener listener) {
		this.infoList = infoList;
		this.imageCycleViewListener = listener;
		// A fresh adapter makes the pager rebuild its pages for the new list.
		viewPager.setAdapter(new BannerAdapter());
	}

	/** Starts (or restarts) the automatic cycle; it runs only with more than one banner. */
	public void startImageCycle() {
		// Removing first keeps at most one pending task, so calling start twice does not double
		// the speed.
		handler.removeCallbacks(cycleTask);
		handler.postDelayed(cycleTask, CYCLE_DELAY);
	}

	/** Stops the automatic cycle. */
	public void stopImageCycle() {
		handler.removeCallbacks(cycleTask);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels the pending task so the Handler stops holding and moving a view that has left
		// the window.
		handler.removeCallbacks(cycleTask);
		super.onDetachedFromWindow();
	}

	private class BannerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return infoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final BannerEntities info = infoList.get(position);
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					imageCycleViewListener.onImageClick(info, position, v);
				}
			});
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Runs after the view is added; the listener does all image loading, and the adapter
			// none.
			imageCycleViewListener.displayImage(info.getUrl(), imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
