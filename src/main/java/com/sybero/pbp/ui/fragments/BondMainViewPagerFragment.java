/*
 * Shows one status tab of the user's bond records as a paged list that supports pull-to-refresh
 * and load-more on scroll. Each load posts a request with pageSize, pageIndex and an optional
 * status to one URL, and handleResponse builds the callback that writes the returned page into
 * BondAdapter. A refresh replaces the list, while load-more appends to it. The processing flag is
 * shared by both paths, so only one request runs at a time until finishDataLoad clears it.
 */
package com.sybero.pbp.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.ui.activities.RevokeBillActivity;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.adapters.BondAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BondMainViewPagerFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {
	public static final String TAG = LogUtils
			.makeLogTag(BillMainViewPagerFragment.class);

	protected String url;
	private SwipeRefreshLayout swipeContainer;

	private BondAdapter adapter;
	private int selectedState;
	private Map<String, String> lastRequestParams;
	/**
	 * True while a request is in flight; onRefresh and onLoadingMore return early while it is set.
	 */
	private boolean processing;

	public static int REVOKE = 3;

	public BondMainViewPagerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bill_mian_viewpager,
				container, false);
		setupSwipeContainer(view);

		// Map the tab's status argument to the server's status value; -1 means no filter
		selectedState = getArguments().getInt("billStatus");
		// For example, tab argument 2 becomes status 3 and tab 4 becomes 0; any value outside 0 to
		// 4 is passed through unchanged.
		if (selectedState == 1) {
			selectedState = 1;
		} else if (selectedState == 2) {
			selectedState = 3;
		} else if (selectedState == 3) {
			selectedState = 2;
		} else if (selectedState == 4) {
			selectedState = 0;
		} else if (selectedState == 0) {
			selectedState = -1;
		}

		url = getString(R.string.base_url)
				+ getString(R.string.url_list_my_record_bond);
		return view;
	}

	private void setupSwipeContainer(View v) {
		// Lookup the swipe container view
		swipeContainer = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(this);

		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
				R.color.refresh_progress_2, R.color.refresh_progress_3);
		swipeContainer.setDistanceToTriggerSync(250);

		// get the recycler view
		RecyclerView recyclerView = (RecyclerView) v
				.findViewById(R.id.recyle_view);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);

		// set recycler view adapter.
		adapter = new BondAdapter();
		recyclerView.setAdapter(adapter);
		// Fires on every scroll step, so load-more can be asked for many times in a row; the
		// processing check in onLoadingMore drops the repeats.
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (RecycleViewHolderFactory
						.isLastVisibleViewFooter(recyclerView)) {
					BondMainViewPagerFragment.this.onLoadingMore();
				}
			}
		});

		// Queues the first refresh on the view's message queue instead of running it inline during
		// setup.
		swipeContainer.post(new Runnable() {
			@Override
			public void run() {
				BondMainViewPagerFragment.this.onRefresh();
			}
		});
	}

	@Override
	public void onRefresh() {
		// A pull while a load-more is running is ignored, and the spinner is not turned on for it.
		if (processing || swipeContainer == null) {
			return;
		}

		swipeContainer.setRefreshing(true);

		Map<String, String> params = new HashMap<String, String>();
		params.put("pageSize", String.valueOf(10));
		// A refresh always asks for the first page, index 0, and its response replaces the adapter
		// data.
		params.put("pageIndex", "0");
		if (selectedState >= 0) {
			params.put("status", String.valueOf(selectedState));
		}
		processing = true;
		RequestManager.ExtendListener extListener = handleResponse(true);
		RequestManager.addRequest(new DataRequest(Request.Method.POST, url,
				params, RequestManager.getJsonResponseHandler(extListener,
						CommonUtils.ALERT_TYPE.TOAST), RequestManager
				.getDefaultErrorHandler(getActivity(), extListener), true), TAG);
	}

	/**
	 * With clear set to true the page replaces the adapter contents and resets its page number;
	 * with false it is appended. Every branch except the error branch redraws the list.
	 */
	private RequestManager.ExtendListener handleResponse(
			final boolean clear) {

		return new RequestManager.ExtendListener() {

			@Override
			public boolean onJsonResponse(JSONObject jObj) {

				if (jObj == null) {
					LogUtils.LOGD(TAG, "Skip update adapter data!");
					finishDataLoad();
				} else {
					try {
						if (jObj.optBoolean("success", false)) {
							JSONArray jArray = jObj.getJSONArray("data");
							// An empty page ends paging. On a refresh it also empties the list, so
							// a status with no records shows nothing instead of stale rows.
							if (jArray.length() == 0) {
								if (clear) {
									adapter.setData(jArray);
									adapter.resetAndGetPageNo();
								}
								adapter.setHasMore(false);
								adapter.notifyDataSetChanged();
								finishDataLoad();
								return true;
							}

							if (clear) {
								adapter.setData(jArray);
								adapter.resetAndGetPageNo();
							} else {
								adapter.addData(jArray);
							}
							// Exactly 10 rows, a full page, means more may follow; fewer, such as
							// 7, means this was the last page.
							if (jArray.length() == 10) {
								adapter.setHasMore(true);
							} else {
								adapter.setHasMore(false);
							}
						} else {
							CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
						}

					} catch (JSONException e) {
						LogUtils.LOGE(TAG, "", e);
						CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
					}
					adapter.notifyDataSetChanged();
					finishDataLoad();
				}

				return true;
			}

			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				// Array responses are not handled here and the load is not ended on this path.
				return false;
			}

			@Override
			public boolean onError(VolleyError error) {
				finishDataLoad();
				return false;
			}
		};
	}

	private void onLoadingMore() {
		if (processing) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("pageSize", String.valueOf(10));
		// Asks for the page after the adapter's current page number, with the same size and status
		// filter as a refresh.
		params.put("pageIndex",
				String.valueOf(adapter.getPageNo() + 1));

		if (selectedState >= 0) {
			params.put("status", String.valueOf(selectedState));
		}
		processing = true;
		RequestManager.ExtendListener extListner = handleResponse(false);
		RequestManager.addRequest(new DataRequest(Request.Method.POST, url,
				params, RequestManager.getJsonResponseHandler(extListner,
						CommonUtils.ALERT_TYPE.TOAST), RequestManager
				.getDefaultErrorHandler(getActivity(), extListner), true), TAG);
	}

	/**
	 * Must run after every response or error; if it is skipped, processing stays true and all
	 * later refreshes and load-mores are ignored.
	 */
	private void finishDataLoad() {
		if (swipeContainer.isRefreshing()) {
			swipeContainer.setRefreshing(false);
		}
		processing = false;
	}

	public void revokeBill(String uid){
		Intent intent = new Intent();
		intent.setClass(getActivity(), RevokeBillActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("url", getString(R.string.base_url)
				+ getString(R.string.url_update_bond_quote));
		// Started through the host activity, so the result with request code REVOKE goes to the
		// activity's onActivityResult and not to this fragment's.
		getActivity().startActivityForResult(intent, REVOKE);
	}
}
