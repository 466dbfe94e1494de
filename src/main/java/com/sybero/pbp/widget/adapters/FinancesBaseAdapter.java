/*
 * Feeds a RecyclerView from a JSON array of finance rows, adds one footer row while more pages may
 * follow, and tracks the one expanded row. Paging runs in this order: read getPageNo, load that
 * page, call addData, which advances the page, then setHasMore. onBindViewHolder writes the
 * expanded position into each bound object, and the holder callback toggles it and triggers a full
 * redraw.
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

public class FinancesBaseAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> {

    public final static String TAG = LogUtils.makeLogTag(DealRecordAdapter.class);

    /**
     * Position of the single expanded row, or -1 when no row is expanded.
     */
    private int expandItemPosition = -1;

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

        // A footer slot is added only after a full page while hasMore is true. For example,
        // exactly MAX_ITEM_PER_PAGE rows gives a count of that plus one.
        if (actualSize >= RecycleViewHolderFactory.MAX_ITEM_PER_PAGE && hasMore) {
            ++actualSize;
        }
        return actualSize;
    }

    public void resetAndGetPageNo(RecyclerView mRecyclerView) {
        // Sets the page counter to 0 and clears the expansion without removing loaded rows, so
        // hasMore stays true only while rows remain.
        pageNo.set(0);
        hasMore = data.length() > 0;
	      expandItemPosition = -1;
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
            // The page advances only for a non-empty page, for example from 1 to 2.
            pageNo.incrementAndGet();
        }
    }

    @Override
    public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
	      if (!RecycleViewHolderFactory.isFooterView(hasMore, position, data)) {
		        JSONObject o = data.optJSONObject(position);
	          if (o != null) {
		          try {
			          // Each bound object carries the current expanded position under "expand", so
			          // the holder receives it with the row data.
			          o.put("expand", expandItemPosition);
		          } catch (JSONException e) {
			          LogUtils.LOGE(TAG, "", e);
		          }
	          }
            holder.updateData(o, position);
		      // The cast depends on every non-footer row being created for
		      // FINANCES_LIST_VIEWHOLDER as a FinancesBaseViewHolder.
		      RecycleViewHolderFactory.FinancesBaseViewHolder mHolder = (RecycleViewHolderFactory.FinancesBaseViewHolder) holder;
		      mHolder.setOnExpandListener(new RecycleViewHolderFactory.FinancesBaseViewHolder.OnExpandListener() {
			      @Override
			      public void onChangeShow(int position) {
				      if (expandItemPosition == position) {
					      expandItemPosition = -1;
				      } else {
					      expandItemPosition = position;
				      }
				      // Tapping the expanded row collapses it, and tapping another row moves the
				      // expansion there. The full rebind rewrites "expand" on every row, so the
				      // row that was expanded redraws as well.
				      notifyDataSetChanged();
			      }
		      });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 0: footer view, 16: finance item view
        return RecycleViewHolderFactory.isFooterView(hasMore, position, data) ? RecycleViewHolderFactory.FOOTER_VIEWHOLDER : RecycleViewHolderFactory.FINANCES_LIST_VIEWHOLDER;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

	  public int getExpandItemPosition() {
		  return expandItemPosition;
	  }
}
