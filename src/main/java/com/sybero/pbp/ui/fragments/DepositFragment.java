/*
 * Shows a paged list of deposits fetched by POST, with a two-part filter bar above it. Swipe,
 * filter changes and the first layout all call onRefresh, and scrolling to the footer calls
 * onLoadingMore. Both build a parameter map, drop empty filter values and queue a request whose
 * listener comes from handleResponse. That listener either replaces or appends the adapter data,
 * then calls finishDataLoad. finishDataLoad clears the shared processing flag and replays a
 * refresh that was held back.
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
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.adapters.DepositBaseAdapter;
import com.sybero.pbp.widget.adapters.DepositFilterVarAdapter;
import com.sybero.pbp.widget.adapters.FilterBarAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deposit list with a filter bar, pull-to-refresh and paged load-more. The processing flag allows
 * one request at a time. A load-more asked for while one is running is dropped; a refresh runs
 * once it ends.
 */
public class DepositFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, DropDownFilterBar.OnFilterValueChangedListener {
    /**
     * Also passed as the request tag to RequestManager.addRequest.
     */
    public static final String TAG = LogUtils.makeLogTag(CapitalFragment.class);
    private String url;
    private SwipeRefreshLayout mSwipeContainer;
    private DepositBaseAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private DropDownFilterBar mFilterBar;
    private View view;
    private boolean processing;
    /** Set when a refresh is asked for while a request is in flight; finishDataLoad then runs it. */
    private boolean refreshPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only set while null, so it survives view recreation for as long as this fragment
        // instance lives.
        if (url == null) {
            url = getString(R.string.base_url) + getString(R.string.url_list_deposit);
        }
        view = inflater.inflate(R.layout.fragment_finance_deposit, container, false);
        setupFilterBar(savedInstanceState, view);
        setupSwipeContainer(view);
        return view;
    }

    /**
     * 设置标题栏
     */
    private void setupFilterBar(Bundle savedInstanceState, View view) {
        mFilterBar = (DropDownFilterBar) view.findViewById(R.id.filter_bar);
        // Measured while the view is being created, so this is whatever height the frame has at
        // that moment (0 if it has not been laid out yet).
        View mainView = getActivity().findViewById(R.id.frame_content);
        int maxHeight = mainView.getHeight();
        List<FilterBarAdapter> adapters = new ArrayList<FilterBarAdapter>();
        //初始化类型的adaptor
        FilterBarAdapter directionAdapter = new FilterBarAdapter(getActivity(),
                "direction",
                null, null,
                R.array.value_finance_output,
                R.array.value_input_output_data, 0);
        adapters.add(directionAdapter);
        // The second filter starts from the direction adapter's current header value and is
        // registered for direction selections and for title changes, so it follows whatever
        // direction is chosen.
        DepositFilterVarAdapter cfAdapter = new DepositFilterVarAdapter(getActivity(), getString(R.string.filter), directionAdapter.getHeaderValue(), 2);
        directionAdapter.addOnItemSelectedListener(cfAdapter);
        adapters.add(cfAdapter);
        mFilterBar.init(getActivity(),
                adapters, maxHeight);
        mFilterBar.setOnFilterValueChangedListener(this);
        mFilterBar.addOnFilterTitleChangedListener(cfAdapter);
    }

    public void refresh() {
        mFilterBar.reFresh();
    }

    private void setupSwipeContainer(View v) {
        mSwipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        mSwipeContainer.setDistanceToTriggerSync(250);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // onScrolled fires many times while the footer stays visible, and the processing flag
        // turns every call after the first into a no-op until the page arrives.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (RecycleViewHolderFactory.isLastVisibleViewFooter(recyclerView)) {
                    onLoadingMore();
                }
            }
        });
        mAdapter = new DepositBaseAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // Posted rather than called directly, so the first load starts after the view is attached
        // instead of inside onCreateView.
        mSwipeContainer.post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });

    }

    /**
     * Any filter change restarts the list from page 0 with the new values.
     */
    @Override
    public void OnFilterValueChanged(Map<String, String> value) {
        onRefresh();
    }

    private void onLoadingMore() {
        if (!processing) {
            processing = true;


            // The fixed values go in before the filter values, so a filter key with the same name
            // overrides them here, and an empty one strips them in the loop below; onRefresh puts
            // them in after.
            Map<String, String> params = new HashMap<String, String>();
            params.put("businessType", "1");
            params.put("pageSize", String.valueOf(10));
            // Pages are counted from 0 (refresh sends "0"), so after a refresh the first load-more
            // asks for "1".
            params.put("pageIndex", String.valueOf(mAdapter.getPageNo() + 1));

            params.putAll(mFilterBar.getFilterValue());

            // Empty keys are collected first and removed afterwards, because removing from the map
            // while iterating its entrySet would throw ConcurrentModificationException; a null or
            // "" value means the key is not sent at all.
            Iterator iter = params.entrySet().iterator();
            ArrayList emptyKeys = new ArrayList();

            while(iter.hasNext()) {
                Map.Entry ent = (Map.Entry)iter.next();
                Object key = ent.getKey();
                Object value = ent.getValue();
                if (value == null || value.toString().length() == 0) {
                    emptyKeys.add(key);
                }
            }

            for(int i=0;i<emptyKeys.size();i++) {
                params.remove(emptyKeys.get(i));
            }

            // Read after stripping, so it is null when no direction is selected; the listener
            // hands that value to the adapter.
            RequestManager.ExtendListener extListener = handleResponse(false, params.get("direction"));

            RequestManager.addRequest(new DataRequest(Request.Method.POST, url, params,
                            RequestManager.getJsonResponseHandler(
                                    extListener,
                                    CommonUtils.ALERT_TYPE.TOAST),
                            RequestManager.getDefaultErrorHandler(getActivity(), extListener),
                            true
                    ),
                    TAG);
        }
    }

    @Override
    public void onRefresh() {
        // Reloads page 0 and replaces the list. During a load, finishDataLoad runs it afterwards.
        refreshPending = processing;
        if (!processing) {
            processing = true;

            Map<String, String> params = new HashMap<String, String>();
            params.putAll(mFilterBar.getFilterValue());
            Iterator iter = params.entrySet().iterator();
            ArrayList emptyKeys = new ArrayList();

            while(iter.hasNext()) {
                Map.Entry ent = (Map.Entry)iter.next();
                Object key = ent.getKey();
                Object value = ent.getValue();
                if (value == null || value.toString().length() == 0) {
                    emptyKeys.add(key);
                }
            }

            for(int i=0;i<emptyKeys.size();i++) {
                params.remove(emptyKeys.get(i));
            }

            // Put after the filter merge, so these three values always win over a filter key of
            // the same name and cannot be stripped as empty.
            params.put("pageSize", String.valueOf(10));
            params.put("pageIndex", "0");
            params.put("businessType", "1");//存款是固定值1

            RequestManager.ExtendListener extListener = handleResponse(true, params.get("direction"));
            RequestManager.addRequest(new DataRequest(Request.Method.POST, url, params,
                            RequestManager.getJsonResponseHandler(
                                    extListener,
                                    CommonUtils.ALERT_TYPE.TOAST),
                            RequestManager.getDefaultErrorHandler(getActivity(), extListener),
                            false
                    ),
                    TAG);
        }
    }

    /**
     * With clear set, the response replaces the list and resets the adapter's page count;
     * otherwise it is appended. directionType is fixed when the request is built, not when the
     * reply arrives.
     */
    private RequestManager.ExtendListener handleResponse(final boolean clear, final String directionType) {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    finishDataLoad();
                    return true;
                }
                try {
                    // A missing or false "success" shows a toast and leaves the data as it was,
                    // but the notify and finishDataLoad below still run.
                    if (jObj.optBoolean("success", false)) {
                        JSONArray jArray = jObj.getJSONArray("data");
                        if (clear) {
                            mAdapter.setData(jArray);
                            mAdapter.resetAndGetPageNo(mRecyclerView);
                        } else {
                            mAdapter.addData(jArray);
                        }
                        // A short page ends paging: 7 rows sets hasMore false. A full page of 10
                        // keeps it true, even if it was the last one, so the next load-more
                        // returns an empty page.
                        if (jArray.length() < 10) {
                            mAdapter.setHasMore(false);
                        } else {
                            mAdapter.setHasMore(true);
                        }
                        mAdapter.setDirectionTypeData(directionType);
                    } else {
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                    }
                } catch (JSONException e) {
                    LogUtils.LOGE(TAG, "", e);
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                }
                // Reached after success, a server failure or a JSONException alike.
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

    private void finishDataLoad() {
        // Stops the spinner that a swipe started; the loads here never turn it on themselves.
        if (mSwipeContainer.isRefreshing()) {
            mSwipeContainer.setRefreshing(false);
        }
        // Cleared before the pending refresh runs, so onRefresh sees an idle state and sends;
        // refreshPending is reset first, otherwise onRefresh would overwrite it.
        processing = false;
        if (refreshPending) {
            refreshPending = false;
            onRefresh();
        }
    }

}
