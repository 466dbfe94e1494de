/*
 * Splash screen that runs four start-up tasks side by side: stored auto-login, a version check, a
 * promotional image fetch and a location data version check. When it is time to leave, it opens
 * IntroductionActivity. A counter of outstanding tasks, a minimum-delay message and a maximum-wait
 * timer all feed one Handler, which decides when to leave. Tasks report completion through
 * fireTryToGoEvent, and every exit goes through goToNext, which does nothing unless
 * MainApplication.currActivity is this activity. Version dialogs and the promotional page can hold
 * the screen open by setting skip or cancelling the timer; they leave through listener callbacks
 * or onActivityResult.
 */
package com.sybero.pbp.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.DownLoacService;
import com.sybero.pbp.io.LoginRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.io.RequestManager.ExtendListener;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.UIUtils;
import com.sybero.pbp.utils.VersionManager;
import com.sybero.pbp.utils.VersionManagerListener;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingActivity extends ActionBarActivity implements VersionManagerListener, View.OnClickListener {
    public static final String TAG = LogUtils.makeLogTag(LoadingActivity.class);
    /**
     * Static, so the value from the latest promotional response carries over to later instances;
     * it decides whether tapping the image must first go through login.
     */
    private static boolean needLogin =false;

    /**
     * Upper bound in ms: startNext's timer posts FORCE_GO_NEXT after this long, leaving even if
     * tasks are still pending, unless skip is set.
     */
    private static final int MAX_WAITING_TIME = 4500;
    /**
     * Lower bound: CAN_GO_NEXT is posted this long after onCreate, so the screen stays at least
     * 3000 ms even when all tasks finish sooner.
     */
    private static final int MIN_WAITING_TIME = 3000;

    private Handler handler;
    private VersionManager vm;

    private static final int CAN_GO_NEXT = 0;
    private static final int FORCE_GO_NEXT = 1;
    private static final int TRY_GO_NEXT = 2;

    /**
     * Start-up tasks that have not yet reported; set to 4 in startAsyncTasks and decremented once
     * per TRY_GO_NEXT message.
     */
    private AtomicInteger toHandleTaskNum;
    /**
     * Becomes true once the minimum wait has elapsed.
     */
    private AtomicBoolean readyToGo;
    /**
     * When true, the maximum-wait timer no longer forces navigation; set when the promotional page
     * opens or when a newer version is found.
     */
    private boolean skip;
    /**
     * Together with adImageLoaded, gates the skip button: it appears only once both the auto-login
     * reply and the image have arrived, whichever comes second.
     */
    boolean autoLoginAnswered;
    boolean adImageLoaded;
    private ImageView activityImage;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Set before any task starts so that isActive() is true for the callbacks, which goToNext and
	// fireTryToGoEvent both check.
	MainApplication.currActivity = this;
	// Window features must be requested before super.onCreate and setContentView install the
	// content.
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_loading);

	initView();

	readyToGo = new AtomicBoolean(false);
	handler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
		// Leaving needs both the minimum delay and a zero counter, and whichever arrives last
		// calls goToNext. Example: if all four tasks report by 1 s, the counter is 0 but readyToGo
		// is false, so nothing happens until CAN_GO_NEXT at 3000 ms. If the last task reports at
		// 3.5 s, its TRY_GO_NEXT brings the counter to 0 with readyToGo true and falls through to
		// goToNext.
		switch (msg.what) {
		case CAN_GO_NEXT:
		    readyToGo.set(true);
		    if (toHandleTaskNum.get() == 0) {
			goToNext();
		    }
		    break;
		// Maximum wait reached; leaves regardless of pending tasks unless a version dialog or the
		// promotional page has set skip.
		case FORCE_GO_NEXT:
		    if (!skip) {
			goToNext();
		    }
		    break;
		case TRY_GO_NEXT:
		    if (!(toHandleTaskNum.decrementAndGet() == 0 && readyToGo.get())) {
			break;
		    }
		    // all tasks done and minimum time passed: falls through
		default:
		    goToNext();
		}
	    }
	};
	// The counter is set inside startAsyncTasks before any request is queued, so no report can
	// arrive before it exists.
	startAsyncTasks();
	startNext();

	Message msg = new Message();
	msg.what = CAN_GO_NEXT;
	handler.sendMessageDelayed(msg, MIN_WAITING_TIME);
    }

    @Override
    protected void onResume() {
        MainApplication.currActivity = this;
        if (this.getResources().getString(R.string.base_url).contains("sybero")) {
            MobclickAgent.onResume(this);
        }
        super.onResume();
    }

    private void startNext() {
	// Only onFinish matters; onTick is empty, so the 1000 ms tick interval has no effect.
	timer = new CountDownTimer(MAX_WAITING_TIME, 1000) {

	    @Override
	    public void onTick(long millisUntilFinished) {
	    }

	    @Override
	    public void onFinish() {
		Message msg = new Message();
		msg.what = FORCE_GO_NEXT;
		handler.sendMessage(msg);
	    }
	};
	timer.start();
    }

    private void initView() {
	findViewById(R.id.skip).setOnClickListener(this);
	activityImage = (ImageView) findViewById(R.id.loading_img);
    }

    private void startAsyncTasks() {
	// Matches the four tasks started below, each of which reports through fireTryToGoEvent. While
	// the counter stays above zero, only the maximum-wait timer or the skip button moves on.
	toHandleTaskNum = new AtomicInteger(4);
	autoLogin();
	startVersionCheckTask();
	startActivityCheck();

	checkLoactionData();
    }

    private void checkLoactionData() {
	String url = getString(R.string.base_url)+getString(R.string.url_location_data);
	ExtendListener extendListener = new ExtendListener() {
	    @Override
	    public boolean onJsonResponse(JSONObject jObj) {

		if (jObj != null) {
		    if ("true".equals(jObj.optString("success"))) {
			String cityVersion = jObj.optString("cityVersion");
			String oldVersion = CommonUtils.readStringFromCache("loc_version", "0");
			// Both versions are compared as floats, with "0" when nothing is cached. Example:
			// server "1.2" against cached "1.1" starts DownLoacService with version "1.2"; an
			// equal or lower version downloads nothing.
			if (Float.parseFloat(cityVersion) > Float.parseFloat(oldVersion)) {
			    Intent intent = new Intent(LoadingActivity.this, DownLoacService.class);
			    intent.putExtra("version", cityVersion);
			    startService(intent);
			}
		    }

		} 

		// Reported whether or not a download was started, so the download service runs
		// independently of this screen.
		fireTryToGoEvent();
		return true;
	    }

	    @Override
	    public boolean onJsonArrayResponse(JSONArray jArray) {
		return false;
	    }

	    @Override
	    public boolean onError(VolleyError error) {
		// A failed request still counts as a finished task.
		fireTryToGoEvent();
		return true;
	    }
	};
	Map<String, String> params = new HashMap<String, String>();
	DataRequest request = new DataRequest(Method.POST, url,params,RequestManager.getJsonResponseHandler(extendListener,
		CommonUtils.ALERT_TYPE.TOAST), RequestManager.getDefaultErrorHandler(this,extendListener));
	RequestManager.addRequest(request, TAG);

    }

    /**
     * 广告页
     */
    private void startActivityCheck() {
	ExtendListener eListener = new ExtendListener() {
	    @Override
	    public boolean onJsonResponse(JSONObject jObj) {
		if (jObj != null) {
		    final boolean success = jObj.optBoolean("success", false);
		    if (success) {
			// 显示图片
			String imgPath = jObj.optString("imagePath");

			// A blank imagePath counts as finished at once, and no image is shown.
			if (CommonUtils.isBlank(imgPath)) {
			    fireTryToGoEvent();
			    return true;
			}
			final String detailUrl = jObj.optString("urlPath");
			// Link and title go to the shared "cache" preferences only when non-blank, so a
			// response without them keeps earlier values.
			SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache",
				Context.MODE_PRIVATE);
			Editor editor = pref.edit();
			if (CommonUtils.isNotBlank(detailUrl))
			   editor.putString("activityURL", detailUrl);
			String detailtitle =jObj.optString("title");
			if (CommonUtils.isNotBlank(detailtitle)) {
			    editor.putString("activityTitle", detailtitle);
			}
			editor.commit();
			needLogin = jObj.optBoolean("loginReq",false);
			// imagePath is relative to the base URL.
			String url = getString(R.string.base_url) + jObj.optString("imagePath");
			ImageLoader.getInstance().displayImage(url, (ImageView) findViewById(R.id.loading_img),
				new ImageLoadingListener() {

				    @Override
				    public void onLoadingStarted(String imageUri, View view) {

				    }

				    @Override
				    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				    }

				    @Override
				    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					// The image can arrive after this activity has moved on; the isActive check
					// keeps a screen that is no longer current from touching its views.
					if (isActive()) {
					    adImageLoaded = true;
					    if (autoLoginAnswered && adImageLoaded) {
						findViewById(R.id.skip).setVisibility(View.VISIBLE);
					    }

					    activityImage.setVisibility(View.VISIBLE);
					    // The image is tappable only when a link was supplied.
					    if (!CommonUtils.isBlank(detailUrl) ) {
						    activityImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
                                // Request code 8 returns to onActivityResult, which opens the
                                // promotional page after a successful login and moves on
                                // otherwise.
                                if (needLogin && !MainApplication.isLogin()) {
                                    startActivityForResult(new Intent(LoadingActivity.this,LoginActivity.class), 8);
                                }else {
                                    // skip keeps the maximum-wait timer from pulling the user away
                                    // while the promotional page (request 9) is open.
                                    skip = true;
                                    Intent intent = new Intent(LoadingActivity.this, AdvertiseActivity.class);
                                    startActivityForResult(intent,9);
                                }
							}
						    });
						}
					} 
				    }

				    @Override
				    public void onLoadingCancelled(String imageUri, View view) {
				    }
				});


		    }
		}
		return true;
	    }

	    @Override
	    public boolean onJsonArrayResponse(JSONArray jArray) {
		return false;
	    }

	    @Override
	    public boolean onError(VolleyError error) {
		fireTryToGoEvent();
		return true;
	    }
	};

	Map<String, String> params = new HashMap<String, String>();
	// Screens with an aspect ratio of at least 1.7 ask for image type "2", all others for "3".
	boolean highRateModel = (UIUtils.getScreenRate(this)) >= 1.7 ? true : false;
	params.put("imageType", highRateModel ? "2" : "3");
	params.put("packageName","pbp");
	String url = getString(R.string.base_url) + getString(R.string.url_activityIndex);
	DataRequest request = new DataRequest(Method.POST, url, params, RequestManager.getJsonResponseHandler(eListener,
		CommonUtils.ALERT_TYPE.TOAST), RequestManager.getDefaultErrorHandler(this,eListener));
	RequestManager.addRequest(request, TAG);
    }

    private void startVersionCheckTask() {

	// The result arrives through this class's VersionManagerListener callbacks.
	vm = new VersionManager(this, false, this, true);
	vm.checkVersion();
    }

    private void autoLogin() {
	SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
	String username = pref.getString("mobile", "");
	String password = pref.getString("password", "");

	// Both stored credentials must be non-empty; otherwise the task reports as finished without
	// sending a request.
	if (username.length() != 0 && password.length() != 0) {

	    Map<String, String> params = new HashMap<String, String>();
	    params.put("mobile", username);
	    params.put("password", password);
	    params.put("token", CommonUtils.getDeviceId());
	    String url = getString(R.string.base_url) + getString(R.string.url_login);
	    ExtendListener extendListener = getAutoLoginExtendListener(username, password);
	    LoginRequest request = new LoginRequest(Method.POST, url,params,RequestManager.getJsonResponseHandler(extendListener, CommonUtils.ALERT_TYPE.TOAST),
		    RequestManager.getDefaultErrorHandler(this,extendListener));
	    RequestManager.addRequest(request, TAG);
	} else {
	    fireTryToGoEvent();
	}
    }
    private boolean isActive(){
	// True only while MainApplication.currActivity is this instance; LoginActivity sets that field
	// to itself, and onActivityResult sets it back here.
	return MainApplication.currActivity.equals(this);
    }

    private ExtendListener getAutoLoginExtendListener(final String mobile, final String password) {
	return new ExtendListener() {

	    @Override
	    public boolean onJsonResponse(JSONObject jObj) {

		// Records that the reply arrived, for the skip-button gate shared with the image callback.
		autoLoginAnswered = true;
		if (autoLoginAnswered && adImageLoaded) {
		    findViewById(R.id.skip).setVisibility(View.VISIBLE);
		}

		// Push delivery resumes on a successful login and pauses otherwise; in both cases the task
		// reports finished.
		if (jObj != null && jObj.optBoolean("success", false)) {
			MiPushClient.resumePush(MainApplication.currActivity,null);
		    CommonUtils.saveUserInfor(mobile, password, jObj);
		    setResult(Activity.RESULT_OK);
		    fireTryToGoEvent();
		} else {
		    MiPushClient.pausePush(MainApplication.currActivity,null);
		    fireTryToGoEvent();
		}
		return true;
	    }

	    @Override
	    public boolean onJsonArrayResponse(JSONArray jArray) {
		return false;
	    }

	    @Override
	    public boolean onError(VolleyError error) {
            // A network failure also pauses push and counts the task as finished.
            MiPushClient.pausePush(MainApplication.currActivity,null);
		fireTryToGoEvent();
		return false;
	    }
	};

    }

    private void fireTryToGoEvent() {
	// Nothing is sent once this activity is no longer current, or after onDestroy has cleared the
	// handler.
	if (isActive()) {
	    Message msg = new Message();
	    msg.what = TRY_GO_NEXT;
	    if (handler != null) {
		handler.sendMessage(msg);
	    }
	}
    }

    private void goToNext() {
	// The guard keeps late callbacks and timers from opening IntroductionActivity while another
	// activity is in front.
	if (isActive()) {
	    Intent intent;
		intent = new Intent(this, IntroductionActivity.class);
	    startActivity(intent);
	    finish();
	}
    }

    @Override
    public void onVersionFound(boolean isNewer, boolean forceUpdate) {
	// skip becomes true whenever any update is offered, so the maximum-wait timer will not leave
	// from behind the dialog.
	skip = isNewer | forceUpdate;
	// Forced and optional updates stop the timer and wait on their dialog, and the listener
	// callbacks below then move on. With no newer version, the task simply reports finished.
	if (forceUpdate) {
	    if (timer != null) {
		timer.cancel();
	    }
	    vm.displayForceUpdateDialog();
	} else if (isNewer) {
	    if (timer != null) {
		timer.cancel();
	    }
	    vm.displayConfirmDialog();
	} else {
	    fireTryToGoEvent();
	}
    }

    @Override
    public boolean onCheckVersionError() {
	// A failed check counts as finished.
	fireTryToGoEvent();
	return true;
    }

    @Override
    public void onCancelUpdate() {
	// Cancelling, an update error and the start of a background download all leave at once,
	// without waiting on the task counter.
	goToNext();
    }

    @Override
    public void onUpdateError() {
	goToNext();
    }

    @Override
    public void onAsyncDownloadStart() {
	goToNext();
    }

    @Override
    public void finish() {
	// The fade animation applies to every finish, including those made by goToNext.
	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	super.finish();
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.skip:
	    // The skip button leaves at once without waiting for pending tasks; the timer is cancelled
	    // so it cannot fire afterwards.
	    if (timer != null) {
		timer.cancel();
	    }
	    goToNext();
	    break;
	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Restores this activity as current so that isActive, and therefore goToNext, work again
        // after the launched activity returns.
        MainApplication.currActivity = this;
    	switch (requestCode) {
    	// 9 is the promotional page; 8 is the login started from the image.
    	case 9:
    		goToNext();
    		break;
    	case 8:
    	    if (resultCode==Activity.RESULT_OK) {
    		startActivityForResult(new Intent(this,AdvertiseActivity.class), 9);
    	    }else {
    		goToNext();
    	    }
    	    break;

    	default:
    	    break;
    	}
    }

    @Override
    protected void onDestroy() {
	if (timer != null) {
	    timer.cancel();
	}
	// Drops pending CAN_GO_NEXT and FORCE_GO_NEXT messages; clearing the handler makes later
	// fireTryToGoEvent calls do nothing.
	handler.removeCallbacksAndMessages(null);
	handler = null;
	super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (this.getResources().getString(R.string.base_url).contains("sybero")) {
            MobclickAgent.onPause(this);
        }
        super.onPause();
    }
}
