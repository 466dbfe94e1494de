/*
 * Feeds a paged bill list to a RecyclerView by appending each page's JSON objects, while
 * RecycleViewHolderFactory builds and classifies the rows. An empty list still yields one row for
 * the empty-state view. A full page with hasMore set gets an extra footer row. pageNo starts at 1
 * and advances only when a non-empty page is appended.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.RecycleViewHolderFactory.AbstractRecyleViewHolder;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @apiNote 票据列表适配器
 */
public class BillAdapter extends RecyclerView.Adapter<AbstractRecyleViewHolder> {
    private JSONArray data = new JSONArray();
    private boolean hasMore = true;
    private AtomicInteger pageNo = new AtomicInteger(1);

    @Override
    public AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
        int actualSize = data.length();

        // With MAX_ITEM_PER_PAGE at N, N or more items plus hasMore give N+1 rows, the last being
        // the footer; fewer than N items never get one.
        if (actualSize == 0) {
            actualSize = 1;
        } else if (actualSize >= RecycleViewHolderFactory.MAX_ITEM_PER_PAGE && hasMore) {
            actualSize++;
        }

        return actualSize;
    }

    public void resetAndGetPageNo() {
        pageNo.set(1);
        // Held data is kept; hasMore stays true only while some data exists.
        hasMore = data.length() > 0;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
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
        // Only non-empty pages advance the counter, so an empty response leaves the next request
        // on the same page.
        pageNo.incrementAndGet();
    }

    /**
     * 绑定对应的ViewHolder数据
     */
    @Override
    public void onBindViewHolder(AbstractRecyleViewHolder holder, int position) {
        // The footer row has no JSON behind it, so it is skipped.
        if (RecycleViewHolderFactory.isFooterView(hasMore, position, data) == false) {
            holder.updateData(data.optJSONObject(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // An empty list maps its single row to the empty background. Otherwise isFooterView picks
        // between footer and bill row.
        return data.length() == 0 ? RecycleViewHolderFactory.EMPTY_BACKGROUND_VIEWHOLDER : RecycleViewHolderFactory.isFooterView(hasMore, position, data) ? RecycleViewHolderFactory.FOOTER_VIEWHOLDER : RecycleViewHolderFactory.BILL_RECORD_VIEWHOLDER;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }


}
