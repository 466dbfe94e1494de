/*
 * Hosts the app's main screen: a menu bar of four items swaps fragments inside one frame, and a
 * discount area routes the user by cached profile values and the hall fragment's current page. On
 * creation it queues two POST requests through RequestManager. One stores a product-type list in
 * MainApplication. The other may show a promotional pop-up whose click leads to login or to an
 * advertise screen. It then builds the menu, shows the hall fragment, and either shows a first-use
 * dialog or schedules a hall tip. The hallF field is shared by these paths and is assigned only
 * when the hall fragment is created or found by tag, so the hall must be shown before anything
 * reads it.
 */
package com.sybero.pbp.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.listeners.OnAdvertiseClickListener;
import com.sybero.pbp.ui.fragments.HallBaseFragment;
import com.sybero.pbp.ui.fragments.MarketFragment;
import com.sybero.pbp.ui.fragments.NewsMainFragment;
import com.sybero.pbp.ui.fragments.UserCenterFragment;
import com.sybero.pbp.utils.AdsUtil;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LocationUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
    /**
     * Log tag, also passed as the tag for each request this activity queues with RequestManager.
     */
    public static final String TAG = LogUtils.makeLogTag(MainActivity.class);
    /**
     * Menu bar children that have an id, gathered by setupMenuItem; changeMenuItemColor walks this
     * list to mark the tapped one as selected and the rest as not.
     */
    private List<View> menus;
    /**
     * Hall fragment instance, read by the delayed tip, the first-use dialog, the discount area and
     * getHallPage.
     */
    private HallBaseFragment hallF;
    /**
     * Each constant pairs a menu view id with a fragment; the constant's name is also the fragment
     * tag used by changeFrameContent, so renaming a constant changes the tag that existing
     * fragments are looked up by.
     */
    private enum MENU {
        MENU_HALL(R.id.menu_hall), MENU_MARKET(R.id.menu_market), MENU_NEWS(R.id.menu_news), MENU_USER_CENTER(R.id.menu_uc);
        private int rid;
        private MENU(int rid) {
            this.rid = rid;
        }
    }
    /**
     * Time of the last back press that showed the exit toast; starting at -1 makes the first press
     * always take the toast branch.
     */
    private long exitTime = -1;
    /**
     * Built lazily on the first showFullDialog call and reused after that.
     */
    private Dialog mDialog;
    
    
    @Override
    protected void onResume() {
        // Registered on every resume, so MainApplication.currActivity points at this screen
        // whenever it is in front.
        MainApplication.currActivity = this;
        super.onResume();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Queued without waiting; its reply is stored in MainApplication whenever it arrives.
        getlistCftProductType();
        setupMenuItem();
        // Showing the hall first also sets hallF, which the first-use dialog and the delayed tip
        // below depend on.
        changeFrameContent(MENU.MENU_HALL.rid);
        getDialogRes();
        // Any cached value other than the exact string "false", including none, counts as first
        // use.
        if (!"false".equals(CommonUtils.readStringFromCache("isFirstUse"))) {
            showFullDialog();
        }else{
            // The tip shows while the stored counter is 2 or less. The first-use dialog sets the
            // counter to 0. Stored 0 becomes 1, then 2, then 3, so the launch that reads 3 shows
            // no tip: three tips in all. The new value is saved inside the delayed runnable, right
            // after the tip is shown.
            String count = CommonUtils.readStringFromCache("userCount");
            countValue = Integer.parseInt(count);
            if (countValue <= 2) {
                countValue ++;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        hallF.showTip();
                        CommonUtils.saveStringToCache("userCount", countValue+"");
                    }
                }, 2000);
            }  
        }
    }
    
    /**
     * Full-screen dialog that neither back nor an outside tap can close; only its confirm view
     * dismisses it. That click marks first use as done and sets the tip counter to 0, which moves
     * later launches into onCreate's tip branch.
     */
    private void showFullDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.BillDiscountConfirmDialogStyleNoBg);
            mDialog.setContentView(R.layout.dialog_full_screen);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);

            TextView ok = (TextView) mDialog.findViewById(R.id.i_know);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    hallF.EjectSpinner();
                    CommonUtils.saveStringToCache("isFirstUse", "false");
                    CommonUtils.saveStringToCache("userCount", "0");
                }
            });
        }

        if (mDialog != null) {
            mDialog.show();
        }
    }
    
    /**
     * Asks the server for a promotional campaign. On a successful reply that carries both an image
     * path and a detail URL, it stores the URL and any title in the "cache" preferences, then
     * shows the image as a pop-up. onJsonResponse and onError both return true.
     */
    private void getDialogRes() {
        RequestManager.ExtendListener extendListener = new RequestManager.ExtendListener() {
            public boolean onJsonResponse(JSONObject jObj) {
                if (jObj != null && jObj.optBoolean("success", false)) {
                    // Whether tapping the pop-up needs a login first; captured as final so the
                    // click listener can read it.
                    final boolean loginReq = jObj.optBoolean("loginReq");
                    final String imgUrl = jObj.optString("imagePath");
                    final String detailUrl = jObj.optString("urlPath");
                    // Without either path there is nothing to show or open, so the reply is
                    // accepted and otherwise ignored.
                    if (CommonUtils.isBlank(imgUrl) || CommonUtils.isBlank(detailUrl)) {
                        return true;
                    }
                    String detailtitle = jObj.optString("title");

                    // The image path is relative and is joined to the same base URL the request
                    // used.
                    final String url = getString(R.string.base_url) + imgUrl;
                    SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // The detail URL and title go into preferences rather than the intent; the
                    // AdvertiseActivity intents below carry no extras.
                    editor.putString("activityURL", detailUrl);
                    if (CommonUtils.isNotBlank(detailtitle)) {
                        editor.putString("activityTitle", detailtitle);
                    }
                    // commit rather than apply, so the write finishes before the pop-up is shown.
                    editor.commit();
                    AdsUtil.showPop(url, new OnAdvertiseClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (loginReq && !MainApplication.isLogin()) {
                                // Request code 8 ties this to onActivityResult, which opens the
                                // advertise screen only when login returns RESULT_OK.
                                startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), 8);
                            } else {
                                startActivity(new Intent(MainActivity.this, AdvertiseActivity.class));
                            }
                        }
                    });
                }
                return true;
            }

            public boolean onJsonArrayResponse(JSONArray jArray) {
                return false;
            }

            public boolean onError(VolleyError error) {
                return true;
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        // A screen rate of 1.7 or more, e.g. 1.78, selects image type 2; a lower one such as 1.6
        // selects type 3.
        params.put("imageType", UIUtils.getScreenRate(this) >= 1.7 ? "2":"3");
        String uid = CommonUtils.readStringFromCache("userId");
        // userId is sent only when a non-blank one is cached.
        if (CommonUtils.isNotBlank(uid)) {
            params.put("userId", uid);
        }
        params.put("packageName", "pbp");
        String url = getString(R.string.base_url) + getString(R.string.url_activityEffect);
        DataRequest req = new DataRequest(
                Request.Method.POST,
                url,
                params,
                RequestManager.getJsonResponseHandler(extendListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(this, extendListener));
        RequestManager.addRequest(req, TAG);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pressed twice to exit. A press more than 2000 ms after the last toast shows the
        // toast again and consumes the key; a press within 2000 ms finishes the activity and ends
        // the process. Presses at t=0 and t=1500 ms exit. Presses at t=0 and t=2500 ms only toast
        // twice.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, getString(R.string.exit_note), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                result = true;
            } else {
                finish();
                System.exit(0);
            }
        }
        return result;
    }
    
    @Override
    protected void onStop() {
        LocationUtils.INSTANCE.stop(); // 关闭定位服务
        super.onStop();
    }
    
    /**
     * Collects the menu bar's children that have an id and makes each one switch the frame's
     * fragment, then wires the discount area.
     */
    private void setupMenuItem() {
        LinearLayout parent = (LinearLayout) findViewById(R.id.menu);
        menus = new ArrayList<View>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View menu = parent.getChildAt(i);
            if (menu.getId() != View.NO_ID) {
                menus.add(menu);
            }
        }

        for (View each : menus) {
            each.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!v.isSelected()) {
                        changeMenuItemColor(v);
                        changeFrameContent(v.getId());
                    }
                }
            });
        }
        findViewById(R.id.discount_area).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routing depends on two cached values. perfectType "1" with an empty
                        // enterpriseId shows a waiting-for-review dialog that offers a phone call.
                        // Any perfectType other than "1" opens registration. Only perfectType "1"
                        // with a non-empty enterpriseId reaches the page switch below.
                        final SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", MODE_PRIVATE);
                        String perfectType = pref.getString("perfectType", "");
                        String enterpriseId = pref.getString("enterpriseId", "");
                        if (perfectType.equals("1") && enterpriseId.equals("") && !enterpriseId.equals("null")) {
                            CommonUtils.showMyDialog(R.string.wait_for_review, R.string.call_tel_show, R.string.call, R.string.back, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    String phoneNumber = getResources().getString(R.string.call_tel);
                                    Intent intent = new Intent();
                                    // ACTION_CALL places the call directly instead of opening the
                                    // dialer, which needs the CALL_PHONE permission.
                                    intent.setAction("android.intent.action.CALL");
                                    intent.setData(Uri.parse("tel:" + phoneNumber));
                                    startActivity(intent);
                                }

                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            return;

                        } else if (!perfectType.equals("1")){
                            Intent intent = new Intent(MainActivity.this, RegisterActivity2.class);
                            startActivity(intent);
                            return;
                        }
                        // The hall's current page picks the product. Pages 0 to 4 check billApply,
                        // bondApply, fundApply, cftApply and assetsApply in the cached menu JSON.
                        // A true flag opens that product's discount screen; otherwise a toast is
                        // built from error_in. Any other page does nothing.
                        int page = hallF.getNowPage();
                        String format;
                        String message;
                        SharedPreferences sharedPrefer;
                        JSONObject jsonMenu = new JSONObject();
                        sharedPrefer = MainApplication.getContext().getSharedPreferences("cache", MODE_PRIVATE);
                        try {
                            // If the cached menu is missing or not valid JSON, the empty object
                            // from above stays, so every flag reads false and each page shows the
                            // toast.
                            jsonMenu = new JSONObject(sharedPrefer.getString("menu", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        switch (page) {
                            case 0:
                                if (jsonMenu.optBoolean("billApply", false)) {
                                    startActivity(new Intent(MainActivity.this, DiscountActivity.class));
                                } else {
                                    format = getResources().getString(R.string.error_in);
                                    message = String.format(format, "票据");
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 1:
                                if (jsonMenu.optBoolean("bondApply", false)) {
                                    startActivity(new Intent(MainActivity.this, DiscountBondActivity.class));
                                } else {
                                    format = getResources().getString(R.string.error_in);
                                    message = String.format(format, "债券");
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 2:
                                if (jsonMenu.optBoolean("fundApply", false)) {
                                    startActivity(new Intent(MainActivity.this, DiscountCapitalActivity.class));
                                } else {
                                    format = getResources().getString(R.string.error_in);
                                    message = String.format(format, "资金");
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 3:
                                if (jsonMenu.optBoolean("cftApply", false)) {
                                    startActivity(new Intent(MainActivity.this, DiscountFinancesActivity.class));
                                } else {
                                    format = getResources().getString(R.string.error_in);
                                    message = String.format(format, "理财");
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 4:
                                if (jsonMenu.optBoolean("assetsApply", false)) {
                                    startActivity(new Intent(MainActivity.this, DiscountDepositActivity.class));
                                } else {
                                    format = getResources().getString(R.string.error_in);
                                    message = String.format(format, "存款");
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        ((ViewGroup) findViewById(R.id.menu_hall)).getChildAt(0).setSelected(true);
    }
    
    /**
     * Kept as a field so the anonymous Runnable in onCreate can read the incremented counter and
     * save it.
     */
    private int countValue;
    /**
     * Delegates to the hall fragment, so hallF must already be set.
     */
    public int getHallPage() {
        return hallF.getNowPage();
    }
    /**
     * Shows the fragment for the given menu id and hides all others in one transaction. Fragments
     * found by tag are reused, and only a missing target is created. Switching from hall to news
     * hides the hall and adds a news fragment tagged "MENU_NEWS" the first time; later visits only
     * show it, so each fragment keeps its state.
     */
    private void changeFrameContent(int rid) {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentManager.getBackStackEntryCount();
        for (MENU each : MENU.values()) {
            String tag = each.toString();
            Fragment frag = mFragmentManager.findFragmentByTag(tag);
            // Picks up a hall fragment found by tag, e.g. one restored after the system recreates
            // the activity, so hallF points at the live instance.
            if (each == MENU.MENU_HALL && frag != null) {
                hallF = (HallBaseFragment) frag;
            }
            if (each.rid == rid) {
                // A fragment that is found but not added is replaced by a new instance under the
                // same tag.
                if (frag != null && frag.isAdded()) {
                    mFragmentTransaction.show(frag);
                } else {
                    frag = createNewInstance(rid);
                    mFragmentTransaction.add(R.id.frame_content, frag, tag);
                }
            } else {
                if (frag != null) {
                    mFragmentTransaction.hide(frag);
                }
            }
        }
        // commit queues the transaction; it takes effect when the fragment manager next runs its
        // pending transactions on the main thread.
        mFragmentTransaction.commit();
    }
    
    /**
     * Only the hall case also stores the instance in the hallF field. An unknown id returns null.
     */
    private Fragment createNewInstance(int id) {
        Fragment fragment = null;
        switch (id) {
            case R.id.menu_hall:
                this.hallF = new HallBaseFragment();
                fragment = this.hallF;
                break;
            case R.id.menu_market:
                fragment = new MarketFragment();
                break;
            case R.id.menu_news:
                fragment = new NewsMainFragment();
                break;
            case R.id.menu_uc:
                fragment = new UserCenterFragment();
                break;
            default:
                break;
        }

        return fragment;
    }
    
    /**
     * Each menu item is a ViewGroup whose first child carries the selected state and whose second
     * child is the label TextView. The tapped item gets blue and all others get the default menu
     * text colour.
     */
    private void changeMenuItemColor(View v) {
        for (View menu : menus) {
            boolean isSelected = v.getId() == menu.getId();
            int colorId = isSelected ? R.color.blue : R.color.menu_bar_text_color;
            ViewGroup group = ((ViewGroup) menu);
            group.getChildAt(0).setSelected(isSelected);
            ((TextView) group.getChildAt(1)).setTextColor(getResources().getColor(colorId));
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-registered as current before the result is handled, as onResume also does.
        MainApplication.currActivity = this;
        switch (requestCode) {
            case 8:
                // Only a successful return from the login opened by the pop-up click (code 8)
                // continues to the advertise screen; any other result leaves the user here.
                if (resultCode == RESULT_OK) {
                    startActivity(new Intent(MainActivity.this, AdvertiseActivity.class));
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 理财产品类型
     */
    private void getlistCftProductType() {
        // Stores the whole successful reply as a string in MainApplication.listCftProductType; an
        // unsuccessful reply or an error leaves any earlier value in place.
        RequestManager.ExtendListener extendListener = new RequestManager.ExtendListener() {
            public boolean onJsonResponse(JSONObject jObj) {
                if (jObj != null && jObj.optBoolean("success", false)) {
                    MainApplication.listCftProductType = jObj.toString();
                }
                return true;
            }
            public boolean onJsonArrayResponse(JSONArray jArray) {
                return false;
            }
            public boolean onError(VolleyError error) {
                return true;
            }
         };
     // The request is sent with no parameters.
     Map<String, String> params = new HashMap<String, String>();
     String url = getString(R.string.base_url) + getString(R.string.url_list_finances_cft);
     DataRequest req = new DataRequest(
             Request.Method.POST,
             url,
             params,
             RequestManager.getJsonResponseHandler(extendListener, CommonUtils.ALERT_TYPE.TOAST),
             RequestManager.getDefaultErrorHandler(this, extendListener));
     RequestManager.addRequest(req, TAG);
    }
}
