/*
 * Lists the user's capital records for one status tab, 10 per page, with pull-to-refresh and more
 * pages loaded when the list is scrolled to its footer. onCreateView sets up the list, whose
 * posted runnable makes the first onRefresh call, and maps the "billStatus" argument to the status
 * code sent with each request. onRefresh and onLoadingMore share the processing flag with
 * handleResponse and finishDataLoad, so one request runs at a time. revokeBill opens
 * RevokeBillActivity through the host activity with request code REVOKE.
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
import com.sybero.pbp.widget.adapters.CapitalAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CapitalMainViewPagerFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = LogUtils.makeLogTag(BillMainViewPagerFragment.class);
    protected String url;
    private SwipeRefreshLayout swipeContainer;
    private CapitalAdapter adapter;
    /**
     * Status code sent to the server; -1 means the status parameter is left out, and values
     * outside 0 to 4 are sent unchanged.
     */
    private int selectedState;
    /**
     * Request code for RevokeBillActivity; the result goes to the host activity's
     * onActivityResult, because revokeBill starts it through getActivity().
     */
    public static int REVOKE = 3;
    private Map<String, String> lastRequestParams;
    /**
     * True while a list request is in flight; onRefresh and onLoadingMore send nothing while it is
     * set, and only finishDataLoad clears it.
     */
    private boolean processing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill_mian_viewpager,
                container, false);

        // The list is set up before selectedState is read, but the first onRefresh is posted, so
        // it runs only after onCreateView has finished and sees the mapped status.
        setupSwipeContainer(view);

        // Requires arguments; a missing "billStatus" key reads as 0, which maps to -1 and fetches
        // every status.
        selectedState = getArguments().getInt("billStatus");

        // Map the tab's status argument to the server's status code; -1 means no status filter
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
                + getString(R.string.url_list_my_record_capital);
        return view;
    }

    private void setupSwipeContainer(View v) {

        swipeContainer = (SwipeRefreshLayout) v
                .findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeContainer.setDistanceToTriggerSync(250);

        RecyclerView recyclerView = (RecyclerView) v
                .findViewById(R.id.recyle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new CapitalAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (RecycleViewHolderFactory.isLastVisibleViewFooter(recyclerView)) {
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
        // A refresh asked for during a request is dropped, not replayed; the spinner is then
        // stopped by that request's finishDataLoad.
        if (processing || swipeContainer == null)
            return;

        // Shows the spinner for calls that do not come from a pull, such as the first posted load.
        swipeContainer.setRefreshing(true);

        Map<String, String> params = new HashMap<>();

        params.put("pageSize", String.valueOf(10));
        params.put("pageIndex", "0");

        // Tab 0 maps to -1, so its requests carry no status and return records of every status.
        if (selectedState >= 0) {
            params.put("status", String.valueOf(selectedState));
        }

        processing = true;
        RequestManager.ExtendListener extListener = handleResponse(true);
        RequestManager.addRequest(new DataRequest(Request.Method.POST, url, params,
                RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(getActivity(), extListener), true), TAG);
    }

    /**
     * clear chooses between replacing and appending the rows; onJsonResponse and onError end by
     * calling finishDataLoad.
     */
    private RequestManager.ExtendListener handleResponse(final boolean clear) {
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
                            // An empty page ends paging at once: on a refresh it also empties the
                            // list, while during loading more the shown rows stay.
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
                            // Only a full page of 10 keeps paging on. Example: 10 rows sets
                            // hasMore true, 4 rows sets it false.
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
        if (!processing) {
            Map<String, String> params = new HashMap<>();

            params.put("pageSize", String.valueOf(10));
            // The page number comes straight from the adapter, whose counter resetAndGetPageNo
            // resets after each refresh.
            params.put("pageIndex", String.valueOf(adapter.getPageNo()));

            if (selectedState >= 0) {
                params.put("status", String.valueOf(selectedState));
            }

            processing = true;
            RequestManager.ExtendListener extListener = handleResponse(false);
            RequestManager.addRequest(new DataRequest(Request.Method.POST, url, params,
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(getActivity(), extListener), true), TAG);
        }
    }

    /**
     * Stops the spinner and lets the next onRefresh or onLoadingMore send its request.
     */
    private void finishDataLoad() {
        if (swipeContainer.isRefreshing()) {
            swipeContainer.setRefreshing(false);
        }
        processing = false;
    }

    /**
     * Passes the record's uid and the fund-quote update url to RevokeBillActivity.
     */
    public void revokeBill(String uid) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RevokeBillActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("url", getString(R.string.base_url)
                + getString(R.string.url_update_fund_quote));
        getActivity().startActivityForResult(intent, REVOKE);
    }
}
