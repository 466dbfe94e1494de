/*
 * Resets or changes an account password using a verification code requested for the phone number.
 * The "type" intent extra picks the mode. CHANGE pre-fills and locks the phone field and relabels
 * the title and button; anything else, including the default RESET, leaves it editable. The user
 * first requests a code, and a successful reply starts a two-minute countdown that blocks further
 * requests. The user then submits phone, hashed password and code. Both calls are POSTs through
 * RequestManager whose replies reach the two ExtendListeners here, while one shared TextWatcher
 * enables submit only when all four fields are valid.
 */
package com.sybero.pbp.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.Constants;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.SecurityUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindPasswordActivity extends ActionBarActivity implements View.OnClickListener {

    public static final String TAG = LogUtils.makeLogTag(FindPasswordActivity.class);

    /**
     * Values of the "type" extra; an absent extra is read as RESET.
     */
    public static final int RESET = 0;

    public static final int CHANGE = 1;

    private EditText mPhone;

    private EditText mPassword;

    private EditText mPasswordConfirm;

    private EditText mInputCaptchar;

    private TextView mGetCaptchar;

    private Button mSubmit;

    /**
     * Counts down the wait before another code may be requested. isTimerStart is true from a
     * successful code request until onFinish, and the get_captcha click is ignored meanwhile.
     */
    private CountDownTimer timer;
    private boolean isTimerStart;

    private ImageView mShowPassword;
    private ImageView mShowConfirmPassword;

    /**
     * Hash of the last submitted password, set in onClick just before the reset request is built.
     */
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        MainApplication.currActivity = this;
        // 设置ActionBar
        setupActionBar();
        setupUIComponent();
        initCounter();
    }


    private void setupUIComponent() {
        mPhone = (EditText) findViewById(R.id.phone);
        mPassword = (EditText) findViewById(R.id.password);
        mPasswordConfirm = (EditText) findViewById(R.id.password_confirm);
        mSubmit = (Button) findViewById(R.id.submit);
        mGetCaptchar = (TextView) findViewById(R.id.get_captcha);
        mInputCaptchar = (EditText) findViewById(R.id.input_captcha);

        TextWatcher lenWatcher = getLenthWatcher();
        mPhone.addTextChangedListener(lenWatcher);
        mPassword.addTextChangedListener(lenWatcher);
        mPasswordConfirm.addTextChangedListener(lenWatcher);
        mInputCaptchar.addTextChangedListener(lenWatcher);

        mGetCaptchar.setOnClickListener(this);
        mSubmit.setOnClickListener(this);

        // CHANGE mode: the phone number comes from the "mobile" extra and cannot be edited.
        if (getIntent().getIntExtra("type", RESET) == CHANGE) {
            mPhone.setText(getIntent().getStringExtra("mobile"));
            mPhone.setEnabled(false);
            mSubmit.setText(R.string.change_password);
        }

        mShowPassword = (ImageView) findViewById(R.id.show_password);
        mShowPassword.setOnClickListener(this);

        mShowConfirmPassword = (ImageView) findViewById(R.id.show_confirm_password);
        mShowConfirmPassword.setOnClickListener(this);
    }

    private void initCounter() {
        // Uses 120000 ms with 1000 ms ticks, so the label shows whole seconds left. For example,
        // 45300 ms left shows "45".
        int countDownTime = 60 * 2 * 1000;
        timer = new CountDownTimer(countDownTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mGetCaptchar.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Clears the flag so get_captcha works again, then restores the label text and its
                // blue colour.
                isTimerStart = false;
                mGetCaptchar.setText(getString(R.string.get_captcha));
                mGetCaptchar.setTextColor(getResources().getColor(R.color.blue));
            }
        };
    }

    private TextWatcher getLenthWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks all four fields on any edit, since the same watcher is attached to
                // each. For example, a valid phone and matching passwords with an empty code keep
                // the button disabled; typing one code character enables it.
                if (mPhone.getText().length() == Constants.PHONE_NO_LENGTH
                        && mPassword.getText().length() >= Constants.MIN_PSWD_LENGTH
                        && mPasswordConfirm.getText().length() >= Constants.MIN_PSWD_LENGTH
                        && mPassword.getText().toString().equals(mPasswordConfirm.getText().toString())
                        && mInputCaptchar.getText().length() > 0) {
                    mSubmit.setEnabled(true);
                } else {
                    mSubmit.setEnabled(false);
                }
            }
        };
    }

    private void setupActionBar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        if (getIntent().getIntExtra("type", RESET) == CHANGE) {
            getSupportActionBar().setTitle(getString(R.string.change_password));
        } else {
            getSupportActionBar().setTitle(getString(R.string.reset_password));
        }

        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.closeIme(FindPasswordActivity.this);
                        FindPasswordActivity.this.finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // Submit is clickable only after the watcher's checks pass, so all four fields are
                // filled and the passwords match here.
                String url = getString(R.string.base_url) + getString(R.string.url_reset_password);
                Map<String, String> params = new HashMap<>();
                // The phone number is sent as both userName and mobile.
                params.put("userName", mPhone.getText().toString());
                params.put("mobile", mPhone.getText().toString());
                // Only the SecurityUtil.generateMD5 result goes into the request, never the plain
                // password text.
                password = SecurityUtil.generateMD5(mPassword.getText().toString());
                params.put("password", password);
                params.put("code", mInputCaptchar.getText().toString());
                RequestManager.ExtendListener exListener = getRegisterExtendListener();
                Request request = new DataRequest(Request.Method.POST, url, params,
                        RequestManager.getJsonResponseHandler(exListener, CommonUtils.ALERT_TYPE.DIALOG),
                        RequestManager.getDefaultErrorHandler(this, exListener));
                RequestManager.addRequest(request, TAG);
                break;
            case R.id.show_password:
                // Selected means the password is visible. Each tap flips that state, tints the
                // icon, switches the input type and puts the cursor back at the end of the text.
                if (mShowPassword.isSelected()) {
                    mShowPassword.setColorFilter(getResources().getColor(R.color.dark_grey));
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mShowPassword.setSelected(false);
                    mPassword.setSelection(mPassword.length());
                } else {
                    mShowPassword.setSelected(true);
                    mShowPassword.setColorFilter(getResources().getColor(R.color.theme_accent_1));
                    // Visible uses TYPE_TEXT_VARIATION_VISIBLE_PASSWORD alone; hidden combines
                    // TYPE_CLASS_TEXT with the password variation.
                    mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPassword.setSelection(mPassword.length());
                }
                break;
            case R.id.show_confirm_password:
                // Same toggle for the confirmation field, tracked by its own icon's selected
                // state.
                if (mShowConfirmPassword.isSelected()) {
                    mShowConfirmPassword.setSelected(false);
                    mShowConfirmPassword.setColorFilter(getResources().getColor(R.color.dark_grey));
                    mPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordConfirm.setSelection(mPasswordConfirm.length());
                } else {
                    mShowConfirmPassword.setSelected(true);
                    mShowConfirmPassword.setColorFilter(getResources().getColor(R.color.theme_accent_1));
                    mPasswordConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordConfirm.setSelection(mPasswordConfirm.length());
                }
                break;
            case R.id.get_captcha:
                // While the countdown runs, the tap does nothing.
                if (!isTimerStart) {
                    // A password containing Chinese characters is rejected before any code is
                    // requested. The break leaves the switch without sending anything.
                    if (CommonUtils.containChinese(mPassword.getText().toString())) {
                        CommonUtils.showAlertDialog(R.string.invalid_password_chinese);
                        break;
                    }
                    String getUrl = getString(R.string.base_url) + getString(R.string.url_get_captchar_for_password);
                    Map<String, String> getParams = new HashMap<>();
                    // Only the phone number is sent to request a code.
                    getParams.put("mobile", mPhone.getText().toString());
                    RequestManager.ExtendListener getExListener = getCaptcharExtendListener();
                    Request getRequest = new DataRequest(Request.Method.POST, getUrl, getParams,
                            RequestManager.getJsonResponseHandler(getExListener,
                                    CommonUtils.ALERT_TYPE.DIALOG),
                            RequestManager.getDefaultErrorHandler(this, getExListener));
                    RequestManager.addRequest(getRequest, TAG);
                }
                break;
            default:
                break;
        }
    }


    private RequestManager.ExtendListener getRegisterExtendListener() {
        return (new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // On success, shows a mode-specific message. The activity returns RESULT_OK and
                // closes only when the dialog button is pressed.
                if (jObj != null && jObj.optBoolean("success", false)) {
                    int messageId = R.string.reset_password_success;
                    if (getIntent().getIntExtra("type", RESET) == CHANGE) {
                        messageId = R.string.change_password_success;
                    }
                    CommonUtils.showAlert(messageId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FindPasswordActivity.this.setResult(RESULT_OK);
                            FindPasswordActivity.this.finish();
                        }
                    });
                } else if (jObj == null) {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.server_error);
                } else {
                    int errorId = R.string.unknown_error;
                    // Maps responseCode 3 to server error, 5 to too many wrong codes and 11 to a
                    // wrong code. optInt yields 0 when the field is missing, so a missing or
                    // unlisted code shows unknown_error.
                    switch (jObj.optInt("responseCode")) {
                        // 服务器错误
                        case 3:
                            errorId = R.string.server_error;
                            break;
                        // 验证码错误次数超过上限
                        case 5:
                            errorId = R.string.captcha_exceed_max;
                            break;
                        // 验证码错误
                        case 11:
                            errorId = R.string.invalid_captcha;
                            break;
                        default:
                            break;
                    }
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
                }
                // Returns true for every JSON-object reply, whichever branch ran.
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
        });
    }

    private RequestManager.ExtendListener getCaptcharExtendListener() {
        return (new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // Only a successful reply recolours the label, starts the countdown and sets the
                // flag, so a failed request can be retried at once.
                if (jObj != null && jObj.optBoolean("success", false)) {
                    mGetCaptchar.setTextColor(getResources().getColor(R.color.deal_record_symbol_color));
                    timer.start();
                    isTimerStart = true;
                } else if (jObj == null) {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.server_error);
                } else {
                    int errorId = R.string.unknown_error;
                    // Maps responseCode 1 to user not found, 3 to server error, 4 to an expired
                    // code, 5 to too many attempts, 7 to inconsistent client and server data and
                    // 10 to get_captchar_error. Any other value, including a missing field read as
                    // 0, shows unknown_error.
                    switch (jObj.optInt("responseCode")) {
                        // 用户不存在
                        case 1:
                            errorId = R.string.user_not_exist;
                            break;
                        // 服务器错误
                        case 3:
                            errorId = R.string.server_error;
                            break;
                        // 验证码过期
                        case 4:
                            errorId = R.string.captcha_expired;
                            break;
                        // 验证码错误次数超过上限
                        case 5:
                            errorId = R.string.captcha_exceed_max;
                            break;
                        // 前后台数据不一致
                        case 7:
                            errorId = R.string.error_data_inconsitency;
                            break;
                        case 10:
                            errorId = R.string.get_captchar_error;
                            break;
                        default:
                            break;
                    }
                    // One dialog shows whichever message was chosen; the countdown is not started
                    // on this path.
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
        });
    }
}
