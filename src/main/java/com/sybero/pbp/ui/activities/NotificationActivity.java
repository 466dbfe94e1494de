/*
 * Shows the user's messages in a paged RecyclerView with pull-to-refresh, load-more on reaching
 * the footer, and a menu action that clears all loaded messages on the server. All three flows
 * send POSTs through RequestManager and share the processing flag: it is set before a request goes
 * out and cleared by the response handlers or finishDataLoad, and list loads are skipped while it
 * is set. A refresh replaces the adapter data, resets its page number and zeroes the app-wide
 * notification count; load-more appends the next page. The first refresh is posted from
 * setupSwipeContainer, so it runs after onCreate has returned and set the URLs.
 */
package com.sybero.pbp.ui.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.adapters.MessageAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends ActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag, also used as the request tag for RequestManager.
     */
    public static final String TAG = LogUtils.makeLogTag(NotificationActivity.class);
    
    // Swipe container
    private SwipeRefreshLayout mSwipeContainer;
    // Message data adapter...
    private MessageAdapter mAdapter;
    // Request processing flag
    private boolean processing;
    // List URL
    private String listUrl, removeUrl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setupActionBar();
        setupSwipeContainer();
        
        listUrl = getString(R.string.base_url) + getString(R.string.url_list_my_msg);
        removeUrl = getString(R.string.base_url) + getString(R.string.url_clear_msgs);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.currActivity = this;
        // If the screen resumes with the spinner still showing, the pending load is treated as
        // finished: the spinner is hidden and processing is cleared so the user can refresh again.
        if (mSwipeContainer != null && mSwipeContainer.isRefreshing()) {
            finishDataLoad();
        }
    }
    
    /* ******************  Init data *******************/
    private void setupActionBar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(getString(R.string.notification));
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NotificationActivity.this.finish();
            }
        });
    }
    
    private void setupSwipeContainer() {
     // Lookup the swipe container view
        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        mSwipeContainer.setOnRefreshListener(this);
        // Configure the refreshing colors
        mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1, 
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // Pull distance needed to trigger a refresh, given to SwipeRefreshLayout as 250.
        mSwipeContainer.setDistanceToTriggerSync(250);
        
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new MessageAdapter();
        recyclerView.setAdapter(mAdapter);
        // 滑到底部加载更多
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires on every scroll event while the footer is visible; the processing check in
                // onLoadingMore stops repeated calls from queuing extra page requests while one is
                // pending.
                if (RecycleViewHolderFactory.isLastVisibleViewFooter(recyclerView)) {
                    onLoadingMore();
                }
            }
        });
        mSwipeContainer.post(new Runnable() {
            
            @Override
            public void run() {
                onRefresh();
            }
        });
    }
    
    /* ****************************************************************************************
     * Handle user interaction
     * ****************************************************************************************
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result;
        // Joins the messageId of every loaded message with commas, e.g. ids 5, 9 and 12 become
        // "5,9,12" once the trailing comma is trimmed. Blank ids are skipped, and if all are blank
        // an empty list is sent. With no loaded messages no request goes out, but the item still
        // counts as handled.
        if (item.getItemId() == R.id.clean_all) {
            
            Map<String, String> params = new HashMap<String, String>();
            StringBuilder sb = new StringBuilder();
            if (mAdapter.getData().length() != 0) {
                for (int i = 0; i < mAdapter.getData().length(); i++) {
                    JSONObject message = mAdapter.getData().optJSONObject(i);
                    if (message != null) {
                        String id = message.optString("messageId");
                        if (CommonUtils.isNotBlank(id)) {
                            sb.append(id).append(",");
                        }
                    }
                }
                params.put("messageIds", sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
                
                processing = true;
                RequestManager.ExtendListener extListener = handleClear();
                DataRequest req = new DataRequest(Request.Method.POST, removeUrl, params, 
                        RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                        RequestManager.getDefaultErrorHandler(this, extListener), true);
                RequestManager.addRequest(req, TAG);
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * Builds the clear handler. On success it shows the cleared alert and empties the adapter
     * locally instead of reloading. An unsuccessful reply or an error shows a server-error toast,
     * and a null reply is only logged. Both onJsonResponse and onError clear processing.
     */
    private RequestManager.ExtendListener handleClear() {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                processing = false;
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                } else if (jObj.optBoolean("success", false)) {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.clear_ok);
                    mAdapter.setData(new JSONArray());
                    mAdapter.notifyDataSetChanged();
                } else {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.server_error);
                }
                return true;
            }
            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                return false;
            }

            @Override
            public boolean onError(VolleyError error) {
                processing = false;
                CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.server_error);
                return true;
            }};
    }
    
    /**
     * Asks for the page after the adapter's current one, 10 items per page: a getPageNo of 2 gives
     * pageIndex 3. Nothing is sent while processing is set.
     */
    private void onLoadingMore() {
        if (!processing) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("pageSize", String.valueOf(10));
            params.put("pageIndex", String.valueOf(mAdapter.getPageNo() + 1));
            processing = true;
            RequestManager.ExtendListener extListener = handleResponse(false);
            DataRequest req = new DataRequest(Request.Method.POST, listUrl, params, 
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(this, extListener), true);
            RequestManager.addRequest(req, TAG);
        }
    }
    
    /**
     * Builds the list handler; clear chooses between replacing the list (refresh) and appending to
     * it (load-more). A successful reply is read for "data" and then "hasMore". If "data" is
     * missing nothing changes; if only "hasMore" is missing the new data stays. In both cases a
     * data-error toast shows. Every non-null reply ends by notifying the adapter and calling
     * finishDataLoad.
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
                                mAdapter.resetAndGetPageNo();
                                // The app-wide notiNum counter is zeroed only on a successful
                                // refresh, not on load-more.
                                MainApplication.notiNum.set(0);
                            } else {
                                mAdapter.addData(jArray);
                            }
                            mAdapter.setHasMore(jObj.getBoolean("hasMore"));
                        } else {
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                        }
                    } catch (JSONException e) {
                        LogUtils.LOGE(TAG, "", e);
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                    }
                    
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
                // Unlike the other handlers in this class, this onError returns false.
                return false;
            }};
    }
    
    /**
     * Stops the spinner if it is showing and releases the processing flag. It runs after each JSON
     * reply or error of a list load and from onResume.
     */
    private void finishDataLoad() {
        if (mSwipeContainer.isRefreshing()) {
            mSwipeContainer.setRefreshing(false);
        }
        processing = false;
    }
    
    @Override
    public void onRefresh() {
        // Skipped while another request is in progress. Otherwise it shows the spinner itself,
        // because the first call comes from code rather than a pull gesture, then loads page 1
        // with 10 items and replaces the list.
        if (!processing && mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(true);
            
            Map<String, String> params = new HashMap<String, String>();
            params.put("pageSize", String.valueOf(10));
            params.put("pageIndex", "1");
            processing = true;
            RequestManager.ExtendListener extListener = handleResponse(true);
            DataRequest req = new DataRequest(Request.Method.POST, listUrl, params, 
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(this, extListener), true);
            RequestManager.addRequest(req, TAG);
        } 
    }
}
