/*
 * Adapts a JSON array of hot cities to grid cells. Each position's object supplies the text shown
 * and, through a click listener bound in getView, the name and code reported to the city-selected
 * listener.
 */
package com.sybero.pbp.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.widget.CityListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid of hot cities in the city list header. Each entry is a JSON object with "name" and
 * "code"; tapping a cell reports that city to the listener.
 */
public class CityListHeaderAdapter extends BaseAdapter {

	private Context context;
	private JSONArray hotCities;
	private CityListView.OnCitySelectedListener onCitySelectedListener;

	public CityListHeaderAdapter(Context context, JSONArray hotCities) {
		this.context = context;
		this.hotCities = hotCities;
	}

	public void setOnCitySelectedListener(CityListView.OnCitySelectedListener onCitySelectedListener) {
		this.onCitySelectedListener = onCitySelectedListener;
	}

	@Override
	public int getCount() {
		return hotCities.length();
	}

	@Override
	public Object getItem(int position) {
		// optJSONObject returns null instead of throwing when the entry is missing or is not an
		// object.
		return hotCities.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell;
		if (convertView == null) {
			cell = (TextView) LayoutInflater.from(context).inflate(R.layout.item_city_header, parent, false);
		} else {
			cell = (TextView) convertView;
		}
		JSONObject city = hotCities.optJSONObject(position);
		final String name = city.optString("name");
		final String code = city.optString("code");
		cell.setText(name);
		// A new listener is set on every bind, because a recycled cell would otherwise report the
		// city it showed before.
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener field is read at click time, so a listener set after the grid is
				// drawn still receives taps.
				if (onCitySelectedListener != null) {
					onCitySelectedListener.onCitySelected(name, code);
				}
			}
		});
		return cell;
	}
}
