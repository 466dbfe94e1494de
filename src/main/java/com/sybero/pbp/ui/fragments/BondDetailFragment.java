/*
 * Shows bond detail rows built from JSON held statically by BondActivity. A pull-to-refresh only
 * asks the activity to refetch through getBondDetail. The spinner and the processing flag are
 * released when onRefreshData rebuilds the adapter, or when onError is called. onRefreshData runs
 * at view creation and on each later visible hint. The adapter's showAll callback reveals a
 * close-all button that collapses the shown items and hides itself again.
 */
package com.sybero.pbp.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sybero.pbp.R;
import com.sybero.pbp.ui.activities.BondActivity;
import com.sybero.pbp.widget.adapters.BondDetailAdapter;

import org.json.JSONException;

public class BondDetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {


    private RecyclerView mRecyclerView;
    private BondDetailAdapter mAdapter;
    /**
     * Skips the first visible hint, because onCreateView already loads the data.
     */
    private boolean isFirst = true;
    /**
     * Guards onRefresh so that a pull is ignored until the view exists.
     */
    private Boolean isViewCreate = false;
    private ImageView ivCloseAll;
    private View view;
    private boolean processing;
    private SwipeRefreshLayout mSwipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list, container,
                false);
        ivCloseAll = (ImageView) view.findViewById(R.id.iv_close_all);
        isViewCreate = true;

        setupSwipeContainer(view);

        initEvent();
        onRefreshData();
        return view;
    }

    private void initEvent() {
        ivCloseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.closeShow();
                ivCloseAll.setVisibility(View.GONE);
            }
        });
    }

    private void setupSwipeContainer(View v) {
        mSwipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        mSwipeContainer.setDistanceToTriggerSync(250);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new BondDetailAdapter(getActivity(), new BondDetailAdapter.showData() {
            @Override
            public void showAll() {
                ivCloseAll.setVisibility(View.VISIBLE);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

    }


    /**
     * Fills the adapter with the bond detail and info data held by the
     * parent activity.
     */
    public void onRefreshData() {
        try {
            // Element 2 of the detail "data" array goes first, then elements 0 and 1, then the
            // first object of the info "data" array. A missing element throws, which skips the
            // notify and finishDataLoad.
            mAdapter.setData(BondActivity.getDetailJobj().getJSONArray("data").getJSONArray(2),
                    BondActivity.getDetailJobj().getJSONArray("data").getJSONArray(0),
                    BondActivity.getDetailJobj().getJSONArray("data").getJSONArray(1),
                    BondActivity.getInfoJobj().getJSONArray("data").getJSONObject(0));
            mAdapter.notifyDataSetChanged();
            finishDataLoad();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Drops pulls while a request is pending; processing stays true until onRefreshData or
        // onError calls finishDataLoad.
        if (isViewCreate && !processing) {

            processing = true;


            BondActivity activity = (BondActivity) getActivity();
            activity.getBondDetail();
        }
    }

    private void finishDataLoad() {
        if (mSwipeContainer.isRefreshing()) {
            mSwipeContainer.setRefreshing(false);
        }
        processing = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each visible hint after the first reloads the adapter from the activity's current JSON
        // without a new request.
        if (isVisibleToUser) {
            if (isFirst) {
                isFirst = false;
                return;
            }

            onRefreshData();

        }
    }

    /**
     * Releases the spinner and the processing flag after a failed fetch, without touching the
     * adapter's data.
     */
    public void onError() {
        finishDataLoad();
    }

}
