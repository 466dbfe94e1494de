/*
 * Lists Shibor rows through DataRefreshOnlyAdapter, with every position using the Shibor item
 * holder.
 */
package com.sybero.pbp.widget.adapters;

import com.sybero.pbp.widget.RecycleViewHolderFactory;

public class ShiborItemAdapter extends DataRefreshOnlyAdapter {

    @Override
    public int getItemViewType(int position) {
        return RecycleViewHolderFactory.Shibor_ITEM_VIEWHOLDER;
    }

}
