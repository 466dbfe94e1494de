/*
 * Runs the applicant step of a registration form. It collects the applicant's name, department,
 * role, intermediary choice, landline, mobile, SMS code, invite code and password, and posts them
 * with organisation details read from the launching intent's extras. The watched fields and both
 * spinners call checkValidToSubmit, which enables the register button only when every required
 * length matches. Tapping the code link posts the mobile number and, on success, starts a
 * two-minute countdown shown on that link. Tapping register checks the landline, hashes the
 * password and sends a multipart or plain POST, then finishes with RESULT_OK once the server
 * reports success.
 */
package com.sybero.pbp.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.Constants;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.MultipartRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.SecurityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick switch handles the two password eye icons, the code link, the register button and
 * the policy link.
 */
public class RegisterActivity2OLD_2 extends ActionBarActivity implements View.OnClickListener {

	private EditText    mUserName;
	private EditText    mUserDept;
	private Spinner     mUserRole;
	private Spinner     isIntermediary;
	/**
	 * Area-code part of the applicant landline; validateInput accepts 3 or 4 characters.
	 */
	private EditText    mFixPhone1;
	/**
	 * Main landline number; validateInput accepts 7 or 8 characters.
	 */
	private EditText    mFixPhone2;
	/**
	 * Optional landline extension; it plays no part in enabling the button and is sent only when
	 * non-empty.
	 */
	private EditText    mFixPhone3;
	private EditText    mUserPhone;
	private EditText    mInputCaptcha;
	private EditText    mInviteCode;

	private EditText    mPassword;
	private EditText    mPasswordConfirm;

	private Button      mRegister;

	private ImageView   mShowPassword;
	private ImageView   mShowConfirmPassword;

	private TextView    mGetCaptchar;
	private ScrollView  reScroll;
	/**
	 * Built once in initCounter and started only from the code listener after a successful
	 * response.
	 */
	private CountDownTimer timer;

	/**
	 * Blocks repeated code requests: set on click, cleared on any response or error, set again
	 * while the countdown runs, cleared in onFinish.
	 */
	private boolean isTimerStart;
	/**
	 * Blocks a second registration submit until the first gets a JSON response or an error.
	 */
	private boolean isRequestSent;

	/**
	 * Holds the MD5 hash of the entered password from the last submit, not the plain text.
	 */
	private String password;

	/**
	 * Rebuilt on each submit; holds at most one path, taken from the "img_path" extra.
	 */
	private ArrayList<String> imgPath;

	public static final String TAG = LogUtils.makeLogTag(RegisterActivity2OLD_2.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register2_old_2);
		setupActionBar();
		setupUIComponent();
		// Runs after setupUIComponent because the timer callbacks write to mGetCaptchar.
		initCounter();
	}

	@Override
	protected void onResume() {
		// Records this activity as the application's current one each time it returns to the
		// foreground.
		MainApplication.currActivity = this;
		super.onResume();
	}

	private void setupUIComponent() {
		reScroll = (ScrollView) findViewById(R.id.re_scroll);

		mUserName = (EditText) findViewById(R.id.applicant_name);

		mUserDept = (EditText) findViewById(R.id.applicant_dept);
		mUserRole = (Spinner)  findViewById(R.id.applicant_role_selector);

		isIntermediary = (Spinner) findViewById(R.id.is_intermediary);

		mFixPhone1 = (EditText) findViewById(R.id.fix_phone_1);
		mFixPhone2 = (EditText) findViewById(R.id.fix_phone_2);
		mFixPhone3 = (EditText) findViewById(R.id.fix_phone_3);

		mUserPhone = (EditText) findViewById(R.id.applicant_phone);
		mInputCaptcha = (EditText) findViewById(R.id.input_captcha);
		mInviteCode = (EditText) findViewById(R.id.invite_code);

		mPassword = (EditText) findViewById(R.id.input_password);
		mPasswordConfirm = (EditText) findViewById(R.id.confirm_password);

		mRegister = (Button) findViewById(R.id.register);

		mGetCaptchar = (TextView) findViewById(R.id.get_captcha);

		// One shared watcher re-runs the submit check after any edit in the fields below.
		TextWatcher lenWatcher = getLenthWatcher();

		mUserName.addTextChangedListener(lenWatcher);
		mFixPhone1.addTextChangedListener(lenWatcher);
		mFixPhone2.addTextChangedListener(lenWatcher);
		mUserDept.addTextChangedListener(lenWatcher);
		mUserPhone.addTextChangedListener(lenWatcher);

		mInputCaptcha.addTextChangedListener(lenWatcher);

		// Besides the submit check, this watcher scrolls the form to the bottom and pulls focus
		// back to the password field after each edit.
		mPassword.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable editable) {
				checkValidToSubmit();
				reScroll.fullScroll(View.FOCUS_DOWN);
				mPassword.setFocusable(true);
				mPassword.setFocusableInTouchMode(true);
				mPassword.requestFocus();
				mPassword.findFocus();
			}
		});

		mPasswordConfirm.addTextChangedListener(lenWatcher);

		mGetCaptchar.setOnClickListener(this);
		mRegister.setOnClickListener(this);
		// The policy link opens PolicyActivity through the same onClick switch.
		findViewById(R.id.policy).setOnClickListener(this);

		mUserRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				checkValidToSubmit();
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});
		// Role labels come from applicant_role; at submit the selected position indexes
		// applicant_role_codes, so both arrays must keep the same order and length.
		ArrayAdapter<CharSequence> roleAdapter = ArrayAdapter.createFromResource(this, R.array.applicant_role,
                R.layout.spinner_item);
		mUserRole.setAdapter(roleAdapter);

		isIntermediary.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				checkValidToSubmit();
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});
		// The intermediary position is sent as agencyFlag, one higher than the position.
		ArrayAdapter<CharSequence> intermediaryAdapter = ArrayAdapter.createFromResource(this, R.array.intermediary,
                R.layout.spinner_item);
		isIntermediary.setAdapter(intermediaryAdapter);

		mShowPassword = (ImageView) findViewById(R.id.show_password);
		mShowPassword.setOnClickListener(this);
		mShowConfirmPassword = (ImageView) findViewById(R.id.show_confirm_password);
		mShowConfirmPassword.setOnClickListener(this);
	}

	private void initCounter() {
		// 1000 * 120 = 120000 ms, a two-minute countdown ticking once a second.
		int countDownTime = 1000 * 120;
		timer = new CountDownTimer(countDownTime, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Shows whole seconds left by integer division, e.g. 119500 ms becomes "119".
				mGetCaptchar.setText((millisUntilFinished / 1000) + "");
			}
			@Override
			public void onFinish() {
				// Frees the link for a new request and restores its label and blue colour.
				isTimerStart = false;
				mGetCaptchar.setText(getString(R.string.get_captcha));
				mGetCaptchar.setTextColor(getResources().getColor(R.color.blue));
			}
		};

	}

	private TextWatcher getLenthWatcher() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				checkValidToSubmit();
			}
		};
	}

	private void checkValidToSubmit() {
		// Button is enabled only if name, department, area code and landline are non-empty, a role
		// position exists, the mobile has exactly PHONE_NO_LENGTH characters, both passwords reach
		// MIN_PSWD_LENGTH and match, and the code has exactly CAPTCHA_LENGTH characters.
		if (mUserName.length() > 0 && mUserRole.getSelectedItemPosition() >= 0 &&  mUserDept.length() > 0 &&
			mFixPhone1.length() > 0 && mFixPhone2.length() > 0 && mUserPhone.getText().length() == Constants.PHONE_NO_LENGTH &&
			mPassword.getText().length() >= Constants.MIN_PSWD_LENGTH && mPasswordConfirm.getText().length() >= Constants.MIN_PSWD_LENGTH &&
			mPassword.getText().toString().equals(mPasswordConfirm.getText().toString()) &&
			mInputCaptcha.getText().length() == Constants.CAPTCHA_LENGTH) {
			mRegister.setEnabled(true);
		} else {
			mRegister.setEnabled(false);
		}
	}

	private boolean validateInput() {
		boolean valid = true;
		int errorId = -1;
		// The area-code test runs second, so when both parts are bad its message overwrites the
		// landline one; only a single alert is shown.
		if (mFixPhone2.length() < 7 || mFixPhone2.length() > 8)                 errorId = R.string.invalid_fix_phone;
		if (mFixPhone1.length() < 3 || mFixPhone1.length() > 4)                 errorId = R.string.invalid_area_code;

		if (errorId == -1) {
			valid = true;
		} else {
			// Any failure shows one alert dialog and returns false, which stops the register
			// request.
			CommonUtils.showAlertDialog(errorId);
			valid = false;
		}

		return valid;
	}

	private void setupActionBar() {
		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mActionBarToolbar);

		// The back arrow in the toolbar simply finishes the activity.
		getSupportActionBar().setTitle(getString(R.string.register));
		mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
		mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { finish(); }
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.show_password:
				// Selected state of the eye icon tracks visibility: selected shows plain text in
				// accent colour, unselected masks it in dark grey.
				if (mShowPassword.isSelected()) {
					mShowPassword.setColorFilter(getResources().getColor(R.color.dark_grey ));
					mPassword.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
					mShowPassword.setSelected(false);
					// Resetting the input type moves the cursor, so it is put back at the end of
					// the text.
					mPassword.setSelection(mPassword.length());
				} else {
					mShowPassword.setSelected(true);
					mShowPassword.setColorFilter(getResources().getColor(R.color.theme_accent_1));
					mPassword.setInputType( InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
					mPassword.setSelection(mPassword.length());
				}
				break;
			case R.id.show_confirm_password:
				if (mShowConfirmPassword.isSelected()) {
					mShowConfirmPassword.setSelected(false);
					mShowConfirmPassword.setColorFilter(getResources().getColor(R.color.dark_grey ));
					mPasswordConfirm.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
					mPasswordConfirm.setSelection(mPasswordConfirm.length());
				} else {
					mShowConfirmPassword.setSelected(true);
					mShowConfirmPassword.setColorFilter(getResources().getColor(R.color.theme_accent_1));
					mPasswordConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mPasswordConfirm.setSelection(mPasswordConfirm.length());
				}
				break;
			case R.id.get_captcha:
				// A short mobile number is rejected first, then a password containing Chinese
				// characters, before any code is requested.
				if ( mUserPhone.length() < Constants.PHONE_NO_LENGTH ) {
					CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.invalid_mobile);
				} else if ( CommonUtils.containChinese( mPassword.getText().toString() ) ) {
					CommonUtils.showAlertDialog(R.string.invalid_password_chinese);
				} else {
					// While a request is in flight or the countdown runs, further taps send
					// nothing.
					if (!isTimerStart) {
						isTimerStart = true;
						String url = getString(R.string.base_url) + getString(R.string.url_get_captchar);
						Map<String, String> params = new HashMap<>();
						params.put("mobile", mUserPhone.getText().toString());
						RequestManager.ExtendListener exListener = getCaptcharExtendListener();
						RequestManager.addRequest(
							new DataRequest(
								Request.Method.POST, url, params,
								RequestManager.getJsonResponseHandler(exListener, CommonUtils.ALERT_TYPE.DIALOG),
								RequestManager.getDefaultErrorHandler(this, exListener)
							), TAG
						);
					}
				}
				break;
			case R.id.register:
				// validateInput runs only when no submit is pending, so a second tap during a
				// request shows no alert.
				if (!isRequestSent && validateInput()) {
					isRequestSent = true;
					String url = getString(R.string.base_url) + getString(R.string.url_register);

					Map<String, String> params = new HashMap<>();
					Intent intent = getIntent();
					params.put("mobile",               mUserPhone.getText().toString());
					// Only the MD5 hash of the password is sent and kept in the password field.
					password = SecurityUtil.generateMD5(mPassword.getText().toString());
					params.put("password",             password);
					params.put("code",                 mInputCaptcha.getText().toString());
					// Organisation details are copied from the launching intent; enterpriseName
					// and the applyFixPhone extras are renamed to orgName and orgFixPhone keys
					// here.
					params.put("bankRegisterCity",     intent.getStringExtra("bankRegisterCity"));
					params.put("detailAddress",        intent.getStringExtra("detailAddress"));
					params.put("orgName",              intent.getStringExtra("enterpriseName"));
					params.put("orgFixPhone1",         intent.getStringExtra("applyFixPhone1"));
					params.put("orgFixPhone2",         intent.getStringExtra("applyFixPhone2"));
					if (intent.hasExtra("applyFixPhone3")) {
						params.put("orgFixPhone3",     intent.getStringExtra("applyFixPhone3"));
					}

					params.put("applyUserName",        mUserName.getText().toString());
					params.put("applyDepartMentName",  mUserDept.getText().toString());
					// Role code is looked up by spinner position in applicant_role_codes.
					params.put("applyPost",  getResources().getStringArray(R.array.applicant_role_codes)[mUserRole.getSelectedItemPosition()] );
					params.put("applyFixPhone1",       mFixPhone1.getText().toString());
					params.put("applyFixPhone2",       mFixPhone2.getText().toString());
					if (mFixPhone3.length() > 0) {
						params.put("applyFixPhone3",   mFixPhone3.getText().toString());
					}

					params.put("recommendCode",        mInviteCode.getText().toString());
					// Server flag is the spinner position plus one, e.g. position 0 sends "1".
					params.put("agencyFlag",           "" + (isIntermediary.getSelectedItemPosition()+1 ) );

					imgPath = new ArrayList<>();
					String imagePath = intent.getStringExtra("img_path");
					// A non-blank image path switches to a multipart request with that one file
					// under the "files" part; otherwise a plain form POST is sent.
					if (CommonUtils.isNotBlank(imagePath)) {
						imgPath.add(intent.getStringExtra("img_path"));

						// readFiles only wraps each path in a File object and does not check the
						// file exists.
						MultipartRequest.FileWrapper fileWrapper = new MultipartRequest.FileWrapper("files",readFiles(imgPath));
						List<MultipartRequest.FileWrapper> list = new ArrayList<>();
						list.add(fileWrapper);

						RequestManager.ExtendListener extListener = getRegisterExtendListener();
						MultipartRequest request = new MultipartRequest(
							url,
							RequestManager.getDefaultErrorHandler(this, extListener),
                            RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                            list,
							params,
							false
						);
						RequestManager.addRequest(request, TAG);
					} else {
						RequestManager.ExtendListener exListener = getRegisterExtendListener();
						RequestManager.addRequest(
							new DataRequest(
								Request.Method.POST, url, params,
                                RequestManager.getJsonResponseHandler(exListener, CommonUtils.ALERT_TYPE.DIALOG),
								RequestManager.getDefaultErrorHandler(this, exListener)
							), TAG
						);
					}
				}
				break;
			case R.id.policy:
				startActivity( new Intent(this, PolicyActivity.class) );
			   break;
			default:
				// Do nothing
		} // switch (v.getId())
	}


	private RequestManager.ExtendListener getRegisterExtendListener() {
		return new RequestManager.ExtendListener() {
			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				// Cleared first so the user can resubmit after any server answer, including a
				// failure.
				isRequestSent = false;
				if (jObj != null && jObj.optBoolean("success", false) ) {
					// Success shows an alert whose button returns RESULT_OK with an empty intent
					// and closes this screen.
					CommonUtils.showAlert(R.string.register_success, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent data = new Intent();
							// Activity finished ok, return the data
							setResult(RESULT_OK, data);
							finish();
						}
					});
				} else if (jObj == null){
					CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.server_error);
				} else {
					int errorId = R.string.unknown_error;
					// optInt yields 0 for a missing code, which falls through to unknown_error;
					// codes 2 and 15 both mean the user already exists.
					switch ( jObj.optInt("responseCode") ) {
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
				return true;
			}
			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				return false;
			}
			@Override
			public boolean onError(VolleyError error) {
				// A network error also frees the submit guard so the button works again.
				isRequestSent = false;
				return false;
			}
		};

    }

	private RequestManager.ExtendListener getCaptcharExtendListener() {
		return new RequestManager.ExtendListener() {
    		@Override
    		public boolean onJsonResponse(JSONObject jObj) {
				// Cleared before the check so a failed response unlocks the link; only success
				// sets it again while the countdown runs.
				isTimerStart = false;
    			if (jObj != null && jObj.optBoolean("success", false) ) {
					mGetCaptchar.setTextColor(getResources().getColor(R.color.deal_record_symbol_color) );
					// The link turns to the countdown colour and shows remaining seconds until
					// onFinish restores it.
					timer.start();
					isTimerStart = true;
				} else if (jObj == null){
					CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.server_error);
				} else {
					int errorId = R.string.unknown_error;
					// Unlisted or missing codes, including 0 from optInt, show unknown_error.
					switch ( jObj.optInt("responseCode") ) {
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
    			return true;
    		}
			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				return false;
			}
			@Override
			public boolean onError(VolleyError error) {
				// A network error unlocks the link without starting the countdown.
				isTimerStart = false;
				return false;
			}
		};
	}
	/**
	 * Maps each path to a File in the same order; an empty list gives an empty result.
	 */
	private List<File> readFiles(List<String> fPaths) {
		List<File> files = new ArrayList<>();
		for (String path : fPaths) {
			files.add(new File(path));
		}
		return files;
	}

}
