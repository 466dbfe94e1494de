/*
 * Shows a vertical list of calendar months, filled either from the cache file calendar.json or by
 * POST requests made one year at a time. onCreate builds the list and swipe container before
 * fillData runs. fillData either shows cached months that begin with the current year and then
 * asks the server for its latest year, or posts a load of the current year. Each year's response
 * appends months to the adapter and then either runs the latest-year check, if that year is still
 * unknown, or loads the next year up to serverLatestYear. onDestroy writes the adapter's data back
 * to calendar.json for the next start.
 */
package com.sybero.pbp.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.CalendarAdapter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarActivity extends ActionBarActivity
{
    public static final String TAG = LogUtils.makeLogTag(CalendarActivity.class);
    private CalendarAdapter mCalendarAdapter;
    private String dataUrl;
    private String checkUrl;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Current calendar year, set in fillData; cached data is reused only when its first month name
     * starts with this number.
     */
    private int latestYear = 0;
    /**
     * Stays -1 until a successful check returns a positive "year". While it is -1, each loaded
     * year triggers checkLatestYear; once set, years are loaded one after another up to this
     * value.
     */
    private int serverLatestYear = -1;
    /**
     * Version string from the last successful check, compared against the one stored under
     * "yearVersion" before it is overwritten.
     */
    private String serverLastestVersion = "";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        dataUrl = getString(R.string.base_url) + getString(R.string.url_get_calendar);
        checkUrl = getString(R.string.base_url) + getString(R.string.url_check_calendar);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                CalendarActivity.this.finish();
            }
        });

        // Must run before fillData, which uses mCalendarAdapter and mSwipeContainer created here.
        setupSwipeContainer();
        fillData();

        findViewById(R.id.today).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if (mRecyclerView != null)
                {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    // The offset is the clicked view's top minus the list's top padding, so the
                    // current month's row is placed level with the button.
                    int offset = v == null ? 0 : v.getTop() - linearLayoutManager.getPaddingTop();
                    // The month index (0 for January) is used directly as the adapter position,
                    // which assumes the list starts with January of the current year.
                    linearLayoutManager.scrollToPositionWithOffset(Calendar.getInstance().get(Calendar.MONTH), offset);
                }
            }
        });
    }

    @Override protected void onResume()
    {
        super.onResume();
        // Clears any refresh indicator still running when the activity comes back to the
        // foreground.
        if (mSwipeContainer != null && mSwipeContainer.isRefreshing())
        {
            mSwipeContainer.setRefreshing(false);
        }
    }

    @Override protected void onDestroy()
    {
        // Saves the adapter's whole array as text; fillData reads this file on the next start.
        CommonUtils.saveContents(mCalendarAdapter.getData().toString(), "calendar.json");
        super.onDestroy();
    }

    private void fillData()
    {
        latestYear = Calendar.getInstance().get(Calendar.YEAR);

        // With a usable cache that starts with this year, the list is shown at once and only the
        // latest-year check goes to the network; the return skips the full load.
        String cachedData = CommonUtils.readContents("calendar.json");
        if (CommonUtils.isNotBlank(cachedData))
        {
            try
            {
                JSONArray data = new JSONArray(cachedData);
                JSONObject firstMonth = data.optJSONObject(0);
                // An empty array gives a null first month, and a missing "monthName" gives an
                // empty string; both fail this test and fall through to a full network load.
                if (firstMonth != null && firstMonth.optString("monthName").startsWith(String.valueOf(latestYear)))
                {
                    mCalendarAdapter.setData(data);
                    mCalendarAdapter.notifyDataSetChanged();
                    checkLatestYear();
                    return;
                }
            }
            catch (JSONException e)
            {
                // A parse failure also falls through to the full load below.
                LogUtils.LOGE(TAG, "Failed to parse cached calendar data", e);
            }
        }
        // Posted to the swipe container's queue, so loadData and its setRefreshing(true) run after
        // onCreate returns rather than inside it.
        mSwipeContainer.post(new Runnable()
        {
            @Override public void run()
            {
                loadData(latestYear);
            }
        });
    }

    /**
     * Sends a POST with no parameters to checkUrl; parseLatestYear handles the reply and may start
     * the next year's load.
     */
    private void checkLatestYear()
    {
        if (mSwipeContainer != null)
        {
            Map<String, String> params = new HashMap<String, String>();
            RequestManager.ExtendListener extListener = parseLatestYear();
            RequestManager
                    .addRequest(new DataRequest(Request.Method.POST, checkUrl, params, RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST), RequestManager.getDefaultErrorHandler(this, extListener), true), TAG);
        }
    }

    /**
     * Posts the year as the "year" parameter and shows the refresh indicator until the response or
     * error handler clears it.
     */
    private void loadData(int year)
    {
        if (mSwipeContainer != null)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("year", String.valueOf(year));
            RequestManager.ExtendListener extListener = parseCalendarDataResponse(year);
            RequestManager.addRequest(new DataRequest(Request.Method.POST, dataUrl, params, RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST), RequestManager.getDefaultErrorHandler(this, extListener), true), TAG);
            mSwipeContainer.setRefreshing(true);
        }
    }

    private void setupSwipeContainer()
    {
        mSwipeContainer = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);
        // The pull gesture is switched off, so the container only shows the progress spinner when
        // the code sets it.
        mSwipeContainer.setEnabled(false);
        mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyle_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mCalendarAdapter = new CalendarAdapter();
        mRecyclerView.setAdapter(mCalendarAdapter);
    }

    private RequestManager.ExtendListener parseLatestYear()
    {
        return new RequestManager.ExtendListener()
        {
            @Override public boolean onJsonResponse(JSONObject jObj)
            {
                if (jObj == null)
                {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    return true;
                }
                LogUtils.LOGD(TAG, jObj.toString());
                if (jObj.optBoolean("success", false))
                {
                    serverLatestYear = jObj.optInt("year", -1);
                    if (serverLatestYear > 0)
                    {
                        serverLastestVersion = jObj.optString("yearVersion", "");
                        // Read before the new version is written below, so the comparison is
                        // against the previous check's value; "-1" means none was stored.
                        String oldVersion = CommonUtils.readStringFromCache("yearVersion", "-1");
                        SharedPreferences.Editor editor = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE).edit();
                        editor.putString("yearVersion", serverLastestVersion);
                        editor.putInt("year", serverLatestYear);
                        editor.commit();
                        // A different year, no stored version or a changed version all trigger
                        // fetching the year after the current one, unless the list already reaches past
                        // the current year.
                        JSONObject lastMonth = mCalendarAdapter.getData().optJSONObject(mCalendarAdapter.getItemCount() - 1);
                        // With an empty adapter, optJSONObject(-1) returns null, so nextYearHeld
                        // is false.
                        boolean nextYearHeld = lastMonth != null && !lastMonth.optString("monthName").startsWith(String.valueOf(latestYear));
                        if (!nextYearHeld && (serverLatestYear != latestYear || oldVersion.equals("-1") || !serverLastestVersion.equals(oldVersion)))
                        {
                            // The response to this load has serverLatestYear set, so it goes on to
                            // load further years while they do not exceed serverLatestYear.
                            loadData(latestYear + 1);
                        }
                    }
                }
                else
                {
                    // On a failed check serverLatestYear is left as it was, so no further years
                    // are chained.
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                }

                return true;
            }

            @Override public boolean onJsonArrayResponse(JSONArray jArray)
            {
                return false;
            }

            @Override public boolean onError(VolleyError error)
            {
                return false;
            }
        };
    }

    private RequestManager.ExtendListener parseCalendarDataResponse(final int year)
    {
        return new RequestManager.ExtendListener()
        {
            // Captures the year this request asked for, so the shared handler knows which year a
            // reply belongs to.
            int mYear = year;

            @Override public boolean onJsonResponse(JSONObject jObj)
            {
                if (jObj == null)
                {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    // A null reply clears the spinner and ends the chain: neither a check nor
                    // another year's load follows.
                    mSwipeContainer.setRefreshing(false);
                    return true;
                }
                LogUtils.LOGD(TAG, jObj.toString());
                try
                {
                    if (jObj.optBoolean("success", false))
                    {
                        // getJSONArray throws when "data" is missing; the catch below then shows
                        // the error toast.
                        JSONArray jArray = jObj.getJSONArray("data");
                        // Months are appended, so each chained year's months follow the year
                        // loaded before it.
                        mCalendarAdapter.addAll(jArray);
                    }
                    else
                    {
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                    }
                }
                catch (JSONException e)
                {
                    LogUtils.LOGE(TAG, "", e);
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                }
                // Runs on the success, failure and parse-error paths alike.
                mCalendarAdapter.notifyDataSetChanged();
                mSwipeContainer.setRefreshing(false);
                // Only the current year's reply scrolls to this month; later years are appended
                // without moving the view.
                if (mYear == Calendar.getInstance().get(Calendar.YEAR))
                {
                    mRecyclerView.getLayoutManager().scrollToPosition(Calendar.getInstance().get(Calendar.MONTH));
                }
                // With current year Y and a server year of Y+2: loading Y triggers the check, the
                // check loads Y+1, Y+1 loads Y+2 because Y+2 <= Y+2, and Y+2 stops because Y+3 >
                // Y+2. The chain continues even after a reply with success false.
                if (serverLatestYear == -1)
                {
                    checkLatestYear();
                }
                else if (mYear + 1 <= serverLatestYear)
                {
                    loadData(mYear + 1);
                }

                return true;
            }

            @Override public boolean onJsonArrayResponse(JSONArray jArray)
            {
                return false;
            }

            @Override public boolean onError(VolleyError error)
            {
                // A failed request clears the spinner and ends the chain of loads.
                mSwipeContainer.setRefreshing(false);
                return false;
            }
        };
    }
}
