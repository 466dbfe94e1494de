/*
 * Backs a grid of toggle labels with an extra first cell that stands for all items: cell 0 holds a
 * fixed label and cell i shows items.get(i - 1). checkList holds one flag per cell, starting with
 * only cell 0 set. Tapping cell 0 returns to that state. Tapping another cell starts a fresh
 * selection if cell 0 was set, or toggles that cell otherwise, and the grid is redrawn after each
 * tap.
 */
package com.sybero.pbp.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.List;

public class ChooseGridAdapter extends BaseAdapter{

	private List<FilterItem> items = new ArrayList<FilterItem>();
	private Context mContext;
	/**
	 * Index 0 belongs to the all cell, so the array length is items.size() + 1.
	 */
	private Boolean[] checkList;
	private int currWidth = -1;
	
	public ChooseGridAdapter(Context context, List<FilterItem> items){
		this.items = items;
		mContext = context;
		checkList = new Boolean[items.size() + 1];
		reset();
	}

	public void setItems(List<FilterItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void reset(){
		for (int i = 0; i < checkList.length; i++) {
			checkList[i] = false;
		}
		checkList[0] = true;
	}

	/**
	 * Example with two items: [T,F,F], tap 2 gives [F,F,T], tap 1 gives [F,T,T], and tap 1 again
	 * gives [F,F,T]. Clearing every cell this way does not set cell 0 again.
	 */
	private void addCheck(int position){
		if (checkList[0]) {//清空第一个
			for (int i = 0; i < checkList.length; i++) {
				checkList[i] = false;
			}
			checkList[position] = true;
		} else {//反选所选
			if (checkList[position]) {
				checkList[position] = false;
			} else {
				checkList[position] = true;
			}
		}
	}

	public Boolean[] getCheckList(){
		return checkList;
	}

	public void setItemWidth(int width) {
		currWidth = width;
	}

	@Override
	public int getCount() {
		// One more than the item count, for the leading all cell.
		return items.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView btn;
		if (convertView == null) {
			btn = (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_check,null);
			AbsListView.LayoutParams lparams = (AbsListView.LayoutParams) btn.getLayoutParams();
			// Width falls back to the filter_label_width dimension only if setItemWidth was not
			// called before the first inflate; layout params are applied only to freshly inflated
			// cells, not to recycled ones.
			if (currWidth == -1) {
				currWidth = (int) mContext.getResources().getDimension(R.dimen.filter_label_width);
			}
			if(lparams==null) {
				lparams = new AbsListView.LayoutParams(currWidth, (int) mContext.getResources().getDimension(R.dimen.filter_label_height));
			} else {
				lparams.width = currWidth;
				lparams.height = (int) mContext.getResources().getDimension(R.dimen.filter_label_height);
			}
			btn.setLayoutParams(lparams);
		}else{
			btn = (TextView) convertView;
		}
		String name;
		if (position == 0) {
			name = "全部";
		} else {
			FilterItem item = items.get(position - 1);
			name = item.getName();
			// Names longer than six characters get the smaller 13sp text size, and shorter ones
			// get 16sp.
			if (name.length() > 6) {
				btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.word_13sp));
			} else {
				btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.word_16sp));
			}
			btn.setText(name);
			if (item.getTag() != null){
				btn.setTag(item.getTag());
			}
		}
		btn.setText(name);
		if (checkList[position]) {
			btn.setBackgroundResource(R.drawable.blue_round_button);
			btn.setTextColor(mContext.getResources().getColor(R.color.white));
		} else {
			btn.setBackgroundResource(R.drawable.filter_button_bg);
			btn.setTextColor(mContext.getResources().getColor(R.color.filter_label_color));
		}
		btn.setTag(position);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The position is read back from the tag set just above, so a recycled view
				// reports the cell it now shows.
				int position = (int) view.getTag();
				if (position == 0) {//重置全部
					reset();
					notifyDataSetChanged();
				} else {//为其他按钮,反选按钮
					addCheck(position);
					notifyDataSetChanged();
				}
			}
		});
		return btn;
	}

}
