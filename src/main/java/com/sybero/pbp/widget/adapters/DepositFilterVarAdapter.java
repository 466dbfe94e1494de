/*
 * Builds the drop-down filter panel for deposits and turns the user's picks into request
 * parameters. initPopView must run first, because it creates both choosers that onClick and
 * getFilterValue use. The reset button clears every chooser. The confirm button notifies each
 * registered listener with a null item, and listeners then read the chosen criteria through
 * getFilterValue.
 */
package com.sybero.pbp.widget.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.sybero.pbp.R;
import com.sybero.pbp.widget.DataChooseLinearLayout;
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.ItemPopLinear;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepositFilterVarAdapter extends FilterBarAdapter implements FilterBarAdapter.OnItemSelectedListener, DropDownFilterBar.OnFilterTitleChangedListener, View.OnClickListener{
	
	/**
	 * The three arrays are parallel. Index 0 describes the deposit type and index 1 the limit,
	 * with a title string, the display values and the values sent, so the same index must be used
	 * across all three.
	 */
	private int[] nameRateList = new int[] { R.string.deposit_type,
			R.string.limit};
	private int[] nameRateValuesList = new int[] {
			R.array.value_deposit_type, R.array.value_deposit_limit};
	private int[] nameRateValuesSendDataList = new int[] {
			R.array.value_deposit_type_data, R.array.value_deposit_limit_data};
	
	private DataChooseLinearLayout limitChooser;
	private LinearLayout llContent;
	private String billType;
	private boolean reset;

	private List<ItemPopLinear> listGridView;
	
	/**
	 * The three-argument base constructor leaves header unset, so the adapter's name is used as
	 * the header here.
	 */
	public DepositFilterVarAdapter(Context mContext, String name, String billType,int pos) {
		super(mContext, name,pos);
		this.billType = billType;
		this.header = name;
		listGridView = new ArrayList<ItemPopLinear>();
	}


	@Override
	public void initPopView() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.bond_filter_pop, null);
		llContent = (LinearLayout) v.findViewById(R.id.ll_content);
		
		// The context is cast to Activity, so passing any other Context throws ClassCastException.
		Display display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) v.getLayoutParams();
		// Inflating with a null parent leaves no layout params, so new full-size params are
		// created in that case. Otherwise the existing ones are stretched to match the parent.
		if (lparams == null) {
			lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					 LinearLayout.LayoutParams.MATCH_PARENT);
		} else {
			lparams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lparams.height =  LinearLayout.LayoutParams.MATCH_PARENT;
		}

		v.setLayoutParams(lparams);


		// The limit chooser uses index 1 of the parallel arrays and is added above the
		// deposit-type list, which uses index 0.
		limitChooser = new DataChooseLinearLayout(mContext,
				nameRateValuesList[1], nameRateValuesSendDataList[1],
				nameRateList[1]);
		llContent.addView(limitChooser);
		
		ItemPopLinear popLinearFrist = new ItemPopLinear(mContext, 
				nameRateValuesList[0], nameRateValuesSendDataList[0], nameRateList[0]);
		llContent.addView(popLinearFrist);
		// Only the list is tracked in listGridView, and getFilterValue reads it at index 0.
		// limitChooser is held separately.
		listGridView.add(popLinearFrist);
		
		
		v.findViewById(R.id.reset).setOnClickListener(this);
		v.findViewById(R.id.confirm).setOnClickListener(this);
		v.findViewById(R.id.mask).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onMaskClickedListener != null) {
                    onMaskClickedListener.onMaskClicked();
                }
            }

        });
		this.popView = v;

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset:
			reset = true;
			// Reset clears the choosers but sends nothing to listeners; the new state is reported
			// only when the user confirms.
			for (int i = 0; i < listGridView.size(); i++) {
				ItemPopLinear itemPopLinear = listGridView.get(i);
				itemPopLinear.clear();
			}
			limitChooser.clear();
			break;

		case R.id.confirm:
			for (OnItemSelectedListener listener : onItemSelectedListeners) {
				// Listeners get null instead of an item and are expected to call getFilterValue
				// for the values.
				listener.onSelect(null);
			}
			break;

		default:
			break;
		}
	}


	@Override
	public void onFilterTitleChanged(int newTitlePos) {
	}


	@Override
	public void onSelect(FilterItem item) {
	}

	@Override
	public Map<String, String> getFilterValue() {
		String[] keys = new String[]{"depositType", "limitDay", "limitStart", "limitEnd"};
		Map<String, String> filterCriterial = new HashMap<>();
		// The deposit type is sent only when something is chosen, and it is wrapped in brackets,
		// so "x" becomes "[x]". The limit chooser's own key and value pairs are then merged in
		// unchanged.
		if(listGridView.get(0).findData()!=null){
			filterCriterial.put(keys[0], "["+listGridView.get(0).findData()+"]");
		}
		filterCriterial.putAll(limitChooser.findData());
		return filterCriterial;
	}


}
