/*
 * Login screen that checks input lengths, hashes the password with MD5 and posts phone, hash and
 * device id to the login endpoint. It also sends the stored push registration id and the last
 * known location when present. The ExtendListener built for each request handles the reply:
 * success saves the user info, resumes push and finishes with RESULT_OK. A
 * login-from-another-place code hands off to IdValidateActivity, and other codes become error
 * dialogs. The login button is made unclickable while a request is in flight, and each listener
 * callback makes it clickable again.
 */
package com.sybero.pbp.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.sybero.pbp.Constants;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.LoginRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.io.RequestManager.ExtendListener;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.CommonUtils.ALERT_TYPE;
import com.sybero.pbp.utils.LocationUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.SecurityUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity implements View.OnClickListener{
    public static final String TAG = LogUtils.makeLogTag(LoginActivity.class);

    private EditText mPhone;
    private EditText mPassword;
    private Button mLogin;
    private ImageView mShowPassword;
    
    /**
     * Request codes for activities started for a result; onActivityResult takes no action for
     * FIND_PSWD.
     */
    private static final int REGISTER = 1;
    private static final int FIND_PSWD =2;
    private static final int VALIDATE = 3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_login);
	MainApplication.currActivity = this;
	setupActionBar();

	mLogin = (Button) findViewById(R.id.login);
	mLogin.setOnClickListener(this);

	findViewById(R.id.register).setOnClickListener(this);
	findViewById(R.id.find_password).setOnClickListener(this);

	mPhone = (EditText) findViewById(R.id.phone);
	mPassword = (EditText) findViewById(R.id.password);
	// Both fields share one rule, so the button state is rechecked whenever either one changes.
	mPhone.addTextChangedListener(getLenthWatcher());
	mPassword.addTextChangedListener(getLenthWatcher());

	mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Done submits only when the phone is non-empty, the password length lies in
		// [MIN_PSWD_LENGTH, MAX_PSWD_LENGTH) and no request is pending (the button is clickable).
		// Done is consumed either way.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
		    if (mPhone.length() > 0 && mPassword.length() >= Constants.MIN_PSWD_LENGTH && mPassword.length() < Constants.MAX_PSWD_LENGTH && mLogin.isClickable()) {
			mLogin.performClick();
		    }
		    handled = true;
		}
		return handled;
	    }
	});
	mShowPassword = (ImageView) findViewById(R.id.show_password);
	mShowPassword.setOnClickListener(this);
    }
	@Override
    protected void onResume() {
		MainApplication.currActivity = this;
		super.onResume();
	}

	private TextWatcher getLenthWatcher() {
	return new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {

		// Only the lower password bound is checked here; the MAX_PSWD_LENGTH bound applies only to
		// the keyboard Done path.
		if (mPhone.length() > 0 && mPassword.length() >= Constants.MIN_PSWD_LENGTH) {
		    mLogin.setEnabled(true);
		} else {
		    mLogin.setEnabled(false);
		}
	    }
	};
    }

    private void setupActionBar() {
	Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
	setSupportActionBar(mActionBarToolbar);
	getSupportActionBar().setTitle(getString(R.string.login));
    	mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
    	mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {

    	    @Override
    	    public void onClick(View v) {
    		finish();
    	    }
    	});
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.show_password:
	    // The icon's selected state records whether the password is visible; each branch flips it,
	    // recolors the icon and switches the input type.
	    if (mShowPassword.isSelected()) {
		mShowPassword.setColorFilter(getResources().getColor(R.color.dark_grey));
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mShowPassword.setSelected(false);
		mPassword.setSelection(mPassword.length());// 保持光标位置
	    } else {
		mShowPassword.setSelected(true);
		mShowPassword.setColorFilter(getResources().getColor(R.color.theme_accent_1));
		mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		mPassword.setSelection(mPassword.length());// 保持光标位置
	    }
	    break;
	case R.id.login:
	    // Blocks further taps until a listener callback re-enables the button, so one tap sends
	    // one request.
	    mLogin.setClickable(false);
	    // The MD5 hash, not the typed text, is sent and later passed on to saveUserInfor and
	    // IdValidateActivity.
	    sendLoginRequest(mPhone.getText().toString(), SecurityUtil.generateMD5(mPassword.getText().toString()));
	    break;
	case R.id.find_password:
	    Intent findPasswordIntent = new Intent(this, FindPasswordActivity.class);
	    startActivityForResult(findPasswordIntent, FIND_PSWD);
	    break;

	case R.id.register:
	    Intent registerIntent = new Intent(this, RegisterActivity.class);
	    startActivityForResult(registerIntent, REGISTER);
	    break;
	}
    }

    private void sendLoginRequest(final String userMobile, final String password) {
	String url = getString(R.string.base_url) + getString(R.string.url_login);
	Map<String, String> params = new HashMap<String, String>();

	params.put("mobile", userMobile);
	params.put("password", password);
	params.put("token", CommonUtils.getDeviceId());
	SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
	// The push registration id is read from the shared "cache" preferences and sent only when
	// non-blank.
	String regId = pref.getString("regId", "");
	if (CommonUtils.isNotBlank(regId)) {
	    params.put("deviceToken", regId);
	}
    //位置
    BDLocation loc = LocationUtils.INSTANCE.getUserLoc();
    // Sent as "longitude,latitude" only when a location is known.
    if (loc != null) {
        params.put("location",loc.getLongitude()+","+loc.getLatitude());
	}

	ExtendListener exListener = getExtendListener(userMobile, password);
	LoginRequest loginRequest = new LoginRequest(Method.POST, url, params,RequestManager.getJsonResponseHandler(
		exListener, CommonUtils.ALERT_TYPE.DIALOG), RequestManager.getDefaultErrorHandler(this,exListener));
	RequestManager.addRequest(loginRequest, TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	// Any return from registration, whatever its result, closes this screen without setting a
	// result.
	case REGISTER:
	    finish();
	    break;
	case VALIDATE:
	    // A successful validation is passed on as this screen's own RESULT_OK.
	    if(resultCode==Activity.RESULT_OK){
		setResult(RESULT_OK);
		finish();
	    }
	    
	}
    }
    private ExtendListener getExtendListener(final String userMobile, final String password) {

	return new ExtendListener() {
	    String uMobile = userMobile;
	    String pswd = password;

	    @Override
	    public boolean onJsonResponse(JSONObject jObj) {
		// Re-enabled first, so that every outcome, including error dialogs, allows another
		// attempt.
		mLogin.setClickable(true);
		if (jObj != null && jObj.optBoolean("success", false)) {
		    MiPushClient.resumePush(MainApplication.currActivity,null);
		    CommonUtils.saveUserInfor(uMobile, pswd, jObj);
		    CommonUtils.closeIme(LoginActivity.this);
		    

		    // LoadingActivity checks for RESULT_OK on request 8 before opening the promotional
		    // page.
		    setResult(Activity.RESULT_OK);
		    finish();
		} else if (jObj == null) {
		    CommonUtils.showAlert(ALERT_TYPE.DIALOG, R.string.server_error);
		    
		}else {
		    int errorId = R.string.unknown_error;
		    boolean isshowError = true;
		    // Maps responseCode to an alert message, and codes not listed fall back to
		    // unknown_error. Example: responseCode 9 shows the invalid_password dialog.
		    switch (jObj.optInt("responseCode")) {
		    // Returns before the alert, so no error is shown; the phone and hashed password go to
		    // IdValidateActivity, whose result comes back as VALIDATE.
		    case Constants.ACCOUNT_LOGIN_OTHER_PLACE:
			Intent intent = new Intent(LoginActivity.this,IdValidateActivity.class);
			intent.putExtra("mobile", uMobile);
			intent.putExtra("password",pswd);
			startActivityForResult(intent, VALIDATE);
			return true;
		    case 1:
			errorId = R.string.user_not_exist;
			break;
		    case 3:
			errorId=R.string.server_error;
			break;
		    case 9:
			errorId = R.string.invalid_password;
			break;
		    case 7:
			errorId = R.string.error_data_inconsitency;
			break;
		    case 19:
			// Code 19 suppresses the generic alert and shows a two-button dialog instead: the
			// first button dials the support number from resources, and the second closes this
			// screen.
			isshowError =false;
			CommonUtils.showMyDialog(R.string.wait_for_review,R.string.call_tel_show, R.string.call, R.string.back, new DialogInterface.OnClickListener() {  
			            @Override  
			            public void onClick(DialogInterface dialog, int which) {  
			                dialog.dismiss();
			                final String phoneNumber = getResources().getString(R.string.call_tel);
					Intent  intent=new Intent();
					intent.setAction(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+phoneNumber));
					startActivity(intent);	
			            }  
			        } , new DialogInterface.OnClickListener() {  
			            @Override  
			            public void onClick(DialogInterface dialog, int which) {   
			                dialog.dismiss();
			                finish();		
			            }
			     });
			break;
		    }
		    if (isshowError) {
		    	CommonUtils.showAlert(ALERT_TYPE.DIALOG, errorId);
			}
		}

		return true;
	    }

	    @Override
	    public boolean onJsonArrayResponse(JSONArray jArray) {
		// Restores the button so the user can try again.
		mLogin.setClickable(true);
		return false;
	    }

	    @Override
	    public boolean onError(VolleyError error) {
		mLogin.setClickable(true);
		return false;
	    }
	};
    }
}
