/*
 * Runs sign-up by phone number. The user first requests a verification code, then submits the
 * mobile number, an MD5 of the password, the code and an optional recommendation code. Each
 * request goes through RequestManager with a listener from getExtendListener, whose integer type
 * (0 for the code, 1 for register, 2 for login) picks how the JSON reply and errors are handled.
 * After a successful register, a dialog either logs in right away or returns RESULT_OK to the
 * caller. A successful login saves the user info and moves on to RegisterActivity2. A login from
 * another place goes to IdValidateActivity, whose OK result finishes this screen.
 */
package com.sybero.pbp.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import com.sybero.pbp.utils.CardJudge;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LocationUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.SecurityUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends ActionBarActivity implements
		View.OnClickListener {

	/**
	 * Request code checked in onActivityResult; an OK result for it finishes this screen with
	 * RESULT_OK.
	 */
	private static final int REGISTER = 0;
	private static final int TAKE_PICTURE = 520;
	private static final int CITY = 2;
	/**
	 * Request code for IdValidateActivity, started when login reports the account is signed in
	 * elsewhere.
	 */
	private static final int VALIDATE = 3;
	public static final String TAG = LogUtils.makeLogTag(RegisterActivity.class);

	private EditText mMobile;
	private EditText mPassword;
	private EditText mRecommend;
	private EditText mVerification;
	private TextView mGetVerification;
	private Button mRegister;
	private TextView mPolicy;

	/**
	 * Built once in initCounter, started only after a successful code request, and cancelled in
	 * onDestroy.
	 */
	private CountDownTimer timer;

	private boolean isTimerStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setupActionBar();

		setupUIComponent();

		initCounter();
	}

	private void setupUIComponent() {
		mMobile = (EditText) findViewById(R.id.register_mobile);
		mPassword = (EditText) findViewById(R.id.register_password);
		mRecommend = (EditText) findViewById(R.id.register_recommend);
		mVerification = (EditText) findViewById(R.id.register_verification);
		mGetVerification = (TextView) findViewById(R.id.register_verification_get);
		mPolicy = (TextView) findViewById(R.id.register_policy);
		mRegister = (Button) findViewById(R.id.register);

		// One watcher serves all three fields and rechecks them all on any edit. The register
		// button is enabled only while mobile, password and verification are all non-empty; the
		// recommendation field does not count.
		TextWatcher lenWatcher = getLenthWatcher();
		mMobile.addTextChangedListener(lenWatcher);
		mPassword.addTextChangedListener(lenWatcher);
		mVerification.addTextChangedListener(lenWatcher);

		mGetVerification.setOnClickListener(this);
		mRegister.setOnClickListener(this);
		mPolicy.setOnClickListener(this);
	}

	private TextWatcher getLenthWatcher() {
		return new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mMobile.length() > 0 && mPassword.length() > 0
						&& mVerification.length() > 0) {
					mRegister.setEnabled(true);
				} else {
					mRegister.setEnabled(false);
				}
			}
		};
	}

	private void setupActionBar() {
		// find the toolbar, which is then used as the action bar
		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mActionBarToolbar); // set this toolbar as the
												// ActionBar

		getSupportActionBar().setTitle(getString(R.string.register));
		mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
		mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initCounter() {
		// 120 seconds in total, ticking once per second.
		long countDownTime = 1000 * 120;
		timer = new CountDownTimer(countDownTime, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				mGetVerification.setClickable(false);
				// The label shows whole seconds left, truncated; for example, 59,400 ms left shows
				// "59".
				mGetVerification
						.setText(String.valueOf(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				// This restores the tap, the text and the blue color that were changed when the
				// code request succeeded.
				mGetVerification.setClickable(true);
				mGetVerification
						.setText(getString(R.string.get_verification_again));
				mGetVerification.setTextColor(getResources().getColor(
						R.color.blue));
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register:
			// send the register request; the response decides what to do next

			if (!CardJudge.checkPhone("" + mMobile.getText().toString())) {
				CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.invalid_mobile);
				break;
			}

			// Both bounds are inclusive, so a length equal to MIN_PSWD_LENGTH or MAX_PSWD_LENGTH
			// passes.
			if (mPassword.length() < Constants.MIN_PSWD_LENGTH || mPassword.length() > Constants.MAX_PSWD_LENGTH) {
				CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG,
						R.string.invalid_passward_lenght);
				break;
			}

			// Further taps are blocked until the type 1 reply or error handler makes the button
			// clickable again.
			mRegister.setClickable(false);

			String url = getString(R.string.base_url)
					+ getString(R.string.url_register);
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", mMobile.getText().toString());
			// The server receives only the MD5 digest. The login after registering hashes the
			// field the same way, so both requests carry the same value.
			String password = SecurityUtil.generateMD5(mPassword.getText()
					.toString());
			params.put("password", password);
			params.put("code", mVerification.getText().toString());
			params.put("recommendCode", mRecommend.getText().toString());
			RequestManager.ExtendListener exListener = getExtendListener(1);
			DataRequest dRequest = new DataRequest(Request.Method.POST, url, params,
					RequestManager.getJsonResponseHandler(exListener,
							CommonUtils.ALERT_TYPE.DIALOG),
					RequestManager.getDefaultErrorHandler(this, exListener));

			RequestManager.addRequest(dRequest, TAG);
			break;
		case R.id.register_verification_get:
			// get captchar by mobileNumber
			if (!CardJudge.checkPhone("" + mMobile.getText().toString())) {
				CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.invalid_mobile);
				break;
			}

			// The code request blocks this label until a reply arrives. Success keeps it blocked
			// and starts the timer; failure or a network error unblocks it.
			mGetVerification.setClickable(false);

			url = getString(R.string.base_url)
					+ getString(R.string.url_get_captchar);
			params = new HashMap<String, String>();
			params.put("mobile", mMobile.getText().toString());

			exListener = getExtendListener(0);
			dRequest = new DataRequest(Request.Method.POST, url, params,
					RequestManager.getJsonResponseHandler(exListener,
							CommonUtils.ALERT_TYPE.DIALOG),
					RequestManager.getDefaultErrorHandler(this, exListener));

			RequestManager.addRequest(dRequest, TAG);

			break;
		case R.id.register_policy:
			startActivity(new Intent(this, PolicyActivity.class));
			break;
		}
	}

	/**
	 * Kept so the type 2 success branch can pass the login credentials to saveUserInfor.
	 */
	String uMobile;
	String pswd;

	private void sendLoginRequest(String userMobile, String password) {

		String url = getString(R.string.base_url)
				+ getString(R.string.url_login);
		Map<String, String> params = new HashMap<String, String>();
		uMobile = userMobile;
		pswd = password;
		params.put("mobile", userMobile);
		params.put("password", password);
		params.put("token", CommonUtils.getDeviceId());

		// deviceToken is sent only when a non-blank "regId" is cached in the "cache" preferences.
		String regId = MainApplication.getContext()
				.getSharedPreferences("cache", MODE_PRIVATE).getString("regId", "");
		if (CommonUtils.isNotBlank(regId)) {
			params.put("deviceToken", regId);
		}

		BDLocation loc = LocationUtils.INSTANCE.getUserLoc();
		if (loc != null) {
			// Sent as "longitude,latitude", for example "116.4,39.9", and left out when no
			// location is known.
			params.put("location", loc.getLongitude() + ","
					+ loc.getLatitude());
		}

		RequestManager.ExtendListener exListener = getExtendListener(2);
		LoginRequest loginRequest = new LoginRequest(Request.Method.POST, url, params,
				RequestManager.getJsonResponseHandler(exListener,
						CommonUtils.ALERT_TYPE.DIALOG),
				RequestManager.getDefaultErrorHandler(this, exListener));
		RequestManager.addRequest(loginRequest, TAG);
	}

	/**
	 * onJsonResponse returns true on every path. onJsonArrayResponse returns false. onError
	 * unblocks the control for type 0 or 1 and returns false.
	 */
	private RequestManager.ExtendListener getExtendListener(final int url_type) {
		return new RequestManager.ExtendListener() {

			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				switch (url_type) {
				case 0:
					// Success needs a non-null object whose "success" is true; a missing field
					// counts as failure.
					if (jObj != null && jObj.optBoolean("success", false)) {
						// get captchar data is ok
						mGetVerification.setClickable(false);
						mGetVerification.setTextColor(getResources().getColor(
								R.color.deal_record_symbol_color));
						timer.start();
					} else {
						// some error occured when getting captchar
						mGetVerification.setClickable(true);

						if (jObj == null) {
							CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG,
									R.string.server_error);
							break;
						}

						int errorId = R.string.unknown_error;
						// optInt gives 0 when responseCode is absent, and 0 matches no case, so
						// the alert shows unknown_error. For example, 15 maps to duplicate_user.
						int responseCode = jObj.optInt("responseCode");
						switch (responseCode) {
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
					break;
				case 1:
					if (jObj != null && jObj.optBoolean("success", false)) {
						// Re-enabled on success too, so the user can tap again if the dialog is
						// closed without a choice.
						mRegister.setClickable(true);

						CommonUtils
								.showMyDialog(
										R.string.register_success_mydialog_title,
										R.string.register_success_mydialog_msg,
										R.string.register_success_mydialog_setinfo,
										R.string.register_success_mydialog_skip,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// The first button logs in with the mobile and
												// password as they are in the fields now. The second
												// button returns RESULT_OK without logging in.
												sendLoginRequest(mMobile
														.getText().toString(),
														SecurityUtil
																.generateMD5(mPassword
																		.getText()
																		.toString()));
											}
										},
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();

												// return success to the caller
												Intent result = new Intent();
												setResult(RESULT_OK, result);
												finish();
											}
										});

					} else {
						mRegister.setClickable(true);
						if (jObj == null) {
							CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG,
									R.string.server_error);
							break;
						}

						int errorId = R.string.unknown_error;
						int responseCode = jObj.optInt("responseCode");
						switch (responseCode) {
						case 2:
						case 15:
							errorId = R.string.duplicate_user;
							break;
						case 3:
							errorId = R.string.server_error;
							break;
						case 5:
							errorId = R.string.captcha_exceed_max;
							break;
						case 11:
							errorId = R.string.invalid_captcha;
							break;
						}
						CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
					}
					break;
				case 2:
					if (jObj != null && jObj.optBoolean("success", false)) {
						// resumePush
						MiPushClient.resumePush(MainApplication.currActivity,
								null);

						// saveUserInfor
						CommonUtils.saveUserInfor(uMobile, pswd, jObj);

						// continue with the next registration step
						startActivity(new Intent(RegisterActivity.this,
								RegisterActivity2.class));
						RegisterActivity.this.finish();

					} else {
						// show error dialog
						if (jObj == null) {
							CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG,
									R.string.server_error);
							break;
						}

						int errorId = R.string.unknown_error;
						int responseCode = jObj.optInt("responseCode");
						switch (responseCode) {
						case 1:
							errorId = R.string.user_not_exist;
							break;
						// In this case no alert is shown. IdValidateActivity gets the mobile and
						// hashed password, and its result is handled under VALIDATE in
						// onActivityResult.
						case Constants.ACCOUNT_LOGIN_OTHER_PLACE:
							Intent intent = new Intent(RegisterActivity.this,
									IdValidateActivity.class);
							intent.putExtra("mobile", mMobile.getText()
									.toString());
							intent.putExtra(
									"password",
									SecurityUtil.generateMD5(mPassword
											.getText().toString()));
							RegisterActivity.this.startActivityForResult(
									intent, VALIDATE);
							return true;

						case 19:
							errorId = R.string.accnt_not_validated;
							break;

						case 9:
							errorId = R.string.invalid_password;
							break;

						case 7:
							errorId = R.string.error_data_inconsitency;
							break;

						case 3:
							errorId = R.string.server_error;
							break;

						}

						CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);

					}
					break;
				default:
					break;
				}
				return true;
			}

			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				return false;
			}

			@Override
			public boolean onError(VolleyError error) {
				// Type 2 blocks no control, so a login error needs nothing unblocked here.
				switch (url_type) {
				case 0:
					mGetVerification.setClickable(true);
					break;
				case 1:
					mRegister.setClickable(true);
					break;
				default:
					break;
				}
				return false;
			}
		};
	}

	@Override
	protected void onResume() {
		MainApplication.currActivity = this;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the ticks so they do not update the label after this screen is gone.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MainApplication.currActivity = this;
		// Only OK results act: REGISTER and VALIDATE both finish this screen with RESULT_OK, and
		// other request codes are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REGISTER:
				Intent result = new Intent();
				setResult(RESULT_OK, result);
				finish();
				break;
			case VALIDATE:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;

			}

		}

	}
}
