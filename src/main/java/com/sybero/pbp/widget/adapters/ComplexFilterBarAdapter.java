/*
 * Builds a drop-down filter pop view with two multi-choice grids, one for acceptance types and one
 * for limits, plus a from/to date pair, and turns the checked items into a query map. initPopView
 * must run before the other methods, because it creates the grids, adapters and date fields they
 * all use. getFilterValue reads the current checks and saves them into the lastChoice fields.
 * restoreLastChoice writes those saved choices back when the mask is tapped or another filter
 * title becomes active, so edits that were never confirmed are dropped. onSelect rebuilds both
 * item lists when a different bill type is chosen, and confirm checks the date order before
 * notifying listeners.
 */
package com.sybero.pbp.widget.adapters;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Point;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.sybero.pbp.R;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.model.FilterItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 承兑类型和期限使用GridView的多选，另有起止日期筛选
 */
public class ComplexFilterBarAdapter extends FilterBarAdapter implements View.OnClickListener,
		FilterBarAdapter.OnItemSelectedListener, DropDownFilterBar.OnFilterTitleChangedListener {
	public static final String TAG = LogUtils.makeLogTag(ComplexFilterBarAdapter.class);
	
	/**
	 * Both grids and date fields are null until initPopView has run.
	 */
	private GridView mAccpGrid;
	private GridView mLimitGrid;
	private EditText mDateFrom;
	private EditText mDateTo;
	
	private FilterGridAdapter mAccpAdapter;
	private FilterGridAdapter mLimitAdapter;
	
	/**
	 * Bill type code as received; "1" or "2" sets isBank, "1" or "3" sets isPaper, and onSelect
	 * replaces it.
	 */
	private String billType;
	private boolean isBank;
	private boolean isPaper;
	
	/**
	 * Matches the yyyy-MM-dd text the date pickers write, so checkValid can parse both fields and
	 * compare them.
	 */
	private SimpleDateFormat sf;
	
	// last choice of date from and date to, restored when the pop view is closed without confirming
	private String lastChoiceOfDateFrom;
	private String lastChoiceOfDateTo;
	
	// positions of the last chosen accps and limits, re-checked when the pop view is closed without confirming
	private List<Integer> lastChoiceOfAccps;
	private List<Integer> lastChoiceOfLimits;
	/**
	 * Each dialog is created once and reused; a reset moves both back to today's date.
	 */
	private DatePickerDialog mDateFromPickerDialog;
	private DatePickerDialog mDateToPickerDialog;
	
	// when reset was clicked, the last choices are dropped on the next confirm
	private boolean reset;

	public ComplexFilterBarAdapter(Context mContext,String name, String billType, int pos) {
		super(mContext,name, pos);
		this.billType = billType;
		this.header = name;
		// For example, billType "3" gives isBank false and isPaper true, while "1" sets both to
		// true.
		isBank = "1".equals(billType) || "2".equals(billType);
		isPaper = "1".equals(billType) || "3".equals(billType);
		sf = new SimpleDateFormat("yyyy-MM-dd");
		lastChoiceOfAccps = new ArrayList<Integer>();
		lastChoiceOfLimits = new ArrayList<Integer>();
	}

	@Override
	public void initPopView() {
		// The view is inflated with no parent, so its layout params may be null; that case is
		// handled below.
		View v = LayoutInflater.from(mContext).inflate(R.layout.complex_filter_pop, null);
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) v.getLayoutParams();
		if(lparams == null ){
			lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}else{
			lparams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lparams.height = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		
		v.setLayoutParams(lparams);
		
		mAccpGrid = (GridView) v.findViewById(R.id.accp_grid);
		// "2" is tested before isBank because it is also a bank type; reversing the order would
		// give it the first bank list.
		if("2".equals(billType)){
			mAccpAdapter = new FilterGridAdapter(mContext, FilterItem.buildItems(mContext, R.array.bank_accp_types_second, R.array.bank_accp_types_codes_second));
		}else if(isBank){
			mAccpAdapter = new FilterGridAdapter(mContext, FilterItem.buildItems(mContext, R.array.bank_accp_types, R.array.bank_accp_types_codes));
		}else{
			mAccpAdapter = new FilterGridAdapter(mContext, FilterItem.buildItems(mContext, R.array.comm_accp_types, R.array.comm_accp_types_codes));
		}
		mAccpGrid.setAdapter(mAccpAdapter);
		// Multiple choice mode makes getCheckedItemPositions return the sparse array of checks
		// that getFilterValue reads.
		mAccpGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		
		mLimitGrid = (GridView) v.findViewById(R.id.limit_grid);
		if(isPaper){
			mLimitAdapter = new FilterGridAdapter(mContext, FilterItem.buildItems(mContext, R.array.paper_limit, R.array.paper_limit_code));
		}else{
			mLimitAdapter = new FilterGridAdapter(mContext, FilterItem.buildItems(mContext, R.array.elec_limit, R.array.elec_limit_code));
		}
		mLimitGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		mLimitGrid.setAdapter(mLimitAdapter);
		
		setupDatePicker(v);
		
		// A tap on the mask throws away unconfirmed edits by restoring the saved choices before
		// the listener is told.
		v.findViewById(R.id.mask).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreLastChoice();
				if(onMaskClickedListener != null){
					onMaskClickedListener.onMaskClicked();
				}
			}
		});
		
		v.findViewById(R.id.reset).setOnClickListener(this);
		v.findViewById(R.id.confirm).setOnClickListener(this);
		
		this.popView = v;
		
	}
	
	// setup date picker
	private void setupDatePicker(View v){
		mDateFrom = (EditText) v.findViewById(R.id.discnt_date_from);
		mDateTo = (EditText) v.findViewById(R.id.discnt_date_to);
		
		Calendar cal = Calendar.getInstance();
		
		// The null check keeps a single dialog per field when this setup runs again; both dialogs
		// open on today's date.
		if(mDateFromPickerDialog == null){
			mDateFromPickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					
					// monthOfYear is zero-based, so month 0, day 5 is written as "-01-05" after
					// the year.
					mDateFrom.setText(String.format("%d-%02d-%02d",year, monthOfYear + 1, dayOfMonth));
				}
			}, cal.get(Calendar.YEAR) , cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
		// Returning true on ACTION_DOWN consumes the touch, so the field opens the picker instead
		// of taking the touch itself.
		mDateFrom.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				boolean handled = false;
				if(v.getId() == R.id.discnt_date_from && event.getAction() == MotionEvent.ACTION_DOWN){
					mDateFromPickerDialog.show();
					handled = true;
				}
				return handled;
			}
		});
		
		mDateTo = (EditText) v.findViewById(R.id.discnt_date_to);
		if(mDateToPickerDialog == null){
			mDateToPickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mDateTo.setText(String.format("%d-%02d-%02d",year, monthOfYear + 1, dayOfMonth));
				}
			}, cal.get(Calendar.YEAR) , cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
		mDateTo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				boolean handled = false;
				if(v.getId() == R.id.discnt_date_to && event.getAction() == MotionEvent.ACTION_DOWN){
					mDateToPickerDialog.show();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Joins the ids of the checked items with commas and saves the checked positions, which
	 * restoreLastChoice and hasCriterial use later.
	 */
	@Override
	public Map<String, String> getFilterValue() {
		
		Map<String, String> filterCriterial = new HashMap<String, String>();
		// retrieve selected accp types
		StringBuilder sb = new StringBuilder();
		SparseBooleanArray selectedAccpTypes = mAccpGrid.getCheckedItemPositions();
		// clear the last choice
		lastChoiceOfAccps.clear();
		// The sparse array can hold false entries for unchecked positions, so each value is
		// tested. For example, {0:true, 2:false, 3:true} adds the ids of items 0 and 3.
		for(int i = 0; i < selectedAccpTypes.size(); i++){
			int position = selectedAccpTypes.keyAt(i);
			if(selectedAccpTypes.get(position)){
				sb.append(((FilterItem) mAccpAdapter.getItem(position)).getId()).append(",");
				lastChoiceOfAccps.add(position);
			}
		}
		if(sb.length() > 0){
			// Trims the trailing comma, so "a,b," becomes "a,b"; the key is left out when nothing
			// is checked.
			filterCriterial.put("acceptingBank", sb.substring(0, sb.length() - 1));
		}
		
		// retrieve selected limit types
		StringBuilder lsb = new StringBuilder();
		SparseBooleanArray selectedLimits = mLimitGrid.getCheckedItemPositions();
		lastChoiceOfLimits.clear();
		for(int i = 0; i < selectedLimits.size(); i++){
			int position = selectedLimits.keyAt(i);
			if(selectedLimits.get(position)){
				lsb.append(((FilterItem) mLimitAdapter.getItem(position)).getId()).append(",");
				lastChoiceOfLimits.add(position);
			}
		}
		
		// Unlike acceptingBank, deadline is always put, as an empty string when no limit is
		// checked.
		filterCriterial.put("deadline", lsb.length() > 0 ? lsb.substring(0, lsb.length() - 1) : lsb.toString());
		
		
		// A blank field adds no key and leaves the previously saved date as it was.
		if(mDateFrom.getText() != null){
			String dateFromVal = mDateFrom.getText().toString();
			if(CommonUtils.isNotBlank(dateFromVal)){
				filterCriterial.put("dealDateFrom", dateFromVal);
				lastChoiceOfDateFrom = dateFromVal;
			}
		}
		
		if(mDateTo.getText() != null){
			String dateToVal = mDateTo.getText().toString();
			
			if(CommonUtils.isNotBlank(dateToVal)){
				filterCriterial.put("dealDateTo", dateToVal);
				lastChoiceOfDateTo = dateToVal;
			}
		}
		
		return filterCriterial;
	}
	
	/**
	 * Returns false and shows an alert only when both dates are filled in and from is later than
	 * to. Equal dates pass because after() is strict, and a parse failure is logged and still
	 * counts as valid.
	 */
	public boolean checkValid() {
		
		boolean valid = true;
		try {
			String fromStr = mDateFrom.getText().toString();
			String toStr = mDateTo.getText().toString();
			if(!CommonUtils.isBlank(fromStr) && !CommonUtils.isBlank(toStr)){
				Date from = sf.parse(fromStr);
				Date to = sf.parse(toStr);
				if(from.after(to)){
					CommonUtils.showAlertDialog(R.string.date_from_after_to);
					valid = false;
				}
			}
		} catch (ParseException e) {
			LogUtils.LOGD(TAG, e.getMessage(), e);
		}
		
		return valid;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.reset:
			// clearChoices is followed by notifyDataSetChanged so the visible cells redraw as
			// unchecked.
			mAccpGrid.clearChoices();
			mAccpAdapter.notifyDataSetChanged();
			
			mLimitGrid.clearChoices();
			mLimitAdapter.notifyDataSetChanged();
			
			mDateFrom.setText("");
			mDateTo.setText("");
			Calendar cal = Calendar.getInstance();
			mDateFromPickerDialog.updateDate(cal.get(Calendar.YEAR) , cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			mDateToPickerDialog.updateDate(cal.get(Calendar.YEAR) , cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			// The saved choices are kept for now, so a mask tap after reset still restores them;
			// only the next valid confirm drops them.
			reset = true;
			break;
		case R.id.confirm:
			// check date
			if(checkValid()){
				// if reset was clicked, the last choices should also be reset
				if(reset){
					lastChoiceOfAccps.clear();
					lastChoiceOfLimits.clear();
					lastChoiceOfDateTo = null;
					lastChoiceOfDateFrom = null;
					reset = false;
				}
				// Listeners receive a null item as the signal that the filter was confirmed.
				for(OnItemSelectedListener listener : onItemSelectedListeners){
					listener.onSelect(null);
				}
			}
			break;
		}
	}
	
	/**
	 * Clears both grids and then re-checks the saved positions; dates are written back, or emptied
	 * when none were saved.
	 */
	private void restoreLastChoice(){
		// restore accps
		mAccpGrid.clearChoices();
		if(lastChoiceOfAccps != null && lastChoiceOfAccps.size() > 0){
			for(Integer pos : lastChoiceOfAccps){
				mAccpGrid.setItemChecked(pos, true);
			}
		}
		mAccpAdapter.notifyDataSetChanged();
		
		// restore limits
		mLimitGrid.clearChoices();
		if(lastChoiceOfLimits != null && lastChoiceOfLimits.size() > 0){
			for(Integer pos : lastChoiceOfLimits){
				mLimitGrid.setItemChecked(pos, true);
			}
		}
		mLimitAdapter.notifyDataSetChanged();
		
		// retrieve date from and to
		mDateFrom.setText((lastChoiceOfDateFrom != null) ? lastChoiceOfDateFrom : "");
		mDateTo.setText(lastChoiceOfDateTo != null ? lastChoiceOfDateTo : "");
		
	}

	/**
	 * An item with the current bill type id returns at once. Otherwise the acceptance list is
	 * always replaced: "1" and "2" use auto-fit columns at the normal label width, and any other
	 * code uses two columns at the long width. Both grids end with no checks.
	 */
	@Override
	public void onSelect(FilterItem item) {
		String billType = item.getId();
		// do nothing when the selected bill type was actually not changed
		if(!this.billType.equals(billType)){
			this.billType = billType;
			boolean isBankChanged = ("1".equals(billType) || "2".equals(billType)) != isBank;
			boolean isPaperChanged = ("1".equals(billType) || "3".equals(billType)) != isPaper;
			
			if(billType.equals("2")){
				mAccpAdapter.setItems(FilterItem.buildItems(mContext, R.array.bank_accp_types_second, R.array.bank_accp_types_codes_second));
				mAccpAdapter.setItemWidth((int) mContext.getResources().getDimension(R.dimen.filter_label_width));
				mAccpGrid.setNumColumns(GridView.AUTO_FIT);
				
			}else if(billType.equals("1")){
				mAccpAdapter.setItems(FilterItem.buildItems(mContext, R.array.bank_accp_types, R.array.bank_accp_types_codes));
				mAccpAdapter.setItemWidth((int) mContext.getResources().getDimension(R.dimen.filter_label_width));
				mAccpGrid.setNumColumns(GridView.AUTO_FIT);
			}else{
				mAccpAdapter.setItems(FilterItem.buildItems(mContext, R.array.comm_accp_types, R.array.comm_accp_types_codes));
				mAccpAdapter.setItemWidth((int) mContext.getResources().getDimension(R.dimen.filter_label_width_long));
				mAccpGrid.setNumColumns(2);
			}
			
			// For example, going from "1" to "2" flips isPaper to false and loads the electronic
			// limits, while "1" to "3" keeps the paper list.
			if(isPaperChanged){
				mLimitGrid.clearChoices();
				
				isPaper = !isPaper;
				if(isPaper){
					mLimitAdapter.setItems(FilterItem.buildItems(mContext, R.array.paper_limit, R.array.paper_limit_code));
				}else{
					mLimitAdapter.setItems(FilterItem.buildItems(mContext, R.array.elec_limit,R.array.elec_limit_code));
				}
			}
			
			mAccpGrid.clearChoices();
			mAccpAdapter.notifyDataSetChanged();
			mLimitGrid.clearChoices();
			mLimitAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onFilterTitleChanged(int newTitlePos) {
		
		// Switching to a title other than this adapter's own throws away its unconfirmed edits.
		if(getTitlePos() != newTitlePos){
			restoreLastChoice();
		}
	}
	
	@Override
	public boolean hasCriterial(){
		// Reads the saved choices, not the widgets, so unconfirmed checks do not count.
		return lastChoiceOfAccps.size() > 0
				|| lastChoiceOfLimits.size() >0
				|| CommonUtils.isNotBlank(lastChoiceOfDateFrom)
				|| CommonUtils.isNotBlank(lastChoiceOfDateTo);
	}

}
