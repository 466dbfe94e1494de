/*
 * Entry screen: on the first launch it pages through three guide images with dot indicators before
 * a welcome page with register and login buttons. On later launches it shows only the welcome
 * page. A boolean "inited" in the "cache" preferences chooses between the two and is written true
 * once the pages are built, so the guide appears only once. A user who is already logged in, or
 * whose login activity returns RESULT_OK, is sent to MainActivity and this screen finishes.
 * Exiting with back needs a second press.
 */
package com.sybero.pbp.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.LockableViewPager;

import java.util.ArrayList;
import java.util.List;

public class IntroductionActivity extends ActionBarActivity implements OnClickListener {

	public static final String TAG = LogUtils.makeLogTag(IntroductionActivity.class);
	private static final int REGISTER = 1;
	private static final int LOGIN = 1;
	private static final int LOGIN_OK = 0;
	private LockableViewPager mViewPager;
	private LinearLayout mDotContainer;
	private List<View> mViews = new ArrayList<View>();
	/**
	 * -1 makes the first back press always count as more than two seconds after the last.
	 */
	private long exitTime = -1;
	/**
	 * Read from preferences in initViews and reused by the adapter so that only guide pages get a
	 * colour.
	 */
	private boolean inited;
	/**
	 * Each guide image has its background colour at the same index in introBgColor.
	 */
	private int[] guideImages = {R.drawable.intro_a, R.drawable.intro_b, R.drawable.intro_c};
	private int[] introBgColor = {R.color.intro_1_bg, R.color.intro_2_bg, R.color.intro_3_bg};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		
		if (MainApplication.isLogin()) {
			gotoNext();
		}
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		MainApplication.currActivity = this; 
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login activity is started for a result; registration is started without one.
		if (LOGIN == requestCode && resultCode == RESULT_OK) {
			gotoNext();
		}
	}

	private void gotoNext() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void saveState(SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("inited", true);
		editor.commit();
	}

	private void initViews() { 
		mViewPager = (LockableViewPager) findViewById(R.id.view_pager);
		mDotContainer = (LinearLayout) findViewById(R.id.guide_dots_container);
		
		SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", MODE_PRIVATE);
		inited = pref.getBoolean("inited", false);
		
		// guide pages are only shown on the first launch
		if (!inited) {
			LayoutInflater inflater = LayoutInflater.from(this);
			for (int i=0; i<guideImages.length; i++) {
				View view = inflater.inflate(R.layout.pager_item_intro, null);
				((ImageView) view.findViewById(R.id.intro_img)).setImageResource(guideImages[i]);
				view.findViewById(R.id.skip).setOnClickListener(this);
				mViews.add(view);
				
				// One dot per guide page, so dot i matches page i; the first dot starts selected.
				View dot = inflater.inflate(R.layout.intro_dot, null);
				if (i==0) {
					dot.setSelected(true);
				}
				mDotContainer.addView(dot);
			}	
		}
		
		// The welcome page is always last: index 3 after the guide, index 0 when there is no
		// guide.
		mViews.add(createMainView());
		mViewPager.setAdapter(new ViewPagerAdapter(mViews));
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Reaching the welcome page locks swiping so the guide can't be revisited, and
				// hides the dots.
				if (position >= guideImages.length) {
					mViewPager.setSwipeLocked(true);
					mDotContainer.setVisibility(View.GONE);
				} else {
					mDotContainer.getChildAt(position).setSelected(true);
					
					// Selecting the new dot and clearing the rest keeps exactly one dot
					// highlighted.
					for (int i=0; i<mDotContainer.getChildCount(); i++) {
						if (i != position) {
							mDotContainer.getChildAt(i).setSelected(false);
						}
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// Written after the pages are built, so the current launch still shows the guide.
		saveState(pref);
	}
	
	private View createMainView() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_welcome, null);
		view.findViewById(R.id.register).setOnClickListener(this);
		view.findViewById(R.id.login).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			startActivityForResult(new Intent(this, LoginActivity.class), LOGIN);
			break;
			
		case R.id.skip:
			// Index 3 is the welcome page after the three guide pages; false jumps there without
			// animation.
			mViewPager.setCurrentItem(3, false);
			break;
		case R.id.register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		}
	}
	
	private class ViewPagerAdapter extends PagerAdapter{  
		
		/**
		 * Holds the same list as mViews, so pages are built once and reused when the pager adds
		 * them again.
		 */
		List<View> views;
		
		public ViewPagerAdapter(List<View> views) {
			this.views = views;
		}

        @Override  
        public int getCount() { 
            return views.size();  
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
            return view==object;  
        }  
  
        @Override  
        public Object instantiateItem(ViewGroup container, int position) {
        	View v = views.get(position);
        	// The inited check matters because on later launches index 0 is the welcome page,
        	// which keeps its own background.
        	if (!inited && position < introBgColor.length) {
        		v.setBackgroundColor(getResources().getColor(introBgColor[position]));
        	}
            container.addView(v);
            return views.get(position);  
        }  
  
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) {  
            // Only detaches the view; it stays in the list for reuse.
            container.removeView(views.get(position));  
        }  
    }

	// back must be pressed twice within two seconds to exit
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// E.g. a press 1500 ms after the toast exits; a press 2500 ms later shows the toast
			// again and restarts the window.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(this, getString(R.string.exit_note), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				// Returning true consumes the first press so it does not close the activity.
				return true;
			} else {
				finish();
				System.exit(0);
			}
		}
		// Other keys, and back-key actions other than ACTION_DOWN, are left unconsumed.
		return false;
	}
}
