/*
 * Shows the bond list that BondActivity holds statically, without making a request of its own.
 * Pull-to-refresh asks the host activity to fetch the bond data again. The refresh spinner and the
 * processing flag stay on until the public onRefreshData or onError is called, and those calls end
 * the load. The list is read again each time the tab becomes visible, except the first time.
 */
package com.sybero.pbp.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybero.pbp.R;
import com.sybero.pbp.ui.activities.BondActivity;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.adapters.BondRealListAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class BondRealListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener{
	public static final String TAG = LogUtils.makeLogTag(CapitalFragment.class);

	/**
	 * Set by onRefresh and cleared only in finishDataLoad, so a second pull is ignored until the
	 * host reports back.
	 */
	private boolean processing;//是否有url请求正在执行

	private String url;// 请求地址

	private View view;

	private boolean isFirst = true;

	private SwipeRefreshLayout mSwipeContainer;
	private DropDownFilterBar mFilterBar;

	private RecyclerView mRecyclerView;
	private BondRealListAdapter mAdapter;
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (url == null) {
			url = getString(R.string.base_url)
					+ getString(R.string.url_get_bond_list);
		}

		view = inflater.inflate(R.layout.fragment_bond_list, container, false);
		setupSwipeContainer(view);
		// Has to follow setupSwipeContainer, since onRefreshData uses the adapter and swipe
		// container that it creates.
		onRefreshData();
		return view;
	}
	
	private void setupSwipeContainer(View v) {
		// Lookup the swipe container view
		mSwipeContainer = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		// Setup refresh listener which triggers new data loading
		mSwipeContainer.setOnRefreshListener(this);

		// Configure the refreshing colors
		mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1,
				R.color.refresh_progress_2, R.color.refresh_progress_3);
		mSwipeContainer.setDistanceToTriggerSync(250);

		// get the recycler view
		mRecyclerView = (RecyclerView) v
				.findViewById(R.id.recycle_view);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);

		// set recycler view adapter.
		mAdapter = new BondRealListAdapter();
		mRecyclerView.setAdapter(mAdapter);
	}
	
	private void finishDataLoad() {
		if (mSwipeContainer.isRefreshing()) {
			mSwipeContainer.setRefreshing(false);
		}
		processing = false;
	}
	
	/**
	 * Replaces the adapter contents with the host's stored data array and ends any pending
	 * refresh. A JSON error still ends the load.
	 */
	public void onRefreshData(){
		JSONArray jObj;
		try {
			// Reads the list the host stored statically. If there is no "data" array, the list
			// stays as it was and only the load ends.
			jObj = BondActivity.getListJobj().getJSONArray("data");
			mAdapter.setData(jObj);
			mAdapter.notifyDataSetChanged();
			finishDataLoad();
		} catch (JSONException e) {
			e.printStackTrace();
			finishDataLoad();
		}
	}

	@Override
	public void onRefresh() {
		//下拉刷新时由宿主Activity重新获取债券数据
		if(!processing){
			processing=true;
			// The host must be a BondActivity, or the cast throws.
			BondActivity parentActivity=(BondActivity) getActivity();
			parentActivity.getBondDetail();
		}

	}
	
	public void onError(){
		finishDataLoad();
	}
	
    // 设置标识用来判断是否第一次
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The first time the tab becomes visible it is skipped; after that, each time it
            // becomes visible again the list is reloaded from the host's stored data.
            if (isFirst) 
            	isFirst = false;
            else 
            	onRefreshData();
        }
    }
}
