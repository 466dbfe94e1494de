package com.sybero.pbp.widget.adapters;

public class ShiborItemAdapter extends DataRefreshOnlyAdapter {

    @Override
    public int getItemViewType(int position) {
        // Every row uses view type 4, with no footer or empty variant.
        return 4;
    }

}
