package com.sybero.pbp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.widget.adapters.ShowDataAdapter;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择时间的布局控件,可选固定的选项或者自定义的时间段
 *
 */
public class DataChooseLinearLayout extends LinearLayout {
	
	private Context mContext;
    //名称
	private TextView tvData;
	//时间控件
	private EditText discantDateFrom,discantDateTo;
	//控件选择
	private AutoJustHeightGridView itemGrid;
	
	private LinearLayout llList;
	private ShowDataAdapter listAdapter;
	private List<Integer> lastChoiceOfAccps = new ArrayList<Integer>();
	
	public DataChooseLinearLayout(Context context) {
		super(context);
	}
	
	/**
	 * Builds the variant with a custom from/to range. Only this constructor inflates and assigns
	 * llList and the two date fields.
	 */
	public DataChooseLinearLayout(Context context,int listName,int listItem,int name) {
		super(context);
		mContext=context;
		LayoutInflater.from(context).inflate(R.layout.ll_item_data,this);
		tvData=(TextView)findViewById(R.id.tv_data);
		itemGrid=(AutoJustHeightGridView)findViewById(R.id.item_grid);
		llList=(LinearLayout)findViewById(R.id.ll_list);
		
		discantDateFrom=(EditText)findViewById(R.id.discnt_date_from);
		discantDateTo=(EditText)findViewById(R.id.discnt_date_to);
		
		tvData.setText(context.getResources().getString(name));
		initData(listName, listItem);
		
	}
	
	public void initData(int  listName, int listItem) {
		
		listAdapter = new ShowDataAdapter(mContext,FilterItem.buildItems(mContext, listName, listItem));
		itemGrid.setAdapter(listAdapter);
		//控制时间显示
		listAdapter.setShowData(new ShowDataAdapter.showData() {
			
			@Override
			public void showDataWrite(Boolean isShow) {
				if(isShow){
					llList.setVisibility(VISIBLE);
				} else {
					llList.setVisibility(GONE);
				}
				
			}
		});
	}
	
	public DataChooseLinearLayout(Context context,  String[] listName,String[] listItem,int name) {
		super(context);
		mContext=context;
		LayoutInflater.from(mContext).inflate(R.layout.llyt_item_pop, this);
		tvData=(TextView)findViewById(R.id.tv_data);
		itemGrid=(AutoJustHeightGridView)findViewById(R.id.item_grid);
		tvData.setText(context.getResources().getString(name));
		initData(listName, listItem);
	}
	/**
	 * listItem must be at least as long as listName; its extra entries are ignored.
	 */
	private void initData(String[] listName, String[] listItem) {
		List<FilterItem> list = new ArrayList<FilterItem>();
		for(int i=0; i<listName.length; i++) {
			FilterItem item = new FilterItem(listName[i], listItem[i]);
			list.add(item);
		}
		
		listAdapter = new ShowDataAdapter(mContext,list);
		itemGrid.setAdapter(listAdapter);
	}
	
	/**
	 * 清除选择的数据
	 */
	public void clear() {
		listAdapter.notifyDataSetChanged();
		listAdapter.reset();
		
		// Layouts built from string arrays have no range panel or date fields.
		if(llList!=null){
		discantDateFrom.setText("");
		llList.setVisibility(GONE);
		discantDateTo.setText("");
		}
		
	}
	/**
	 * 构造的信息
	 */
	public Map<String, String> findData() {
		String[] keys = {"limitDay", "limitStart", "limitEnd"};
		Map<String, String> filterCriterial = new HashMap<String, String>();
		// A layout built from the Context alone has no grid and returns an empty map. llList stays
		// null for layouts built from string arrays, so those always read the grid.
		if(listAdapter!=null){
			
			// While the range panel shows, its two fields are returned and the grid is ignored.
			// A field left empty is named in an alert and no range is returned.
			if(llList!=null && llList.getVisibility() == VISIBLE ){
			String fromStr=discantDateFrom.getText().toString();
			String toStr=discantDateTo.getText().toString();
			if(fromStr.length()==0||toStr.length()==0){
				CommonUtils.showAlertDialog(String.format(mContext.getString(R.string.not_null_error), (fromStr.length()==0 ? discantDateFrom : discantDateTo).getHint()));
			} else {
				filterCriterial.put(keys[1], fromStr);
				filterCriterial.put(keys[2], toStr);
			}
			} else{
				StringBuilder sb = new StringBuilder();
				Boolean[] checkList = listAdapter.getCheckList();
				// Slot 0 of checkList stands for the whole list, and checking it returns the map
				// empty. Slot i maps to adapter item i-1; the last slot, "自定义", maps to no item.
				for(int i=0; i<checkList.length-1; i++) {
					if(i == 0 && checkList[i]) {
						return filterCriterial;
					}
					if(checkList[i]) {sb.append(((FilterItem)listAdapter.getItem(i-1)).getId()).append(",");}
				}
				
				// If items 1 and 3 have ids 7 and 9, this gives limitDay = "[7,9]". With nothing
				// checked the key is left out.
				if(sb.length() > 0) {filterCriterial.put(keys[0], "[" + sb.substring(0, sb.length() - 1) + "]");}
			}
		}
		
		return filterCriterial;
	}

}
