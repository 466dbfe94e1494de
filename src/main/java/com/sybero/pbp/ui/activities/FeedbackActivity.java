/*
 * Collects free-text feedback and posts it to the server. onCreate binds the EditText and toolbar.
 * Choosing the submit menu item builds a POST of the text plus the cached user name and queues it
 * through RequestManager. The JSON reply is handed to the listener from getExtendListener, which
 * shows a toast and closes the screen. The static MainApplication.currActivity is pointed at this
 * activity on create and again on every resume.
 */
package com.sybero.pbp.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends ActionBarActivity {

    public static final String TAG = LogUtils.makeLogTag(FeedbackActivity.class);

    /**
     * Feedback text, read only at submit time; an empty field makes the submit item do nothing.
     */
    private EditText mFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.currActivity = this;
        setContentView(R.layout.activity_feedback);
        setupActionBar();
        mFeedback = (EditText) findViewById(R.id.feed_back);
    }

    @Override
    protected void onResume() {
        // Reassigned on resume because other activities, such as FindPasswordActivity, overwrite
        // this shared static field in their own onCreate.
        MainApplication.currActivity = this;
        super.onResume();
    }

    private void setupActionBar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(R.string.feedback);

        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the soft keyboard before finishing so it is not left open when
                        // this screen closes.
                        CommonUtils.closeIme(FeedbackActivity.this);
                        FeedbackActivity.this.finish();
                    }
                });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feed_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Acts only for the submit item with non-empty text. Any other item, or an empty field,
        // returns false and leaves the selection unhandled here.
        if (item.getItemId() == R.id.submit && mFeedback.length() != 0) {
            Map<String, String> params = new HashMap<>();
            params.put("content", mFeedback.getText().toString());
            // The user name comes from the private "cache" preferences; if none has been stored,
            // the empty string is sent.
            params.put("userName", MainApplication.getContext().getSharedPreferences("cache", MODE_PRIVATE).getString("userName", ""));

            String url = getString(R.string.base_url) + getString(R.string.url_feed_back);

            RequestManager.ExtendListener extendListener = getExtendListener();
            Request request = new DataRequest(Request.Method.POST, url, params,
                    RequestManager.getJsonResponseHandler(extendListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(this, extendListener), true);
            // Queued under this activity's TAG. The request runs asynchronously, so the outcome
            // arrives in the listener's callbacks rather than here.
            RequestManager.addRequest(request, TAG);
            return true;
        } else {
            return false;
        }
    }

    public RequestManager.ExtendListener getExtendListener() {
        return (new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.feedback_success);
                CommonUtils.closeIme(FeedbackActivity.this);
                FeedbackActivity.this.finish();
                return true;
            }

            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                // Only the JSON-object callback returns true; this one and onError return false.
                return false;
            }

            @Override
            public boolean onError(VolleyError error) {
                return false;
            }
        });
    }
}
