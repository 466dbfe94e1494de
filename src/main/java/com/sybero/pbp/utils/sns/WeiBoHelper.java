/*
 * Shares a web page link to Weibo through the Weibo share SDK. The constructor creates and
 * registers the API object and records once whether the Weibo app is installed. sendMsg picks a
 * multi-message or single-message request from that flag and the app's supported API level, and
 * both build the same page object in getPage. Without the app, the multi-message request is sent
 * with auth info and a stored access token, and AuthListener saves a valid token. Share results
 * come back through handleResponse into onResponse, which shows a toast for each known result
 * code.
 */
package com.sybero.pbp.utils.sns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sybero.pbp.R;
import com.sybero.pbp.utils.AccessTokenKeeper;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

/**
 * 微博分享
 * 
 */
public class WeiBoHelper implements IWeiboHandler.Response {
	/** 微博微博分享接口实例 */
	private IWeiboShareAPI mWeiboShareAPI = null;

	private static final String WB_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://www.app.example";
	/**
	 * Comma-separated permission list used when AuthInfo is built for the no-app path.
	 */
	private static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";

	/** 认证后的AccessToken */
	private Oauth2AccessToken mAccessToken;
	/** 授权信息 */
	private AuthInfo mAuthInfo;
	
	private Activity activity;
	/**
	 * Read once in the constructor, so this instance does not notice the app being installed or
	 * removed later.
	 */
	private boolean isWeiboInstalled;
	
	public WeiBoHelper(Activity activity) {
		this.activity = activity;
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, WB_KEY);
		isWeiboInstalled = mWeiboShareAPI.isWeiboAppInstalled();
		mWeiboShareAPI.registerApp();
	}
	
	/**
	 * Acts only when the activity is being recreated (non-null saved state), passing the
	 * activity's current intent to the SDK.
	 */
	public void handleResponse(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(activity.getIntent(), this);
		}
	}
	
	public void handleResponse(Intent intent) {
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}
	
	public void sendMsg(String title, String description, String url) {
		// 分享网页
		if (isWeiboInstalled) {
			if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
				int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();
				// Apps reporting a support level of 10351 or higher get the multi-message request,
				// and lower ones the single-message request.
				if (supportApi >= 10351) {
					sendMultiMessage(title, description, url);
				} else {
					sendSingleMessage(title, description, url);
				}
			} else {
				Toast.makeText(activity, R.string.weibosdk_demo_not_support_api_hint, Toast.LENGTH_SHORT).show();
			}
		} else {
			// With no app installed the multi-message path is used, which then takes its auth
			// branch.
			sendMultiMessage(title, description, url);
		}
	}
	
	private void sendSingleMessage(String title, String description, String url) {

		// 1. 初始化微博的分享消息
		WeiboMessage weiboMessage = new WeiboMessage();
		
		weiboMessage.mediaObject = getPage(title, url, description);

		// 2. 初始化从第三方到微博的消息请求
		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		mWeiboShareAPI.sendRequest(activity, request);
	}

	/**
	 * Each call gets a fresh GUID as identify and decodes the launcher icon again for the
	 * thumbnail.
	 */
	private WebpageObject getPage(String title, String url, String description) {
		
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = title;
		mediaObject.description = description;
		
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
		mediaObject.setThumbImage(bitmap);
		mediaObject.actionUrl = url;
		
		return mediaObject;
	}

	private void sendMultiMessage(String title, String description, String url) {
		
		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		
		weiboMessage.mediaObject = getPage(title, url, description);

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		if (isWeiboInstalled) {
	        mWeiboShareAPI.sendRequest(activity, request); 
		} else {
			// AuthInfo and the token are created lazily and kept in fields. The token is read from
			// AccessTokenKeeper on first use, and an empty string is passed when none is stored.
			if (mAuthInfo == null) {
				mAuthInfo = new AuthInfo(activity, WB_KEY, REDIRECT_URL, SCOPE);
			}
			if (mAccessToken == null) {
				mAccessToken = AccessTokenKeeper.readAccessToken(activity.getApplicationContext());
			}
			String token = "";
			if (mAccessToken != null) {
				token = mAccessToken.getToken();
			}
	        mWeiboShareAPI.sendRequest(activity, request, mAuthInfo, token, new AuthListener());  
		}
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes 0, 1 and 2 map to success, cancel and failure toasts, and the failure toast
		// appends the SDK's error message; any other code shows nothing.
		switch (baseResp.errCode) {
	    case 0:
			Toast.makeText(activity, R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_LONG).show();
	        break;
	    case 1:
			Toast.makeText(activity, R.string.weibosdk_demo_toast_share_canceled, Toast.LENGTH_LONG).show();
	        break;
	    case 2:
			Toast.makeText(activity, 
					activity.getString(R.string.weibosdk_demo_toast_share_failed) + "Error Message: " + baseResp.errMsg, 
					Toast.LENGTH_LONG).show();
	        break;
	    }
	}
	
	class AuthListener implements WeiboAuthListener {
		
        @Override
        public void onComplete(Bundle values) {
            // The parsed token replaces the field even when it is invalid. Only a valid session is
            // written to AccessTokenKeeper; otherwise a toast shows the failure text plus the
            // returned code, if present.
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(activity, mAccessToken);
            } else {
                // 以下几种情况，您会收到 Code：
                // 1. 当您未在平台上注册的应用程序的包名与签名时；
                // 2. 当您注册的应用程序包名与签名不正确时；
                // 3. 当您在平台上注册的包名和签名与您当前测试的应用的包名和签名不匹配时。
                String code = values.getString("code");
                String message = activity.getString(R.string.weibosdk_demo_toast_auth_failed);
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\n" + code;
                }
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }
    }
}
