/*
 * Shows a paged list of deal records that the user can filter through a drop-down bar and sort by
 * tapping two column headers. Filter changes, header taps and the swipe gesture all reach
 * onRefresh, which posts page 1 with the current filter values and sort codes. Scrolling to the
 * list footer reaches onLoadingMore, which posts the next page. Both share the processing flag, so
 * only one request runs at a time. The listener from handleResponse replaces or appends the
 * adapter data and then calls finishDataLoad, which clears the flag and runs any refresh that was
 * held back meanwhile.
 */
package com.sybero.pbp.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.adapters.ComplexFilterBarAdapter;
import com.sybero.pbp.widget.adapters.DealRecordAdapter;
import com.sybero.pbp.widget.adapters.FilterBarAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the swipe gesture, the filter bar and the two sort headers, so all
 * three feed the same refresh path.
 */
public class HallFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        DropDownFilterBar.OnFilterValueChangedListener,
        View.OnClickListener {

    public static final String TAG = LogUtils.makeLogTag(HallFragment.class);

    private SwipeRefreshLayout mSwipeContainer;
    private DealRecordAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private DropDownFilterBar mFilterBar;
    /**
     * Kept so the filter and click callbacks can find both header icons later and reset them.
     */
    private View rootView;
    /**
     * Built once in onResume and then reused by every page request.
     */
    private String url;
    private Dialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hall, container, false);
        setupFilterBar(savedInstanceState, rootView);
        setupSwipeContainer(rootView);
        setupListHeader(rootView);
        return rootView;
    }

    /**
     * Both headers are handled in onClick; in each header the child at index 1 must be the
     * ImageView that shows the sort direction.
     */
    private void setupListHeader(final View v) {
        v.findViewById(R.id.header_rate).setOnClickListener(this);
        v.findViewById(R.id.header_limit).setOnClickListener(this);
    }

    /**
     * Three-state sort order for one column; num is the state's position in the cycle that next()
     * walks.
     */
    private enum SORT {
        DOWN(1), UP(2), NONE(0);
        private int num;
        private SORT(int num) {
            this.num = num;
        }
        /**
         * Linear search over the three constants; it returns null for a number outside 0 to 2,
         * which next() never produces.
         */
        public SORT valueOf(int num) {
            for (SORT sort : SORT.values()) {
                if (sort.num == num) return sort;
            }
            return null;
        }
        public SORT next() {
            // Cycles through the states by num: NONE (0) gives (0+1)%3 = 1, which is DOWN; DOWN
            // gives 2, which is UP; UP gives (2+1)%3 = 0, which is NONE again.
            return valueOf((num+1)%3);
        }
    }
    // sortBy rate
    private SORT sortByRate = SORT.NONE;
    // sortBy limit
    private SORT sortByLimit = SORT.NONE;


    private void setupFilterBar(Bundle savedInstanceState, View v) {
        mFilterBar = (DropDownFilterBar)v.findViewById(R.id.filter_bar);
        // The height of the activity's content frame, read while the view is being created, is
        // passed to the filter bar's init.
        int mainHeight = getActivity().findViewById(R.id.frame_content).getHeight();

        List<FilterBarAdapter> adapterList = new ArrayList<>();
        // The bill-type adapter sends its choice under the key discountType, which
        // putDefaultDealDate reads; the last argument runs 0, 1, 2 in the same order the adapters
        // are added to adapterList.
        FilterBarAdapter billTypesAdapter = new FilterBarAdapter(getActivity(), "discountType", null, null,
                R.array.bill_types, R.array.bill_type_values, 0);
        adapterList.add(billTypesAdapter);
        adapterList.add(new FilterBarAdapter(getActivity(), "tradeMode", null, null,
                R.array.deal_mode, R.array.deal_mode_values, 1));
        ComplexFilterBarAdapter cfAdapter = new ComplexFilterBarAdapter(getActivity(),
                getString(R.string.filter), billTypesAdapter.getHeaderValue(), 2);
        billTypesAdapter.addOnItemSelectedListener(cfAdapter);
        adapterList.add(cfAdapter);
        mFilterBar.init(getActivity(), adapterList, mainHeight);
        mFilterBar.setOnFilterValueChangedListener(this);
        // The combined adapter also hears title changes from the bar itself, besides the bill-type
        // selections.
        mFilterBar.addOnFilterTitleChangedListener(cfAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only set when still null, so later resumes keep the same URL.
        if (url == null) {
            url = getString(R.string.base_url) + getString(R.string.url_list_deal_record);
        }
        // If the spinner is still showing on resume, finishDataLoad hides it and clears processing
        // so new loads are not blocked; it also runs any pending refresh.
        if (mSwipeContainer != null && mSwipeContainer.isRefreshing()) {
            finishDataLoad();
        }
    }

    private void setupSwipeContainer(View v) {
        mSwipeContainer = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        mSwipeContainer.setDistanceToTriggerSync(250);
        mRecyclerView = (RecyclerView)v.findViewById(R.id.recyle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new DealRecordAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // Fires on every scroll step while the footer is the last visible view; the processing
        // check in onLoadingMore drops the repeats.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (RecycleViewHolderFactory.isLastVisibleViewFooter(recyclerView)) {
                    onLoadingMore();
                }
            }
        });
        // The first load is posted through the swipe container's queue, so it starts after
        // onCreateView has returned and the container field is set.
        mSwipeContainer.post(new Runnable() {
            @Override
            public void run() {
                HallFragment.this.onRefresh();
            }
        });
    }

    // Default the deal date to tomorrow for discount types 1 and 3
    private void putDefaultDealDate(Map<String, String> params) {
        // Example: with discountType 3 and no dealDateFrom from the filter, the map gains
        // tomorrow's date as yyyy-MM-dd; a dealDateFrom the filter already supplies is left alone.
        if (!params.containsKey("dealDateFrom") && (params.get("discountType").equals("1")
                || params.get("discountType").equals("3"))) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Adding to DAY_OF_YEAR lets Calendar roll over month and year ends.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            String date = sdf.format(calendar.getTime());
            params.put("dealDateFrom", date);
        }
    }

    /**
     * True from the moment a request is queued until finishDataLoad runs; both onRefresh and
     * onLoadingMore check it.
     */
    private boolean processing;
    /** Set when a refresh is asked for while a request is in flight; finishDataLoad then runs it. */
    private boolean refreshPending;
    private void onLoadingMore() {
        if (!processing) {
            Map<String, String> params = new HashMap<>();
            params.put("pageSize", String.valueOf(10));
            // Asks for the page after the adapter's current one; for example, an adapter on page 2
            // requests page 3, ten rows per page.
            params.put("pageIndex", String.valueOf(mAdapter.getPageNo()+1));
            // Filter values go in after the paging keys, so a filter key of the same name would
            // replace them.
            params.putAll(mFilterBar.getFilterValue());
            putDefaultDealDate(params);

            // Each active sort adds its code and a comma. For example, rate UP with limit NONE
            // builds "11,", which is trimmed to orderBy "11". When both sorts are NONE, no orderBy
            // key is sent.
            StringBuilder sb = new StringBuilder();
            if (sortByRate == SORT.DOWN) {
                sb.append("10").append(",");
            } else if (sortByRate == SORT.UP) {
                sb.append("11").append(",");
            }
            if (sortByLimit == SORT.DOWN) {
                sb.append("30").append(",");
            } else if (sortByLimit == SORT.UP) {
                sb.append("31").append(",");
            }
            if (sb.length() > 0)
                params.put("orderBy", sb.substring(0, sb.length()-1));

            // Set before queuing, so scroll callbacks that arrive while the page loads are
            // ignored.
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
        // The clear flag decides whether a successful page replaces the adapter data or is
        // appended to it.
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // A null response ends the load without touching the adapter or calling
                // notifyDataSetChanged.
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    finishDataLoad();
                } else {
                    try {
                        // A missing success field counts as false, and only a toast is shown.
                        if (jObj.optBoolean("success", false)) {
                            JSONArray jArray = jObj.getJSONArray("data");
                            if (clear) {
                                mAdapter.setData(jArray);
                                // After the data is replaced, the adapter's page number is reset
                                // so the next load-more starts over from page 1.
                                mAdapter.resetAndGetPageNo(mRecyclerView);
                            } else
                                mAdapter.addData(jArray);
                            // getBoolean throws if hasMore is missing; that lands in the catch
                            // after the data has already been set.
                            mAdapter.setHasMore(jObj.getBoolean("hasMore"));
                        } else
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);

                    } catch (JSONException e) {
                        LogUtils.LOGE(TAG, "", e);
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                    }
                    // Runs after success, a failed flag or a parse error alike, so whatever data
                    // was set before an exception is still shown.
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
                // Errors also clear the spinner and the processing flag, so the list can be loaded
                // again.
                finishDataLoad();
                return false;
            }
        };
    }

    private void finishDataLoad() {
        if (mSwipeContainer.isRefreshing())
            mSwipeContainer.setRefreshing(false);
        // Cleared before the pending refresh runs; otherwise onRefresh would see a load in
        // progress and only mark itself pending again.
        processing = false;
        if (refreshPending) {
            // The pending flag is reset first, so a held-back refresh runs once.
            refreshPending = false;
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Skipped before the view exists. Filter and sort changes call this too; during a load
        // they are left to finishDataLoad, which then runs them.
        refreshPending = processing;
        if (!processing && mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(true);
            Map<String, String> params = new HashMap<>();
            params.put("pageSize", String.valueOf(10));
            // Always page 1, and handleResponse(true) replaces the adapter data instead of adding
            // to it.
            params.put("pageIndex", "1");
            params.putAll(mFilterBar.getFilterValue());
            StringBuilder sb = new StringBuilder();
            if (sortByRate == SORT.DOWN) {
                sb.append("10").append(",");
            } else if (sortByRate == SORT.UP) {
                sb.append("11").append(",");
            }
            if (sortByLimit == SORT.DOWN) {
                sb.append("30").append(",");
            } else if (sortByLimit == SORT.UP) {
                sb.append("31").append(",");
            }
            if (sb.length() > 0)
                params.put("orderBy", sb.substring(0, sb.length()-1));
            putDefaultDealDate(params);
            processing = true;
            RequestManager.ExtendListener extListener = handleResponse(true);
            RequestManager.addRequest(new DataRequest(Request.Method.POST,
                    url, params,
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(getActivity(), extListener), false), TAG);
        }
    }

    @Override
    public void OnFilterValueChanged(Map<String, String> value) {
        // A new filter drops both sorts and sets both header icons back to the neutral arrow
        // before reloading.
        sortByRate = SORT.NONE;
        sortByLimit = SORT.NONE;
        int icon = R.drawable.two_way_arrow;
        ((ImageView)((ViewGroup)rootView.findViewById(R.id.header_rate)).getChildAt(1)).setImageResource(icon);
        ((ImageView)((ViewGroup)rootView.findViewById(R.id.header_limit)).getChildAt(1)).setImageResource(icon);
        onRefresh();
    }

    @Override
    public void onClick(View view) {
        int icon = R.drawable.two_way_arrow;
        switch (view.getId()) {
            case R.id.header_rate:
                // Each tap moves this column one step through NONE, DOWN, UP and back to NONE. The
                // other column is reset, so a tap leaves at most one sort code active.
                sortByRate = sortByRate.next();
                sortByLimit = SORT.NONE;
                ((ImageView)((ViewGroup)rootView.findViewById(R.id.header_limit)).getChildAt(1)).setImageResource(icon);
                updateSortIcon(view, sortByRate);
                onRefresh();
                break;
            case R.id.header_limit:
                sortByLimit = sortByLimit.next();
                sortByRate = SORT.NONE;
                ((ImageView)((ViewGroup)rootView.findViewById(R.id.header_rate)).getChildAt(1)).setImageResource(icon);
                updateSortIcon(view, sortByLimit);
                onRefresh();
                break;
        }
    }

    private void updateSortIcon(View parent, SORT sort) {
        // Picks the arrow for the given state and sets it on the header's child at index 1.
        int icon = -1;
        switch (sort) {
            case UP:
                icon = R.drawable.two_way_arrow_up;
                break;
            case DOWN:
                icon = R.drawable.two_way_arrow_down;
                break;
            case NONE:
                icon = R.drawable.two_way_arrow;
                break;
        }
        ((ImageView)((ViewGroup)parent).getChildAt(1)).setImageResource(icon);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is hidden, any open filter popup is closed.
        if (hidden) {
            mFilterBar.closeNowPopupWindow();
        }
    }
}
