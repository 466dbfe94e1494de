/*
 * Notification list built on SimpleRefreshAdapter: it shows an empty-background row when there is
 * no data, a footer where the factory places one given hasMore, and otherwise a notification row.
 */
package com.sybero.pbp.widget.adapters;

import com.sybero.pbp.widget.RecycleViewHolderFactory;

public class MessageAdapter extends SimpleRefreshAdapter {

    @Override
    public int getItemViewType(int position) {
        return data.length() == 0 ? RecycleViewHolderFactory.EMPTY_BACKGROUND_VIEWHOLDER : (RecycleViewHolderFactory.isFooterView(hasMore, position, data) ? RecycleViewHolderFactory.FOOTER_VIEWHOLDER : RecycleViewHolderFactory.NOTI_ITEM_VIEWHOLDER);
    }

}
