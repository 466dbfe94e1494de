/*
 * Shows one tab's list of finance records with pull-to-refresh and page-by-page loading, ten
 * records per page, optionally limited to a status taken from the fragment arguments. onRefresh
 * asks for page 0, and onLoadingMore, fired when the footer scrolls into view, asks for the page
 * after the adapter's current one. Both build a POST and use one listener factory whose clear flag
 * chooses between replacing and appending. The processing flag lets only one request run, and
 * finishDataLoad releases it and stops the spinner.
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
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.adapters.FinancesAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinancesMainViewPagerFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {
	public static final String TAG = makeLogTag(BillMainViewPagerFragment.class);
	private SwipeRefreshLayout swipeContainer;
	private FinancesAdapter adapter;
	private boolean processing;
	protected String url;
	private int selectedState;
	private Map<String, String> lastRequestParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bill_mian_viewpager,
				container, false);
		// Called before selectedState and url are set. This works only because the first refresh
		// it schedules is posted, so it runs after onCreateView returns.
		setupSwipeContainer(view);
		// The tab index becomes the server status: values from 3 up skip one, so 2 stays 2 while 3
		// is sent as 4 and 4 as 5. A value of 0 leaves the status key out.
		selectedState = getArguments().getInt("billStatus");
		if(selectedState>=3){
			selectedState++;
		}
		url = getString(R.string.base_url)
				+ getString(R.string.url_lsit_finances_record);
		return view;
	}

	private void setupSwipeContainer(View v) {
		swipeContainer = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(this);
		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
				R.color.refresh_progress_2, R.color.refresh_progress_3);
		swipeContainer.setDistanceToTriggerSync(250);

		RecyclerView recyclerView = (RecyclerView) v
				.findViewById(R.id.recyle_view);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getActivity());
		linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		adapter = new FinancesAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (RecycleViewHolderFactory
						.isLastVisibleViewFooter(recyclerView)) {
					onLoadingMore();
				}
			}
		});
		swipeContainer.post(new Runnable() {
			@Override
			public void run() {
				onRefresh();
			}
		});
	}

	@Override
	public void onRefresh() {
		// There is no pending refresh here: a swipe while a page is loading sends nothing. The
		// spinner that swipe started is cleared when the running request reaches finishDataLoad.
		if (!processing && swipeContainer != null) {
			final DataRequest request;
			// Also shows the spinner for the posted first load, which does not come from a swipe.
			swipeContainer.setRefreshing(true);
			Map<String, String> params = new HashMap<String, String>();
			params.put("pageSize", String.valueOf(10));
			params.put("pageIndex", "0");
			if(selectedState>0){
				params.put("status", String.valueOf(selectedState));
			}
			processing = true;
			ExtendListener extListener = handleResponse(true);
			request = new DataRequest(Request.Method.POST, url, params,
					RequestManager.getJsonResponseHandler(extListener,
							ALERT_TYPE.TOAST),
					RequestManager.getDefaultErrorHandler(getActivity(),
							extListener), true);

			RequestManager.addRequest(request, TAG);
		}
	}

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
						// An empty page ends paging. On a load-more it leaves the list untouched;
						// on a refresh it empties the list and resets the page number. Either way
						// it returns early after the same redraw and release as the normal path.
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
						// Only a full page of exactly 10 keeps more-loading on; 9 or fewer rows
						// end it.
						if (jArray.length() == 10) {
							adapter.setHasMore(true);
						}else{
							adapter.setHasMore(false);
						}
					} else {
						CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST,
								R.string.data_error);
					}
				} catch (JSONException e) {
					LOGE(TAG, "", e);
					CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST,
							R.string.data_error);
				}
				adapter.notifyDataSetChanged();
				finishDataLoad();
				return true;
			}

			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				return false;
			}

			// Errors only stop the spinner and release the guard; the adapter keeps its rows.
			@Override
			public boolean onError(VolleyError error) {
				finishDataLoad();
				return false;
			}
		};
	}

	private void onLoadingMore() {
		if (!processing) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("pageSize", String.valueOf(10));
			// Refresh asks for page 0, so this requests the page after the adapter's current page
			// number.
			params.put("pageIndex", String.valueOf(adapter.getPageNo() + 1));
			// As on refresh, a state of 0 leaves status out of the request.
			if(selectedState>0){
				params.put("status", String.valueOf(selectedState));
			}
			processing = true;
			ExtendListener extListener = handleResponse(false);
			DataRequest request = new DataRequest(Request.Method.POST, url,
					params, RequestManager.getJsonResponseHandler(extListener,
							ALERT_TYPE.TOAST),
					RequestManager.getDefaultErrorHandler(getActivity(),
							extListener), true);
			RequestManager.addRequest(request, TAG);
		}
	}

	/**
	 * Replays nothing, so a refresh ignored while processing is not sent later.
	 */
	private void finishDataLoad() {
		if (swipeContainer.isRefreshing())
			swipeContainer.setRefreshing(false);
		processing = false;
	}
}
