/*
 * Shows a paged list of capital records filtered by a drop-down filter bar and sorted by one of
 * three tappable column headers, loading 10 records per POST request. onCreateView builds the
 * filter bar, then the swipe/recycler list, whose posted runnable makes the first onRefresh call.
 * Header taps and filter changes set the sort state and call onRefresh, which sends the filter
 * values, page 0 and the sort; scrolling to the footer calls onLoadingMore for the next page. Both
 * share processing and refreshPending with handleResponse and finishDataLoad, so only one request
 * runs at a time and a refresh asked for mid-request is replayed when it ends. Every handler reads
 * mFilterBar, mAdapter or view, so none may run before onCreateView.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.adapters.CapitalFilterSecondAdapter;
import com.sybero.pbp.widget.adapters.CapitalFilterVarAdapter;
import com.sybero.pbp.widget.adapters.CapitalRecordAdapter;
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
 * Acts as its own filter-bar, pull-to-refresh and header-click listener; each of the three entry
 * points ends in onRefresh.
 */
public class CapitalFragment extends Fragment implements DropDownFilterBar.OnFilterValueChangedListener,
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    public static final String TAG = LogUtils.makeLogTag(CapitalFragment.class);

    /**
     * Root view inflated in onCreateView; onClick and OnFilterValueChanged look up the header
     * layouts through it.
     */
    private View view;
    private DropDownFilterBar mFilterBar;
    private SwipeRefreshLayout mSwipeContainer;
    private RecyclerView mRecyclerView;
    private CapitalRecordAdapter mAdapter;
    /**
     * Header layouts for the three sortable columns; each is expected to hold its arrow ImageView
     * as child 1, which onClick, updateSortIcon and OnFilterValueChanged cast without checking.
     */
    private LinearLayout llDirection, llAmountTitle, llLimit;
    /**
     * True while a list request is in flight. onLoadingMore drops its call while it is set and
     * onRefresh leaves its call to finishDataLoad. Only finishDataLoad clears it, so every
     * response path must reach finishDataLoad or loading stops for good.
     */
    private boolean processing;
    /** Set when a refresh is asked for while a request is in flight; finishDataLoad then runs it. */
    private boolean refreshPending;

    /**
     * Sort state per column; every tap and filter change resets the other columns to NONE, so at
     * most one of the three is not NONE when a request is built.
     */
    private SORT sortDirection = SORT.NONE;
    private SORT sortAmountTitle = SORT.NONE;
    private SORT sortLimit = SORT.NONE;
    /**
     * Built once in onCreateView and kept when the view is recreated.
     */
    private String url;

    @Override
    public void onClick(View v) {

        // Each case resets the other two columns and their arrows, advances the tapped column and
        // reloads from page 0. Example: tapping ll_direction three times from NONE gives DOWN,
        // then UP, then NONE again.
        switch (v.getId()) {
            case R.id.ll_direction:
                sortAmountTitle = SORT.NONE;
                sortLimit = SORT.NONE;

                ViewGroup view1 = (ViewGroup) view.findViewById(R.id.ll_amount_title);
                ImageView img1 = (ImageView) view1.getChildAt(1);
                img1.setImageResource(R.drawable.two_way_arrow);

                ViewGroup view2 = (ViewGroup) view.findViewById(R.id.ll_limit);
                ImageView img2 = (ImageView) view2.getChildAt(1);
                img2.setImageResource(R.drawable.two_way_arrow);

                sortDirection = sortDirection.next();
                updateSortIcon(v, sortDirection);
                // If a request is still running, this reload runs once that request ends.
                onRefresh();
                break;

            case R.id.ll_amount_title:
                sortDirection = SORT.NONE;
                sortLimit = SORT.NONE;

                ViewGroup view3 = (ViewGroup) view.findViewById(R.id.ll_direction);
                ImageView img3 = (ImageView) view3.getChildAt(1);
                img3.setImageResource(R.drawable.two_way_arrow);

                ViewGroup view4 = (ViewGroup) view.findViewById(R.id.ll_limit);
                ImageView img4 = (ImageView) view4.getChildAt(1);
                img4.setImageResource(R.drawable.two_way_arrow);

                sortAmountTitle = sortAmountTitle.next();
                updateSortIcon(v, sortAmountTitle);
                onRefresh();
                break;

            case R.id.ll_limit:
                sortDirection = SORT.NONE;
                sortAmountTitle = SORT.NONE;

                ViewGroup view5 = (ViewGroup) view.findViewById(R.id.ll_direction);
                ImageView img5 = (ImageView) view5.getChildAt(1);
                img5.setImageResource(R.drawable.two_way_arrow);

                ViewGroup view6 = (ViewGroup) view.findViewById(R.id.ll_amount_title);
                ImageView img6 = (ImageView) view6.getChildAt(1);
                img6.setImageResource(R.drawable.two_way_arrow);

                sortLimit = sortLimit.next();
                updateSortIcon(v, sortLimit);
                onRefresh();
                break;
        }
    }

    /**
     * Every enum case assigns img, so the -1 start value is never passed to setImageResource; v
     * must be a header ViewGroup whose child 1 is the arrow.
     */
    private void updateSortIcon(View v, SORT sort) {
        int img = -1;
        switch (sort) {
            case UP:

                img = R.drawable.two_way_arrow_up;
                break;

            case DOWN:

                img = R.drawable.two_way_arrow_down;
                break;
            case NONE:

                img = R.drawable.two_way_arrow;
                break;

        }
        ViewGroup view = (ViewGroup) v;
        ImageView imageView = (ImageView) view.getChildAt(1);
        imageView.setImageResource(img);
    }

    /**
     * num gives each constant its place in the tap cycle; valueOf searches by num, so the
     * declaration order does not matter.
     */
    private enum SORT {
        DOWN(1), UP(2), NONE(0);
        private int num;

        SORT(int num) {
            this.num = num;
        }

        /**
         * Linear search over the constants; returns null for an unknown num, which next never asks
         * for because (num + 1) % 3 is always 0, 1 or 2.
         */
        public SORT valueOf(int num) {
            SORT[] sorts = SORT.values();
            for (SORT sort : sorts) {
                if (sort.num == num) {
                    return sort;
                }
            }
            return null;
        }

        // Cycles NONE -> DOWN -> UP -> NONE
        public SORT next() {
            // Example: UP has num 2, (2 + 1) % 3 = 0, so the lookup returns NONE.
            return valueOf((num + 1) % 3);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Filled in only the first time, so a recreated view reuses the same url.
        if (url == null) {
            url = getString(R.string.base_url)
                    + getString(R.string.url_get_capital_list);
        }
        view = inflater.inflate(R.layout.fragment_capital, container, false);

        // The filter bar has to exist before setupSwipeContainer, because that method posts the
        // first onRefresh, which reads mFilterBar.getFilterValue().
        setupFilterBar(savedInstanceState, view);

        setupSwipeContainer(view);

        llDirection = (LinearLayout) view.findViewById(R.id.ll_direction);
        llAmountTitle = (LinearLayout) view.findViewById(R.id.ll_amount_title);
        llLimit = (LinearLayout) view.findViewById(R.id.ll_limit);

        llDirection.setOnClickListener(this);
        llAmountTitle.setOnClickListener(this);
        llLimit.setOnClickListener(this);

        return view;
    }

    private void setupFilterBar(Bundle savedInstanceState, View view) {
        mFilterBar = (DropDownFilterBar) view.findViewById(R.id.filter_bar);

        // Height of the activity's content frame, passed to the filter bar's init; it is 0 if that
        // view has not been laid out yet.
        int mainHeight = getActivity().findViewById(R.id.frame_content)
                .getHeight();

        List<FilterBarAdapter> adapterList = new ArrayList<FilterBarAdapter>();

        FilterBarAdapter methodTypesAdapter = new FilterBarAdapter(getActivity(), "methodType", null,
                null, R.array.value_online, R.array.value_online_data, 0);
        adapterList.add(methodTypesAdapter);
        CapitalFilterSecondAdapter fundTypesAdapter = new CapitalFilterSecondAdapter(
                getActivity(), "fundType", null, null,
                R.array.value_online_type, R.array.value_online_type_data, 0,
                new CapitalFilterSecondAdapter.OnListener() {
                    @Override
                    public void OnFresh() {
                        // A refresh asked for by the second column goes through the filter bar
                        // rather than straight to onRefresh.
                        refresh();
                    }
                });
        adapterList.add(fundTypesAdapter);
        // It takes the header value of methodTypesAdapter as it stands at construction.
        CapitalFilterVarAdapter cfAdapter = new CapitalFilterVarAdapter(
                getActivity(), getString(R.string.filter), methodTypesAdapter
                .getHeaderValue(), 2);
        // A choice in the first column notifies fundTypesAdapter first, then cfAdapter.
        methodTypesAdapter.addOnItemSelectedListener(fundTypesAdapter);
        methodTypesAdapter.addOnItemSelectedListener(cfAdapter);
        adapterList.add(cfAdapter);

        // Initialised only after every listener between the adapters is wired, so the bar starts
        // with the full chain in place.
        mFilterBar.init(getActivity(), adapterList, mainHeight);
        mFilterBar.setOnFilterValueChangedListener(this);
        // cfAdapter is told about title changes in the bar as well as about choices in the first
        // column.
        mFilterBar.addOnFilterTitleChangedListener(cfAdapter);
    }

    /**
     * Public so the second-column callback above, and any holder of this fragment, can make the
     * filter bar refresh itself.
     */
    public void refresh() {
        mFilterBar.reFresh();
    }

    private void setupSwipeContainer(View v) {
        mSwipeContainer = (SwipeRefreshLayout) v
                .findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Pull distance in pixels before a swipe triggers onRefresh.
        mSwipeContainer.setDistanceToTriggerSync(250);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new CapitalRecordAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // onScrolled fires on every scroll step, so onLoadingMore can be called many times while
        // the footer stays in view; the processing flag drops the repeats.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (RecycleViewHolderFactory.isLastVisibleViewFooter(recyclerView)) {
                    onLoadingMore();
                }
            }
        });

        // Posting defers the first load to the UI thread's queue, after onCreateView has finished
        // and the header listeners are set.
        mSwipeContainer.post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    /**
     * A new filter starts unsorted: all three sort states and arrows go back to NONE before the
     * reload.
     */
    @Override
    public void OnFilterValueChanged(Map<String, String> value) {
        sortDirection = SORT.NONE;
        sortAmountTitle = SORT.NONE;
        sortLimit = SORT.NONE;

        ViewGroup view1 = (ViewGroup) view.findViewById(R.id.ll_direction);
        ImageView img1 = (ImageView) view1.getChildAt(1);
        img1.setImageResource(R.drawable.two_way_arrow);

        ViewGroup view2 = (ViewGroup) view.findViewById(R.id.ll_amount_title);
        ImageView img2 = (ImageView) view2.getChildAt(1);
        img2.setImageResource(R.drawable.two_way_arrow);

        ViewGroup view3 = (ViewGroup) view.findViewById(R.id.ll_limit);
        ImageView img3 = (ImageView) view3.getChildAt(1);
        img3.setImageResource(R.drawable.two_way_arrow);

        onRefresh();
    }

    @Override
    public void onRefresh() {
        // A refresh during a running request is kept for that request's finishDataLoad, which
        // then runs it.
        refreshPending = processing;
        if (!processing) {
            processing = true;
            // Filter entries whose value is null, empty or "-1" are dropped so unset filters are
            // not sent. Example: {methodType="-1", fundType="2"} sends only fundType, plus
            // pageSize 10 and pageIndex 0.
            Map<String, String> params = new HashMap<>();
            params.putAll(mFilterBar.getFilterValue());
            for (Iterator<Map.Entry<String, String>> it = params.entrySet()
                    .iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                Object value = entry.getValue();
                if (value == null || value.toString().length() == 0 || value.equals("-1")) {
                    it.remove();
                }
            }
            params.put("pageSize", String.valueOf(10));
            params.put("pageIndex", "0");
            // DOWN wins over UP across the columns, though only one column is set at a time. order
            // is 2 for DOWN and 1 for UP; orderBy is 1, 2 or 3 for direction, amount and limit.
            // Example: sortLimit UP sends order=1, orderBy=3.
            if (sortDirection != SORT.NONE || sortAmountTitle != SORT.NONE
                    || sortLimit != SORT.NONE) {
                if (sortDirection == SORT.DOWN) {
                    params.put("order", 2 + "");
                    params.put("orderBy", 1 + "");
                } else if (sortAmountTitle == SORT.DOWN) {
                    params.put("order", 2 + "");
                    params.put("orderBy", 2 + "");
                } else if (sortLimit == SORT.DOWN) {
                    params.put("order", 2 + "");
                    params.put("orderBy", 3 + "");
                } else if (sortDirection == SORT.UP) {
                    params.put("order", 1 + "");
                    params.put("orderBy", 1 + "");
                } else if (sortAmountTitle == SORT.UP) {
                    params.put("order", 1 + "");
                    params.put("orderBy", 2 + "");
                } else if (sortLimit == SORT.UP) {
                    params.put("order", 1 + "");
                    params.put("orderBy", 3 + "");
                }
            }

            // clear=true makes the response replace the list and reset the adapter's page counter.
            RequestManager.ExtendListener extListener = handleResponse(true);
            RequestManager.addRequest(new DataRequest(Request.Method.POST, url, params,
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(getActivity(), extListener), false), TAG);
        }
    }

    /**
     * Builds the same parameters as onRefresh except pageIndex; while a request runs, the call is
     * dropped rather than kept for later as a refresh would be.
     */
    public void onLoadingMore() {
        if (!processing) {
            processing = true;
            Map<String, String> params = new HashMap<>();

            params.putAll(mFilterBar.getFilterValue());
            for (Iterator<Map.Entry<String, String>> it = params.entrySet()
                    .iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                Object value = entry.getValue();
                if (value == null || value.toString().length() == 0 || value.equals("-1")) {
                    it.remove();
                }
            }
            params.put("pageSize", String.valueOf(10));
            // Asks for the page after the adapter's current page, which resetAndGetPageNo resets
            // after each refresh.
            params.put("pageIndex", String.valueOf(mAdapter.getPageNo() + 1));
            if (sortDirection != SORT.NONE || sortAmountTitle != SORT.NONE
                    || sortLimit != SORT.NONE) {
                if (sortDirection == SORT.DOWN) {
                    params.put("order", 2 + "");
                    params.put("orderBy", 1 + "");
                } else if (sortAmountTitle == SORT.DOWN) {
                    params.put("order", 2 + "");
                    params.put("orderBy", 2 + "");
                } else if (sortLimit == SORT.DOWN) {
                    params.put("order", 2 + "");
                    params.put("orderBy", 3 + "");
                } else if (sortDirection == SORT.UP) {
                    params.put("order", 1 + "");
                    params.put("orderBy", 1 + "");
                } else if (sortAmountTitle == SORT.UP) {
                    params.put("order", 1 + "");
                    params.put("orderBy", 2 + "");
                } else if (sortLimit == SORT.UP) {
                    params.put("order", 1 + "");
                    params.put("orderBy", 3 + "");
                }
            }

            RequestManager.ExtendListener extListener = handleResponse(false);
            RequestManager.addRequest(new DataRequest(Request.Method.POST, url, params,
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(getActivity(), extListener), false), TAG);
        }
    }

    /**
     * clear chooses between replacing and appending the rows; each of the three callbacks ends in
     * finishDataLoad, which the processing flag relies on.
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
                            if (clear) {
                                mAdapter.setData(jArray);
                                // The page counter is reset after a replace so the next
                                // onLoadingMore asks for the page after page 0.
                                mAdapter.resetAndGetPageNo(mRecyclerView);
                            } else {
                                mAdapter.addData(jArray);
                            }
                            // A page shorter than 10 is taken as the last one. Example: 7 rows
                            // turns hasMore off; exactly 10 keeps it on, so if the total is a
                            // multiple of 10 one more request returns 0 rows before loading stops.
                            if (jArray.length() < 10) {
                                mAdapter.setHasMore(false);
                            } else {
                                mAdapter.setHasMore(true);
                            }
                        } else {
                            // On success=false the list is left as it was, but it is still
                            // notified and the load is still finished below.
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                        }
                    } catch (JSONException e) {
                        LogUtils.LOGE(TAG, "", e);
                        CommonUtils
                                .showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                    }
                    // Runs after a failed or malformed response too, so the footer view follows
                    // whatever hasMore now says.
                    mAdapter.notifyDataSetChanged();
                    finishDataLoad();
                }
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

    /**
     * processing must be cleared before the replayed onRefresh, otherwise onRefresh would just
     * mark itself pending again and send nothing.
     */
    private void finishDataLoad() {
        if (mSwipeContainer.isRefreshing()) {
            mSwipeContainer.setRefreshing(false);
        }
        processing = false;
        if (refreshPending) {
            refreshPending = false;
            onRefresh();
        }
    }

    /**
     * Closes any open filter popup when the fragment is hidden, so it does not stay open over
     * another screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            mFilterBar.closeNowPopupWindow();
        }
    }
}
