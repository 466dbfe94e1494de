/*
 * Shows a city list with letter section headers and supports searching it. parseFromJson builds
 * CityWrapper entries from a JSON array and sorts them by upper-case pinyin. It titles each new
 * initial, collects those letters in titles, and can put saved history cities in front. The full
 * list is kept in data and the shown rows in activeData. filtData picks rows by pinyin or name and
 * re-runs addTitle, and getView shows a header for any row that has a title.
 */
package com.sybero.pbp.widget.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityListAdapter extends BaseAdapter {
	public static final String TAG = LogUtils.makeLogTag(CityListAdapter.class);
	private List<CityWrapper> data = new ArrayList<CityWrapper>();
	/**
	 * getView and getCount read only this list; filtData replaces it, and setActiveData can as
	 * well.
	 */
	private List<CityWrapper> activeData = new ArrayList<CityWrapper>();

	private List<String> titles = new ArrayList<String>();
	private Context context;

	public CityListAdapter(Context context, List<CityWrapper> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return activeData.size();
	}

	@Override
	public Object getItem(int position) {
		return activeData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.select_city_item, null);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.city_title);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.city_name);
			viewHolder.topDivider = convertView.findViewById(R.id.top_divider);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CityWrapper cityWrapper = activeData.get(position);
		viewHolder.tvName.setText(cityWrapper.name);
		// A titled row opens a section, so its header shows and its top divider hides; the first
		// row never shows a divider.
		if (cityWrapper.title != null) {
			viewHolder.tvTitle.setText(cityWrapper.title);
			((ViewGroup)viewHolder.tvTitle.getParent()).setVisibility(View.VISIBLE);
			viewHolder.topDivider.setVisibility(View.GONE);
		} else {
			((ViewGroup)viewHolder.tvTitle.getParent()).setVisibility(View.GONE);
			viewHolder.topDivider.setVisibility(View.VISIBLE);
		}
		if (position == 0) {
			viewHolder.topDivider.setVisibility(View.GONE);
		}

		return convertView;
	}

	public List<String> getTitles() {
		return titles;
	}

	public void setTitles(List<String> titles) {
		this.titles = titles;
	}

	public List<CityWrapper> getActiveData() {
		return activeData;
	}

	public void setActiveData(List<CityWrapper> activeData) {
		this.activeData = activeData;
	}
	public int getTitlePos(String title) {
		// Searches the full list, not the filtered rows, and returns -1 when no entry carries that
		// title.
		for (int i = 0; i < data.size(); i++) {
			CityWrapper cw = data.get(i);
			if (title.equals(cw.title)){
				return i;
			}
		}
		return -1;
	}

	public void filtData(String filter) {
		if (CommonUtils.isBlank(filter)) {
			addTitle(data);
			activeData = data;
		} else {
			List<CityWrapper> newVal = new ArrayList<CityWrapper>();
			for (CityWrapper cw : data) {
				String val;
				// A letters-only filter is upper-cased and matched against pinyin, which
				// parseFromJson stores upper-cased; any other filter is matched against the name.
				// For example "bj" matches pinyin "BJ".
				if (filter.matches("^[A-Za-z]+$")) {
					val = cw.py;
					filter = filter.toUpperCase();
				} else {
					val = cw.name;
				}
				// saved history entries carry no pinyin
				if (val != null && val.contains(filter)){
					newVal.add(cw);
				}
			}
			// These are the same wrapper objects as in data, so addTitle replaces their titles
			// and a blank filter sets those of the full list again.
			if (newVal.size() > 0) {
				addTitle(newVal);
			}
			activeData = newVal;
		}
		notifyDataSetChanged();
	}

	public static CityListAdapter parseFromJson(Context ctx, JSONArray jsonArray, boolean addSaved) {
		if (jsonArray == null) {
			return null;
		}
		List<CityListAdapter.CityWrapper> list = new ArrayList<CityWrapper>();
		// The adapter's data is this same list, so the saved cities inserted below also appear in
		// data.
		CityListAdapter cla = new CityListAdapter(ctx, list);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject o = jsonArray.optJSONObject(i);
			CityWrapper cw = new CityWrapper();
			cw.code = o.optString("code");
			cw.name = o.optString("name");
			cw.fullname = o.optString("fullname");
			cw.py = o.optString("pinyin").toUpperCase();
			cw.fullpy = o.optString("quanpin");
			list.add(cw);
		}
		// Sorting happens before the saved cities are inserted, since those have no pinyin for
		// compareTo to use.
		Collections.sort(list);
		addTitle(list);
		// Letters are collected before history entries are inserted, so titles holds only the
		// initials of the sorted cities.
		for(CityWrapper cw: list) {
			if (cw.title != null) {
				cla.titles.add(cw.title);
			}
		}
		if (addSaved) {
			SharedPreferences sp = MainApplication
					.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
			String last4Cities = sp.getString("last4", "");
			// With no saved cities, the sorted list is shown as it is.
			if (CommonUtils.isBlank(last4Cities)) {
				cla.getActiveData().addAll(list);
				return cla;
			} else {
				try{
					JSONArray arr = new JSONArray(last4Cities);
					// Walking backwards and inserting at index 0 keeps the saved order, and only
					// the first saved entry gets the history title. A JSONException stops the loop
					// but keeps the entries added so far.
					for (int i = arr.length() - 1; i >= 0; i--) {
						JSONObject each = arr.getJSONObject(i);
						CityWrapper savedCity = new CityWrapper();
						savedCity.code = each.optString("code");
						savedCity.name = each.optString("name");
						if (i == 0) {
							savedCity.title = "历史记录";
						}
						list.add(0, savedCity);
					}
				} catch (JSONException e){
					LogUtils.LOGE(TAG, e.getMessage(), e);
				}
			}
		}
		cla.getActiveData().addAll(list);

		return cla;
	}
	public static CityListAdapter parseFromJson(Context ctx, JSONArray jsonArray) {
		return parseFromJson(ctx, jsonArray, false);
	}
	/**
	 * Titles the first entry and each entry whose initial differs from the previous one, or that
	 * follows an entry without pinyin, and clears the title of the others. For example
	 * "BJ","BD","SH" gives "B", none, "S". Blank pinyin keeps its title as it is.
	 */
	private static void addTitle(List<CityWrapper> list) {
		for (int i = 0; i < list.size(); i++) {
			CityWrapper current = list.get(i);
			if (CommonUtils.isNotBlank(current.py)) {
				String currTitle = current.py.substring(0, 1).toUpperCase();
				current.title = null;
				if (i == 0) {
					current.title = currTitle;
				} else {
					CityWrapper previous = list.get(i - 1);
					if (CommonUtils.isBlank(previous.py)) {
						current.title = currTitle;
					} else {
						String previousTitle = previous.py.substring(0, 1).toUpperCase();
						if (!currTitle.equals(previousTitle)) {
							current.title = currTitle;
						}
					}
				}
			}
		}
	}
	public static class CityWrapper implements Comparable<CityWrapper> {
		String code;
		String name;
		String fullname;
		String py;
		String fullpy;
		String title;

		@Override
		public int compareTo(CityWrapper another) {
			// Compares pinyin only; a null py on either side throws NullPointerException.
			return py.compareTo(another.py);
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		public String getFullname() {
			return fullname;
		}

		public String getPy() {
			return py;
		}

		public String getFullpy() {
			return fullpy;
		}
	}

	static class ViewHolder {
		TextView tvName;
		TextView tvTitle;
		View topDivider;

	}
}
