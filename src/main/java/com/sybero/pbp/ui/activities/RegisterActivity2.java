/*
 * Collects a second-step registration profile and submits it. The profile holds the enterprise,
 * name, department, role, fixed phone, city, address, an optional camera photo and an intermediary
 * flag. On success the screen logs in with the mobile and password cached in the "cache"
 * preferences. Text watchers and the role dialog enable the submit button; the city comes back
 * from SelectCityActivity, and the photo from the camera is written to the file that
 * getOutputMediaFileUri names. onClick builds the parameters and sends a multipart or plain POST.
 * The listener of type 1 handles that reply and calls sendLoginRequest, whose reply the listener
 * of type 2 handles. The screen finishes with RESULT_OK after a successful login, after
 * IdValidateActivity returns OK, or when the user picks back in the review dialog. isRequestSent
 * blocks repeat submits between sending and a reply, and uMobile and pswd carry the credentials
 * from the login request to its reply.
 */
package com.sybero.pbp.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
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
import com.sybero.pbp.io.MultipartRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LocationUtils;
import com.sybero.pbp.utils.LogUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity2 extends ActionBarActivity implements View.OnClickListener {

    /**
     * Used both as the log tag and as the tag every request here is queued under in
     * RequestManager.addRequest.
     */
    public static final String TAG = LogUtils.makeLogTag(RegisterActivity2.class);
    //标记拍照状态
    private static final int TAKE_PICTURE = 520;
    /**
     * Set only when the camera returns RESULT_OK. A non-blank value switches submit to a multipart
     * upload with this file.
     */
    private String cameraRealPath;
    private EditText mUserEnterprise, mUserName, mUserDept, mFixPhone1, mFixPhone2, mFixPhone3, mAddress;
    private TextView mUserRole, mCity, isIntermediary;
    private Button mSubmit;
    private TextView mImageUp;
    /**
     * Shared between the role and intermediary dialogs. onClick refills it with the matching
     * string array just before each showChooseDialog call.
     */
    String[] choices;
    //用来记录选中的条目
    int intermediaryIndex = 1, roleIndex = 0;
    /**
     * 是否已经发起增量注册请求
     */
    private boolean isRequestSent;
    /**
     * Request codes for startActivityForResult. They differ from TAKE_PICTURE (520) so
     * onActivityResult can tell the city picker, the camera and IdValidateActivity apart.
     */
    private static final int CITY = 2;
    private static final int VALIDATE = 3;
    private ArrayList<String> imgPath;
    /**
     * Path the camera was told to write to. It is copied to cameraRealPath only on a successful
     * capture, so a cancelled capture leaves the upload off.
     */
    private String cameraPath = null;
    /**
     * Stays empty until a role is picked; submit shows a dialog and stops while it is empty.
     */
    String applyPost = "";
    /**
     * Null until the city picker returns OK; submit refuses to send while it is null. posName is
     * only used for display.
     */
    private String posCode;
    private String posName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        setupActionBar();
        setupUIComponent();
    }


    @Override
    protected void onResume() {
        // The MiPushClient.resumePush call in the login success dialog reads
        // MainApplication.currActivity, so it must point at this screen while it is visible.
        MainApplication.currActivity = this;
        super.onResume();
    }

    private void setupUIComponent() {
        mUserEnterprise = (EditText) findViewById(R.id.info_enterprise);
        mUserName = (EditText) findViewById(R.id.info_user_name);
        mUserDept = (EditText) findViewById(R.id.info_user_dept);
        mUserRole = (TextView) findViewById(R.id.info_user_role);
        mFixPhone1 = (EditText) findViewById(R.id.fix_phone_1);
        mFixPhone2 = (EditText) findViewById(R.id.fix_phone_2);
        mFixPhone3 = (EditText) findViewById(R.id.fix_phone_3);
        mCity = (TextView) findViewById(R.id.info_user_city);
        mAddress = (EditText) findViewById(R.id.info_user_address);
        mImageUp = (TextView) findViewById(R.id.info_user_image_upload);
        isIntermediary = (TextView) findViewById(R.id.info_user_is_intermediary);
        mSubmit = (Button) findViewById(R.id.info_submit);

        // One watcher instance serves every watched field, and any edit reruns checkValidToSubmit.
        // mFixPhone3 is optional and has no watcher; mUserRole is a TextView and is rechecked from
        // the role dialog instead.
        TextWatcher lenWatcher = getLenthWatcher();
        mUserName.addTextChangedListener(lenWatcher);

        mFixPhone1.addTextChangedListener(lenWatcher);
        mFixPhone2.addTextChangedListener(lenWatcher);

        mUserDept.addTextChangedListener(lenWatcher);
        mUserEnterprise.addTextChangedListener(lenWatcher);
        mAddress.addTextChangedListener(lenWatcher);

        mUserRole.setOnClickListener(this);
        mCity.setOnClickListener(this);
        mImageUp.setOnClickListener(this);
        isIntermediary.setOnClickListener(this);
        mSubmit.setOnClickListener(this);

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
                checkValidToSubmit();
            }
        };
    }

    /**
     * Submit is enabled only when name, role text, department, area code, number and address are
     * all non-empty. The enterprise and the extension do not count, and the lengths here are not
     * range-checked; validateInput does that on click.
     */
    private void checkValidToSubmit() {
        if (mUserName.length() > 0 && mUserRole.getText().toString().length() > 0
                && mUserDept.length() > 0 && mFixPhone1.length() > 0 && mFixPhone2.length() > 0 && mAddress.length() > 0) {
            mSubmit.setEnabled(true);
        } else {
            mSubmit.setEnabled(false);
        }
    }

    /**
     * Validate all input fields
     *
     * @return all input are valid
     */
    private boolean validateInput() {
        // The area-code check runs second, so when both parts are wrong its message wins. For
        // example, area code "01" (2 chars) with number "12345" (5 chars) shows invalid_area_code.
        // Valid ranges are 3–4 chars for the area code and 7–8 chars for the number.
        int errorId = -1;
        if (mFixPhone2.length() < 7 || mFixPhone2.length() > 8) {
            errorId = R.string.invalid_fix_phone;
        }
        if (mFixPhone1.length() < 3 || mFixPhone1.length() > 4) {
            errorId = R.string.invalid_area_code;
        }
        if (errorId == -1) {
            return true;
        } else {
            CommonUtils.showAlertDialog(errorId);
            return false;
        }
    }

    private void setupActionBar() {

        // The toolbar acts as the action bar, and its back icon finishes the screen without
        // setting a result.
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(getString(R.string.info_add));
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
            case R.id.info_user_role:
                // The role array must be loaded before showChooseDialog(1), which captures choices
                // when it builds the dialog.
                choices = getResources().getStringArray(R.array.applicant_role);
                showChooseDialog(1);//显示选择框
                break;
            case R.id.info_user_city:
                Intent intent = new Intent(this, SelectCityActivity.class);
                // SelectCityActivity is opened with type 1 and must return "position" and "name"
                // extras, which onActivityResult reads under CITY.
                intent.putExtra("type", 1);
                startActivityForResult(intent, CITY);
                break;

            case R.id.info_user_is_intermediary:
                choices = getResources().getStringArray(R.array.intermediary);
                showChooseDialog(2);//显示选择框
                break;
            case R.id.info_user_image_upload://拍照上传图片
                // EXTRA_OUTPUT makes the camera write the full image to the generated file.
                // getOutputMediaFileUri also records that path in cameraPath, and returns null if
                // the DCIM/Camera folder cannot be created.
                Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imageUri = getOutputMediaFileUri();
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(openCameraIntent, TAKE_PICTURE);
                break;
            case R.id.info_submit:
                // validateInput shows its own dialog on failure. The isRequestSent check drops
                // taps while a register request is still waiting for a reply.
                if (isRequestSent || !validateInput()) {
                    return;
                }
                // The role and city checks run before isRequestSent is set, so a failed check
                // shows a dialog and leaves submit usable.
                if (applyPost.equals("")) {
                    CommonUtils.showAlertDialog("请选择您的职务");
                    return;
                }
                String VERIFY_URL = getString(R.string.base_url) + getString(R.string.url_register_perfect);
                Map<String, String> params = new HashMap<String, String>();
                getIntent();
                if (posCode == null) {
                    CommonUtils.showAlertDialog("请选择地址");
                    return;
                }
                params.put("bankRegisterCity", posCode);
                // Set only after every check has passed. The listener clears it again on any JSON
                // reply or error.
                isRequestSent = true;
                params.put("detailAddress", mAddress.getText().toString());
                params.put("orgName", mUserEnterprise.getText().toString());
                params.put("applyUserName", mUserName.getText().toString());
                params.put("applyDepartMentName", mUserDept.getText().toString());
                params.put("applyPost", applyPost);
                params.put("applyFixPhone1", mFixPhone1.getText().toString());
                params.put("applyFixPhone2", mFixPhone2.getText().toString());
                if (mFixPhone3.length() > 0) {
                    params.put("applyFixPhone3", mFixPhone3.getText().toString());
                }
                // The flag sent is the 1-based index of the intermediary choice. intermediaryIndex
                // starts at 1, so "2" is sent if the user never opens that dialog.
                params.put("agencyFlag", "" + (intermediaryIndex + 1));
                // A fresh list is built on each submit, so at most the one current photo is
                // attached.
                imgPath = new ArrayList<>();
                // A photo is attached only after the camera returned one. Without it the same
                // params go as a plain POST. Errors from the multipart path are shown as a toast
                // and from the plain path as a dialog.
                if (CommonUtils.isNotBlank(cameraRealPath)) {
                    imgPath.add(cameraRealPath);
                    // The photo goes under the multipart part name "files". readFiles wraps each
                    // path as a File without checking that it exists.
                    MultipartRequest.FileWrapper fileWrapper = new MultipartRequest.FileWrapper("files", readFiles(imgPath));
                    List<MultipartRequest.FileWrapper> list = new ArrayList<>();
                    list.add(fileWrapper);
                    RequestManager.ExtendListener extListener = getExtendListener(1);
                    MultipartRequest request = new MultipartRequest(VERIFY_URL, RequestManager.getDefaultErrorHandler(this, extListener), RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST), list, params, false);
                    RequestManager.addRequest(request, TAG);
                } else {
                    RequestManager.ExtendListener exListener = getExtendListener(1);
                    DataRequest request = new DataRequest(Request.Method.POST, VERIFY_URL, params, RequestManager.getJsonResponseHandler(exListener, CommonUtils.ALERT_TYPE.DIALOG), RequestManager.getDefaultErrorHandler(this, exListener));
                    RequestManager.addRequest(request, TAG);
                }
                break;
        }
    }

    String uMobile;
    String pswd;

    /**
     * Keeps the credentials in uMobile and pswd so the LOGIN reply can save them or pass them on
     * to IdValidateActivity. deviceToken is sent only when a non-blank regId is cached. location
     * is longitude first: lon 116.4, lat 39.9 gives "116.4,39.9".
     */
    private void sendLoginRequest(String userMobile, String password) {
        final String LOGIN_URL = getString(R.string.base_url) + getString(R.string.url_login);
        Map<String, String> params = new HashMap<>();
        uMobile = userMobile;
        pswd = password;
        params.put("mobile", userMobile);
        params.put("password", password);
        params.put("token", CommonUtils.getDeviceId());
        String regId = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE).getString("regId", "");
        if (CommonUtils.isNotBlank(regId)) {
            params.put("deviceToken", regId);
        }
        BDLocation loc = LocationUtils.INSTANCE.getUserLoc();
        if (loc != null) {
            params.put("location", loc.getLongitude() + "," + loc.getLatitude());
        }
        RequestManager.ExtendListener exListener = getExtendListener(2);
        LoginRequest loginRequest = new LoginRequest(Request.Method.POST, LOGIN_URL, params,
                RequestManager.getJsonResponseHandler(exListener, CommonUtils.ALERT_TYPE.DIALOG),
                RequestManager.getDefaultErrorHandler(this, exListener));
        RequestManager.addRequest(loginRequest, TAG);
    }

    /**
     * 显示选择对话框
     */
    private void showChooseDialog(final int type) {
        // data is captured from choices, which the caller must fill just before this call.
        // The dialog preselects the last chosen index for that type.
        final String[] data = choices;
        // Preselects the last pick. The role starts at 0, the first item; intermediaryIndex starts
        // at 1, so the second intermediary item is preselected before any choice.
        int checkedIndex = 0;
        if (type == 1) {
            checkedIndex = roleIndex;
        } else {
            checkedIndex = intermediaryIndex;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(data, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == 1) {
                    //职务选择
                    mUserRole.setText("" + data[which]);
                    roleIndex = which;
                    // The role code is "7000" followed by the 1-based index: which 0 gives
                    // "70001", which 2 gives "70003".
                    applyPost = ("7000" + (roleIndex + 1));
                    // mUserRole has no text watcher, so the submit button state is rechecked here
                    // after the role text changes.
                    checkValidToSubmit();
                } else {
                    //是否中介
                    isIntermediary.setText("" + data[which]);
                    // Only stored here. onClick sends it later as agencyFlag, adding 1 to it.
                    intermediaryIndex = which;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the picker, camera or IdValidateActivity, the static current-activity
        // reference is pointed at this screen again.
        MainApplication.currActivity = this;
        // Only OK results are handled. A cancelled city pick keeps the previous posCode, and a
        // cancelled capture keeps the previous cameraRealPath.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CITY:
                    posCode = data.getStringExtra("position");
                    posName = data.getStringExtra("name");
                    mCity.setText(posName);
                    break;

                //拍照
                case TAKE_PICTURE:
                    if (resultCode == RESULT_OK) {
                        mImageUp.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        mImageUp.setText("已上传");
                        // The photo path becomes active only now; cameraPath was set before the
                        // camera ran, whatever the outcome.
                        cameraRealPath = cameraPath;
                    }
                    break;
                case VALIDATE:
                    // IdValidateActivity reported success, so this screen ends with RESULT_OK just
                    // as after a normal login.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    /**
     * Listener types: onClick uses 1 for the register request and sendLoginRequest uses 2 for the
     * login request.
     */
    static final private int PERFECT_INFO = 1;
    static final private int LOGIN = 2;

    /**
     * Builds the reply callback for one request type. onJsonResponse shows its own alerts and
     * returns true, onJsonArrayResponse returns false, and onError only clears isRequestSent and
     * returns false.
     */
    private RequestManager.ExtendListener getExtendListener(final int type) {
        return new RequestManager.ExtendListener() {

            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                switch (type) {
                    case PERFECT_INFO:
                        // Cleared before the reply is examined, so any JSON reply, success or
                        // failure, lets the user submit again.
                        isRequestSent = false;
                        if (jObj != null && jObj.optBoolean("success", false)) {
                            SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // perfectType "1" is committed synchronously before the login request
                            // is sent.
                            editor.putString("perfectType", "1");
                            editor.commit();
                            // The login uses credentials cached under "mobile" and "password", not
                            // anything typed on this screen. Each defaults to an empty string when
                            // missing.
                            uMobile = pref.getString("mobile", "");
                            pswd = pref.getString("password", "");
                            sendLoginRequest(uMobile, pswd);
                        } else if (jObj == null) {
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.server_error);
                        } else {
                            int errorId = R.string.unknown_error;
                            // A reply without responseCode yields 0 from optInt and so shows
                            // unknown_error. Codes 2 and 15 both map to duplicate_user.
                            switch (jObj.optInt("responseCode")) {
                                case 2:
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
                                case 15:
                                    errorId = R.string.duplicate_user;
                                default:
                                    break;
                            }
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
                        }
                        break;
                    case LOGIN:
                        if (jObj != null && jObj.optBoolean("success", false)) {
                            // Stores the credentials that sendLoginRequest kept, together with the
                            // login reply, before the success dialog appears.
                            CommonUtils.saveUserInfor(uMobile, pswd, jObj);
                            CommonUtils.showMyDialog(R.string.register_success_submit_title, R.string.register_success_submit_msg
                                    , R.string.register_success_submit_true
                                    , R.string.register_success_submit_left, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Push is resumed with MainApplication.currActivity,
                                            // which onResume and onActivityResult keep pointing at
                                            // this screen.
                                            MiPushClient.resumePush(MainApplication.currActivity, null);
                                            Intent data = new Intent();
                                            setResult(RESULT_OK, data);
                                            RegisterActivity2.this.finish();
                                        }
                                    }, null);
                        } else if (jObj == null) {
                            CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, R.string.server_error);
                        } else {
                            int errorId = R.string.unknown_error;
                            // Only case 19 clears this, because it shows its own review dialog in
                            // place of the generic alert.
                            boolean isshowError = true;
                            switch (jObj.optInt("responseCode")) {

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
                                // ACCOUNT_LOGIN_OTHER_PLACE opens IdValidateActivity and returns at
                                // once, so the generic error alert below is never shown for it.
                                case Constants.ACCOUNT_LOGIN_OTHER_PLACE:
                                    Intent intent = new Intent(RegisterActivity2.this, IdValidateActivity.class);
                                    intent.putExtra("mobile", uMobile);
                                    intent.putExtra("password", pswd);
                                    startActivityForResult(intent, VALIDATE);
                                    return true;
                                // Account pending review: the call button dials the number from
                                // R.string.call_tel with ACTION_CALL, and the back button finishes
                                // the screen with RESULT_OK.
                                case 19:
                                    isshowError = false;
                                    CommonUtils.showMyDialog(R.string.wait_for_review, R.string.call_tel_show
                                            , R.string.call
                                            , R.string.back, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    String phoneNumber = getResources().getString(R.string.call_tel);
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_CALL);
                                                    intent.setData(Uri.parse("tel:" + phoneNumber));
                                                    startActivity(intent);
                                                }
                                            }, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent data = new Intent();
                                                    setResult(RESULT_OK, data);
                                                    RegisterActivity2.this.finish();
                                                }
                                            });
                                    break;

                            }
                            if (isshowError) {
                                CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
                            }
                        }
                        break;
                }
                // Both request types end here with true; only the ACCOUNT_LOGIN_OTHER_PLACE case
                // returns earlier, also with true.
                return true;
            }

            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                return false;
            }

            @Override
            public boolean onError(VolleyError error) {
                // A network or server error reopens submit; the error handler passed to the
                // request shows the error.
                isRequestSent = false;
                return false;
            }
        };
    }

    /**
     * Maps each path to a File, one to one and in order.
     */
    private List<File> readFiles(List<String> fPaths) {
        List<File> files = new ArrayList<File>();
        for (String path : fPaths) {
            files.add(new File(path));
        }
        return files;
    }

    /**
     * 产生保存拍照图片的uri
     */
    protected Uri getOutputMediaFileUri() {
        Uri result = null;
        // Photos go to the public DCIM/Camera folder, which is created only when missing. If
        // mkdirs fails, the method logs and returns null.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            LogUtils.LOGD(TAG, "failed to create directory");
        } else {
            // The name is IMG_yyyyMMdd_HHmmss.jpg, with one-second precision, so two captures
            // within the same second get the same file name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            // Recorded before the camera starts; onActivityResult copies it to cameraRealPath only
            // when the capture succeeds.
            cameraPath = mediaFile.getAbsolutePath();
            result = Uri.fromFile(mediaFile);
        }
        return result;
    }
}
