/*
 * Shows one bond, named and keyed by the "name" and "id" intent extras, across tabbed pages fed by
 * three chained POST requests. getBondDetail posts bondKey to the detail endpoint, and its handler
 * then calls getBondRealList, whose handler calls getInfoList, so each step starts only after the
 * previous response reported success. Each successful response is stored in a static field with
 * JSON nulls turned into empty strings, and the page fragments read it through the static getters.
 * The tabs and ViewPager are built once, after the first successful info response, and only when
 * all three responses are held; later info responses refresh the visible page instead.
 */
package com.sybero.pbp.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.ui.fragments.BondDetailFragment;
import com.sybero.pbp.ui.fragments.BondInfoFragment;
import com.sybero.pbp.ui.fragments.BondRealListFragment;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.adapters.FragmentViewPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BondActivity extends ActionBarActivity {
    public static final String TAG = LogUtils.makeLogTag(BondActivity.class);
    private String bondName;
    private String bondKey;
    /**
     * Static, so the parsed responses outlive this instance and are shared by every BondActivity;
     * each stays null until its request first succeeds, and isJobjEmpty checks all three.
     */
    private static JSONObject detailJobj;
    private static JSONObject listJobj;
    private static JSONObject infoJobj;
    /**
     * Text of field F4 in the first object of the second array under "data" in the detail
     * response.
     */
    private static String dataValuation;
    private ViewGroup mTabs;
    private ViewPager mViewPager;
    private List<Fragment> mFragList;
    private FragmentViewPagerAdapter mViewPageAdapter;
    private TextView tvTitle;
    /**
     * False until the first successful info response; after that, each successful info response
     * refreshes a page rather than building the pager.
     */
    private Boolean infoLoaded=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bond);
        bondName = getIntent().getStringExtra("name");
        bondKey = getIntent().getStringExtra("id");
        initView();
        // Starts the detail, real list and info request chain; mViewPager stays null until the
        // info response arrives and the pager is built.
        getBondDetail();
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(bondName);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Must run before setupViewPager, which hands mFragList to the adapter. One fragment is made
     * per child of header_bar, in child order, with the child index passed as "newsType"; the
     * first child starts selected to match pager item 0.
     */
    private void setupTab() {
        mTabs = (ViewGroup) findViewById(R.id.header_bar);
        final int count = mTabs.getChildCount();

        mFragList = new ArrayList<Fragment>();
        for (int i = 0; i < count; i++) {
            View each = mTabs.getChildAt(i);
            if (i == 0) {
                each.setSelected(true);
            }
            each.setOnClickListener(onClickHeader());

            Fragment frag = getFragment(i);
            Bundle args = new Bundle();
            args.putInt("newsType", i);
            frag.setArguments(args);
            mFragList.add(frag);
        }
    }

    /**
     * Index 0 to 2 maps to the detail, real list and info fragments; any further header child gets
     * a plain Fragment, so its page is blank.
     */
    private Fragment getFragment(int i) {
        Fragment fragment;
        switch (i) {
            case 0:
                fragment = new BondDetailFragment();
                break;
            case 1:
                fragment = new BondRealListFragment();
                break;
            case 2:
                fragment = new BondInfoFragment();
                break;
            default:
                fragment = new Fragment();
                break;
        }
        return fragment;
    }

    private View.OnClickListener onClickHeader() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tabs are matched by view id, so each header child needs a distinct id; with a
                // repeated id every match is selected and the pager moves to the last matching
                // index. A tap on the already-selected tab does nothing.
                if (!v.isSelected()) {
                    int selectPos = 0;
                    int count = mTabs.getChildCount();

                    for (int i = 0; i < count; i++) {
                        View tab = mTabs.getChildAt(i);
                        if (v.getId() == tab.getId()) {
                            tab.setSelected(true);
                            selectPos = i;
                        } else {
                            tab.setSelected(false);
                        }
                    }
                    mViewPager.setCurrentItem(selectPos);
                }
            }
        };
    }

    private void setupViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPageAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), mFragList);
        mViewPager.setAdapter(mViewPageAdapter);
        // With three header tabs, a limit of 3 keeps every page's fragment alive, so switching
        // tabs does not rebuild them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setCurrentItem(0);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the header in step with swipes. When the page change came from a tab tap,
                // that tab is already selected, so this click is a no-op and the two listeners do
                // not loop.
                mTabs.getChildAt(position).performClick();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Public entry of the chain; each call sends a fresh detail request for the same bondKey and,
     * on success, leads on to the list and info requests.
     */
    public void getBondDetail() {
        String url = getString(R.string.base_url) +
                getString(R.string.url_get_bond_detail);
        Map<String, String> params = new HashMap<>();
        params.put("bondKey", bondKey);
        RequestManager.ExtendListener extListener =
                handleGetDetailResponse();
        RequestManager.addRequest(new DataRequest(Request.Method.POST, url,
                params,
                RequestManager.getJsonResponseHandler(
                        extListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(this, extListener),
                false), TAG);
    }

    private RequestManager.ExtendListener handleGetDetailResponse() {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // A null body skips storing and stops the chain here; a body whose "success" is
                // missing or false shows a toast and also stops it.
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                } else if (jObj.optBoolean("success", false)) {
                    try {
                        // Every JSON null value in the response text becomes "", so it reaches
                        // the fragments as an empty string. On JSONException the field keeps its
                        // previous value.
                        detailJobj = new JSONObject(jObj.toString().replaceAll("(?<=[:\\[,])null(?=[,\\]}])", "\"\""));
                        // detailJobj is assigned before this lookup, so if the data[1][0].F4 path
                        // is missing, the new detail is kept while dataValuation keeps its old
                        // value. The chain continues either way.
                        JSONObject obj = jObj.getJSONArray("data").getJSONArray(1).getJSONObject(0);
                        dataValuation = obj.getString("F4");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getBondRealList();
                } else {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST,
                            R.string.data_error);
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

    public void getBondRealList() {
        String url = getString(R.string.base_url) +
                getString(R.string.url_get_bond_real_list);
        Map<String, String> params = new HashMap<>();
        params.put("bondKey", bondKey);
        RequestManager.ExtendListener extListener =
                handleBondRealLisResponse();
        RequestManager.addRequest(new DataRequest(Request.Method.POST, url,
                params,
                RequestManager.getJsonResponseHandler(
                        extListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(this, extListener),
                false), TAG);
    }

    private RequestManager.ExtendListener handleBondRealLisResponse() {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // Unlike the detail and info handlers, every failure path here also calls
                // sendError, so the fragment of the visible page is told through onError.
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                    sendError();
                } else if (jObj.optBoolean("success", false)) {
                    try {
                        // Same rewrite as the detail response. The lookarounds need null right
                        // after ':', '[' or ',' and right before ',', ']' or '}', which the
                        // compact toString output gives; a quoted "null" is left alone, e.g.
                        // {"a":null,"b":"null"} becomes {"a":"","b":"null"}.
                        listJobj = new JSONObject(jObj.toString().replaceAll("(?<=[:\\[,])null(?=[,\\]}])", "\"\""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a successful list response moves on to the info request.
                    getInfoList();
                } else {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST,
                            R.string.data_error);
                    sendError();
                }
                return true;
            }

            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                sendError();
                return false;
            }

            @Override
            public boolean onError(VolleyError error) {
                sendError();
                return false;
            }
        };
    }

    public void getInfoList() {
        String url = getString(R.string.base_url) +
                getString(R.string.url_get_bond_info_list);
        Map<String, String> params = new HashMap<>();
        params.put("bondKey", bondKey);
        RequestManager.ExtendListener extListener =
                handleInfoResponse();
        RequestManager.addRequest(new DataRequest(Request.Method.POST, url,
                params,
                RequestManager.getJsonResponseHandler(
                        extListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(this, extListener),
                false), TAG);
    }

    private RequestManager.ExtendListener handleInfoResponse() {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                if (jObj == null) {
                    LogUtils.LOGD(TAG, "Skip update adapter data!");
                } else if (jObj.optBoolean("success", false)) {
                    try {
                        infoJobj = new JSONObject(jObj.toString().replaceAll("(?<=[:\\[,])null(?=[,\\]}])", "\"\""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // On a repeat chain the pager already exists: page 0 refreshes the detail
                    // fragment, and any other page, including the info page at index 2, refreshes
                    // the real list fragment.
                    if (infoLoaded) {
                        if (mViewPager.getCurrentItem() == 0) {
                            ((BondDetailFragment) mViewPageAdapter.getFragment(0)).onRefreshData();
                        } else {
                            ((BondRealListFragment) mViewPageAdapter.getFragment(1)).onRefreshData();
                        }
                    } else {
                        // Set before the build check below, so from now on every successful info
                        // response takes the refresh branch above.
                        infoLoaded = true;
                        // The pager is built at most once, and only when the detail, list and info
                        // responses are all held.
                        if (mViewPager == null && !isJobjEmpty()) {
                            setupTab();
                            setupViewPager();
                        }
                    }
                } else {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST,
                            R.string.data_error);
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

    /**
     * Does nothing before the pager exists or while the info page at index 2 is shown; otherwise
     * it reports the failure to the fragment of the current page.
     */
    private void sendError() {
        if (mViewPager != null && mViewPager.getCurrentItem() == 0) {
            ((BondDetailFragment) mFragList.get(0)).onError();
        } else if (mViewPager != null && mViewPager.getCurrentItem() == 1) {
            ((BondRealListFragment) mFragList.get(1)).onError();
        }
    }

    public static String getDataValuation() {
        return dataValuation;
    }

    public static JSONObject getListJobj() {
        return listJobj;
    }

    public static JSONObject getDetailJobj() {
        return detailJobj;
    }

    public static JSONObject getInfoJobj() {
        return infoJobj;
    }

    /**
     * True when any one of the three stored responses is still null, and false only when all three
     * are held.
     */
    public static Boolean isJobjEmpty() {
        return detailJobj == null ? true : listJobj == null ? true : infoJobj == null ? true : false;
    }
}
