/*
 * Drives a full-screen filter panel for a capital list. The pop view holds one ItemPopLinear row
 * per criterion, built from parallel arrays of title, option and send-value resources. onSelect
 * swaps between a five-row set and a four-row set used for bill type id "2". Reset clears each
 * row, and confirm calls every registered listener with a null item. getFilterValue reads the rows
 * into a map keyed by row position, reduces the direction choices to one code and quotes each
 * pledge value.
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
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.ItemPopLinear;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapitalFilterVarAdapter extends FilterBarAdapter implements FilterBarAdapter.OnItemSelectedListener,DropDownFilterBar.OnFilterTitleChangedListener, View.OnClickListener {
	/**
	 * The three five-entry arrays are parallel: index i supplies the title, the option labels and
	 * the values sent for row i, and getFilterValue maps that row to keys[i].
	 */
	private int[] nameList = {R.string.value_send, R.string.amount, R.string.limit, R.string.value_pledge, R.string.value_room};
	private int[] nameValuesList = {R.array.value_capital_in_or_out,R.array.value_capital_money,
			R.array.value_capital_data,R.array.value_capital_type,R.array.value_capital_pledge};
	private int[] nameValuesSendDataList = {R.array.value_capital_in_or_out_data,R.array.value_capital_money_data,
			R.array.value_capital_data_data,R.array.value_capital_type_data,R.array.value_capital_pledge};

	/**
	 * Four-row set used when the bill type id is "2"; it stops before the pledge row, so
	 * getFilterValue never fills the pledge key for it.
	 */
	private int[] nameRateList = {R.string.value_send, R.string.amount, R.string.limit, R.string.value_pledge};
	private int[] nameRateValuesList = {R.array.value_capital_in_or_out,R.array.value_capital_money,
			R.array.value_capital_data,R.array.value_capital_type};
	private int[] nameRateValuesSendDataList = {R.array.value_capital_in_or_out_data,R.array.value_capital_money_data,
			R.array.value_capital_data_data,R.array.value_capital_type_data};
	private String billType;
	private boolean reset;
	private LinearLayout llContent;
	private List<ItemPopLinear> listGridView;


	/**
	 * billType must not be null, since onSelect calls equals on it.
	 */
	public CapitalFilterVarAdapter(Context context, String defText,String billType, int defValueId) {
		super(context, defText, defValueId);
		this.billType = billType;
		this.header = defText;
		listGridView = new ArrayList<ItemPopLinear>();
	}

	@Override
	public void initPopView() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.full_filter_pop, null);
		llContent = (LinearLayout) v.findViewById(R.id.ll_content);
		final Display display= ((Activity)mContext).getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
		Point size=new Point();
		display.getSize(size);
		LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)v.getLayoutParams();
		// Inflating with a null parent can leave the view without layout params, so new
		// MATCH_PARENT params are made; otherwise the existing ones are set to MATCH_PARENT.
		if(lparams==null) {
			lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		} else {
			lparams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lparams.height= LinearLayout.LayoutParams.MATCH_PARENT;
		}
		v.setLayoutParams(lparams);
		for(int i = 0; i < nameList.length;i++){
			ItemPopLinear popLinear = new ItemPopLinear(mContext,nameValuesList[i],nameValuesSendDataList[i],nameList[i]);
			llContent.addView(popLinear);
			listGridView.add(popLinear);
		}
		v.findViewById(R.id.reset).setOnClickListener(this);
		v.findViewById(R.id.confirm).setOnClickListener(this);
		popView = v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reset:
				reset = true;
				for (int i = 0; i < listGridView.size(); i++) {
					ItemPopLinear itemPopLinear = listGridView.get(i);
					itemPopLinear.clear();
				}
				break;
			case R.id.confirm:
				// Each listener receives null instead of a FilterItem, so any listener reached
				// this way must accept a null item.
				for (OnItemSelectedListener listener : onItemSelectedListeners) {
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
		String billType = item.getId();
		// Rows are rebuilt only when the id differs from the stored one; the old rows are removed
		// and new ItemPopLinear instances take their place in both llContent and listGridView.
		if(!this.billType.equals(billType)){
			this.billType = billType;
			llContent.removeAllViews();
			listGridView.clear();
			if(billType.equals("2")){
				for(int i = 0; i < nameRateList.length;i++){
					ItemPopLinear popLinear = new ItemPopLinear(mContext,nameRateValuesList[i],nameRateValuesSendDataList[i],nameRateList[i]);
					llContent.addView(popLinear);
					listGridView.add(popLinear);
				}
			}else {
				for(int i = 0; i < nameList.length;i++){
					ItemPopLinear popLinear = new ItemPopLinear(mContext,nameValuesList[i],nameValuesSendDataList[i],nameList[i]);
					llContent.addView(popLinear);
					listGridView.add(popLinear);
				}
			}
		}
	}

	@Override
	public Map<String, String> getFilterValue() {
		// Keys follow row order, so row i is stored under keys[i]. With the four-row set,
		// "pledge" is never added.
		String[] keys = {"direction", "amount", "frequency", "opType", "pledge"};
		Map<String, String> filterCriterial = new HashMap<String, String>();
		int i = 0;
		for (; i < listGridView.size(); i++) {
			if (listGridView.get(i).findData() == null) {
				filterCriterial.put(keys[i], null);
			} else {
				filterCriterial.put(keys[i], "[" + listGridView.get(i).findData() + "]");
			}
		}

		// Brackets and braces are stripped before splitting on commas, so "[1,2]" becomes the ints
		// 1 and 2; Integer.parseInt throws NumberFormatException on any token that is not a plain
		// integer.
		int[] directions = new int[0];
		if (filterCriterial.get("direction") != null) {
			directions = stringToInt(filterCriterial.get("direction").replace("{", "").replace("}", "").replace("]", "").replace("[", "").split(","));
		}

		// Reduces the choices to one code: a 0 sets it to 0, a first nonzero value is taken, and a
		// further nonzero one sets it back to -1. So [1] gives 1, [1,2] gives -1, [1,0] gives 0
		// and [0,1] gives -1; a result of -1, including no choice at all, removes the key.
		int direction = -1;
		for (i = 0; i < directions.length; i++) {
			if (directions[i] == 0) {
				direction = directions[i];
			} else {
				if (direction == -1) {
					direction = directions[i];
				} else {
					direction = -1;
				}
			}

		}
		if (direction != -1) {
			filterCriterial.put("direction", direction + "");
		} else {
			filterCriterial.remove("direction");
		}

		// Wraps each pledge value in double quotes, so [a,b] becomes ["a","b"].
		if (filterCriterial.get("pledge") != null) {
			String[] pledges = filterCriterial.get("pledge").replace("[", "").replace("]", "").split(",");
			StringBuffer send = new StringBuffer();
			for (i = 0; i < pledges.length; i++) {
				if (send.length() > 0) {
					send.append(",");
				}
				send.append("\"" + pledges[i] + "\"");
			}
			filterCriterial.put("pledge", "[" + send.toString() + "]");
		}
		return filterCriterial;
	}

	/**
	 * Parses each token in order; one token that is not an integer makes the whole call throw.
	 */
	private int[] stringToInt(String[] numbers) {
		int[] values = new int[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			values[i] = Integer.parseInt(numbers[i]);
		}
		return values;
	}
}
