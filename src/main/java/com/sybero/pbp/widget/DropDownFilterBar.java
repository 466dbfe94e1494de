/*
 * Builds a horizontal bar of equal-width headers, one for each FilterBarAdapter. Each header opens
 * its adapter's pop view in a single shared PopupWindow below the bar. init must run first: it
 * stores the adapters, builds headers tagged with their index and creates the popup at screen
 * width. A header click highlights that header, deselects the others and toggles or swaps the
 * popup content. A selection in an adapter comes back through onSelect, which refreshes that
 * header's title, reports the merged key/value map of all adapters to the listener and closes the
 * popup.
 */
package com.sybero.pbp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.FilterBarAdapter;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索框标题条，通过adapter来控制标题的显示以及下拉界面的动态更新。最终返回的结果是<key, value> pairs
 */
public class DropDownFilterBar extends LinearLayout implements FilterBarAdapter.OnItemSelectedListener{
	public static final String TAG = LogUtils.makeLogTag(DropDownFilterBar.class);
    /**
     * List order sets header order, and index i is also the view tag of header i.
     */
    private List<FilterBarAdapter> adapters;
    private PopupWindow popup;

    private Context context;
    private int displayWidth;
    /**
     * Adapter of the most recently clicked header; it stays null until the first click.
     */
    private FilterBarAdapter currAdapter;
    private OnFilterValueChangedListener onFilterValueChangedListener;
    private List<OnFilterTitleChangedListener> onFilterTitleChangedListeners;
    /**
     * Filled by initTitle with each header's index, in order.
     */
    private List<Integer> viewList;//所有标题的序号
    
    /**
     * Starts at -1 and holds the index of the header whose view the popup currently shows.
     */
    private int lastClickedSeq = -1;
	public DropDownFilterBar(Context context) {
		super(context);
		this.context = context;
		onFilterTitleChangedListeners = new ArrayList<OnFilterTitleChangedListener>();
	}
	
	public DropDownFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        onFilterTitleChangedListeners = new ArrayList<OnFilterTitleChangedListener>();
    }
	
    public DropDownFilterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        onFilterTitleChangedListeners = new ArrayList<OnFilterTitleChangedListener>();
    }

    /**
     * 初始化，应首先调用此方法
     * @param adapters
     * @param totalHeight
     */
    public void init(Context mContext, List<FilterBarAdapter> adapters, int totalHeight) {
    	// mContext must be an Activity, or this cast throws.
    	Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
    	viewList = new ArrayList<Integer>();
    	
    	Point size = new Point();
    	display.getSize(size);
    	displayWidth = size.x;
    	
    	this.adapters = adapters;
    	
    	setOrientation(HORIZONTAL);
    	// viewList must exist before this call, because initTitle adds to it; the headers are
    	// built before the popup.
    	initTitle();
    	
    	// The popup fills what remains of totalHeight below the bar and the divider, for example
    	// 1000 px total with an 80 px bar and a 2 px divider gives 918 px.
    	int height = totalHeight - (int)mContext.getResources().getDimension(R.dimen.filter_bar_height) -
				(int)mContext.getResources().getDimension(R.dimen.horizontal_divider_height);
    	initPop(height);
    }

    /**
     * 初始化filter bar标题，
     */
    private void initTitle() {
    	LayoutInflater inflater = LayoutInflater.from(context);
    	int dividerMargin = (int) getResources().getDimension(R.dimen.vertical_divider_margin);
    	
    	for(int i=0; i<adapters.size(); i++) {
    		FilterBarAdapter adapter = adapters.get(i);
    		View filterView = inflater.inflate(R.layout.filter_item, null);
    		
    		// A view inflated with a null parent usually has no layout params, so new ones with
    		// width 0 and weight 1 give each header an equal share of the bar.
    		LinearLayout.LayoutParams lParams = (LayoutParams) filterView.getLayoutParams();
    		if(lParams == null) {
    			lParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
    		}
    		lParams.weight = 1.0f;
    		filterView.setLayoutParams(lParams);
    		
    		((TextView) filterView.findViewById(R.id.filter_title)).setText(adapter.getHeader());
    		// The index tag lets the click handler, onSelect and reFresh find this header again
    		// through findViewWithTag.
    		filterView.setTag(i);
    		
    		//伪单选并处理选中高亮
    		filterView.setOnClickListener(new View.OnClickListener() {
    			@Override
				public void onClick(View v) {
    				// Only the clicked header toggles. Every other header is deselected, keeping
    				// its highlight when its own adapter reports criteria.
    				int vSeq = (Integer)v.getTag();
    				for(int i=0; i<adapters.size(); i++) {
    					if(i == vSeq) {
    						currAdapter = adapters.get(i);
        					changeHeaderState(currAdapter.hasCriterial(), !v.isSelected(), v);
    					} else {
    						// Other headers are looked up by tag through the shared parent; the
    						// dividers carry no tag, so they are never matched.
    						View eachView = ((ViewGroup) v.getParent()).findViewWithTag(i);
    						changeHeaderState(adapters.get(i).hasCriterial(), false, eachView);
    					}
    				}
    				
    				if(null != currAdapter) {
    					// Passes the clicked index so showOrHidePop can tell a repeat click on the
    					// same header from a switch to another.
    					showOrHidePop(vSeq, currAdapter.getPopView());
    				}
    			}
    		});
    		
    		addView(filterView);
    		viewList.add(Integer.valueOf(String.valueOf(filterView.getTag())));
    		
    		// Dividers go only between headers, never after the last one.
    		if(i != adapters.size()-1) {
    			ImageView divider = new ImageView(context);
    			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
    					(int)(getResources().getDimension(R.dimen.vertical_divider_width)), LinearLayout.LayoutParams.MATCH_PARENT);
    			lp.setMargins(0, dividerMargin, 0, dividerMargin);
    			divider.setLayoutParams(lp);
    			divider.setBackgroundColor(getResources().getColor(R.color.divider));
    			addView(divider);
    		}
    		// Each adapter builds its pop view once here and reports item selections and mask taps
    		// back to this bar.
    		adapter.initPopView();
    		adapter.addOnItemSelectedListener(this);
    		adapter.setOnMaskClickedListener(new FilterBarAdapter.OnMaskClickedListener() {
                @Override
                public void onMaskClicked() {
                    hidePop();
                }
            });
    	}
    }
    
    private void initPop(int height) {
		// One PopupWindow serves every header; only its content view changes between them.
		popup = new PopupWindow(this,displayWidth, height);
        popup.setAnimationStyle(R.style.PopupWindowAnimation);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        //当popupWindow要显示输入法时,通过调整自身窗口大小的方法来实现
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //使popupWindow能获取focus
        popup.setFocusable(true);
        // A non-null background lets the focusable popup close on an outside touch or Back on
        // older platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable());

    }
    
    
    private void showOrHidePop(int currClickedSeq, View v) {
    	
		// A second click on the same header only toggles the popup, with no content swap and no
		// title listeners called.
		if(lastClickedSeq == currClickedSeq) {
			if(popup.isShowing()) {
				popup.dismiss();
			} else {
				popup.showAsDropDown(this, 0,(int)(context.getResources().getDimension(R.dimen.horizontal_divider_height)));
			}
		} else {//当前点击的跟原来点击的不相同，需要替换下拉的视图
			// A different header closes the open popup, notifies the title listeners, shows the
			// new view and records the new index.
			if(popup.isShowing()) {
				popup.dismiss();
			}
			
			for(OnFilterTitleChangedListener listener : onFilterTitleChangedListeners) {
				listener.onFilterTitleChanged(currClickedSeq);
			}
			
			popup.setContentView(v);
			popup.showAsDropDown(this, 0, (int)(context.getResources().getDimension(R.dimen.horizontal_divider_height)));
			popup.setTouchable(true);
			
			lastClickedSeq = currClickedSeq;
		}
    }

    /**
     * 由adapter提供，所有adapter“合并起来”，组成filter的最终取值
     */
	public Map<String, String> getFilterValue(){
		// Adapters are merged in list order, so a key from a later adapter overwrites the same key
		// from an earlier one.
		Map<String, String> filterVal = new HashMap<String,String>();
		for(FilterBarAdapter adapter : adapters) {
			filterVal.putAll(adapter.getFilterValue());
		}
		return filterVal;
	}

	/**
	 * Returns true only if an open popup was closed; it also deselects the last clicked header,
	 * which keeps its highlight when its adapter has criteria.
	 */
	public boolean hidePop() {
		boolean res = false;
		if(popup.isShowing()) {
			popup.dismiss();
			View lastClickedHeader = findViewWithTag(lastClickedSeq);
			changeHeaderState(currAdapter != null && currAdapter.hasCriterial(), false, lastClickedHeader);
			res = true;
		}
		
		return res;
	}
	
	/**
	 * 背景标题的高亮
	 */
	private void changeHeaderState(boolean forceHightLight, boolean selected, View v) {
		// Acts only when the selected state changes. When forced, child 0 is selected and the
		// other children are activated, so a header with criteria stays lit while deselected.
		// Otherwise activation is cleared and each child's selection follows selected.
		if(v.isSelected() != selected) {
			v.setSelected(selected);
			ViewGroup g = (ViewGroup) v;
			for(int i=0; i<g.getChildCount(); i++) {
				if(forceHightLight) {
					if(i == 0) {
						g.getChildAt(i).setSelected(true);
					} else {
						g.getChildAt(i).setActivated(true);
					}
				} else {
					g.getChildAt(i).setActivated(false);
					g.getChildAt(i).setSelected(selected);
				}
			}
		}
	}

	@Override
	public void onSelect(FilterItem item) {
		// Selections come from the popup, which shows the last clicked header's view, so
		// lastClickedSeq names the header to retitle; a header must have been clicked before this
		// runs.
		View lastClickedHeader = findViewWithTag(lastClickedSeq);
		FilterBarAdapter adapter = adapters.get(lastClickedSeq);
		((TextView)lastClickedHeader.findViewById(R.id.filter_title)).setText(adapter.getHeader());
		
		if(onFilterValueChangedListener != null) {
			onFilterValueChangedListener.OnFilterValueChanged(getFilterValue());
		}
		
		// The popup closes only after the listener has received the new map.
		hidePop();
	}
	
	public interface OnFilterValueChangedListener {
		public void OnFilterValueChanged(Map<String, String> filterVal);
	}
	
	public void setOnFilterValueChangedListener(
			OnFilterValueChangedListener onFilterValueChangedListener) {
		this.onFilterValueChangedListener = onFilterValueChangedListener;
	}
	
	public interface OnFilterTitleChangedListener {
		public void onFilterTitleChanged(int titleSeq);
	}
	
	/**
	 * Null listeners are ignored; a listener added twice is called twice.
	 */
	public void addOnFilterTitleChangedListener(OnFilterTitleChangedListener listener) {
		if(listener != null) {
			onFilterTitleChangedListeners.add(listener);
		}
	}
	
	
	/**
	 * 更新标题栏部分
	 */
	public void reFresh(){
		// Rewrites every header title from its adapter's current getHeader, leaving selection
		// state and the popup untouched.
		for(int i=0;i<adapters.size();i++){
			View header = findViewWithTag(i);
			FilterBarAdapter adapter = adapters.get(i);
			((TextView)header.findViewById(R.id.filter_title)).setText(adapter.getHeader());
		}
	}
	/**
	 * Unlike hidePop, this closes the popup without resetting any header highlight, and it does
	 * nothing before init has created the popup.
	 */
	public void closeNowPopupWindow(){
		if(popup !=null){
			if(popup.isShowing()){
				popup.dismiss();
			}
		}
	}
}
