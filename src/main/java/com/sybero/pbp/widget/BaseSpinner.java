/*
 * A clickable row that shows the current choice from a string array and, when tapped, opens a
 * modal list popup anchored to its inner view. Picking an item, by tap or through select, updates
 * the shown text, stores the index that getData returns, and passes the chosen string to the
 * CallBack. setString and setCallBack must be called before the first pick, because both paths
 * read the array and the callback.
 */
package com.sybero.pbp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.sybero.pbp.R;

public class BaseSpinner extends LinearLayout{
    private TextView view;
    private Context context;
    private int positionNow;
    private ListPopupWindow popupWindow;
    protected CallBack callBack;
    private TextView tvData;
    private String[] payNameList;
    /**
     * The layout is inflated into this view, and the selection starts at index 0 with fixed text
     * until something is picked.
     */
    public BaseSpinner(Context context,AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.spinner_base, this);
        tvData = (TextView) findViewById(R.id.tv_data);
        view = (TextView) findViewById(R.id.view);
        positionNow = 0;
        initView();
    }

    public void setCallBack(CallBack callBack){
        this.callBack = callBack;
    }

    public void setString(String [] payName){
        payNameList = payName;
    }

    /**
     * Picks the item at position as a tap on it would.
     */
    public void select(int position){
        tvData.setText(payNameList[position]);
        positionNow = position;
        callBack.send(payNameList[position]);
    }

    private void initView(){
        context.getResources();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopWindow();
            }
        });
        tvData.setText("票据");
    }

    public int getData(){
        return positionNow;
    }

    private void showPopWindow() {
        // A new popup and adapter are made on each tap, so the list always reflects the array that
        // was set most recently.
        popupWindow = new ListPopupWindow(context);
        popupWindow.setAdapter(new PopAdapter());
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnchorView(view);
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the same update as select, and the popup is then dismissed.
                tvData.setText(payNameList[position]);
                positionNow = position;
                callBack.send(payNameList[position]);
                popupWindow.dismiss();
            }
        });
        popupWindow.show();
    }

    class PopAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return payNameList.length;
        }

        @Override
        public Object getItem(int position) {
            // The item is the boxed index, not the string.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh and convertView is not reused. A null entry still counts
            // as a row but is hidden as GONE.
            View view = LayoutInflater.from(context).inflate(R.layout.item_popwindow,null);
            TextView tv = (TextView) view.findViewById(R.id.text1);
            if(payNameList[position] != null){
                tv.setVisibility(VISIBLE);
                tv.setText(payNameList[position]);
            }else{
                tv.setVisibility(GONE);
            }
            return view;
        }
    }

    /**
     * Gets the chosen string each time an item is picked.
     */
    public interface CallBack{
        void send(String data);
    }
}
