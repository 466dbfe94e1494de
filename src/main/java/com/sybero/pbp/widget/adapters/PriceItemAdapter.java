/*
 * Lists price rows through DataRefreshOnlyAdapter, with every position using the price item
 * holder.
 */
package com.sybero.pbp.widget.adapters;

import com.sybero.pbp.widget.RecycleViewHolderFactory;

public class PriceItemAdapter extends DataRefreshOnlyAdapter {

    @Override
    public int getItemViewType(int position) {
        return RecycleViewHolderFactory.PRICE_ITEM_VIEWHOLDER;
    }

}
