/*
 * Paged list of bill records for one status tab, loaded ten at a time. Pull-to-refresh requests
 * page 1 with the host activity's current filters and replaces the adapter data. Scrolling to the
 * footer requests the next page with the filters saved from the last refresh and appends it. The
 * processing flag allows only one request at a time; a refresh asked for during a request is
 * remembered in refreshPending and replayed by finishDataLoad.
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
import com.sybero.pbp.ui.activities.BillMainRecordActivity;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.adapters.BillAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillMainViewPagerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = LogUtils.makeLogTag(BillMainViewPagerFragment.class);

    protected String url;
    private SwipeRefreshLayout swipeContainer;
    /**
     * True from the moment a request is queued until finishDataLoad runs, for either a page-1 or a
     * next-page request.
     */
    private boolean processing;
    /** Set when a refresh is asked for while a request is in flight; finishDataLoad then runs it. */
    private boolean refreshPending;
    private BillAdapter adapter;
    /**
     * The filters sent with the last page-1 request, so later pages match the data already shown
     * even if the host's filters have changed since.
     */
    private Map<String, String> lastRequestParams;
    /**
     * The status from the "billStatus" argument; 0 or less sends no status filter.
     */
    private int selectedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill_mian_viewpager, container, false);
        setupSwipeContainer(view);
        // The fragment must be created with an arguments bundle; a missing billStatus key reads as
        // 0.
        selectedState = getArguments().getInt("billStatus");
        url = getString(R.string.base_url) + getString(R.string.url_list_my_record);
        return view;
    }

    private void setupSwipeContainer(View v) {
        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeContainer.setDistanceToTriggerSync(250);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyle_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new BillAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        		// This fires on every scroll callback while the footer is visible; the processing
        		// check in onLoadingMore keeps it to one request at a time.
        		if (RecycleViewHolderFactory.isLastVisibleViewFooter(recyclerView)) {
                    onLoadingMore();
                }
            }
        });

        // Load the first page once the container is attached.
        swipeContainer.post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    @Override
    public void onRefresh() {
        // When a request is in flight this records the refresh for finishDataLoad to replay; when
        // idle it clears any stale flag.
        refreshPending = processing;
        if (!processing && swipeContainer != null) {

            swipeContainer.setRefreshing(true);

            // generate parameters for request
            Map<String, String> params = new HashMap<>();
            // The host must be a BillMainRecordActivity; a null filter map sends only paging and
            // status parameters.
            Map<String, String> filterParams = ((BillMainRecordActivity) getActivity()).getFilterValue();
            lastRequestParams = filterParams;

            if (filterParams != null) {
                params.putAll(filterParams);
            }
            params.put("pageSize", String.valueOf(10));
            params.put("pageIndex", "1");
            if (selectedState > 0) {
                params.put("billSearchStatus", String.valueOf(selectedState));
            }

            processing = true;

            // Passing true makes the response replace the list and reset the adapter's page
            // counter.
            RequestManager.ExtendListener extListener = handleResponse(true);
            Request req = new DataRequest(Request.Method.POST, url, params,
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(getActivity(), extListener), true);
            RequestManager.addRequest(req, TAG);
        }
    }

    private RequestManager.ExtendListener handleResponse(final boolean clear) {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {

                // A null response leaves the adapter untouched but still releases the processing
                // flag.
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    finishDataLoad();
                } else {
                    try {
                        if (jObj.optBoolean("success", false)) {
                            // A missing "data" or "hasMore" key throws and is reported as a
                            // data-error toast, but data set before the throw stays; notify and
                            // finishDataLoad run either way.
                            JSONArray jArray = jObj.getJSONArray("data");
                            if (clear) {
                                adapter.setData(jArray);
                                adapter.resetAndGetPageNo();
                            } else {
                                adapter.addData(jArray);
                            }
                            adapter.setHasMore(jObj.getBoolean("hasMore"));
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
                return false;
            }

            @Override
            public boolean onError(VolleyError error) {
                // Errors only release the loading state; the adapter keeps its current data.
                finishDataLoad();
                return false;
            }
        };
    }

    private void onLoadingMore() {
        if (!processing) {
            // generate parameters for request
            Map<String, String> params = new HashMap<>();
            // keep the filter used for the first page
            if (lastRequestParams != null) {
                params.putAll(lastRequestParams);
            }
            params.put("pageSize", String.valueOf(10));
            // The next page follows the adapter's counter; if its page number is 2, this sends
            // pageIndex 3.
            params.put("pageIndex", String.valueOf(adapter.getPageNo() + 1));


            if (selectedState > 0) {
                params.put("billSearchStatus", String.valueOf(selectedState));
            }

            processing = true;

            RequestManager.ExtendListener extListener = handleResponse(false);
            Request req = new DataRequest(Request.Method.POST, url, params,
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(getActivity(), extListener), true);
            RequestManager.addRequest(req, TAG);
        }
    }

    /**
     * Stops the spinner, then releases processing before replaying a pending refresh; in the other
     * order, onRefresh would see processing still true and defer itself again.
     */
    private void finishDataLoad() {
        if (swipeContainer.isRefreshing()) {
            swipeContainer.setRefreshing(false);
        }
        processing = false;
        if (refreshPending) {
            refreshPending = false;
            onRefresh();
        }
    }


}
