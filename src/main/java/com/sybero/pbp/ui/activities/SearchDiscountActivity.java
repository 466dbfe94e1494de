/*
 * Searches bonds by name and shows the matches in a vertical list. Search runs when the keyboard
 * sends Search or an unspecified action. It POSTs the trimmed query to the bond-list URL and hands
 * the JSON "data" array to SearchDiscountAdapter. The soft keyboard is raised on a 200 ms timer
 * after the views are built. finishForResult returns a chosen bond's name, code, key and isRight
 * to the caller as an intent result.
 */
package com.sybero.pbp.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.SearchDiscountAdapter;
import com.sybero.pbp.widget.model.SearchDiscountEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDiscountActivity extends ActionBarActivity {

    public static final String TAG = LogUtils.makeLogTag(SearchDiscountActivity.class);
    private ImageView back;
    private ImageView cancel;
    private RecyclerView recyclerView;
    private SearchDiscountAdapter searchDiscountAdapter;
    private ArrayList<SearchDiscountEntity> showData;
    private EditText discountSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_discount);
        initView();
        setupRec();
        setListern();
    }

    private void setListern() {
        discountSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // IME_ACTION_UNSPECIFIED comes for example from a plain Enter key. Returning
                // false leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchData();
                }
                return false;
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                discountSearch.setText("");
            }
        });

    }

    private void searchData() {
        String url = getString(R.string.base_url) + getString(R.string.url_list_bond);
        Map<String, String> params = new HashMap<>();
        // A blank or whitespace-only query sends no request and only shows a toast.
        if (CommonUtils.isBlank(discountSearch.getText().toString().trim())) {
            Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
        } else {
            params.put("name", discountSearch.getText().toString().trim());
            // Always called with clear set to true here, so each new search replaces the list
            // instead of appending to it.
            RequestManager.ExtendListener extListener = SearchResponse(true);
            RequestManager.addRequest(new DataRequest(
                    Request.Method.POST,
                    url,
                    params,
                    RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(this, extListener), true),
                    TAG);
        }
    }

    /**
     * The clear flag chooses between replacing the adapter's rows (setData) and appending to them
     * (addData).
     */
    private RequestManager.ExtendListener SearchResponse(final boolean clear) {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                } else {
                    try {
                        if (jObj.optBoolean("success", false)) {
                            JSONArray jArray = jObj.getJSONArray("data");
                            // The early return skips notifyDataSetChanged, so the previous results
                            // stay on screen after a search that finds nothing.
                            if (jArray.length() == 0) {
                                Toast.makeText(SearchDiscountActivity.this, "暂无债券", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            if (clear) {
                                searchDiscountAdapter.setData(jArray);
                            } else {
                                searchDiscountAdapter.addData(jArray);
                            }
                        } else {
                            // A missing or false "success" shows the data-error toast and leaves
                            // the adapter's data untouched.
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                        }
                    } catch (JSONException e) {
                        LogUtils.LOGE(TAG, "", e);

                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.data_error);
                    }
                    // Runs after a replace or append, and also after a failure or parse error, in
                    // which case it just redraws the unchanged data.
                    searchDiscountAdapter.notifyDataSetChanged();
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

    private void setupRec() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void initView() {

        back = (ImageView) findViewById(R.id.back);
        cancel = (ImageView) findViewById(R.id.cancel);
        discountSearch = (EditText) findViewById(R.id.discount_search);
        recyclerView = (RecyclerView) findViewById(R.id.discount_rec);
        // The adapter is attached at creation with no data; rows appear only after the first
        // successful search.
        searchDiscountAdapter = new SearchDiscountAdapter();
        recyclerView.setAdapter(searchDiscountAdapter);
        // TimerTask runs on the Timer's background thread, so the keyboard call is posted back to
        // the UI thread, where view changes must happen.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {  //弹出软键盘的代码
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                });
            }

        }, 200);
    }

    public void showKeyboard() {

        if (discountSearch != null) {
            //设置可获得焦点
            discountSearch.setFocusable(true);
            discountSearch.setFocusableInTouchMode(true);
            //请求获得焦点
            discountSearch.requestFocus();
            //调用系统输入法
            InputMethodManager inputManager = (InputMethodManager) discountSearch
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(discountSearch, 0);
        }

    }


    /**
     * The class set on the result intent does not start anything; setResult only delivers the
     * extras to the activity that started this one. All four values are passed as strings.
     */
    public void finishForResult(String name, String code, String key, String isRight) {
        Intent intent = new Intent();
        intent.setClass(this,DiscountBondActivity.class);
        intent.putExtra("name",name);
        intent.putExtra("code",code);
        intent.putExtra("key",key);
        intent.putExtra("isRight",isRight);
        this.setResult(RESULT_OK, intent);

        finish();
    }
}
