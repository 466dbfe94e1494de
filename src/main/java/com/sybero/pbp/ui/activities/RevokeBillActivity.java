/*
 * Lets the user type a reason for revoking a bill and posts it to a server URL supplied by the
 * caller. The caller passes the bill id and endpoint as "uid" and "url" extras. The keyboard opens
 * shortly after the screen appears. Tapping complete builds the parameter map and queues a POST
 * through RequestManager. On success the screen returns RESULT_OK after the user dismisses a
 * confirmation dialog; otherwise it shows an error.
 */
package com.sybero.pbp.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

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

public class RevokeBillActivity extends ActionBarActivity {
    public static final String TAG = LogUtils.makeLogTag(RevokeBillActivity.class);

    private EditText revokeEditor;
    private TextView complete;
    private String uid;
    private String url;
    private TextView back;
    /**
     * Rebuilt by PrepareParams on every submit, just before the request is queued.
     */
    private Map<String, String> params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revoke_bill);
        uid = getIntent().getStringExtra("uid");
        url = getIntent().getStringExtra("url");
        initView();
        initListern();
        // Deferred by 100 ms instead of being called directly during onCreate, so the editor is
        // set up when focus and the soft keyboard are requested.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        }, 100);
    }

    private void initListern() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitData();
            }
        });

        revokeEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Detached during the rewrite so that setText does not call this watcher again.
                revokeEditor.removeTextChangedListener(this);
                String text = editable.toString();
                // Line breaks are stripped so the reason stays on a single line, even when text
                // with newlines is pasted in.
                if (text.contains("\r")) {
                    text = text.replaceAll("\r", "");
                }
                if (text.contains("\n")) {
                    text = text.replaceAll("\n", "");
                }

                String filtered = filterEmoji(text);

                // The text is replaced only when something was removed, which avoids resetting the
                // cursor on ordinary typing.
                if (!filtered.equals(editable.toString())) {
                    revokeEditor.setText(filtered);
                    revokeEditor.setSelection(revokeEditor.length());
                }
                revokeEditor.addTextChangedListener(this);
            }
        });

    }

    @Override
    protected void onResume() {
        MainApplication.currActivity = this;
        super.onResume();
    }

    private void initView() {
        revokeEditor = (EditText) findViewById(R.id.revoke_editor);
        back = (TextView) findViewById(R.id.back);
        complete = (TextView) findViewById(R.id.complete);
    }

    private void submitData() {
        PrepareParams();
        RequestManager.ExtendListener extListener = handleResponse();
        RequestManager.addRequest(new DataRequest(
                Request.Method.POST,
                url,
                params,
                RequestManager.getJsonResponseHandler(extListener,
                        CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(this, extListener), true),
                TAG);

    }

    private RequestManager.ExtendListener handleResponse() {

        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // A missing "success" counts as failure. Success waits for the dialog button
                // before finishing, so the caller learns of the result only after the user
                // acknowledges it.
                if (jObj != null && jObj.optBoolean("success", false)) {
                    CommonUtils.showDialogNo(R.string.revoke_success, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, null);
                } else if (jObj == null) {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.server_error);
                } else {
                    int errorId = R.string.discount_failed;
                    // Only responseCode 3 maps to a distinct message; any other code, including an
                    // absent one (optInt gives 0), shows discount_failed.
                    switch (jObj.optInt("responseCode")) {
                        case 3:
                            errorId = R.string.server_error;
                            break;
                    }
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
                }
                return true;
            }

            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                return false;
            }

            @Override
            public boolean onError(VolleyError error) {
                return false;
            }
        };

    }

    private void PrepareParams() {
        params = new HashMap<>();
        params.put("id", uid);
        params.put("cancelReason", revokeEditor.getText().toString());
        // The status is sent as the fixed string "0" alongside the id and the typed reason.
        params.put("status", "0");

    }

    /**
     * The character class matches code points beyond the Basic Multilingual Plane, which covers
     * most emoji, together with lone surrogates. A null, empty or whitespace-only source is
     * returned unchanged.
     */
    public static String filterEmoji(String source) {
        if (CommonUtils.isNotBlank(source))
            return source.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", "");
        else
            return source;
    }

    public void showKeyboard() {
        if (revokeEditor != null) {
            //设置可获得焦点
            revokeEditor.setFocusable(true);
            revokeEditor.setFocusableInTouchMode(true);
            //请求获得焦点
            revokeEditor.requestFocus();
            //调用系统输入法
            InputMethodManager inputManager = (InputMethodManager) revokeEditor
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(revokeEditor, 0);
        }
    }
}
