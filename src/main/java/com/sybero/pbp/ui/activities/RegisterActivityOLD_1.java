/*
 * Collects a business's registration details, checks them, and passes them on to the next
 * registration screen. Five required text fields share one length watcher that enables the Next
 * button only when all five are filled. The zone row opens a city picker, and the upload row
 * starts the camera with a file path prepared ahead of time. onActivityResult brings back the city
 * code, the captured photo, or the finished registration. onClick for Next validates the phone
 * fields and forwards everything, including the optional third phone and the photo path, as intent
 * extras.
 */
package com.sybero.pbp.ui.activities;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RegisterActivityOLD_1 extends ActionBarActivity implements View.OnClickListener{
    public static final String TAG = LogUtils.makeLogTag(RegisterActivityOLD_1.class);

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REGISTER = 0;
    private static final int CITY = 2;
    private static final int TAKE_PICTURE = 520;

    private EditText mEnName;
    private EditText mFixPhone1;
    private EditText mFixPhone2;
    private EditText mFixPhone3;
    private EditText mZone;

    /**
     * City code returned by the picker and sent as "bankRegisterCity"; it stays null until a city
     * has been picked.
     */
    private String posCode;
    private EditText mDetailAddress;
    private String posName;
    private Button mNext;
    private LinearLayout upImgLine;
    private TextView hasImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_old_1);
        setupActionBar();
        setupUIComponent();
    }

    private void setupUIComponent() {

        hasImg = (TextView) findViewById(R.id.has_img);
        upImgLine = (LinearLayout) findViewById(R.id.up_img_line);
        mEnName = (EditText) findViewById(R.id.enterprise_name);
        // Registered before the length watcher, so the parenthesis rewrite runs ahead of it on
        // each edit.
        mEnName.addTextChangedListener(new EnterpriseNameTextWatcher());
        mFixPhone1 = (EditText) findViewById(R.id.fix_phone_1);
        mFixPhone2 = (EditText) findViewById(R.id.fix_phone_2);
        mFixPhone3 = (EditText) findViewById(R.id.fix_phone_3);
        mZone = (EditText) findViewById(R.id.zone);
        mDetailAddress = (EditText) findViewById(R.id.detailed_address);

        // One watcher instance is shared by all five required fields; mFixPhone3 is left out
        // because it is optional.
        TextWatcher lenWatcher = getLenthWatcher();
        mEnName.addTextChangedListener(lenWatcher);
        mFixPhone1.addTextChangedListener(lenWatcher);
        mFixPhone2.addTextChangedListener(lenWatcher);
        mZone.addTextChangedListener(lenWatcher);
        mDetailAddress.addTextChangedListener(lenWatcher);

        mNext = (Button) findViewById(R.id.next);
        mNext.setOnClickListener(this);

        findViewById(R.id.zone_line).setOnClickListener(this);
        upImgLine.setOnClickListener(this);
    }

    private TextWatcher getLenthWatcher() {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only checks that each field is non-empty; length rules are applied later by
                // validateInput when Next is tapped.
                if (mEnName.length() > 0 && mFixPhone1.length() > 0 && mFixPhone2.length() > 0 && mZone.length() > 0 && mDetailAddress.length() > 0) {
                    mNext.setEnabled(true);
                } else
                    mNext.setEnabled(false);
            }
        };
    }

    private void setupActionBar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mActionBarToolbar);

        getSupportActionBar().setTitle(getString(R.string.register));

        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);

        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The area-code check runs second, so its message wins when both fail. For example, area code
     * "01" (2 digits) with phone "1234567" (7 digits) shows invalid_area_code. Valid ranges are
     * 3–4 digits for the area code and 7–8 for the number.
     */
    private boolean validateInput() {

        int errorId = -1;

        if (mFixPhone2.length() < 7 || mFixPhone2.length() > 8) {
            errorId = R.string.invalid_fix_phone;
        }
        if (mFixPhone1.length() < 3 || mFixPhone1.length() > 4) {
            errorId = R.string.invalid_area_code;
        }

        if (errorId == -1)
            return true;
        else {
            CommonUtils.showAlertDialog(errorId);
            return false;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.zone_line:
                // The "type" extra of 1 is read by SelectCityActivity; its result comes back under
                // CITY with "position" and "name" extras.
                Intent intent = new Intent(this, SelectCityActivity.class);
                intent.putExtra("type", 1);
                startActivityForResult(intent, CITY);
                break;
            case R.id.up_img_line:
                Intent openCameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // Also stores the absolute file path in cameraPath, because the camera writes to
                // this file and returns no path of its own.
                Uri imageUri = getOutputMediaFileUri();
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                startActivityForResult(openCameraIntent, TAKE_PICTURE);
                break;
            case R.id.next:

                if (validateInput()) {
                    Intent it = new Intent(this, RegisterActivity2.class);

                    it.putExtra("enterpriseName", mEnName.getText().toString());
                    it.putExtra("applyFixPhone1", mFixPhone1.getText().toString());
                    it.putExtra("applyFixPhone2", mFixPhone2.getText().toString());
                    // The third phone extra is added only when something was typed, so the next
                    // screen sees no key instead of an empty string.
                    if (mFixPhone3.getText().length()>0)
                        it.putExtra("applyFixPhone3", mFixPhone3.getText().toString());
                    it.putExtra("bankRegisterCity", posCode);
                    it.putExtra("detailAddress", mDetailAddress.getText()
                            .toString());

                    // The photo path is sent only if a capture succeeded, which is shown by the
                    // label text set in onActivityResult.
                    if (CommonUtils.isNotBlank(cameraRealPath) && "已上传".equals(hasImg.getText().toString())) {
                        it.putExtra("img_path", cameraRealPath);
                    }

                    // Started for a result so that a successful registration further on can close
                    // this screen too, through the REGISTER case.
                    startActivityForResult(it, REGISTER);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // Records this activity in an app-wide static field. It is set again in onActivityResult
        // because that callback runs before onResume when returning from another screen.
        MainApplication.currActivity = this;
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        MainApplication.currActivity = this;

        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case REGISTER:
                    // Passes RESULT_OK back to whoever started this screen, so the whole
                    // registration chain closes once the final step succeeds.
                    Intent rData = new Intent();
                    setResult(Activity.RESULT_OK, rData);
                    finish();
                    break;
                case CITY:

                    // Assumes data is non-null and carries both extras. Setting mZone's text fires
                    // the length watcher, which can enable Next.
                    posCode = data.getStringExtra("position");
                    posName = data.getStringExtra("name");

                    mZone.setText(posName);
                    break;
                case TAKE_PICTURE:
                    if (resultCode == Activity.RESULT_OK) {
                        hasImg.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        hasImg.setText("已上传");
                        // The pending path from getOutputMediaFileUri becomes the confirmed path
                        // only after the camera reports success. A cancelled capture leaves any
                        // earlier confirmed photo in place.
                        cameraRealPath = cameraPath;

                    }

                    break;
            }
        }
    }

    /**
     * Replaces full-width parentheses in the enterprise name with ASCII ones as the user types.
     */
    class EnterpriseNameTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Detached while rewriting, because setText would otherwise call this watcher again
            // from inside itself.
            mEnName.removeTextChangedListener(this);
            String name = s.toString();
            if (name.contains("（")) {
                name = name.replaceAll("（", "(");
            }
            if (name.contains("）")) {
                name = name.replaceAll("）", ")");
            }
            if (!name.equals(s.toString())) {
                mEnName.setText(name);
                // setText resets the cursor, so it is moved to the end to keep typing in place.
                mEnName.setSelection(mEnName.length());
            }

            mEnName.addTextChangedListener(this);
        }
    }

    /**
     * Path of the file most recently handed to the camera; it is set before the capture and may
     * point to a file that was never written.
     */
    private String cameraPath = null;
    private String cameraRealPath;

    /**
     * Builds a file under the public DCIM/Camera directory, named IMG_yyyyMMdd_HHmmss.jpg from the
     * current time, and creates the directory if it is missing. It returns null if the directory
     * cannot be created. Two captures within the same second get the same name.
     */
    protected Uri getOutputMediaFileUri(){
        Uri uri = null;
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
       if (!mediaStorageDir.exists()){
           if (! mediaStorageDir.mkdirs()){
               LogUtils.LOGD(TAG, "failed to create directory");
               return null;
           }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
       File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        cameraPath = mediaFile.getAbsolutePath();
        uri =  Uri.fromFile(mediaFile);
        return uri;
    }
}
