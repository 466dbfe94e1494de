/*
 * Shows one advertisement bitmap in a progress-style dialog with a cancel button. A bitmap given
 * to setAdvertiseImg before the dialog is created is applied in onCreate. Tapping the image calls
 * the optional listener and then dismisses the dialog, while tapping cancel only dismisses it.
 */
package com.sybero.pbp.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sybero.pbp.R;
import com.sybero.pbp.listeners.OnAdvertiseClickListener;

/**
 * 用户弹出的广告页的Dialog
 */
public class AdvertiseDialog extends ProgressDialog {

    private ImageView mImageView;
    private OnAdvertiseClickListener mOnAdClickListener;
    private Bitmap img;

    public AdvertiseDialog(Context context) {
        super(context);
    }

    public AdvertiseDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);

        findViewById(R.id.dialog_activity_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mImageView = (ImageView) findViewById(R.id.dialog_activity_mian);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional, and the dialog closes after a tap either way.
                if (mOnAdClickListener != null) {
                    mOnAdClickListener.onClick(mImageView);
                }
                dismiss();
            }
        });

        // The bitmap is only applied here, when the views are first built, so setting it later
        // won't change an image already shown.
        if(img != null){
            mImageView.setImageBitmap(img);
        }
    }

    /**
     * 获取广告点击的监听
     */
    public OnAdvertiseClickListener getOnAdClickListener() {
        return mOnAdClickListener;
    }

    /**
     * 设置广告的点击监听
     */
    public void setOnAdClickListener(OnAdvertiseClickListener mOnAdClickListener) {
        this.mOnAdClickListener = mOnAdClickListener;
    }

    /**
     * A null bitmap is ignored and the earlier one is kept.
     */
    public void setAdvertiseImg(Bitmap img){
        if(img != null) {
            this.img = img;
        }
    }

}
