/*
 * Shows a list of cities whose items are CityListAdapter.CityWrapper values and reports a tapped
 * item's name and code to one OnCitySelectedListener. setHeaderAdapter builds a header with an
 * optional hot-city grid and a GPS row for the city from LocationUtils, then adds it;
 * showOrHideHeader later removes or re-adds that same view. The list adapter and listener should
 * be set before setHeaderAdapter, because building the header may scan the adapter's items and
 * wires the hot-city grid only if a listener already exists.
 */
package com.sybero.pbp.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LocationUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.CityListAdapter;
import com.sybero.pbp.widget.adapters.CityListHeaderAdapter;

/**
* 当前类的描述 城市Listview, 直接引用了GPS定位
*/
public class CityListView extends ListView {

	public static final String TAG = LogUtils.makeLogTag(CityListView.class);

	private CityListHeaderAdapter headerAdapter;
	private Context context;
	private View headerView;
	private boolean isHeaderAdded;
	private OnCitySelectedListener onCitySelectedListener;
	private TextView vGpsLoc;
	private View vGpsRow;

	public CityListView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public CityListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public CityListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CityListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		initView();
	}

	private void initView() {
		/**
		 * 列表点击事件
		 */
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Once a header is added, getAdapter returns the wrapping header adapter, whose
				// getItem already accounts for header rows.
				final CityListAdapter.CityWrapper cw = (CityListAdapter.CityWrapper) getAdapter().getItem(
						position);
				// 点击头部时没有对应的城市项
				if (cw != null && onCitySelectedListener != null) {
					onCitySelectedListener.onCitySelected(cw.getName(), cw.getCode());
				}
			}
		});
	}

	/**
	 * Inflates a new header on each call and keeps the latest one in headerView for
	 * showOrHideHeader.
	 */
	private View buildHeaderView() {
		View v = LayoutInflater.from(context).inflate(R.layout.select_city_header, null);
		if (headerAdapter != null) {
			GridView gridView = (GridView) v.findViewById(R.id.hot_cities);
			gridView.setAdapter(headerAdapter);
			gridView.setVisibility(View.VISIBLE);
			v.findViewById(R.id.hot_city_title).setVisibility(View.VISIBLE);
		}
		vGpsLoc = (TextView) v.findViewById(R.id.gps_located);
		vGpsRow = v.findViewById(R.id.gps_zone);

		// The GPS row starts hidden and stays so when no city name has been located.
		vGpsRow.setVisibility(View.GONE);

		if (LocationUtils.INSTANCE.getCityName() != null) {
			String gpsCity = LocationUtils.INSTANCE.getCityName() + LocationUtils.INSTANCE.getDisctrictName();

			// GPS 城市仅在注册城市列表中包含时显示
			final String cityString = CommonUtils.getJson(MainApplication.currActivity, "register_city_code.json");

			if (CommonUtils.isNotBlank(gpsCity)) {
				final ListAdapter adapter = getAdapter();

				// The first item whose full name or name equals the located city name followed
				// directly by the district name becomes the row's click target.
				for (int i = 0; i < adapter.getCount(); i++) {
					final CityListAdapter.CityWrapper cw = (CityListAdapter.CityWrapper) adapter.getItem(i);
					if (gpsCity.equals(cw.getFullname())
							|| cw.getName().equals(gpsCity)) {
						vGpsRow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (onCitySelectedListener != null){
									onCitySelectedListener.onCitySelected(cw.getName(), cw.getCode());
								}
							}
						});
						vGpsRow.setVisibility(View.VISIBLE);
						break;
					}
				}
				vGpsLoc.setText(gpsCity);

				// This substring test on the raw json text decides the final visibility,
				// overriding what the loop above set.
				if (cityString.contains(gpsCity)){
					vGpsRow.setVisibility(View.VISIBLE);
				}else{
					vGpsRow.setVisibility(View.GONE);
				}
			}
		}

		headerView = v;
		return v;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * The hot-city wrapper reads the listener field when a city is picked, so later listener
	 * changes are followed, but it is installed only if a listener exists at this call.
	 */
	public void setHeaderAdapter(CityListHeaderAdapter headerAdapter) {
		if (headerAdapter != null) {
			this.headerAdapter = headerAdapter;
			if (onCitySelectedListener != null) {
				this.headerAdapter.setOnCitySelectedListener(new OnCitySelectedListener() {
					@Override
					public void onCitySelected(String name, String code) {
						CityListView.this.onCitySelectedListener.onCitySelected(name, code);
					}
				});
			}
		}
		// A header is built and added on every call, even with a null headerAdapter, in which case
		// the hot-city grid and title stay as the layout defines them.
		addHeaderView(buildHeaderView());
		isHeaderAdded = true;
	}

	public void setOnCitySelectedListener(OnCitySelectedListener onCitySelectedListener) {
		this.onCitySelectedListener = onCitySelectedListener;
	}

	/**
	 * Hiding always removes headerView; showing re-adds it only when the flag says it is absent,
	 * and both rely on setHeaderAdapter having set headerView.
	 */
	public void showOrHideHeader(boolean show) {
		if (show) {
			if (!isHeaderAdded) {
				addHeaderView(headerView);
				isHeaderAdded = true;
			}
		} else {
			removeHeaderView(headerView);
			isHeaderAdded = false;
		}
	}

	public static interface OnCitySelectedListener {

		public void onCitySelected(String name, String code);
	}

}
