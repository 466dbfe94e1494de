/*
 * A ListView whose height is capped at a maximum, set to 411dp in pixels by each constructor, so
 * it wraps short content but never grows past the cap.
 */
package com.sybero.pbp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.sybero.pbp.utils.UIUtils;

public class WrapListview extends ListView{

    public int getListViewHeight() {
        return listViewHeight;
    }

    public void setListViewHeight(int listViewHeight) {
        this.listViewHeight = listViewHeight;
    }

    private int listViewHeight;

    public WrapListview(Context context) {
        super(context);
        this.setListViewHeight(UIUtils.dip2px(context, 411f));
    }

    public WrapListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setListViewHeight(UIUtils.dip2px(context, 411f));
    }

    public WrapListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setListViewHeight(UIUtils.dip2px(context, 411f));
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets the list take less than the cap. A negative cap leaves the parent's spec
        // untouched, so setListViewHeight(-1) restores normal measuring.
        heightMeasureSpec = listViewHeight > -1 ? MeasureSpec.makeMeasureSpec(listViewHeight, MeasureSpec
                .AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
