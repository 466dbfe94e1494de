/*
 * Contact screen: tapping the hotline text opens the dialer with that number, tapping the website
 * text opens that address as an http link, and long-pressing the code image opens a dialog that
 * saves the image. onClick and onLongClick choose their action by view id. The activity sets
 * itself as MainApplication.currActivity in both onCreate and onResume.
 */
package com.sybero.pbp.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.ImageCompressUtil;

public class ContactUsActivity extends ActionBarActivity implements View.OnClickListener, View.OnLongClickListener
{
    private Dialog mDialog;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        MainApplication.currActivity = this;
        setupActionBar();
        findViewById(R.id.hot_line_phone).setOnClickListener(this);
        findViewById(R.id.official_web).setOnClickListener(this);
        findViewById(R.id.weixin_code).setOnLongClickListener(this);
    }

    @Override protected void onResume()
    {
        // Set again so the shared field points here whenever this screen returns to the
        // foreground.
        MainApplication.currActivity = this;
        super.onResume();
    }

    private void setupActionBar()
    {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(getString(R.string.contact_us));
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                ContactUsActivity.this.finish();
            }
        });
    }

    @Override public void onClick(View v)
    {
        Intent toThird = null;
        switch (v.getId())
        {
            case R.id.hot_line_phone:
                // The number comes from the view's displayed text; ACTION_DIAL opens the dialer
                // with it filled in and does not place the call.
                toThird = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((TextView) v).getText().toString()));
                break;
            case R.id.official_web:
                Uri uri = Uri.parse("http://" + ((TextView) v).getText().toString());
                toThird = new Intent(Intent.ACTION_VIEW, uri);
                break;
        }
        // Other view ids leave the intent null, so nothing is started.
        if (toThird != null)
        {
            startActivity(toThird);
        }
    }

    @Override public boolean onLongClick(View v)
    {
        switch (v.getId())
        {
            case R.id.weixin_code:
                showSaveDialog(v);
                break;
        }
        // Returning false leaves the long press unconsumed for the view's other handlers.
        return false;
    }

    private void showSaveDialog(final View view)
    {
        // The dialog is built once and reused; its confirm listener keeps the view passed on the
        // first call.
        if (mDialog == null)
        {
            mDialog = new Dialog(ContactUsActivity.this, R.style.BillDiscountConfirmDialogStyle);
            mDialog.setContentView(R.layout.weixin_code_dialog);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    // The save result arrives through the callback; either way a toast is shown
                    // and then the dialog closes.
                    ImageCompressUtil.savePicture(view, new ImageCompressUtil.OnSaveImgBackListener()
                    {
                        @Override public void onMessageBack(Boolean aBoolean)
                        {
                            if (aBoolean)
                            {
                                CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.save_weixin_img_success);
                            }
                            else
                            {
                                CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.save_weixin_img_fail);
                            }
                            mDialog.dismiss();
                        }
                    }, ContactUsActivity.this);
                }
            });
            mDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    mDialog.dismiss();
                }
            });
        }
        if (mDialog != null)
        {
            mDialog.show();
        }
    }
}
