/*
 * Feeds a RecyclerView from a JSON array of finance records. When no records are loaded it shows a
 * single empty-state row, and while more pages may follow it adds one footer row. Paging runs in
 * this order: read getPageNo, load that page, then call addData, which advances the page, and
 * setHasMore. resetAndGetPageNo restarts the counter.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class FinancesAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> {

    @Override
    public RecycleViewHolderFactory.AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
    }

    private JSONArray data = new JSONArray();

    private boolean hasMore = true;

    private AtomicInteger pageNo = new AtomicInteger(1);

    @Override
    public int getItemCount() {
        int actualSize = data.length();
        // An empty list still reports one row, so the EMPTY_BACKGROUND_VIEWHOLDER placeholder
        // chosen in getItemViewType has a slot. A footer is added only after a full page while
        // hasMore is true.
        if (actualSize == 0) {
            actualSize = 1;
        } else if (actualSize >= RecycleViewHolderFactory.MAX_ITEM_PER_PAGE && hasMore) {
            ++actualSize;
        }
        return actualSize;
    }

    public void resetAndGetPageNo() {
        // Puts the counter back to its starting value of 1 and keeps the loaded rows. hasMore
        // stays true only if rows remain.
        pageNo.set(1);
        hasMore = data.length() > 0;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getPageNo() {
        return pageNo.get();
    }

    public void addData(JSONArray newData) throws JSONException {
        if (newData.length() != 0) {
            for (int i = 0; i < newData.length(); i++) {
                data.put(newData.get(i));
            }
            // The page advances only when rows arrive. For example, a non-empty page moves it from
            // 1 to 2, and an empty page leaves it unchanged.
            pageNo.incrementAndGet();
        }
    }

    @Override
    public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
        if (!RecycleViewHolderFactory.isFooterView(hasMore, position, data)) {
            // If the placeholder row of an empty list is not treated as a footer, optJSONObject(0)
            // returns null for the missing index, and the holder receives null.
            holder.updateData(data.optJSONObject(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 8: empty view, 0: footer view, 18: finance item view
        return data.length() == 0 ? RecycleViewHolderFactory.EMPTY_BACKGROUND_VIEWHOLDER : RecycleViewHolderFactory.isFooterView(hasMore, position, data) ? RecycleViewHolderFactory.FOOTER_VIEWHOLDER : RecycleViewHolderFactory.FINANCES_RECORD_VIEWHOLDER;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

}
