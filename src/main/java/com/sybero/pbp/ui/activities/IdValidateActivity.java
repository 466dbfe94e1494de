/*
 * Second step of a login: shows the mobile number passed in the intent, lets the user ask the
 * server for a verification code for it, then logs in with that number, the intent's password and
 * the typed code. Tapping the code link posts the mobile number through RequestManager. A
 * successful reply recolours the link and starts a two-minute countdown, which shows the seconds
 * left and restores the link when it ends. The text watcher enables login only when the code has
 * the expected length, and a successful login saves the user and finishes with RESULT_OK. The
 * flags isRequestSent and isTimerStart are shared between the click handler and the reply
 * callbacks, and block a second code request while one is pending or counting down.
 */
package com.sybero.pbp.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.sybero.pbp.Constants;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.LoginRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.io.RequestManager.ExtendListener;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LocationUtils;
import com.sybero.pbp.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdValidateActivity extends ActionBarActivity implements OnClickListener {

	public static final String TAG = LogUtils.makeLogTag(IdValidateActivity.class);
	private String getCaptchaUrl;
	private Button mLogin;
	private TextView mGetCaptcha;
	private EditText mInputCaptcha;
	/**
	 * True from sending a code request until its reply or error arrives.
	 */
	private boolean isRequestSent;
	private CountDownTimer timer;
	/**
	 * True from a successful code reply until the countdown finishes; together with isRequestSent
	 * it blocks new code requests.
	 */
	private boolean isTimerStart;
	private String mobile; 
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_id_validate);
		setupActionBar();
		setupUIComponents();
		initCounter();
		getCaptchaUrl = getString(R.string.base_url) + getString(R.string.url_get_reg_validate_captcha);
	}

	private void setupUIComponents() {
		mobile = getIntent().getStringExtra("mobile");
		password = getIntent().getStringExtra("password");
		((TextView) findViewById(R.id.mobile)).setText(mobile);
		
		mInputCaptcha = (EditText)findViewById(R.id.input_captcha);
		mGetCaptcha = (TextView)findViewById(R.id.get_captcha);
		mGetCaptcha.setOnClickListener(this);
		
		mLogin = (Button)findViewById(R.id.login);
		mLogin.setOnClickListener(this);
		
		mInputCaptcha.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// login is only possible once a full 6-digit captcha is entered
				if (s.length() == Constants.CAPTCHA_LENGTH) {
					mLogin.setEnabled(true);
				} else {
					mLogin.setEnabled(false);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		MainApplication.currActivity = this; 
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so its callbacks stop updating the link once the activity is
		// destroyed.
		timer.cancel();
		super.onDestroy();
	}

	private void initCounter() {
		// 2 × 60 × 1000 = 120000 ms in total, ticking every 1000 ms.
		int countDownTime = 60 * 1000 * 2;
		timer = new CountDownTimer(countDownTime, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division drops the remainder, so 59999 ms left shows as 59.
				mGetCaptcha.setText(String.valueOf(millisUntilFinished / 1000));
			}
			
			@Override
			public void onFinish() {
				// Clearing the flag lets the next tap on the link request a new code.
				isTimerStart = false;
				mGetCaptcha.setText(getString(R.string.get_captcha));
				mGetCaptcha.setTextColor(getResources().getColor(R.color.blue));
			}
		};
	}

	private void setupActionBar() {
	    Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(mActionBarToolbar);
	    getSupportActionBar().setTitle(getString(com.sybero.pbp.R.string.validate_device));
	    mActionBarToolbar.setNavigationIcon(com.sybero.pbp.R.drawable.ic_back);
	    mActionBarToolbar.setNavigationOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		ExtendListener exListener;
		switch(v.getId()){
		case R.id.get_captcha:
			// Ignores taps while a request is pending or the countdown runs, so at most one code
			// request is in flight.
			if (!isRequestSent && !isTimerStart) {
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("mobile", mobile);
				
				exListener = getCaptcharExtendListener();
				
				DataRequest dataReq =
						new DataRequest(Request.Method.POST, getCaptchaUrl, params,
								RequestManager.getJsonResponseHandler(exListener,
										CommonUtils.ALERT_TYPE.DIALOG),
								RequestManager.getDefaultErrorHandler(this,
										exListener));
				RequestManager.addRequest(dataReq, TAG);
				
				// Set after queueing; both reply callbacks clear it again.
				isRequestSent = true;
			}
			break;
		case R.id.login:
			String url = getString(R.string.base_url)
					+ getString(R.string.url_login);
			Map<String, String> params = new HashMap<String, String>();

			params.put("mobile", mobile);
			params.put("password", password);
			params.put("token", CommonUtils.getDeviceId());
			params.put("code", mInputCaptcha.getText().toString());
			
			// regId comes from the "cache" preferences, and the deviceToken field is sent only
			// when it is not blank.
			SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", MODE_PRIVATE);
			String regId = pref.getString("regId", "");
			if (CommonUtils.isNotBlank(regId)) {
				params.put("deviceToken", regId);
			}
			BDLocation loc = LocationUtils.INSTANCE.getUserLoc();
			if (loc != null) {
				// Sent as "longitude,latitude", e.g. "116.4,39.9"; the field is left out when no
				// location is known.
				params.put("location", loc.getLongitude() + "," + loc.getLatitude());	
			}
			
			exListener = getExtendListener(mobile, password);
			
			LoginRequest loginRequest = new LoginRequest(Request.Method.POST, url, params,
									RequestManager.getJsonResponseHandler(exListener, 
										CommonUtils.ALERT_TYPE.DIALOG),
									RequestManager.getDefaultErrorHandler(this, exListener));
			RequestManager.addRequest(loginRequest, TAG);
			break;
		}
	}
	
	private ExtendListener getCaptcharExtendListener() {
		return new ExtendListener() {
			
			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				// Cleared first so any reply, success or failure, allows another request.
				isRequestSent = false;
				if (jObj != null && jObj.optBoolean("success", false)) {
					mGetCaptcha.setTextColor(getResources().getColor(R.color.deal_record_symbol_color));
					// Starting the timer and setting the flag make the link show the countdown and
					// ignore taps until onFinish.
					timer.start();
					isTimerStart = true;
				} else {
					if (jObj == null) {
						CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.server_error);	
					} else {
						int errorId = R.string.unknown_error;
						// optInt yields 0 when responseCode is missing, and 0 or any unlisted code
						// keeps unknown_error; codes 2 and 15 both report a duplicate user.
						switch(jObj.optInt("responseCode")) {
						case 2:
						case 15:
							errorId = R.string.duplicate_user;
							break;
						case 3:
							errorId = R.string.server_error;
							break;
						case 4:
							errorId = R.string.captcha_expired;
							break;
						case 5:
							errorId = R.string.captcha_exceed_max;
							break;
						case 7:
							errorId = R.string.error_data_inconsitency;
							break;
						case 10:
							errorId = R.string.get_captchar_error;
							break;
						}
						CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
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
				// Error replies also reopen the request guard, so a failed network call still lets
				// the user tap again.
				isRequestSent = false;
				return false;
			}
			
		};
	}
	
	private ExtendListener getExtendListener(final String userMobile, final String password) {
		return new ExtendListener() {
			// Captured copies of the credentials, stored together with the server reply on
			// success.
			String uMobile = userMobile;
			String pswd = password;
			
			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				if (jObj != null && jObj.optBoolean("success", false)) {
					CommonUtils.saveUserInfor(uMobile, pswd, jObj);
					CommonUtils.closeIme(IdValidateActivity.this);
					// RESULT_OK tells whichever activity started this one for a result that login
					// succeeded.
					setResult(RESULT_OK);
					finish();
				} else {
					if (jObj == null) {
						CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG,
								R.string.server_error);
					} else {
						int errorId = R.string.unknown_error;
						// Same fallback to unknown_error for 0 or unlisted codes; login codes
						// differ from the code-request ones, e.g. 9 means a wrong password and 11
						// a wrong code.
						switch(jObj.optInt("responseCode")) {
						case 1:
							errorId = R.string.user_not_exist;
							break;
						case 3:
							errorId = R.string.server_error;
							break;
						case 7:
							errorId = R.string.error_data_inconsitency;
							break;
						case 9:
							errorId = R.string.invalid_password;
							break;
						case 11:
							errorId = R.string.captchar_error;
							break;
						}
						CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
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
				return false;
			}
		};
	}
}
