/*
 * Shows one pager page of deposit records, filtered by a status taken from the fragment arguments.
 * The initial post, swipes and scrolling to the footer call onRefresh or onLoadingMore. Each
 * queues a POST whose listener from handleResponse fills the adapter and calls finishDataLoad. The
 * processing flag drops any request asked for while another is in flight, and nothing is queued
 * for later.
 */
package com.sybero.pbp.ui.fragments;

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
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.adapters.DepositAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个账单分类的子页面
 */
public class DepositMainViewPagerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Also passed as the request tag to RequestManager.addRequest.
     */
    public static final String TAG = LogUtils.makeLogTag(BillMainViewPagerFragment.class);
    private SwipeRefreshLayout swipeContainer;
    private boolean processing;
    protected String url;
    private Map<String, String> lastRequestParams;
    private DepositAdapter adapter;
    /**
     * Status code sent to the server; 0 means no status filter.
     */
    private int selectedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill_mian_viewpager, container, false);
        setupSwipeContainer(view);
        // getArguments() must carry "billStatus". Values from 3 up shift by one (3 → 4, 4 → 5), so
        // status 3 is never requested, while 0, 1 and 2 pass through unchanged.
        selectedState = getArguments().getInt("billStatus");
        if (selectedState >= 3) selectedState++;
        // Set after setupSwipeContainer, which is safe because the refresh it posts runs only
        // after onCreateView returns.
        url = getString(R.string.base_url) + getString(R.string.url_list_deposit_record);
        return view;
    }

    private void setupSwipeContainer(View v) {
        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeContainer.setDistanceToTriggerSync(250);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new DepositAdapter();
        recyclerView.setAdapter(adapter);
        // Repeated onScrolled calls at the footer are harmless, since onLoadingMore returns at
        // once while processing is set.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (RecycleViewHolderFactory.isLastVisibleViewFooter(recyclerView)){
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
        // A refresh asked for mid-load is dropped, not deferred. The spinner is switched on here
        // so the posted first load shows it too.
        if (processing || swipeContainer == null) return;
        swipeContainer.setRefreshing(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageSize", String.valueOf(10));
        params.put("pageIndex", "0");
        // The same rule is used in onLoadingMore, so every page of a list has the same filter.
        if(selectedState > 0)
            params.put("status", String.valueOf(selectedState));
        // Set before the request is queued, so scroll callbacks that arrive meanwhile see the
        // fragment as busy.
        processing = true;
        RequestManager.ExtendListener extListener = handleResponse(true);
        RequestManager.addRequest(new DataRequest(Request.Method.POST, url, params,
                        RequestManager.getJsonResponseHandler(
                                extListener,
                                CommonUtils.ALERT_TYPE.TOAST),
                        RequestManager.getDefaultErrorHandler(getActivity(), extListener),
                        true
                ),
                TAG);
    }

    /**
     * clear true replaces the data and resets the adapter's page count; false appends to it.
     */
    private RequestManager.ExtendListener handleResponse(final boolean clear) {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    finishDataLoad();
                    return true;
                }
                try {
                    if (jObj.optBoolean("success", false)) {
                        JSONArray jArray = jObj.getJSONArray("data");
                        // An empty page on refresh empties the list; on load-more it leaves the
                        // rows as they are. Either way paging stops.
                        if (jArray.length() == 0) {
                            //添加到no-more行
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
                        // Only a full page of 10 keeps paging on; 1 to 9 rows mark the end.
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
                return true;
            }

            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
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
     * Asks for the page after the adapter's current one, for example "1" right after a refresh of
     * page 0.
     */
    private void onLoadingMore() {
        if (processing) return;
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageSize", String.valueOf(10));
        params.put("pageIndex", String.valueOf(adapter.getPageNo() + 1));
        // As on refresh, status 0 sends no status filter.
        if(selectedState > 0)
            params.put("status", String.valueOf(selectedState));
        processing = true;

        RequestManager.ExtendListener extListener = handleResponse(false);
        RequestManager.addRequest(new DataRequest(Request.Method.POST, url, params,
                        RequestManager.getJsonResponseHandler(
                                extListener,
                                CommonUtils.ALERT_TYPE.TOAST),
                        RequestManager.getDefaultErrorHandler(getActivity(), extListener),
                        true
                ),
                TAG);
    }

    /**
     * Clears both the spinner and processing, so the next refresh or load-more can go out.
     */
    private void finishDataLoad() {
        if (swipeContainer.isRefreshing()) {
            swipeContainer.setRefreshing(false);
        }
        processing = false;
    }
}
