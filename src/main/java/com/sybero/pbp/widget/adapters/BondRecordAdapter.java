/*
 * Feeds a RecyclerView of bond record rows from a JSONArray and keeps at most one row expanded.
 * Before each bind it writes the expanded position, the buy/sell choice and typeString into that
 * row's JSON object, so the holder reads them along with the row data. The holder's expand
 * callback toggles the position and redraws every row. addData appends pages and advances pageNo,
 * and resetAndGetPageNo rewinds the paging state.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BondRecordAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> {
    public static final String TAG = LogUtils.makeLogTag(DealRecordAdapter.class);

    public int getExpandItemPosition() {
        return expandItemPosition;
    }

    private int expandItemPosition = -1;
    /**
     * Sent to holders as the string value of "but_sell"; it stays 0 until setBuyOrSellOrBoth is
     * called.
     */
    private int buyOrSellOrBoth = 0;
    private JSONArray data = new JSONArray();
    private String typeString;

    private boolean hasMore = true;


    private AtomicInteger pageNo = new AtomicInteger(1);

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    @Override
    public RecycleViewHolderFactory.AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {

        return data.length();
    }

    public int getPageNo() {
        return pageNo.get();
    }

    public void addData(JSONArray newData) throws JSONException {
        if (newData.length() == 0) {
            return;
        }
        for (int i = 0; i < newData.length(); i++) {
            data.put(newData.get(i));
        }
        pageNo.incrementAndGet();
    }

    public void resetAndGetPageNo(RecyclerView mRecyclerView) {
        // Rewinds to 0 rather than the initial 1, derives hasMore from whether any rows are
        // loaded, and collapses any expanded row.
        pageNo.set(0);
        hasMore = data.length() > 0;
        expandItemPosition = -1;
    }

    public void setBuyOrSellOrBoth(int buyOrSellOrBoth) {
        this.buyOrSellOrBoth = buyOrSellOrBoth;
    }

    @Override
    public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
        // Positions that RecycleViewHolderFactory.isFooterView reports as the footer get no data
        // and no listener.
        if (RecycleViewHolderFactory.isFooterView(hasMore, position, data)) return;
        JSONObject o = data.optJSONObject(position);
        try {
            if (o != null) {
                // These puts change the stored objects in data, so rows returned by getData also
                // carry expand, but_sell and type. Every row receives the same expanded position
                // rather than a per-row flag.
                o.put("expand", expandItemPosition);
                o.put("but_sell", buyOrSellOrBoth + "");
                o.put("type", typeString);
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
        holder.updateData(o, position);
        // The cast throws ClassCastException if the holder created for this view type is not a
        // BondViewHolder.
        RecycleViewHolderFactory.BondViewHolder mHolder = (RecycleViewHolderFactory.BondViewHolder) holder;
        mHolder.setOnExpandListener(new RecycleViewHolderFactory.BondViewHolder.OnExpandListener() {
            @Override
            public void onChangeShow(int position) {

                // Tapping the expanded row collapses it, and tapping another row moves the mark
                // there; tapping 2 and then 5 leaves 5. notifyDataSetChanged rebinds all rows so
                // that each one sees the new "expand" value.
                if (expandItemPosition == position) {
                    expandItemPosition = -1;
                } else {
                    expandItemPosition = position;
                }
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        return RecycleViewHolderFactory.BOND_CHECK_RECORD_VIEWHOLDER;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }
}
