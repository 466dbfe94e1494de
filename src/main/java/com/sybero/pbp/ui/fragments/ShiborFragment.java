/*
 * Shows rate rows for one publication date, fetched by POSTing that date as pubDate, in a
 * RecyclerView under a pull-to-refresh container. The date is held only as text in mChosenDate,
 * starting at yesterday. The left and right buttons parse it and step it by a day, the date dialog
 * sets it directly, and each change calls onRefresh, which reads the text into the request.
 * processing allows one request at a time, and a refresh asked for meanwhile sets reloadPending.
 * finishDataLoad, reached from the object and error callbacks, clears the flag and runs that
 * reload with the latest date.
 */
package com.sybero.pbp.ui.fragments;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.ShiborItemAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiborFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private TextView mChosenDate;
    /**
     * Pattern for both the shown date and the pubDate parameter; the arrows parse the text back
     * with the same pattern.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
    private DatePickerDialog mDatePicker;
    /**
     * Set to yesterday at setup and used once to seed the dialog; onClick steps a local Calendar,
     * so this field never moves afterwards.
     */
    private Calendar calendar;
    private ShiborItemAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;
    private String url;
    public static final String TAG = LogUtils.makeLogTag(ShiborFragment.class);
    /**
     * True from queuing a request until finishDataLoad; onRefresh starts nothing while it is set.
     */
    private boolean processing;
    /** Set when a reload is asked for while one is in flight; finishDataLoad then runs it. */
    private boolean reloadPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shibor, container, false);

        setupUIComponents(v);
        setupSwipeContainer(v);
        url = getString(R.string.base_url) + getString(R.string.url_get_shibor);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A spinner still showing on resume is treated as a finished load: it is hidden,
        // processing is cleared and a pending reload starts.
        if (mSwipeContainer != null && mSwipeContainer.isRefreshing()) {
            finishDataLoad();
        }
    }

    private void setupUIComponents(View v) {
        mChosenDate = (TextView) v.findViewById(R.id.chosen_date);
        calendar = Calendar.getInstance();
        // Steps back one day from now, so the first load asks for yesterday's rows.
        calendar.add(Calendar.DATE, -1);
        mChosenDate.setText(sf.format(calendar.getTime()));
        mChosenDate.setOnClickListener(this);
        v.findViewById(R.id.go_left).setOnClickListener(this);
        v.findViewById(R.id.go_right).setOnClickListener(this);

        // Built once per fragment instance; a later onCreateView keeps the existing dialog and its
        // original starting date.
        if (mDatePicker == null) {
            mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based, hence the +1; %02d pads month and day to the
                    // yyyy-MM-dd form the arrows parse, so monthOfYear 0 with day 5 gives -01-05.
                    mChosenDate.setText(String.format("%d-%02d-%02d", year,
                            monthOfYear + 1, dayOfMonth));
                    // While a request is in flight, the reload runs once that request ends.
                    onRefresh();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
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

        mAdapter = new ShiborItemAdapter();
        recyclerView.setAdapter(mAdapter);

        // Posted so the first load runs after onCreateView has assigned url, which happens after
        // this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    @Override
    public void onClick(View v) {
        SimpleDateFormat sdf = null;
        Date date = null;
        switch (v.getId()) {
            case R.id.go_left:
                String str = mChosenDate.getText().toString();
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // The text was written either by sf or by the dialog in the same yyyy-MM-dd
                    // form, so it parses back with this pattern.
                    date = sdf.parse(str);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // This local Calendar shadows the field, so stepping leaves the dialog's seed date
                // untouched.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // add rolls over month and year ends: the first day of a month minus one gives the
                // last day of the month before.
                calendar.add(Calendar.DATE, -1);
                mChosenDate.setText(sf.format(calendar.getTime()));
                // Each press reloads; presses made while a request is in flight collapse into one
                // reload of the final date.
                onRefresh();
                break;

            case R.id.go_right:
                str = mChosenDate.getText().toString();
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    date = sdf.parse(str);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Same steps as the left arrow, one day forward; nothing stops the date from
                // passing today.
                calendar.add(Calendar.DATE, 1);
                mChosenDate.setText(sf.format(calendar.getTime()));
                onRefresh();
                break;

            case R.id.chosen_date:
                mDatePicker.show();
                break;
        }
    }

    @Override
    public void onRefresh() {
        if (processing || mSwipeContainer == null) {
            // A call made before the view exists clears the flag and is dropped; several calls
            // during one request collapse into one pending reload.
            reloadPending = processing;
            return;
        }
        mSwipeContainer.setRefreshing(true);

        Map<String, String> params = new HashMap<String, String>();
        // The date is read from the text at request time, so a deferred reload sends whatever date
        // is shown when it finally runs.
        params.put("pubDate", mChosenDate.getText().toString());

        processing = true;
        RequestManager.ExtendListener extListener = handleResponse();
        RequestManager.addRequest(new DataRequest(Method.POST, url, params,
                RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(getActivity(), extListener), true),
                TAG);
    }

    private RequestManager.ExtendListener handleResponse() {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    finishDataLoad();
                } else {
                    try {
                        // A missing success counts as false: a toast is shown and the previous
                        // date's rows stay under the new date text. getJSONArray throws when data
                        // is absent or not an array, giving the same toast.
                        if (jObj.optBoolean("success", false)) {
                            JSONArray jArray = jObj.getJSONArray("data");
                            mAdapter.setData(jArray);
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
                // Errors also clear processing and run any pending reload.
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
        if (reloadPending) {
            // Cleared before calling onRefresh, which then sees processing false, starts the
            // request and raises processing again.
            reloadPending = false;
            onRefresh();
        }
    }
}
