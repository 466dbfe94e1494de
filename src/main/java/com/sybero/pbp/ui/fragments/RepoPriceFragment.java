/*
 * Shows a paged list fetched by POST from one endpoint, ten rows per page, in a RecyclerView under
 * a pull-to-refresh container. onRefresh asks for page 1 and replaces the adapter's data.
 * Scrolling until the footer row is the last visible one calls onLoadingMore, which asks for the
 * page after the adapter's current one and appends it. Both share the processing flag, so one
 * request runs at a time and a call made meanwhile is ignored. finishDataLoad clears the flag from
 * the object and error callbacks.
 */
package com.sybero.pbp.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.adapters.RepoItemAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link android.support.v4.app.Fragment} subclass for displaying a paged list of repo prices.
 */
public class RepoPriceFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private RepoItemAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;
    private String url;
    public static final String TAG = LogUtils.makeLogTag(RepoPriceFragment.class);
    /**
     * Shared by refresh and load-more; with no pending flag here, a request asked for while it is
     * set is not made at all.
     */
    private boolean processing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_repo_price, container, false);

        setupSwipeContainer(v);
        // Set after setupSwipeContainer returns; the posted first refresh runs later, so it
        // already sees this url.
        url = getString(R.string.base_url) + getString(R.string.url_get_reo_price);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A spinner still showing on resume is treated as a finished load, which also clears
        // processing so refresh and load-more can start again.
        if (mSwipeContainer != null && mSwipeContainer.isRefreshing()) {
            finishDataLoad();
        }
    }

    private void setupSwipeContainer(View v) {
        mSwipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        mSwipeContainer.setDistanceToTriggerSync(250);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new RepoItemAdapter();
        recyclerView.setAdapter(mAdapter);

        // onScrolled fires repeatedly while the footer stays visible; the processing guard in
        // onLoadingMore keeps that to one request until the current one ends.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (RecycleViewHolderFactory.isLastVisibleViewFooter(recyclerView)) {
                    onLoadingMore();
                }
            }
        });
        
        // Posted instead of called directly so it runs after onCreateView has assigned url.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    private void onLoadingMore() {
        if (processing) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        // pageIndex is one past the adapter's page number; for example, if getPageNo() returns 2,
        // the request asks for page 3 of 10 rows.
        params.put("pageSize", String.valueOf(10));
        params.put("pageIndex", String.valueOf(mAdapter.getPageNo() + 1));

        processing = true;
        // false makes the response append rather than replace; load-more never shows the spinner.
        RequestManager.ExtendListener extListener = handleResponse(false);
        RequestManager.addRequest(new DataRequest(Method.POST, url, params,
                RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(getActivity(), extListener), true),
                TAG);
    }

    @Override
    public void onRefresh() {
        // Returns before the view exists, or while any request runs, including a load-more.
        if (processing || mSwipeContainer == null) {
            return;
        }
        mSwipeContainer.setRefreshing(true);

        Map<String, String> params = new HashMap<String, String>();
        // Always page 1, with the same page size as load-more so the two paging schemes line up.
        params.put("pageSize", String.valueOf(10));
        params.put("pageIndex", "1");

        processing = true;
        RequestManager.ExtendListener extListener = handleResponse(true);
        RequestManager.addRequest(new DataRequest(Method.POST, url, params,
                RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(getActivity(), extListener), true),
                TAG);
    }

    private RequestManager.ExtendListener handleResponse(final boolean clear) {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    finishDataLoad();
                } else {
                    try {
                        // A missing success counts as false: a toast is shown and the current rows
                        // stay. getJSONArray throws when data is absent or not an array, giving
                        // the same toast.
                        if (jObj.optBoolean("success", false)) {
                            JSONArray jArray = jObj.getJSONArray("data");
                            // clear is true only for requests from onRefresh: rows are replaced
                            // and the adapter's page counter reset, its return value unused;
                            // load-more responses append.
                            if (clear) {
                                mAdapter.setData(jArray);
                                mAdapter.resetAndGetPageNo();
                            } else {
                                mAdapter.addData(jArray);
                            }
                        } else {
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                        }
                    } catch (JSONException e) {
                        LogUtils.LOGE(TAG, "", e);
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                    }
                    // Runs after success and failure alike, redrawing whatever the adapter holds.
                    mAdapter.notifyDataSetChanged();
                    finishDataLoad();
                }
                return true;
            }
            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                return false;
            }

            @Override
            public boolean onError(VolleyError error) {
                // Errors also clear processing, so the next scroll to the footer or swipe can try
                // again.
                finishDataLoad();
                return false;
            }
           
        };
    }

    private void finishDataLoad() {
        // The guard matters for load-more, which finishes here without ever having shown the
        // spinner.
        if (mSwipeContainer.isRefreshing()) {
            mSwipeContainer.setRefreshing(false);
        }
        processing = false;
    }
}
