/*
 * Shows a list of bond quotes fetched by POST and lets the user sort it by its bid or ofr price
 * column. Filter changes, pull-to-refresh and onResume all go through onRefresh, while onSearch
 * sends a name query. Both build a listener with handleResponse, which loads the reply's array
 * into BondRecordAdapter and re-sorts it. The processing flag allows one request at a time: a
 * request asked for meanwhile is held in reloadPending and pendingSearch and started by
 * finishDataLoad. MyComparator reads sortByBid and sortByOfr, so changing them must be followed by
 * changeDataRefresh and notifyDataSetChanged.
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sybero.pbp.R;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.adapters.BondFilterBarAdapter;
import com.sybero.pbp.widget.adapters.BondRecordAdapter;
import com.sybero.pbp.widget.adapters.FilterBarAdapter;
import com.sybero.pbp.widget.model.BaseDataBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 *
 */
public class BondFragment extends Fragment implements DropDownFilterBar.OnFilterValueChangedListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {


    /**
     * Passed as the tag of every request this fragment queues, and used for its log output.
     */
    public final static String TAG = LogUtils.makeLogTag(CapitalFragment.class);
    private DropDownFilterBar mFilterBar;

    private RecyclerView mRecyclerView;
    private BondRecordAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;

    /**
     * Clickable headers of the bid and ofr columns; each holds its sort arrow ImageView as child
     * 1, which updateSortIcon and the reset code rely on.
     */
    private LinearLayout tvBid;
    private LinearLayout tvOfr;
    /**
     * After a header click at most one of these two is not NONE.
     */
    private SORT sortByBid = SORT.NONE;
    private SORT sortByOfr = SORT.NONE;

    /**
     * Built from two string resources in onCreateView or onResume; onRefresh and onSearch both
     * post to it.
     */
    private String url;
    /**
     * True from the moment a request is queued until finishDataLoad runs.
     */
    private boolean processing;
    /**
     * Set when a reload is asked for while a request is in flight; finishDataLoad then runs it,
     * the search for pendingSearch or, when that is null, a refresh.
     */
    private boolean reloadPending;
    /**
     * Name for the queued search; a later onRefresh while busy sets it back to null, so the last
     * request asked for wins.
     */
    private String pendingSearch;
    /**
     * Root of the inflated layout, kept so the click and filter handlers can reach the other
     * column's header.
     */
    private View view;
    /**
     * Rate-type filter, read again by onSearch for its only filter values.
     */
    private FilterBarAdapter rateTypesAdapter;

    /**
     * Clicks while the list is empty are ignored, so the sort state changes only when there are
     * rows to sort. A click moves that column through NONE, DOWN, UP and back to NONE, and sets
     * the other column to NONE with the plain arrow.
     */
    @Override
    public void onClick(View v) {
        if (mAdapter.getData() == null ||
                mAdapter.getData().length() == 0) return;
        switch (v.getId()) {
            case R.id.tv_bid:
                sortByBid = sortByBid.next();
                sortByOfr = SORT.NONE;
                ((ImageView) ((ViewGroup) view.findViewById(R.id.tv_ofr)).getChildAt(1))
                        .setImageResource(R.drawable.two_way_arrow);
                updateSortIcon(v, sortByBid);
                changeDataRefresh();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_ofr:
                sortByOfr = sortByOfr.next();
                sortByBid = SORT.NONE;
                ((ImageView) ((ViewGroup) view.findViewById(R.id.tv_bid)).getChildAt(1))
                        .setImageResource(R.drawable.two_way_arrow);
                updateSortIcon(v, sortByOfr);
                changeDataRefresh();
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Sorts the adapter's rows by replacing its array: the JSONArray is read into BaseDataBean
     * objects with Gson, sorted by MyComparator using the current sort fields, written back to
     * JSON and set on the adapter. Callers refresh the view afterwards.
     */
    private void changeDataRefresh() {
        JSONArray jsonArray = mAdapter.getData();
        Gson gson = new Gson();
        List<BaseDataBean> retList = gson.fromJson(jsonArray.toString(),
                new TypeToken<List<BaseDataBean>>() {
                }.getType());//解析出list
        MyComparator myComparator = new MyComparator();
        Collections.sort(retList, myComparator);//sort进行排序
        String data = gson.toJson(retList);//从新转换成json
        JSONArray jsonArraySend = null;
        try {
            jsonArraySend = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAdapter.setData(jsonArraySend);
    }


    /**
     * Compares two prices numerically and returns -1, 0 or 1. Only the part before the first '|'
     * counts, so "3.25|3.30" against "3.1" compares 3.25 with 3.1 and gives 1. Each side must then
     * parse as a double, or Double.valueOf throws NumberFormatException.
     */
    private int comparePrices(String first, String second) {
        int i = 0;
        if (first.contains("|")) {
            first = first.substring(0, first.indexOf("|"));
        }
        if (second.contains("|")) {
            second = second.substring(0, second.indexOf("|"));
        }
        if (Double.valueOf(first) < Double.valueOf(second)) {
            i = -1;
        } else if (Double.parseDouble(first) != Double.parseDouble(second)) {
            i = 1;
        }
        return i;
    }

    @SuppressWarnings("Range")
    private void updateSortIcon(View parent, SORT sort) {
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
        ((ImageView) ((ViewGroup) parent).getChildAt(1)).setImageResource(icon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (url == null) {
            url = getString(R.string.base_url) + getString(R.string.url_get_bond_list);
        }
        view = inflater.inflate(R.layout.fragment_bond, container, false);

        tvBid = (LinearLayout) view.findViewById(R.id.tv_bid);
        tvOfr = (LinearLayout) view.findViewById(R.id.tv_ofr);
        tvBid.setOnClickListener(this);
        tvOfr.setOnClickListener(this);
        setupFilterBar(savedInstanceState, view);
        setupSwipeContainer(view);
        return view;
    }


    private void setupSwipeContainer(View v) {
        mSwipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);

        mSwipeContainer.setDistanceToTriggerSync(250);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new BondRecordAdapter();
        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        mSwipeContainer.post(new Runnable() {

            @Override
            public void run() {
                onRefresh();
            }
        });
        if (url == null) {
            url = getString(R.string.base_url) + getString(R.string.url_get_bond_list);
        }
        if (mSwipeContainer != null) {
            if (mSwipeContainer.isRefreshing()) {
                finishDataLoad();
            }
        }
    }

    /**
     * Builds two filter columns. One is the rate-type list from bond_list and bond_list_values.
     * The other is a BondFilterBarAdapter that starts from the rate type's header value and
     * listens for rate-type selections and title changes. The height of frame_content is passed to
     * the bar's init.
     */
    private void setupFilterBar(Bundle savedInstanceState, View view) {
        mFilterBar = (DropDownFilterBar) view.findViewById(R.id.filter_bar);

        int mainHeight = getActivity().findViewById(R.id.frame_content).getHeight();
        List<FilterBarAdapter> adapterList = new ArrayList<>();

        rateTypesAdapter = new FilterBarAdapter(getActivity(),
                "rateType", null, null,
                R.array.bond_list, R.array.bond_list_values, 0);
        adapterList.add(rateTypesAdapter);
        BondFilterBarAdapter cfAdapter = new BondFilterBarAdapter(getActivity(),
                getString(R.string.filter), rateTypesAdapter.getHeaderValue(), 2);

        rateTypesAdapter.addOnItemSelectedListener(cfAdapter);
        adapterList.add(cfAdapter);

        mFilterBar.init(getActivity(), adapterList, mainHeight);
        mFilterBar.setOnFilterValueChangedListener(this);
        mFilterBar.addOnFilterTitleChangedListener(cfAdapter);

    }

    @Override
    public void OnFilterValueChanged(Map<String, String> value) {
        sortByBid = SORT.NONE;
        sortByOfr = SORT.NONE;
        final int icon = R.drawable.two_way_arrow;
        ((ImageView) ((ViewGroup) view.findViewById(R.id.tv_ofr)).getChildAt(1))
                .setImageResource(icon);
        ((ImageView) ((ViewGroup) view.findViewById(R.id.tv_bid)).getChildAt(1))
                .setImageResource(icon);
        onRefresh();
    }


    @Override
    public void onRefresh() {
        // A refresh while a request is in flight runs from finishDataLoad, which clears processing
        // on every response path.
        if (processing) {
            reloadPending = true;
            pendingSearch = null;
            return;
        }
        // Only filter values that are set go into the request: entries whose value is null or "-1"
        // are dropped.
        Map<String, String> params = new HashMap<>();
        params.putAll(mFilterBar.getFilterValue());
        Iterator<Map.Entry<String, String>> it = params.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String value = entry.getValue();

            if (value == null
                    || (value != null && value.equals("-1"))) {
                it.remove();
            }
        }
        // but_sell sets the visible price columns and the adapter mode. "[2]" gives 1 and hides
        // bid, "[1]" gives 2 and hides ofr, and an absent or other value gives 0 and shows both.
        int seeData = 0;
        if (params.get("but_sell") == null) {
            seeData = 0;
            tvBid.setVisibility(View.VISIBLE);
            tvOfr.setVisibility(View.VISIBLE);
        } else if (params.get("but_sell").equals("[2]")) {
            seeData = 1;
            tvBid.setVisibility(View.GONE);
            tvOfr.setVisibility(View.VISIBLE);
        } else if (params.get("but_sell").equals("[1]")) {
            seeData = 2;
            tvBid.setVisibility(View.VISIBLE);
            tvOfr.setVisibility(View.GONE);
        } else {
            seeData = 0;
            tvBid.setVisibility(View.VISIBLE);
            tvOfr.setVisibility(View.VISIBLE);
        }
        // Set before the request is queued, so a second refresh or search waits in reloadPending.
        processing = true;
        // The listener keeps this request's mode and rate type, so the adapter gets the values
        // that were sent even if the filters change before the reply.
        RequestManager.ExtendListener extListener = handleResponse(seeData, params.get("rateType"));
        DataRequest request =
                new DataRequest(
                        Request.Method.POST,
                        url,
                        params,
                        RequestManager.getJsonResponseHandler(extListener,
                                CommonUtils.ALERT_TYPE.TOAST),
                        RequestManager.getDefaultErrorHandler(getActivity(), extListener),
                        false);
        RequestManager.addRequest(request, TAG);
    }

    /**
     * @param seeData  0 shows both columns, 1 hides the bid column, 2 hides the ofr column
     * @param typeValue
     */
    private RequestManager.ExtendListener handleResponse(final int seeData, final String typeValue) {
        return new RequestManager.ExtendListener() {

            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                if (jObj == null) {
                    // Skip update adapter data
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                } else {
                    try {
                        // A reply without "success": true, or one whose "data" is not an array,
                        // keeps the old rows and shows a data_error toast.
                        if (jObj.optBoolean("success", false)) {
                            JSONArray jArray = jObj.getJSONArray("data");
                            mAdapter.setBuyOrSellOrBoth(seeData);
                            mAdapter.setTypeString(typeValue);
                            mAdapter.setData(jArray);
                            changeDataRefresh();
                        } else {
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                        }
                    } catch (JSONException e) {
                        LogUtils.LOGE(TAG, "", e);
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                    }
                    mAdapter.notifyDataSetChanged();
                }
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

    /**
     * processing is cleared before the pending request starts, or onRefresh and onSearch would
     * queue it again instead of sending it. For example, onSearch("abc") during a refresh stores
     * "abc", and when the refresh reply arrives this method runs onSearch("abc").
     */
    private void finishDataLoad() {
        if (mSwipeContainer.isRefreshing()) {
            mSwipeContainer.setRefreshing(false);
        }
        processing = false;
        if (reloadPending) {
            reloadPending = false;
            if (pendingSearch == null) {
                onRefresh();
            } else {
                onSearch(pendingSearch);
            }
        }
    }

    /**
     * Searches by name and adds only the rate-type filter; other filter values are not sent and
     * the adapter mode is 0. The column headers keep the visibility the last onRefresh gave them.
     * A call while busy replaces any queued request with this search.
     */
    public void onSearch(String name) {
        if (processing) {
            reloadPending = true;
            pendingSearch = name;
            return;
        }
        processing = true;
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.putAll(rateTypesAdapter.getFilterValue());

        RequestManager.ExtendListener extListener =
                handleResponse(0, rateTypesAdapter.getFilterValue().get("rateType"));
        DataRequest request =
                new DataRequest(
                        Request.Method.POST,
                        url,
                        params,
                        RequestManager.getJsonResponseHandler(extListener,
                                CommonUtils.ALERT_TYPE.TOAST),
                        RequestManager.getDefaultErrorHandler(getActivity(), extListener),
                        false);
        RequestManager.addRequest(request, TAG);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            mFilterBar.closeNowPopupWindow();
        }
    }

    /**
     * Sort state of a price column; num orders the cycle used by next. NONE(0) goes to DOWN(1),
     * DOWN goes to UP(2), and UP wraps to NONE because (2+1)%3 = 0.
     */
    private enum SORT {
        DOWN(1),
        UP(2),
        NONE(0);

        private int num;

        SORT(int num) {
            this.num = num;
        }

        /**
         * Finds the constant for num, or returns null when no constant has that number; next only
         * passes values from 0 to 2.
         */
        public SORT valueOf(int num) {
            for (SORT val : SORT.values()) {
                if (val.num == num) return val;
            }
            return null;
        }

        public SORT next() {
            return valueOf((num + 1) % (values().length));
        }
    }

    /**
     * Orders rows by the fragment's sort fields as they are when sorting runs. With no column
     * sort, rows are ordered by F45 as strings, descending, so "b" comes before "a". Otherwise ofr
     * sorts by F12 and bid by F11. A null, empty or "null" price counts as 0, UP gives ascending
     * order and DOWN reverses comparePrices. Ofr is checked first.
     */
    class MyComparator implements Comparator<BaseDataBean> {
        @Override
        public int compare(BaseDataBean object1, BaseDataBean object2) {// 实现接口中的方法
            int i = 0;
            if (sortByOfr == SORT.NONE && sortByBid == SORT.NONE) {
                String key = object1.getF45();
                String key2 = object2.getF45();
                return key.compareTo(key2) * -1;
            } else if (sortByOfr == SORT.UP) {
                String ofr1 = object1.getF12();
                String ofr2 = object2.getF12();
                if (ofr1 == null || ofr1.equals("null") || ofr1.length() == 0) {
                    ofr1 = "0";
                }
                if (ofr2 == null || ofr2.equals("null") || ofr2.length() == 0) {
                    ofr2 = "0";
                }
                i = comparePrices(ofr1, ofr2);
            } else if (sortByOfr == SORT.DOWN) {
                String ofr1 = object1.getF12();
                String ofr2 = object2.getF12();
                if (ofr1 == null || ofr1.equals("null") || ofr1.length() == 0) {
                    ofr1 = "0";
                }
                if (ofr2 == null || ofr2.equals("null") || ofr2.length() == 0) {
                    ofr2 = "0";
                }
                i = comparePrices(ofr1, ofr2);
                return i * -1;
            } else if (sortByBid == SORT.UP) {
                String ofr1 = object1.getF11();
                String ofr2 = object2.getF11();
                if (ofr1 == null || ofr1.equals("null") || ofr1.length() == 0) {
                    ofr1 = "0";
                }
                if (ofr2 == null || ofr2.equals("null") || ofr2.length() == 0) {
                    ofr2 = "0";
                }
                i = comparePrices(ofr1, ofr2);
            } else if (sortByBid == SORT.DOWN) {
                String ofr1 = object1.getF11();
                String ofr2 = object2.getF11();
                if (ofr1 == null || ofr1.equals("null") || ofr1.length() == 0) {
                    ofr1 = "0";
                }
                if (ofr2 == null || ofr2.equals("null") || ofr2.length() == 0) {
                    ofr2 = "0";
                }
                i = comparePrices(ofr1, ofr2);
                return i * -1;
            }
            return i;
        }
    }
}
