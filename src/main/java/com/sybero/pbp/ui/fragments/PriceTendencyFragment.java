/*
 * Loads a price list by POSTing an empty parameter map to one of two endpoints and shows it in a
 * RecyclerView under a pull-to-refresh container. The radio group picks the endpoint and column
 * titles. A changed selection, a swipe and the first view build all go through onRefresh. The
 * processing flag allows one request at a time, and a refresh asked for meanwhile sets
 * reloadPending. finishDataLoad, reached from the object and error callbacks, clears the flag and
 * runs that reload.
 */
package com.sybero.pbp.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.PriceItemAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link android.support.v4.app.Fragment} subclass for displaying latest price tendency update information.
 */
public class PriceTendencyFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Radio id that last triggered a reload; it starts at 0, which no generated view id takes, so
     * the first real check reloads.
     */
    private int lastCheckedId;
    private TextView mTitle0;
    private TextView mTitle1;
    private TextView mPriceDate;
    private PriceItemAdapter mAdapter;
    private RadioGroup mBillMedia;
    private SwipeRefreshLayout mSwipeContainer;
    private String paperUrl;
    private String elecUrl;
    /**
     * Endpoint for the next onRefresh: paperUrl at creation, then swapped by the radio listener. A
     * deferred reload reads it only when it finally runs, so it uses the newest selection.
     */
    private String url;
    public static final String TAG = LogUtils.makeLogTag(PriceTendencyFragment.class);
    
    /**
     * True from queuing a request until finishDataLoad; onRefresh starts nothing while it is set.
     */
    private boolean processing;
    /** Set when a reload is asked for while one is in flight; finishDataLoad then runs it. */
    private boolean reloadPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_price_tendency, container, false);
        paperUrl = getString(R.string.base_url) + getString(R.string.url_get_paper_price);
        elecUrl = getString(R.string.base_url) + getString(R.string.url_get_elec_price);
        url = paperUrl;

        setupUIComponents(v);
        setupSwipeContainer(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A spinner still showing on resume is treated as a finished load: it is hidden,
        // processing is cleared so refreshes are no longer blocked, and a pending reload starts.
        if (mSwipeContainer != null && mSwipeContainer.isRefreshing()) {
            finishDataLoad();
        }
    }

    private void setupUIComponents(View v) {
        mTitle0 = (TextView) v.findViewById(R.id.title_0);
        mTitle1 = (TextView) v.findViewById(R.id.title_1);
        mPriceDate = (TextView) v.findViewById(R.id.price_date);
        mBillMedia = (RadioGroup) v.findViewById(R.id.bill_media);
        mBillMedia.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than paper, including -1 when the group is cleared, takes the
                // electronic titles and endpoint; titles and url are set even when the same button
                // is checked again.
                if (R.id.paper == checkedId) {
                    mTitle0.setText(getString(R.string.T1_title));
                    mTitle1.setText(getString(R.string.T2_title));
                    url = paperUrl;
                } else {
                    mTitle0.setText(getString(R.string.T0_title));
                    mTitle1.setText(getString(R.string.T1_title));
                    url = elecUrl;
                }
                
                // skip switch to same button.
                if (checkedId != lastCheckedId) {
                    lastCheckedId = checkedId;
                    
                    // While a request is in flight, the reload runs once that request ends.
                    onRefresh();
                }
            }

        });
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

        mAdapter = new PriceItemAdapter();
        recyclerView.setAdapter(mAdapter);

        // onCreateView runs on the main thread, so runOnUiThread executes this at once, after
        // mSwipeContainer and mAdapter exist, giving the first load of the paper list.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });

    }

    @Override
    public void onRefresh() {
        // Returns before the view is built. While a request is in flight, the reload is left to
        // finishDataLoad.
        if (processing || mSwipeContainer == null) {
            // A call made before the view exists clears the flag and is dropped; several calls
            // during one request collapse into one pending reload.
            reloadPending = processing;
            return;
        }
        mSwipeContainer.setRefreshing(true);

        // The request carries no parameters; url alone decides which list comes back.
        Map<String, String> params = new HashMap<String, String>();

        processing = true;
        RequestManager.ExtendListener extListener = handleResponse();
        // extListener goes to both the JSON handler and the error handler; its object and error
        // callbacks below each end in finishDataLoad.
        RequestManager.addRequest(new DataRequest(Method.POST, url, params, RequestManager.getJsonResponseHandler(extListener,
                CommonUtils.ALERT_TYPE.TOAST), 
                RequestManager.getDefaultErrorHandler(getActivity(), extListener), true),
                TAG);
    }

    private RequestManager.ExtendListener handleResponse() {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // A null object leaves the rows and the date as they were.
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    finishDataLoad();
                } else {
                    try {
                        // A missing success counts as false: only a toast is shown and the old
                        // rows stay. getJSONArray throws when data is absent or not an array, and
                        // by then pubDate is already shown.
                        if (jObj.optBoolean("success", false)) {
                            mPriceDate.setText(jObj.optString("pubDate"));
                            JSONArray jArray = jObj.getJSONArray("data");
                            mAdapter.setData(jArray);
                        } else {
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                        }
                    } catch (JSONException e) {
                        LogUtils.LOGE(TAG, "", e);
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                    }
                    // Runs after success and failure alike, redrawing whatever the adapter now
                    // holds.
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
                finishDataLoad();
                return false;
            }  
        };
    }

    private void finishDataLoad() {
        if (mSwipeContainer.isRefreshing()) {
            mSwipeContainer.setRefreshing(false);
        }

        // Resume Refresh button and relative ops.
        processing = false;
        // Cleared before calling onRefresh, which then sees processing false, starts the request
        // and raises processing again.
        if (reloadPending) {
            reloadPending = false;
            onRefresh();
        }
    }
}
