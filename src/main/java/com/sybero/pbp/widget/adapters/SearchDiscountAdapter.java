/*
 * Feeds the discount search results list from a JSONArray, paging like the other JSON adapters
 * here. When there are no results it reports one item, typed as the wide empty background, so the
 * list shows an empty state instead of nothing.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 贴现搜索页数据适配器
 */
public class SearchDiscountAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> {

    private JSONArray data;
    private AtomicInteger pageNo;


    public SearchDiscountAdapter() {
        data = new JSONArray();
        pageNo = new AtomicInteger(1);
    }

    @Override
    public RecycleViewHolderFactory.AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
        int actualSize = data.length();
        // Zero rows give one item, the empty-background slot; at or above MAX_ITEM_PER_PAGE rows,
        // one extra slot is added.
        if (actualSize == 0) {
            actualSize = 1;
        } else if (actualSize >= RecycleViewHolderFactory.MAX_ITEM_PER_PAGE) {
            actualSize += 1;
        }
        return actualSize;
    }

    public void resetAndGetPageNo() {
        pageNo.set(1);
    }

    public int getPageNo() {
        return pageNo.get();
    }

    public void addData(JSONArray newData) throws JSONException {
        // An empty batch neither appends rows nor advances the page.
        if (newData.length() != 0) {
            for (int i = 0; i < newData.length(); ++i) {
                data.put(newData.get(i));
            }
            pageNo.incrementAndGet();
        }
    }

    @Override
    public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
        if (!RecycleViewHolderFactory.isFooterView(true, position, data)) {
            holder.updateData(data.optJSONObject(position), position);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether data is empty, not on the position.
        return data.length() == 0 ? RecycleViewHolderFactory.EMPTY_BACKGROUND_VIEWHOLDER_W : RecycleViewHolderFactory.SEARCH_DISCOUNT_VIEWHOLDER;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        // Later addData calls append into the array passed here.
        this.data = data;
    }
}
