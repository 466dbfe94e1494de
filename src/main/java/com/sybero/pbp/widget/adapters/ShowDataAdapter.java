/*
 * Backs a grid of selectable filter labels. Position 0 is "全部", positions 1 to n are the
 * FilterItems, and position n+1 is "自定义". checkList holds one selected flag per position: reset
 * selects only the first, resetData selects only the last, and addCheck toggles item entries.
 * getView draws each label from its flag, and its click handler updates the flags, tells the
 * showData callback whether the custom entry was picked, and redraws the grid.
 */
package com.sybero.pbp.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.List;

public class ShowDataAdapter extends BaseAdapter {

    private Context mContext;
    private List<FilterItem> items = new ArrayList<>();
    // 第0项是全部, 最后一项是自定义
    private Boolean[] checkList;
    /**
     * -1 means unset; the first label inflated replaces it with the filter_label_width dimension.
     */
    private int currWidth = -1;
    private showData showData;

    public ShowDataAdapter(Context context, List<FilterItem> items) {
        this.items = items;
        this.mContext = context;
        // Two extra flags are needed for "全部" and "自定义". setItems sizes them again for a new
        // list.
        checkList = new Boolean[items.size()+2];
        // The grid starts with only "全部" selected.
        reset();
    }

    public void setShowData(ShowDataAdapter.showData showData) {
        this.showData = showData;
    }

    public void setItems(List<FilterItem> items) {
        this.items = items;
        checkList = new Boolean[items.size()+2];
        reset();
        notifyDataSetChanged();
    }

    public void reset() {
        for (int i = 0; i < checkList.length; i++) {
            checkList[i] = false;
        }
        checkList[0] = true;
    }

    public void resetData() {
        for (int i = 0; i < checkList.length; i++) {
            checkList[i] = false;
        }
        checkList[checkList.length - 1] = true;
    }

    /**
     * If "全部" or "自定义" is set, every flag is cleared and only index is set; otherwise index is
     * toggled, so several items can be chosen. With two items, tapping 2 on [T,F,F,F] gives
     * [F,F,T,F], then tapping 1 gives [F,T,T,F], and tapping 1 again gives [F,F,T,F]. Clearing the
     * last chosen item leaves every flag false.
     */
    private void addCheck(int index) {
        if (checkList[0] || checkList[checkList.length - 1]) {
            for (int i = 0; i < checkList.length; i++) {
                checkList[i] = false;
            }
            checkList[index] = true;
        } else {
            if (checkList[index]){
                checkList[index] = false;
            }else {
                checkList[index] = true;
            }
        }
    }

    /**
     * Returns the live array, indexed the same way as grid positions.
     */
    public Boolean[] getCheckList() {
        return checkList;
    }

    /**
     * Only labels inflated after this call get the new width; recycled views keep their params.
     */
    public void setItemWidth(int width) {
        this.currWidth = width;
    }

    @Override
    public int getCount() {
        // The count is two more than the items, for "全部" and "自定义".
        return items.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView btn;
        // Size is applied only when a new label is inflated; a recycled view keeps the size it was
        // given.
        if (convertView == null) {
            btn = (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_check, null);
            // The label is inflated without a parent, so its params are normally null and new
            // AbsListView params are made.
            AbsListView.LayoutParams lparams = (AbsListView.LayoutParams) btn.getLayoutParams();
            if (currWidth == -1) {
                currWidth = (int) mContext.getResources().getDimension(R.dimen.filter_label_width);
            }

            if (lparams == null) {
                lparams = new AbsListView.LayoutParams(currWidth, (int) mContext.getResources().getDimension(R.dimen.filter_label_height));
            } else {
                lparams.width = currWidth;
                lparams.height = (int) mContext.getResources().getDimension(R.dimen.filter_label_height);
            }

            btn.setLayoutParams(lparams);
        } else {
            btn = (TextView) convertView;
        }

        // Item positions are shifted by one because position 0 is "全部". Names longer than six
        // characters use the 13sp dimension instead of 16sp.
        if (position >= 1 && position <= items.size()) {
            FilterItem item = items.get(position - 1);
            String name = item.getName();
            if (name.length() > 6) {
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.word_13sp));
            } else {
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.word_16sp));
            }
            btn.setText(name);
        } else {
            if (position == 0) {
                btn.setText("全部");
            } else {
                btn.setText("自定义");
            }
        }

        if (checkList[position]) {
            btn.setBackgroundResource(R.drawable.blue_round_button);
            btn.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            btn.setBackgroundResource(R.drawable.filter_button_bg);
            btn.setTextColor(mContext.getResources().getColor(R.color.filter_label_color));
        }

        // The position travels in the tag because the view may be recycled for another position;
        // the listener is replaced on every bind and reads the position back from the view.
        btn.setTag(position);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();

                if (position == 0) {
                    reset();
                    // Only "自定义" passes true. Layouts built from string arrays set no showData.
                    if (showData != null) showData.showDataWrite(false);
                    notifyDataSetChanged();
                } else if (position == items.size() + 1) {
                    resetData();
                    if (showData != null) showData.showDataWrite(true);
                    notifyDataSetChanged();
                } else {
                    addCheck(position);
                    if (showData != null) showData.showDataWrite(false);
                    notifyDataSetChanged();
                }

            }
        });

        return btn;
    }

    /**
     * Told after each label tap whether the custom entry is now the choice.
     */
    public interface showData {
        void showDataWrite(Boolean isShow);
    }
}
