/*
 * Shows the user's profile page: name, points, an unread-message badge, a sign-in button and rows
 * that open other screens. On creation it reads the user id and cached fields from the "cache"
 * SharedPreferences, registers for push callbacks and fills the views. Every onResume re-reads
 * canSign, perfectType and enterpriseId from that cache, then posts a user-info request whose
 * response updates the views and writes back into the cache. A tap on the sign view posts a sign
 * request only when canSign is "1", enterpriseId is non-empty and isSign is false; success fades
 * the button, floats a "+points" label and refreshes the user data again. The fields canSign,
 * enterpriseId and isSign are shared between the response handlers and onClick, so onClick depends
 * on onResume having run first.
 */
package com.sybero.pbp.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.listeners.NotificationListener;
import com.sybero.pbp.ui.activities.BillMainRecordActivity;
import com.sybero.pbp.ui.activities.BondMainActivity;
import com.sybero.pbp.ui.activities.CalendarActivity;
import com.sybero.pbp.ui.activities.CapitalMainActivity;
import com.sybero.pbp.ui.activities.ContactUsActivity;
import com.sybero.pbp.ui.activities.DepositMainActivity;
import com.sybero.pbp.ui.activities.FeedbackActivity;
import com.sybero.pbp.ui.activities.FinancesMainActivity;
import com.sybero.pbp.ui.activities.FindPasswordActivity;
import com.sybero.pbp.ui.activities.IntroductionActivity;
import com.sybero.pbp.ui.activities.MainActivity;
import com.sybero.pbp.ui.activities.NotificationActivity;
import com.sybero.pbp.ui.activities.RegisterActivity2;
import com.sybero.pbp.ui.activities.UserInforActivity;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends BaseFragment implements
		OnClickListener, NotificationListener {

	/**
	 * Used both as the log tag and as the tag each request carries when it is added to
	 * RequestManager.
	 */
	public static final String TAG = LogUtils.makeLogTag(UserCenterFragment.class);
	/**
	 * Request code for UserInforActivity. The password row also passes the literal 1, so a
	 * RESULT_OK from either screen reaches the same branch in onActivityResult.
	 */
	private static final int USER_INFOR = 1;
	private TextView mUserName, mUserPoints, mMsgNum;
	private TextView mSign, mSignImage;	
	TextView tv_add_sign;
	private LinearLayout mInfoAdd;

	/**
	 * Holds signPoint from the latest user-info response, or "0" when the key is absent. It stays
	 * empty until the first response, and slideview prints it after a "+".
	 */
	private String signPoints = "";
	private String mPswd;
	private String mobile;
	private String userId;
	String enterpriseId;
	String pswd;
	String uMobile;

	/**
	 * Set only by the user-info response when canSign is "1". It starts false, so a tap before
	 * that response arrives sends a sign request.
	 */
	boolean isSign;
	/**
	 * Read from the cache on each onResume and compared with "1", "2" and "0". It is null until
	 * onResume has run, and onClick calls equals on it.
	 */
	String canSign;
	/**
	 * Filled by initData. The month comes from Time.month and is zero-based, so January is 0.
	 */
	int year;
	int month;
	int day;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_center, container,
				false);
		// Read once per view creation. An empty default is still sent as the userId parameter in
		// refreshUserData.
		SharedPreferences pref = MainApplication.getContext()
				.getSharedPreferences("cache", Context.MODE_PRIVATE);
		// 获得当前用户的id
		userId = pref.getString("userId", "");
		
		// Registers this fragment so that onMessage runs when a push arrives, until its view is
		// destroyed.
		MainApplication.addNotificationListener(this);
		initData();
		initUIComponents(v);
		return v;
	}

	private void initData() {
		// The fields reflect the "GMT+8" zone rather than the device's default zone.
		Time time = new Time("GMT+8");
		time.setToNow();
		year = time.year;
		month = time.month;
		day = time.monthDay;
	}

	private void initUIComponents(View v) {
		mSignImage = (TextView) v.findViewById(R.id.tv_point);
		mUserName = (TextView) v.findViewById(R.id.user_name);
		mUserPoints = (TextView) v.findViewById(R.id.user_points);
		mMsgNum = (TextView) v.findViewById(R.id.msg_num);
		mInfoAdd = (LinearLayout) v.findViewById(R.id.info_add);

		tv_add_sign = (TextView) v.findViewById(R.id.user_point_show);

		v.findViewById(R.id.user_infor_row).setOnClickListener(this);
		v.findViewById(R.id.record_row).setOnClickListener(this);
		v.findViewById(R.id.calendar_row).setOnClickListener(this);
		v.findViewById(R.id.change_pswd_row).setOnClickListener(this);
		v.findViewById(R.id.contact_row).setOnClickListener(this);
		v.findViewById(R.id.feedback_row).setOnClickListener(this);
		mSign = (TextView) v.findViewById(R.id.sign);
		mSign.setOnClickListener(this);
		mInfoAdd.setOnClickListener(this);
		v.findViewById(R.id.msg).setOnClickListener(this);
		SharedPreferences pref = MainApplication.getContext()
				.getSharedPreferences("cache", Context.MODE_PRIVATE);
		mUserName.setText(pref.getString("userRealName", ""));
		// Shows the cached bankPoint without the user_points format; refreshUserData replaces it
		// with formatted text once its response arrives.
		mUserPoints.setText(pref.getString("bankPoint", "")+"");

		// 获得当前用户名和密码
		mPswd = pref.getString("password", "");
		uMobile = pref.getString("mobile", "");
		isSign_show(pref, uMobile);
	}

	public void isSign_show(SharedPreferences pref, String mobile_num) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the addNotificationListener call in onCreateView.
		MainApplication.removeNotificationListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The badge hides only when the shared counter is 0; for example, 3 shows "3". onMessage
		// can only make it visible.
		mMsgNum.setVisibility(MainApplication.notiNum.get() == 0 ? View.GONE
				: View.VISIBLE);
		mMsgNum.setText(String.valueOf(MainApplication.notiNum.get()));
		SharedPreferences pref = MainApplication.getContext()
				.getSharedPreferences("cache", Context.MODE_PRIVATE);
		String perfectType = pref.getString("perfectType", "");
		enterpriseId = pref.getString("enterpriseId", "");
		// Visibility of the info_add row follows the cached perfectType before the server answers,
		// and is updated again in the response.
		isAddShow(perfectType, enterpriseId);
		canSign = pref.getString("canSign", "");
		// Runs on every resume, including each return from an activity opened by this fragment.
		refreshUserData();
	}

	/**
	 * Hides the info_add row only when perfectType is exactly "1". Any other value, including
	 * empty, shows it.
	 */
	public void isAddShow(String perfectType, String enterpriseId) {
		if (perfectType.equals("1")) {
			mInfoAdd.setVisibility(View.GONE);
		} else {
			mInfoAdd.setVisibility(View.VISIBLE);
		}
	}

	private void refreshUserData() {

		String url = getString(R.string.base_url)
				+ getString(R.string.url_get_user_infor);

		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);

		RequestManager.ExtendListener extListener = new RequestManager.ExtendListener() {

			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				// A null object is only logged and the views keep their current text.
				if (jObj == null) {
					LogUtils.LOGE(TAG,
							"No user information returned from server!");
				} else {
					if (mUserPoints != null) {
						// A missing bankPoint is shown as "0" inside the user_points format
						// string.
						mUserPoints.setText(String.format(
								getString(R.string.user_points),
								jObj.optString("bankPoint", "0")));
					}
					if (mUserName != null) {
						mUserName.setText(jObj.optString("userRealName"));
					}
					// The check on mMsgNum also gates the update of mSignImage, which is a
					// separate view.
					if (mMsgNum != null) {
						String msgNum = jObj.optString("pushMessageCount", "0");
						signPoints = jObj.optString("signPoint", "0");
						mSignImage.setText(signPoints + "积分");
						// A blank count or "0" hides the badge. The counter is then set from
						// optInt, so a count that does not parse as a number leaves 0 there.
						if (!CommonUtils.isBlank(msgNum)
								&& !msgNum.equals("0")) {
							mMsgNum.setText(msgNum);
							mMsgNum.setVisibility(View.VISIBLE);
						} else {
							mMsgNum.setVisibility(View.GONE);
						}
						MainApplication.notiNum.set(jObj.optInt("pushMessageCount", 0));
					}
					// 判断是否签到过
					if (canSign.equals("1")) {
						jObj.optString("isSign");
						if (jObj.optString("isSign").equals("1")) {
							mSign.setText("已签到");
							isSign =true;
							mSignImage.setVisibility(View.GONE);
						} else {
							mSign.setText("签到");
							mSignImage.setVisibility(View.VISIBLE);
							isSign =false;
						}
					} else if (canSign.equals("2")) { // 补充信息二级
						mSign.setText("签到");
						mSignImage.setVisibility(View.VISIBLE);
					} else { // 不可签到
						mSign.setText("");
						mSign.setVisibility(View.GONE);
						mSignImage.setVisibility(View.GONE);
					}
					SharedPreferences pref = MainApplication.getContext()
							.getSharedPreferences("cache", Context.MODE_PRIVATE);
					// 将返回的用户信息保存到本地preference的缓存中
					Editor editor = pref.edit();
					String realName = jObj.optString("userRealName");
					// The cache is written only when userRealName is non-blank. A response without
					// a name leaves every cached field untouched, and the mobile field keeps its
					// previous value, null before the first such response.
					if (!CommonUtils.isBlank(realName)) {
						editor.putString("userRealName", realName);
						editor.putString("bankPoint",
								jObj.optString("bankPoint"));
						mobile = jObj.optString("mobile");
						editor.putString("mobile", mobile);
						editor.putString("enterpriseName",
								jObj.optString("enterpriseName"));
						// perfectType is written only when non-empty, so the earlier cached value
						// survives a response that omits it.
						if (!jObj.optString("perfectType").equals("")) {
							editor.putString("perfectType",
									jObj.optString("perfectType"));
						}
						// Skips an empty id and the text "null", which is what optString returns
						// for a JSON null.
						if (!jObj.optString("enterpriseId").equals("")
								&& !jObj.optString("enterpriseId").equals(
										"null")) {
							editor.putString("enterpriseId",
									jObj.optString("enterpriseId"));
						}
						// commit writes synchronously, so the reads just below see the new
						// perfectType and enterpriseId.
						editor.commit();
						isSign_show(pref, mobile);
						String perfectType = pref.getString("perfectType", "");
						// This sets the field that the sign click checks.
						enterpriseId = pref.getString("enterpriseId", "");
						isAddShow(perfectType, enterpriseId);
					}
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
		};

		RequestManager.addRequest(
				new DataRequest(Method.POST, url, params, RequestManager
						.getJsonResponseHandler(extListener,
								CommonUtils.ALERT_TYPE.TOAST), null, true), TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 接受返回数据的回调函数
		if (USER_INFOR == requestCode && resultCode == Activity.RESULT_OK) {
			// 如果隐私密码信息更改则跳导航页面
			Intent intent = new Intent(getActivity(), IntroductionActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_infor_row:
			// 我 - 查看用户信息
			startActivityForResult(new Intent(getActivity(), UserInforActivity.class), USER_INFOR);
			break;
		case R.id.record_row:
			// 我 - 交易记录查询
			int hallPage = ((MainActivity)getActivity()).getHallPage();
			JSONObject jsonMenu = new JSONObject();  
			SharedPreferences pref = MainApplication.getContext()
					.getSharedPreferences("cache", Context.MODE_PRIVATE);
			try {
				// With no cached menu, parsing "" throws. jsonMenu stays an empty object, every
				// optBoolean returns false and nothing opens.
				jsonMenu =new JSONObject(pref.getString("menu", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			 
			// Pages 0 to 4 each need their own menu flag to be true; any other page does nothing.
			switch (hallPage) {
			case 0:
				if(jsonMenu.optBoolean("billBusiness", false)){
					startActivity(new Intent(getActivity(), BillMainRecordActivity.class));
				}
				break;
			case 1:
				if(jsonMenu.optBoolean("bondBusiness", false)){
					startActivity(new Intent(getActivity(), BondMainActivity.class));
				}
				break;
			case 2:
				if(jsonMenu.optBoolean("fundBusiness", false)){
					startActivity(new Intent(getActivity(), CapitalMainActivity.class));
				}
				break;
			case 3:
				if(jsonMenu.optBoolean("cftBusiness", false)){
					startActivity(new Intent(getActivity(), FinancesMainActivity.class));
				}
				break;
			case 4:
				if(jsonMenu.optBoolean("assetsBusiness", false)){
					startActivity(new Intent(getActivity(), DepositMainActivity.class));
				}
				break;
			default:
				break;
			} 
			
			break;
		case R.id.sign:
			// 我 - 签到
			if (canSign.equals("1")) { // 可签到
				// enterpriseId is the field set in onResume or in the user-info response. When it
				// is empty, a review dialog offers to call the service number.
				if (enterpriseId.equals("")) {
					CommonUtils.showMyDialog(R.string.wait_for_review,
							R.string.call_tel_show, R.string.call, R.string.back,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									String phoneNumber = getResources()
											.getString(R.string.call_tel);
									Intent intent = new Intent();
									// ACTION_CALL places the call directly instead of opening the
									// dialer.
									intent.setAction("android.intent.action.CALL");
									intent.setData(Uri.parse("tel:"
											+ phoneNumber));
									startActivity(intent);
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
				} else {
					// When the user has already signed, only the points label is hidden and no
					// request is sent.
					if (isSign == true) { //已签到，隐藏头像签到提示文字
						mSignImage.setVisibility(View.GONE);
					} else { //未签到
						String url = getString(R.string.base_url)
								+ getString(R.string.url_sign_user);
						// The sign request is posted with an empty parameter map.
						Map<String, String> params = new HashMap<String, String>();
						// Type 1 selects the sign handling inside the listener. The same listener
						// is also handed to the default error handler.
						RequestManager.ExtendListener exListener = getExtendListener(1);
						RequestManager.addRequest(
								new DataRequest(
										Method.POST,
										url,
										params,
										RequestManager
												.getJsonResponseHandler(
														exListener,
														CommonUtils.ALERT_TYPE.DIALOG),
										RequestManager
												.getDefaultErrorHandler(
														getActivity(),
														exListener)), TAG);
					}
				}
			} else if (canSign.equals("2")) {// 待补全信息二级
				Toast.makeText(getActivity(), "请先补全信息后再签到", Toast.LENGTH_LONG)
						.show();
			} else if (canSign.equals("0")) { // 不可签到
				mSignImage.setVisibility(View.GONE);// 隐藏头像处签到字样
				mSign.setVisibility(View.GONE);
			}
			break;
		case R.id.calendar_row:
			// 我 - 日历
			Intent intent = new Intent(getActivity(), CalendarActivity.class);
			startActivity(intent);
			break;
		case R.id.change_pswd_row:
			// 我 - 修改隐私密码
			Intent i = new Intent(getActivity(), FindPasswordActivity.class);
			// Extra type 1 and the cached mobile go to the password screen. Request code 1 equals
			// USER_INFOR.
			i.putExtra("type", 1);
			i.putExtra("mobile", uMobile);
			startActivityForResult(i, 1);
			break;
		case R.id.contact_row:
			// 我 - 联系 我们
			startActivity(new Intent(getActivity(), ContactUsActivity.class));
			break;
		case R.id.feedback_row:
			// 我 - 意见反馈
			startActivity(new Intent(getActivity(), FeedbackActivity.class));
			break;
		case R.id.info_add: {
			// This reuses the pref variable declared in the record_row case, because a switch body
			// is a single scope.
			pref = MainApplication.getContext()
					.getSharedPreferences("cache", Context.MODE_PRIVATE);
			String perfectType = pref.getString("perfectType", "");
			String enterpriseId = pref.getString("enterpriseId", "");
			// Shows the review dialog only when the cached perfectType is "1" and the cached id is
			// empty. "1" with a non-empty id does nothing, and any other perfectType opens
			// RegisterActivity2.
			if (perfectType.equals("1")) {
				if (perfectType.equals("1") && enterpriseId.equals("")
						&& !enterpriseId.equals("null")) {
					CommonUtils.showMyDialog(R.string.wait_for_review,
							R.string.call_tel_show, R.string.call,
							R.string.back, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									String phoneNumber = getResources()
											.getString(R.string.call_tel);
									Intent intent = new Intent();
									intent.setAction("android.intent.action.CALL");
									intent.setData(Uri.parse("tel:"
											+ phoneNumber));
									startActivity(intent);
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
				}
			} else {
				startActivity(new Intent(getActivity(), RegisterActivity2.class));
			}
			break;
		}
		case R.id.msg:
			startActivity(new Intent(getActivity(), NotificationActivity.class));
			// Resets the shared counter to 0. The badge itself changes at the next onResume, when
			// it is re-read.
			MainApplication.notiNum.set(0);
			break;
		default:
			break;
		}
	}

	/**
	 * 接收到push消息的回调
	 */
	@Override
	public void onMessage() {
		// Always shows the badge with whatever value the counter currently holds.
		mMsgNum.setVisibility(View.VISIBLE);
		mMsgNum.setText(String.valueOf(MainApplication.notiNum.get()));
	}

	/**
	 * url_type picks the handling for the response; only type 1 has any.
	 */
	private RequestManager.ExtendListener getExtendListener(final int url_type) {
		return new RequestManager.ExtendListener() {

			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				switch (url_type) {
				case 1:
					// On success it plays the sign animation and refreshes user data, so isSign,
					// the points and the cache come from the server again.
					if (jObj != null && jObj.optBoolean("success", false)) {
						mSign.setClickable(true);
						SharedPreferences pref = MainApplication.getContext().getSharedPreferences(
								"cache", Context.MODE_PRIVATE);
						Editor editor = pref.edit();
						
						mSign.setText("已签到");
						mSignImage.setVisibility(View.GONE);

						editor.commit();
						// outSign removes the click listener, so later taps do nothing until the
						// view is recreated. The refresh runs while the animation plays.
						outSign();
						refreshUserData();
					} else {
						mSign.setClickable(true);
						if (jObj == null) {
							CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG,
									R.string.server_error);
						} else {
							int errorId = R.string.unknown_error;
							// Code 2 also sets the label to signed and shows sign_error_2, code 3
							// shows sign_error_3, and any other code shows unknown_error. isSign
							// is not changed in any of these cases.
							switch (jObj.optInt("responseCode")) {
							case 2:
								mSign.setText("已签到");
								errorId = R.string.sign_error_2;
								break;
							case 3:
								errorId = R.string.sign_error_3;
								break;
							default:
								break;
							}
							CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
						}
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
				// No type has error handling; false is returned for every error.
				switch (url_type) {
				case 1:
					break;
				default:
					break;
				}
				return false;
			}
		};
	}

	// 签到按钮渐隐，随后显示积分浮动动画
	private void outSign() {
		mSign.setOnClickListener(null);
		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
		alphaAnimation.setDuration(150);
		animationSet.addAnimation(alphaAnimation);
		// fillAfter keeps the button transparent when the fade ends. The clearAnimation call in
		// the end listener drops that and shows the button again.
		animationSet.setFillBefore(false);
		animationSet.setFillAfter(true);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mSign.clearAnimation();
				// 积分向上浮动并渐隐
				slideview(-80f);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		mSign.startAnimation(animationSet);
	}

	private void slideview(float distance) {
		// Uses signPoints from the response that came before the sign tap; for example, "5" shows
		// "+5".
		tv_add_sign.setText("+" + signPoints);
		tv_add_sign.setVisibility(View.VISIBLE);
		// Moves from y 0 to distance in pixels, so -80 lifts the label 80 pixels.
		Animation slide = new TranslateAnimation(0, 0, 0, distance);
		slide.setInterpolator(new OvershootInterpolator());
		slide.setDuration(1000);
		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Reads bankPoint from the cache. This is the refreshed value only if the
				// user-info response has already been committed; otherwise it is the older one.
				SharedPreferences pref = MainApplication.getContext()
						.getSharedPreferences("cache", Context.MODE_PRIVATE);
				Editor editor = pref.edit();

				String number = pref.getString("companyPoint", "0");
				if (!number.equals("0") && CommonUtils.isBlank(number)) {
				}
				editor.commit();
				// 显示缓存中的积分
				mUserPoints.setText(String.format(
						getString(R.string.user_points),
						pref.getString("bankPoint", "0")));

				tv_add_sign.clearAnimation();
				tv_add_sign.setVisibility(View.GONE);
			}
		});

		// The fade lasts 2000 ms, twice the 1000 ms slide. Both run together on the label.
		Animation alphaAnimation = new AlphaAnimation(1.0f, 0);
		alphaAnimation.setDuration(2000);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(alphaAnimation);
		set.addAnimation(slide);

		tv_add_sign.startAnimation(set);
	}

}
