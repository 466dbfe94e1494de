/*
 * Displays the signed-in user's name, enterprise and mobile number from the "cache" shared
 * preferences and logs the user out through a POST to the logout URL. A response with "success"
 * true, or any request error, ends the session locally: push is paused, the user cache is removed,
 * and the activity finishes with RESULT_OK. A response without success shows a server-error dialog
 * and keeps the user on this screen.
 */
package com.sybero.pbp.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInforActivity extends ActionBarActivity {
    public static final String TAG = LogUtils.makeLogTag(UserInforActivity.class);
    private String userId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_infor);

        setupActionBar();
        setupUIComponents();

    }

    @Override protected void onResume() {
        MainApplication.currActivity = this;
        super.onResume();
    }

    private void setupUIComponents() {
        // Each missing key shows as an empty string rather than failing.
        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", MODE_PRIVATE);

        TextView name = (TextView) findViewById(R.id.user_name);
        name.setText(pref.getString("userRealName", ""));
        TextView ename = (TextView) findViewById(R.id.enterprise_name);
        ename.setText(pref.getString("enterpriseName", ""));
        userId = pref.getString("userId", "");
        TextView mobile = (TextView) findViewById(R.id.telephone);
        mobile.setText(pref.getString("mobile", ""));

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String url = getString(R.string.base_url) + getString(R.string.url_logout);
                RequestManager.ExtendListener extendListener = getExtendListener();
                // The POST carries no parameters. The same extend listener goes to both handlers,
                // so network errors also reach its onError.
                Request req = new DataRequest(Request.Method.POST, url, null,
                        RequestManager.getJsonResponseHandler(extendListener, CommonUtils.ALERT_TYPE.TOAST),
                        RequestManager.getDefaultErrorHandler(UserInforActivity.this, extendListener), true);
                RequestManager.addRequest(req, TAG);
            }
        });
    }

    private void setupActionBar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);

        getSupportActionBar().setTitle(getString(R.string.user_infor));
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

    }

    private RequestManager.ExtendListener getExtendListener() {
        return new RequestManager.ExtendListener() {
            @Override public boolean onJsonResponse(JSONObject jObj) {
                // A missing "success" key counts as false, so it shows the dialog and does not log
                // out.
                if (jObj != null && jObj.optBoolean("success", false)) {

                    logout();

                } else {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.server_error);
                }
                return true;
            }

            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                // Array responses are not handled here and return false.
                return false;
            }

            @Override
            public boolean onError(VolleyError error) {
                // A failed request still logs out locally, so the user can leave even when the
                // server cannot be reached.
                logout();
                return true;
            }
        };
    }

    private void logout(){
        // Order matters: push is paused and the cache is cleared before the RESULT_OK signal and
        // finish(). The pause uses the activity that was current at onResume, which is normally
        // this one.
        MiPushClient.pausePush(MainApplication.currActivity, null);
        MainApplication.removeUserCache();
        setResult(RESULT_OK);
        finish();
    }

}
