/*
 * Feeds a RecyclerView from a JSON array of deposit rows, adds one footer row while more pages may
 * follow, and tracks the one expanded row. Paging runs in this order: read getPageNo, load that
 * page, then call addData, which advances the page, and setHasMore. The expanded position is
 * shared. onBindViewHolder writes it into each bound object, and the holder callback and onExpand
 * change it.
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

public class DepositBaseAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder>
    implements RecycleViewHolderFactory.DealRecordViewHolder.OnExpandListener
  {

    public final static String TAG = LogUtils.makeLogTag(DepositBaseAdapter.class);
    /**
     * Position of the single expanded row, or -1 when no row is expanded.
     */
    private int expandItemPosition = -1;
    private String directionType;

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

        // The footer slot appears only once a full page is loaded and hasMore is true. For
        // example, if data.length() equals MAX_ITEM_PER_PAGE, the count is that length plus one,
        // and a shorter first page shows no footer.
        if (actualSize >= RecycleViewHolderFactory.MAX_ITEM_PER_PAGE && hasMore) {
            ++actualSize;
        }
        return actualSize;
    }

    public void resetAndGetPageNo(RecyclerView mRecyclerView) {
        // Sets the page counter to 0 and clears the expansion but keeps the loaded rows, so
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
            // The counter moves only when rows arrive. For example, it goes from 1 to 2 after a
            // non-empty page, and an empty page leaves it at 1.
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
		      // The cast depends on every non-footer row being created for DEPOSIT_LIST_VIEWHOLDER
		      // as a DepositBaseViewHolder.
		      RecycleViewHolderFactory.DepositBaseViewHolder mHolder = (RecycleViewHolderFactory.DepositBaseViewHolder) holder;
		      mHolder.setOnExpandListener(new RecycleViewHolderFactory.DepositBaseViewHolder.OnExpandListener() {
			      @Override
			      public void onChangeShow(int position) {
				      if (expandItemPosition == position) {
					      expandItemPosition = -1;
				      } else {
					      expandItemPosition = position;
				      }
				      // Tapping the expanded row collapses it, and tapping another row moves the
				      // expansion there. The full rebind rewrites "expand" on every row, so the
				      // previously expanded row redraws too.
				      notifyDataSetChanged();
			      }
		      });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 0: footer view, 15: deposit item view
        return RecycleViewHolderFactory.isFooterView(hasMore, position, data) ? RecycleViewHolderFactory.FOOTER_VIEWHOLDER : RecycleViewHolderFactory.DEPOSIT_LIST_VIEWHOLDER;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

	  public void setDirectionTypeData(String direction) {
		  directionType = direction;
	  }

	  public int getExpandItemPosition() {
		  return expandItemPosition;
	  }

	  @Override
	  public void onExpand(int position, boolean expand) {
		  // State is cleared only when the currently expanded row reports a collapse. Any other
		  // call marks position as expanded, and nothing is redrawn here.
		  if (expandItemPosition == position && !expand) {
			  expandItemPosition = -1;
		  } else {
			  expandItemPosition = position;
		  }
	  }
  }
