/*
 * Shows a paged news list whose source depends on the newsType argument. A swipe refresh loads it,
 * and it grows when the list footer scrolls into view. onRefresh posts page 1 and replaces the
 * adapter data, while onLoadingMore posts the next page and appends it. Both share the processing
 * flag, which is set when a request is queued and cleared by finishDataLoad from the listener
 * built in handleResponse, so only one request runs at a time. A refresh asked for while a request
 * runs is dropped, not queued.
 */
package com.sybero.pbp.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.sybero.pbp.widget.adapters.NewsItemAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = LogUtils.makeLogTag(NewsFragment.class);
    private SwipeRefreshLayout mSwipeContainer;
    private NewsItemAdapter mAdapter;
    /**
     * Chosen in onCreateView from the argument and used by every request.
     */
    protected String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news, container, false);
        // Arguments must be set before the view is created; newsType 0, or no value, picks the
        // news list, and any other value picks the comment list.
        int selectedType = getArguments().getInt("newsType", 0);
        if (selectedType == 0) {
            url = getString(R.string.base_url) + getString(R.string.url_news_list);
        } else {
            url = getString(R.string.base_url) + getString(R.string.url_comment_news_list);
        }
        setupSwipeContainer(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A spinner still on at resume is cleared through finishDataLoad, which also resets
        // processing so loads are not blocked.
        if (mSwipeContainer != null && mSwipeContainer.isRefreshing()) {
            finishDataLoad();
        }
    }

    private void setupSwipeContainer(View v) {
        mSwipeContainer = (SwipeRefreshLayout)v.findViewById(R.id.news_swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        mSwipeContainer.setDistanceToTriggerSync(250);
        RecyclerView recyclerView = (RecyclerView)v.findViewById(R.id.recyle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        mAdapter = new NewsItemAdapter();
        recyclerView.setAdapter(mAdapter);
        // Fires on every scroll step while the footer is visible; the processing check in
        // onLoadingMore drops the repeats.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (RecycleViewHolderFactory.isLastVisibleViewFooter(recyclerView)) {
                    onLoadingMore();
                }
            }
        });
        // The first load is posted to the main thread's queue, so it runs after onCreateView has
        // returned and mSwipeContainer is set.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NewsFragment.this.onRefresh();
            }
        });
    }

    /**
     * True from queuing a request until finishDataLoad; both loaders check it.
     */
    private boolean processing;
    @Override
    public void onRefresh() {
        // A refresh during a load is only logged; nothing reruns it afterwards.
        if (processing) {
            LogUtils.LOGE(TAG, "Still processing, return...");
        } else if (mSwipeContainer == null) {
            LogUtils.LOGE(TAG, "swipe container hasn't inflate yet.");
            return;
        } else {
            mSwipeContainer.setRefreshing(true);
            Map<String, String> params = new HashMap<>();
            params.put("pageSize", String.valueOf(10));
            // Always page 1, and handleResponse(true) replaces the adapter data.
            params.put("pageIndex", "1");

            processing = true;
            RequestManager.ExtendListener extListener = handleResponse(true);
            RequestManager.addRequest(new DataRequest(Request.Method.POST,
                    url, params,
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(getActivity(), extListener), true), TAG);
        }
    }

    private void onLoadingMore() {
        if (!processing) {
            Map<String, String> params = new HashMap<>();
            params.put("pageSize", String.valueOf(10));
            // Requests the page after the adapter's current one; for example, page 2 loaded means
            // page 3 is asked for, ten rows at a time.
            params.put("pageIndex", String.valueOf(mAdapter.getPageNo()+1));
            processing = true;
            RequestManager.ExtendListener extListener = handleResponse(false);
            RequestManager.addRequest(new DataRequest(Request.Method.POST,
                    url, params,
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(getActivity(), extListener), true), TAG);
        }
    }

    /**
     * @param clear If true, clear the data of the adapter first.
     */
    private RequestManager.ExtendListener handleResponse(final boolean clear) {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // A null response ends the load without touching the adapter.
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    finishDataLoad();
                } else {
                    try {
                        // A missing success field counts as false and only shows a toast.
                        if (jObj.optBoolean("success", false)) {
                            JSONArray jArray = jObj.getJSONArray("data");
                            if (clear) {
                                mAdapter.setData(jArray);
                                // After the data is replaced, the adapter's page count is reset so
                                // load-more continues from page 1.
                                mAdapter.resetAndGetPageNo();
                            } else
                                mAdapter.addData(jArray);
                        } else
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);

                    } catch (JSONException e) {
                        LogUtils.LOGE(TAG, "", e);
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                    }
                    // Runs after success, a failed flag or a parse error alike, followed by
                    // finishDataLoad to end the load.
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
                // Errors also end the load, so a later refresh or scroll can request again.
                finishDataLoad();
                return false;
            }
        };
    }

    private void finishDataLoad() {
        if (mSwipeContainer.isRefreshing())
            mSwipeContainer.setRefreshing(false);
        // Clears only the spinner and the flag; no held-back refresh is run here.
        processing = false;
    }

}
