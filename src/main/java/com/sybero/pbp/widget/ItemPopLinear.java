/*
 * Shows a titled grid of choices backed by ChooseGridAdapter. The grid is built either from two
 * resource ids or from two parallel string arrays. findData reads the adapter's check list and
 * returns the ids of the checked items joined by commas. It returns null when nothing is checked
 * or when slot 0 is checked.
 */
package com.sybero.pbp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.widget.adapters.ChooseGridAdapter;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 网格选择项的布局控件
 *
 */
public class ItemPopLinear extends LinearLayout {
	
	private Context mContext;
    //名称
	private TextView tvData;
	//控件选择
	private AutoJustHeightGridView itemGrid;
	private ChooseGridAdapter listAdapter;
	private List<Integer> lastChoiceOfAccps = new ArrayList<Integer>();
	public ItemPopLinear(Context context,int listName,int listItem,int name) {
		super(context);
		mContext=context;
		LayoutInflater.from(context).inflate(R.layout.llyt_item_pop,this);
		tvData=(TextView)findViewById(R.id.tv_data);
		itemGrid=(AutoJustHeightGridView)findViewById(R.id.item_grid);

		tvData.setText(context.getResources().getString(name));
		initData(listName, listItem);
		
	}
	public void initData(int  listName, int listItem) {
		
		listAdapter = new ChooseGridAdapter(mContext,FilterItem.buildItems(mContext, listName, listItem));
		itemGrid.setAdapter(listAdapter);

	}
	
	public ItemPopLinear(Context context,  String[] listName,String[] listItem,int name) {
		super(context);
		mContext=context;
		LayoutInflater.from(mContext).inflate(R.layout.llyt_item_pop, this);
		tvData=(TextView)findViewById(R.id.tv_data);
		itemGrid=(AutoJustHeightGridView)findViewById(R.id.item_grid);
		tvData.setText(context.getResources().getString(name));
		
		initData(listName, listItem);
	}
	private void initData(String[] listName, String[] listItem) {
		List<FilterItem> list = new ArrayList<FilterItem>();
		// Entries pair by index, so listItem must be at least as long as listName.
		for(int i=0; i<listName.length; i++) {
			FilterItem item = new FilterItem(listName[i], listItem[i]);
			list.add(item);
		}
		
		listAdapter = new ChooseGridAdapter(mContext,list);
		itemGrid.setAdapter(listAdapter);
		
	}
	/**
	 * 清除选择的数据
	 */
	public void clear() {
		listAdapter.notifyDataSetChanged();
		listAdapter.reset();
		
	}
	/**
	 * 构造的信息
	 */
	public String findData() {
		String checkedIds = null;
		StringBuilder sb = new StringBuilder();
		Boolean[] checkList = listAdapter.getCheckList();
		// Slot 0 of the check list stands for the whole list and returns null. Slot i maps to
		// adapter item i-1, so checking slots 1 and 3 returns the ids of items 0 and 2, for
		// example "a,c".
		for(int i=0; i<checkList.length; i++) {
			if(i == 0 && checkList[i]) {
				return checkedIds;
			}
			if(checkList[i]) {sb.append(((FilterItem)listAdapter.getItem(i-1)).getId()).append(",");}
		}
		
		// Drops the trailing comma; with no checked slot, checkedIds stays null.
		if(sb.length() > 0) {checkedIds =  sb.substring(0, sb.length() - 1);}
		return checkedIds;
	}

}
