/*
 * Shows a pull-to-refresh, endlessly scrolling list of finance records that the server returns ten
 * at a time, filtered by a two-part drop-down bar. A swipe, a filter change or the first post
 * after layout calls onRefresh, which requests page 0; scrolling to the footer calls
 * onLoadingMore, which requests the next page. Both build a POST from the bar's non-empty values
 * and share one listener factory, whose callbacks fill the adapter and end in finishDataLoad. The
 * processing flag allows one request at a time, and refreshPending replays a refresh that arrived
 * while another request was running.
 */
package com.sybero.pbp.ui.fragments;

import static com.sybero.pbp.utils.LogUtils.LOGD;
import static com.sybero.pbp.utils.LogUtils.LOGE;
import static com.sybero.pbp.utils.LogUtils.makeLogTag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.io.RequestManager.ExtendListener;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.CommonUtils.ALERT_TYPE;
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.adapters.FilterBarAdapter;
import com.sybero.pbp.widget.adapters.FinancesBaseAdapter;
import com.sybero.pbp.widget.adapters.FinancesFilterVarAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinancesFragment extends Fragment implements
		DropDownFilterBar.OnFilterValueChangedListener,
		SwipeRefreshLayout.OnRefreshListener {

	public static final String TAG = makeLogTag(CapitalFragment.class);
	/**
	 * Built once in onCreateView from two string resources and kept when the view is re-created,
	 * since it is only set while null.
	 */
	private String url;
	private SwipeRefreshLayout mSwipeContainer;
	private RecyclerView mRecyclerView;
	private FinancesBaseAdapter mAdapter;
	/**
	 * True from the moment a request is queued until finishDataLoad runs. Both request methods
	 * check it, so scroll events that keep reporting the footer do not queue duplicate pages.
	 */
	private boolean processing;
	/** Set when a refresh is asked for while a request is in flight; finishDataLoad then runs it. */
	private boolean refreshPending;
	private View view;
	private DropDownFilterBar mFilterBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (url == null) {
			url = getString(R.string.base_url)
					+ getString(R.string.url_list_finances);
		}
		view = inflater.inflate(R.layout.fragment_finance_deposit, container,
				false);
		setupFilterBar(savedInstanceState, view);
		setupSwipeContainer(view);
		return view;
	}

	private void setupFilterBar(Bundle savedInstanceState, View view) {
		mFilterBar = (DropDownFilterBar) view.findViewById(R.id.filter_bar);
		int mainHeight = getActivity().findViewById(R.id.frame_content).getHeight();
		List<FilterBarAdapter> adapterList = new ArrayList<FilterBarAdapter>();
		FilterBarAdapter directionAdapter = new FilterBarAdapter(
				getActivity(), "direction",null,null,
				R.array.value_input_output, R.array.value_input_output_data,
				0);
		adapterList.add(directionAdapter);
		// The second column depends on the first: it starts from the direction adapter's current
		// header value, then follows later selections through the listener added below and title
		// changes through the bar's listener.
		FinancesFilterVarAdapter cfAdapter =new FinancesFilterVarAdapter(
				getActivity(), getString(R.string.filter),
				directionAdapter.getHeaderValue(),2);
		directionAdapter.addOnItemSelectedListener(cfAdapter);
		adapterList.add(cfAdapter);
		mFilterBar.init(getActivity(), adapterList, mainHeight);
		mFilterBar.setOnFilterValueChangedListener(this);
		mFilterBar.addOnFilterTitleChangedListener(cfAdapter);
	}

	/**
	 * Only calls into the filter bar and starts no request itself.
	 */
	public void refresh() {
		mFilterBar.reFresh();
	}

	private void setupSwipeContainer(View v) {
		mSwipeContainer = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		// Setup refresh listener which triggers new data loading
		mSwipeContainer.setOnRefreshListener(this);
		// Configure the refreshing colors
		mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
				R.color.refresh_progress_2, R.color.refresh_progress_3);
		mSwipeContainer.setDistanceToTriggerSync(250);

		mRecyclerView = (RecyclerView) v.findViewById(R.id.recycle_view);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getActivity());
		linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (RecycleViewHolderFactory
						.isLastVisibleViewFooter(recyclerView)) {
					onLoadingMore();
				}
			}
		});
		mAdapter = new FinancesBaseAdapter();
		mRecyclerView.setAdapter(mAdapter);
		// Posted rather than called directly, so the first load runs after onCreateView has
		// returned. It goes through onRefresh, so it obeys the same processing guard as a swipe.
		mSwipeContainer.post(new Runnable() {
			@Override
			public void run() {
				onRefresh();
			}
		});
	}

	@Override
	public void OnFilterValueChanged(Map<String, String> value) {
		onRefresh();
	}

	private void onLoadingMore() {
		if (!processing) {
			processing = true;
			Map<String, String> params = new HashMap<String, String>();
			params.put("businessType", "1");
			params.put("pageSize", String.valueOf(10));
			// Refresh asks for page 0, so pages count from zero and this asks for the one after
			// the adapter's current page.
			params.put("pageIndex", String.valueOf(mAdapter.getPageNo() + 1));
			// Filter values go in after the fixed keys, so a filter key with the same name would
			// replace one of them. The loop below then strips any key whose value is null or
			// empty.
			params.putAll(mFilterBar.getFilterValue());
			// drop filter entries without a value
			Iterator<Entry<String, String>> it = params.entrySet().iterator();
			ArrayList<Object> emptyKeys = new ArrayList<Object>();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				if (value == null || value.toString().length() == 0) {
					emptyKeys.add(key);
				}
			}
			for (int i = 0; i < emptyKeys.size(); i++) {
				params.remove(emptyKeys.get(i));
			}
			// false makes the shared listener append the rows instead of replacing the list.
			ExtendListener extListener = handleResponse(false);
			RequestManager
					.addRequest(
							new DataRequest(Request.Method.POST, url, params,
									RequestManager.getJsonResponseHandler(
											extListener, ALERT_TYPE.TOAST),
									RequestManager.getDefaultErrorHandler(
											getActivity(), extListener), true),
							TAG);
		}
	}

	@Override
	public void onRefresh() {
		// Records whether this call arrived during another request. In that case nothing is sent
		// now, and finishDataLoad calls this method again once the running request ends. A call
		// while idle clears the flag.
		refreshPending = processing;
		if (!processing) {
			processing = true;
			Map<String, String> params = new HashMap<String, String>();
			params.putAll(mFilterBar.getFilterValue());
			// drop filter entries without a value
			Iterator<Entry<String, String>> it = params.entrySet().iterator();
			ArrayList<Object> emptyKeys = new ArrayList<Object>();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				if (value == null || value.toString().length() == 0) {
					emptyKeys.add(key);
				}
			}
			for (int i = 0; i < emptyKeys.size(); i++) {
				params.remove(emptyKeys.get(i));
			}
			// Fixed keys go in after the stripping loop, the reverse of onLoadingMore, so here
			// they win over any filter key of the same name and are never removed.
			params.put("pageSize", String.valueOf(10));
			params.put("pageIndex", "0");
			params.put("businessType", "1");
			ExtendListener extListener = handleResponse(true);
			RequestManager
					.addRequest(
							new DataRequest(Request.Method.POST, url, params,
									RequestManager.getJsonResponseHandler(
											extListener, ALERT_TYPE.TOAST),
									RequestManager.getDefaultErrorHandler(
											getActivity(), extListener), false),
							TAG);
		}
	}

	/**
	 * clear chooses between replacing the list and resetting paging for a refresh, or appending
	 * for a load-more. Every callback ends in finishDataLoad, so processing is released whether
	 * the reply is an object, an array or an error.
	 */
	private ExtendListener handleResponse(final boolean clear) {
		return new RequestManager.ExtendListener() {

			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				if (jObj == null) {
					LOGD(TAG, "Skip update adapter data!");
					finishDataLoad();
					return true;
				}
				try {
					if (jObj.optBoolean("success", false)) {
						JSONArray jArray = jObj.getJSONArray("data");
						if (clear) {
							mAdapter.setData(jArray);
							mAdapter.resetAndGetPageNo(mRecyclerView);
						} else {
							mAdapter.addData(jArray);
						}
						// A page shorter than the page size of 10 means the end is reached. For
						// example, 7 rows turns more-loading off, while exactly 10 leaves it on
						// even if the next page turns out empty.
						if (jArray.length() < 10) {
							mAdapter.setHasMore(false);
						} else {
							mAdapter.setHasMore(true);
						}
					} else {
						// A missing or false success leaves the adapter as it was and only shows a
						// toast. The list is still redrawn and processing released below.
						CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST,
								R.string.data_error);
					}
				} catch (JSONException e) {
					LOGE(TAG, "", e);
					CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST,
							R.string.data_error);
				}
				mAdapter.notifyDataSetChanged();
				finishDataLoad();
				return true;
			}

			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				finishDataLoad();
				return false;
			}

			@Override
			public boolean onError(VolleyError error) {
				finishDataLoad();
				return false;
			}
		};
	}

	/**
	 * Stops the spinner, releases the one-request guard and replays a refresh asked for during the
	 * request. The flag is cleared before the replay.
	 */
	private void finishDataLoad() {
		if (mSwipeContainer.isRefreshing())
			mSwipeContainer.setRefreshing(false);
		processing = false;
		if (refreshPending) {
			refreshPending = false;
			onRefresh();
		}
	}


}
