package com.sybero.pbp.widget.model;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * One selectable filter option: the label shown, the code sent to the server and whether it is
 * checked.
 */
public class FilterItem {

	private String name;
	private String id;
	private Object tag;
	private boolean checked;

	public FilterItem(String name, String id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * Pairs the two string arrays by position: names[i] becomes the label of the item whose id is
	 * values[i]. Extra entries of the longer array are ignored.
	 */
	public static List<FilterItem> buildItems(Context context, int nameArrayRes, int valueArrayRes) {
		Resources res = context.getResources();
		String[] names = res.getStringArray(nameArrayRes);
		String[] values = res.getStringArray(valueArrayRes);
		int count = Math.min(names.length, values.length);
		List<FilterItem> items = new ArrayList<FilterItem>(count);
		for (int i = 0; i < count; i++) {
			items.add(new FilterItem(names[i], values[i]));
		}
		return items;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	/**
	 * The view tag that replaces the id on the item's cell; null means the id is used.
	 */
	public Object getTag() {
		return tag;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
