/*
 * Supplies spinner rows from a string array. When type is true, the last string acts as a grey
 * hint: getCount leaves it out, and getView shows it as hint text if that position is asked for.
 * When type is false, every string is a normal row.
 */
package com.sybero.pbp.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybero.pbp.R;

public class SpinnerAdapter extends BaseAdapter {

    private String[] mList; // 数据源
    private Context mContext;
    /**
     * When true, the last entry of mList is a hint rather than a choice.
     */
    private boolean type;

    public SpinnerAdapter(Context mContext, String[] mList, boolean type) {
        this.mContext = mContext;
        this.mList = mList;
        this.type= type;
    }

    @Override
    public int getCount() {
        // For example, three strings with type true give a count of 2.
        return !type ? mList.length : mList.length-1;
    }

    @Override
    public Object getItem(int position) {
        return mList[position];
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 进行初始化
        View view = LayoutInflater.from(mContext).inflate(R.layout.simple_spinner_item_new, null);
        // Each call inflates a new row rather than reusing convertView.
        if (view != null) {
            // Only the final position gets hint styling, and only when type is true; every other
            // row shows its string as text.
            if (type && position==mList.length-1){
                ((TextView) view.findViewById(R.id.simple_text)).setHint(mList[position]);
                ((TextView) view.findViewById(R.id.simple_text)).setHintTextColor(Color.parseColor("#c7c7cd"));
            }else{
                ((TextView) view.findViewById(R.id.simple_text)).setText(mList[position]);
                ((TextView) view.findViewById(R.id.simple_text)).setHintTextColor(Color.parseColor("#333333"));
            }
        }
        return view;
    }


}
