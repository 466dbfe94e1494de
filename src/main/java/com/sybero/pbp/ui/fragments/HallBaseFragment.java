/*
 * Hosts the hall screen, where a spinner picks one of five content pages that share one frame: the
 * chosen child fragment is shown and the others are hidden. onCreateView starts the banner
 * request, reads the cached menu flags from shared preferences, builds the spinner entries from
 * them, wires the selection callback and then opens the starting page. The spinner callback and
 * the start routine both go through changeFrameContent, which finds pages by their MENU tag, so an
 * existing page is reused instead of being created again. A separate button opens an ad dialog fed
 * with the banner maps that the network response fills.
 */
package com.sybero.pbp.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.io.RequestManager.ExtendListener;
import com.sybero.pbp.ui.activities.CalendarActivity;
import com.sybero.pbp.ui.activities.FindBondActivity;
import com.sybero.pbp.ui.activities.FindBondActivity.ClickListenerInterface;
import com.sybero.pbp.utils.CommonUtils.ALERT_TYPE;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.UIUtils;
import com.sybero.pbp.widget.ActivityShowDialog;
import com.sybero.pbp.widget.BaseSpinner;
import com.sybero.pbp.widget.BaseSpinner.CallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HallBaseFragment extends Fragment {
	public static final String TAG = LogUtils.makeLogTag(HallBaseFragment.class);
	private View view;
	private ImageView ivData;
	private ImageView ivFlexible;
	private BaseSpinner spChooseHall;
	/**
	 * Five slots in the same order as MENU (bill, bond, capital, finance, deposit); a slot stays
	 * null when the cached menu switches that page off.
	 */
	private String [] listName;
	/**
	 * Detail path, login flag and title of each banner, keyed by the full image URL built in
	 * getImgData; img holds those URLs in response order.
	 */
	private HashMap<String, String> detailPaths;
	private String[] img;
	private JSONObject jsonMenu;
	private PopupWindow mPopupWindow;		
	private HashMap<String, String> loginReqs;
	private HashMap<String, String> adverName;
	/**
	 * Bond page instance, set when createNewInstance builds it and looked up again by tag before a
	 * search.
	 */
	private BondFragment bondSearch;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The banner request is asynchronous, so detailPaths, img, loginReqs and adverName stay null
		// until a successful response arrives; the ad dialog can be opened before then.
		getImgData();
		view = inflater.inflate(R.layout.fragment_hall_base, container, false);
		ivData = (ImageView) view.findViewById(R.id.iv_data);
		ivFlexible = (ImageView) view.findViewById(R.id.iv_flexible);
		spChooseHall = (BaseSpinner) view.findViewById(R.id.sp_choose_hall);
		// getMenu must run before checkMenu, which reads jsonMenu, and checkMenu before setString
		// and initView, which both read listName.
		getMenu();
		checkMenu();
		spChooseHall.setString(listName);
		setEvent();
		initView();
		// 广告
		ivFlexible.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is sized from the clicked button's width and gets the banner maps as
				// they stand at click time.
				ActivityShowDialog dialog = new ActivityShowDialog(
						getActivity(), v.getWidth());
				dialog.setDetailPaths(detailPaths);
				dialog.setImg(img);
				dialog.setLoginReqs(loginReqs);
				dialog.setAdverName(adverName);
				dialog.setOnClickListener(new ActivityShowDialog.OnClickListener() {

					@Override
					public void OnClick() {
						ivFlexible.setVisibility(View.VISIBLE);
						animShow();
					}
				});
				dialog.show();
				// The button is hidden while the dialog is up; the callback above makes it visible
				// again and replays the animation.
				ivFlexible.setVisibility(View.INVISIBLE);
				
			}
		});
		return view;
	}
	private void checkMenu(){
		listName = new String[5];
		// optBoolean defaults to true, so a page is dropped only when the cached menu holds its
		// key set to false; for example {"bondCenter":false} leaves only listName[1] null.
		if (jsonMenu.optBoolean("billCenter", true)) {
			listName[0] = getActivity().getResources().getString(R.string.name_bill);
		}
		if (jsonMenu.optBoolean("bondCenter", true)) {
			listName[1] = getActivity().getResources().getString(R.string.name_bond);
		}
		if (jsonMenu.optBoolean("fundCenter", true)) {
			listName[2] = getActivity().getResources().getString(R.string.name_capital);
		}
		if (jsonMenu.optBoolean("cftCenter", true)) {
			listName[3] = getActivity().getResources().getString(R.string.deposit_item_finance);
		}
		if (jsonMenu.optBoolean("assetsCenter", true)) {
			listName[4] = getActivity().getResources().getString(R.string.deposit_item_name);
		}
	}
	private void animShow(){
		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.myanim);
		ivFlexible.startAnimation(animation);
	}
	private void initView(){
		// The loop runs only when the bill slot is empty and picks the lowest non-null slot; with
		// bill and bond off it calls select(2), which is capital. If every slot is null the loop
		// ends and the bill page is shown anyway.
		for (int i = 1; listName[0] == null && i < listName.length; i++) {
			if (listName[i] != null) {
				// The menu switches the bill page off: start on the first page it allows.
				spChooseHall.select(i);
				return;
			}
		}
		// Default start is the bill page, with the header button opening the calendar.
		changeFrameContent(R.string.name_bill);
		ivData.setVisibility(View.VISIBLE);
		ivData.setImageResource(R.drawable.calendar);
		ivData.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						CalendarActivity.class);
				startActivity(intent);
			}
		});
	}
	public int getNumber(){
		return 0;
	}
	public void getMenu() {
		SharedPreferences pref = MainApplication.getContext()
				.getSharedPreferences("cache", Context.MODE_PRIVATE);
		try {
			jsonMenu = new JSONObject(pref.getString("menu", ""));
		} catch (JSONException e) {
			e.printStackTrace();
			// no cached menu: fall back to showing every entry
			jsonMenu = new JSONObject();
		}
	}
	/**
	 * 切换fragment组件，这里仅仅是对fragment的restore和hide进行的还没真正作用在
	 * 回退栈
	 * 
	 * @param rid
	 *            某个页面
	 */
	private void changeFrameContent(final int rid) {
		FragmentManager mFragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();
		mFragmentManager.getBackStackEntryCount();
		// Each MENU constant's name is also the fragment tag, for example "MENU_BOND". The chosen
		// page is shown if it is already added, otherwise it is created and added into
		// hall_frame_content, and every other existing page is hidden, all in one transaction.
		for (MENU each : MENU.values()) {
			String tag = each.toString();
			Fragment frag = mFragmentManager.findFragmentByTag(tag);
			if (each.rid == rid) {
				if (frag != null && frag.isAdded()) {
					mFragmentTransaction.show(frag);
				} else {
					frag = createNewInstance(rid);
					mFragmentTransaction.add(R.id.hall_frame_content, frag, tag);
				}
			} else {
				if (frag != null) {
					mFragmentTransaction.hide(frag);
				}
			}
		}
		mFragmentTransaction.commit();
	}
	/**
	 * Maps a page's string resource id to a new fragment, and an id outside the five cases yields
	 * null. The bond instance is also stored in bondSearch.
	 */
	private Fragment createNewInstance(int id) {
		Fragment fragment = null;
		switch (id) {
		case R.string.name_bill:
			fragment = new HallFragment();
			break;
		case R.string.name_bond:
			bondSearch = new BondFragment();
			fragment = bondSearch;
			break;
		case R.string.name_capital:
			fragment = new CapitalFragment();
			break;
		case R.string.deposit_item_name:
			fragment = new DepositFragment();
			break;
		case R.string.deposit_item_finance:
			fragment = new FinancesFragment();
			break;
		}
		return fragment;
	}
	private void getImgData() {
		final String url = getActivity().getString(R.string.base_url)
				+ getActivity().getString(R.string.url_banner_index);
		ExtendListener extendListener = new ExtendListener() {
			@Override
			public boolean onJsonResponse(JSONObject jObj) {

				// Only a non-null response with success true replaces the maps and img; any other
				// response leaves the earlier values in place.
				if (jObj != null && jObj.optBoolean("success", false)) {
					detailPaths = new HashMap<>();
					loginReqs = new HashMap<>();
					adverName = new HashMap<>();
					String imgPath = jObj.optString("bannerImagePath");
					String imgName = jObj.optString("bannerNames");
					String imgdetail = jObj.optString("detailPath");
					String imgLoginReq = jObj.optString("loginReq");
					String imgTitle = jObj.optString("title");
					// The fields are parallel comma-separated lists: the i-th name pairs with the
					// i-th detail path, login flag and title, so those lists need at least as many
					// entries as bannerNames.
					String[] imgLoginReqArr = imgLoginReq.split(",");
					String[] imgNameArr = imgName.split(",");
					String[] imgDetailArr = imgdetail.split(",");
					String[] imgTitleArr = imgTitle.split(",");
					// Splitting an empty string yields one empty element, so an empty bannerNames
					// means zero banners rather than one.
					int length = imgNameArr.length == 1 && "".equals(imgNameArr[0]) ? 0
							: imgNameArr.length;
					String[] imgData = new String[length];
					for (int i = 0; i < length; i++) {
						// For example, names "a.png,b.png" give two URLs, base_url+imgPath+"a.png"
						// and base_url+imgPath+"b.png", and each URL is the key into the three
						// maps.
						imgData[i] = MainApplication.getContext().getString(
								R.string.base_url)
								+ imgPath
								+ imgNameArr[i];
						detailPaths.put(imgData[i], imgDetailArr[i]);
						loginReqs.put(imgData[i], imgLoginReqArr[i]);
						adverName.put(imgData[i], imgTitleArr[i]);
					}
					img = imgData;

				}
				return true;
			}

			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				return false;
			}

			@Override
			public boolean onError(VolleyError error) {
				return true;
			}

		};
		Map<String, String> params = new HashMap<String, String>();
		// The banner variant depends on the screen rate: a rate of 1.78 sends "2" and 1.5 sends
		// "3".
		params.put("bannerType", UIUtils.getScreenRate(getActivity()) >= 1.7?"2":"3");
		RequestManager.addRequest(new DataRequest(Method.POST, url, params,
				RequestManager.getJsonResponseHandler(extendListener,
						ALERT_TYPE.TOAST), RequestManager
						.getDefaultErrorHandler(getActivity(),
								extendListener)), TAG);
	}
	private void setEvent(){
		spChooseHall.setCallBack(new CallBack() {
			
			@Override
			public void send(String result) {
				// The chosen entry's text is matched against each page's string, so the spinner
				// texts must equal these resources. The bill and bond pages show the header button
				// with their own icon and action.
				if (result.equals(getActivity().getResources().getString(R.string.name_bill))) {
					changeFrameContent(R.string.name_bill);
					ivData.setVisibility(View.VISIBLE);
					ivData.setImageResource(R.drawable.calendar);
					ivData.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(),
									CalendarActivity.class);
							startActivity(intent);
						}
					});
				}else if (result.equals(getActivity().getResources().getString(R.string.name_bond))) {
					changeFrameContent(R.string.name_bond);
					ivData.setVisibility(View.VISIBLE);
					ivData.setImageResource(R.drawable.iv_search_hall);
					ivData.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens the bond search dialog; text confirmed there is passed to the
							// bond page's onSearch.
							FindBondActivity dialog = new FindBondActivity(
									getActivity());
							dialog.show();
							dialog.setClicklistener(new ClickListenerInterface() {
								
								@Override
								public void doConfirm(String data) {
									// A page restored by tag after the activity is recreated was not made here.
									bondSearch = (BondFragment) getActivity().getSupportFragmentManager()
											.findFragmentByTag(MENU.MENU_BOND.toString());
									bondSearch.onSearch(data);
								}
								
								@Override
								public void doCancel() {
									
								}
							});
						}
					});
				}else if (result.equals(getActivity().getResources().getString(R.string.name_capital))) {
					changeFrameContent(R.string.name_capital);
					// Pages with no header action hide the button and drop the listener left by
					// the bill or bond page.
					ivData.setVisibility(View.GONE);
					ivData.setOnClickListener(null);
				}else if (result.equals(getActivity().getResources().getString(R.string.deposit_item_name))) {
					changeFrameContent(R.string.deposit_item_name);
					ivData.setVisibility(View.GONE);
					ivData.setOnClickListener(null);
				}else if (result.equals(getActivity().getResources().getString(R.string.deposit_item_finance))) {
					changeFrameContent(R.string.deposit_item_finance);
					ivData.setVisibility(View.GONE);
					ivData.setOnClickListener(null);
				}
			}
		});
	}
	/*
	 * 得到当前的标志
	 * */
	public int getNowPage(){
		return spChooseHall.getData();				
	}
	/*
	 * 弹出下拉框
	 * */
	public void EjectSpinner(){
		spChooseHall.performClick();
	}
	private enum MENU{
		/**
		 * Ties each page to its name string; changeFrameContent matches pages on rid and uses the
		 * constant's name as the tag.
		 */
		MENU_BILL(R.string.name_bill),MENU_BOND(R.string.name_bond)
		,MENU_CAPITAL(R.string.name_capital),MENU_FINANCE(R.string.deposit_item_finance)
		,MENU_DEPOSIT(R.string.deposit_item_name);
		private int rid;
		private MENU(int rid){
			this.rid = rid;
		}
	}

	public void showTip(){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View popupView = inflater.inflate(R.layout.mian_suggest_line, null);
		// A focusable popup at full width, shown below the spinner; together with
		// setOutsideTouchable, the background drawable lets a touch outside the popup dismiss it.
		mPopupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAsDropDown(spChooseHall);
	}
}
