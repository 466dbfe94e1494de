/*
 * Shows a full-screen dialog with a cycling image banner, built from an array of image URLs and
 * three maps keyed by those URLs. The caller sets the array, the maps and the close listener, then
 * shows the dialog. onCreate inflates the layout, places the close button and the two line views,
 * builds one BannerEntities per URL and starts cycling. Tapping a banner opens AdvertiseActivity
 * with that entry's content. Tapping close notifies the listener and cancels the dialog.
 */
package com.sybero.pbp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sybero.pbp.R;
import com.sybero.pbp.listeners.ImageCycleViewListener;
import com.sybero.pbp.ui.activities.AdvertiseActivity;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.model.BannerEntities;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityShowDialog extends Dialog {

    public static final String TAG = LogUtils.makeLogTag(ActivityShowDialog.class);

    public interface OnClickListener {
        void OnClick();
    }

    private HomeLinelayout homeLinelayout;

    private HashMap<String, String> detailPaths;
    private HashMap<String, String> loginReqs;
    private HashMap<String, String> adverName;
    private ArrayList<BannerEntities> infoList = new ArrayList<>();

    private OnClickListener listener;

    private Context context;
    private View view;
    private int width;
    private ImageView ivClose;
    private ImageView ivH;
    private ImageView ivV;

    /**
     * The context is cast to Activity for setOwnerActivity, so it must be one. The width is the
     * box size that changeView centers the close icon and the line views within.
     */
    public ActivityShowDialog(Context context, int width) {
        super(context, R.style.Dialog_Fullscreen);
        setOwnerActivity((Activity) context);
        this.context = context;
        this.width = width;
    }

    private String[] img;

    public void setDetailPaths(HashMap<String, String> detailPaths) {
        this.detailPaths = detailPaths;
    }

    public void setLoginReqs(HashMap<String, String> loginReqs) {
        this.loginReqs = loginReqs;
    }

    public void setAdverName(HashMap<String, String> adverName) {
        this.adverName = adverName;
    }

    /**
     * A null array becomes empty, so initData's loop runs zero times and the placeholder entry is
     * used instead.
     */
    public void setImg(String[] img) {
        this.img = img == null ? new String[0] : img;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initView must set the content view before the banner view can be
        // found, and initData needs homeLinelayout set. Cycling starts after data is loaded,
        // though initData may already have stopped it.
        super.onCreate(savedInstanceState);
        initView();
        homeLinelayout = (HomeLinelayout) findViewById(R.id.ad_view);
        initData();
        homeLinelayout.startImageCycle();
    }

    private void initView() {
        view = LayoutInflater.from(context).inflate(
                R.layout.dialog_activity_show, null);
        setContentView(view);
        changeView();
    }

    public void changeView() {
        ivClose = (ImageView) findViewById(R.id.iv_close);
        ivH = (ImageView) findViewById(R.id.iv_h);
        ivV = (ImageView) findViewById(R.id.iv_v);
        // rightH centers a line of this thickness in the box. For example, width 100 and a 4px
        // line give (100-4)/2 = 48.
        int ivHWide = context.getResources().getDimensionPixelSize(R.dimen.length_2dp);
        int ivCloseWidth = width;
        int rightH = (ivCloseWidth - ivHWide) / 2;
        int ivCloseHeight = context.getResources().getDrawable(R.drawable.iv_close).getIntrinsicHeight();
        // topV centers the close icon vertically in the same box. For example, width 100 and an
        // icon height of 60 give (100-60)/2 = 20.
        int topV = (ivCloseWidth-ivCloseHeight)/2;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivClose.getLayoutParams();
        lp.setMargins(0, topV, 0, 0);
        ivClose.setLayoutParams(lp);

        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) ivH.getLayoutParams();
        lp1.setMargins(0, 0, rightH, 0);
        ivH.setLayoutParams(lp1);

        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) ivV.getLayoutParams();
        lp2.setMargins(0, 0, rightH, 0);
        ivV.setLayoutParams(lp2);

        // The listener is told before the dialog is cancelled.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnClick();
                cancel();
            }
        });

    }

    private void initData() {
        // Every map is looked up with the same URL key, so a URL missing from a map gives a null
        // field. A duplicate URL gives a duplicate banner.
        for (int i = 0; i < img.length; i++) {
            BannerEntities info = new BannerEntities();
            info.setUrl(img[i]);
            info.setContent(detailPaths.get(img[i]));
            info.setLoginReq(loginReqs.get(img[i]));
            info.setTitle(adverName.get(img[i]));
            infoList.add(info);
        }
        // With no images, a single placeholder entry with empty content is shown, and the click
        // check ignores it.
        if(infoList.size() == 0){
            String[] imageUrls = new String[1];
            imageUrls[0] = "drawable://2130837628";
            for (int i = 0; i < imageUrls.length; i++) {
                BannerEntities info = new BannerEntities();
                info.setUrl(imageUrls[i]);
                info.setContent("");
                infoList.add(info);
            }
        }

        homeLinelayout.setImageResources(infoList, mAdCycleViewListener);
        // This tests img, not infoList, so the placeholder case never reaches stopImageCycle.
        if (img.length == 1) {
            homeLinelayout.stopImageCycle();
        }
    }

    ImageCycleViewListener mAdCycleViewListener = new ImageCycleViewListener() {

        @Override
        public void onImageClick(BannerEntities info, int position, View imageView) {
            // Taps open the advertise page only for real entries with non-null, non-empty
            // content. The content is passed as the "url" extra.
            if (!"drawable://2130837628".equals(info.getUrl()) && !TextUtils.isEmpty(info.getContent())) {
                Intent intent = new Intent(context,AdvertiseActivity.class);
                intent.putExtra("url",""+info.getContent());
                intent.putExtra("name",info.getTitle());
                context.startActivity(intent);
            }
        }

        @Override
        public void displayImage(String imageURL, ImageView imageView) {
            ImageLoader.getInstance().displayImage(imageURL, imageView);// 此处使用了ImageLoader对图片进行加载
        }
    };

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel. For example,
     * 3dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
