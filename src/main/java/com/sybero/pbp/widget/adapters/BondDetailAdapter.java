/*
 * Lays out a bond's detail screen as a RecyclerView: a top row from the first detail object, then
 * trade rows from data, then a bottom row with valuation and profile fields. Collapsed, only the
 * first trade row sits between top and bottom. Tapping the bottom row's show-all link sets
 * isShowAll, redraws with every trade row and then calls the screen's showData; closeShow
 * collapses the list again. setData must run before any binding, because the row counts and
 * holders read its arrays. isShowAll is static, so every instance and BondBottomHolder share one
 * expanded state.
 */
package com.sybero.pbp.widget.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;

import java.sql.Time;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @apiNote 债券明细适配器
 */
public class BondDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    private JSONArray data;
    private JSONObject detailData;
    private JSONArray valuationData;
    private JSONObject infoData;
    private static Boolean isShowAll;
    /**
     * Screen-level callback, called after the list expands.
     */
    private showData showData;

    public BondDetailAdapter(Context context, showData showData) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        // Starts collapsed; since the flag is static, this also collapses any other live instance.
        this.isShowAll = false;
        this.showData = showData;
    }

    /**
     * Ordinals of these constants serve as the RecyclerView view-type ints.
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_TOP, ITEM_TYPE_BOTTOM, ITEM_TYPE_BODY
    }

    public interface showData{
        void showAll();
    }

    /**
     * Only the first detail object is kept. An empty array stores null, so the top row keeps what
     * it last showed. No notify call is made here, so the list redraws only when one follows.
     */
    public void setData(JSONArray data,JSONArray detailData,JSONArray valuationData, JSONObject infoData) {
        this.data = data;
        if (detailData.length() == 0) {
            this.detailData = null;
        } else {
            this.detailData = detailData.optJSONObject(0);
        }
        this.valuationData = valuationData;
        this.infoData = infoData;
    }

    /**
     * After the redraw, the bottom row shows the link again when there are two or more trades.
     */
    public void closeShow(){
        this.isShowAll = false;
        this.notifyDataSetChanged();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than body or bottom, including the top ordinal, builds the top
        // holder.
        return viewType == ITEM_TYPE.ITEM_TYPE_BODY.ordinal() ? new BondBodyHolder(mLayoutInflater.inflate(R.layout.item_bond_ontime_detail,
                parent, false)) : viewType == ITEM_TYPE.ITEM_TYPE_BOTTOM.ordinal() ? new BondBottomHolder
                (mLayoutInflater.inflate(R.layout.item_bond_foot, parent, false)) : new BondTopHolder
                (mLayoutInflater.inflate(R.layout.item_bond_top, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Body rows are offset by one because position 0 is the top row, so position 1 binds
        // data[0].
        if (holder instanceof BondBodyHolder) {
            ((BondBodyHolder) holder).updateData(data.optJSONObject(position - 1), position);
        } else if (holder instanceof BondBottomHolder) {
            ((BondBottomHolder) holder).updateData(valuationData.optJSONObject(0), infoData, data.length(),new showData(){

                @Override
                public void showAll() {
                    // The shared flag is set first so the redraw counts every trade row; the
                    // screen is told afterwards.
                    isShowAll = true;
                    notifyDataSetChanged();//通知重画
                    showData.showAll();
                }
            });
            //底部点击展示全局
        } else {
            ((BondTopHolder) holder).updateData(detailData);
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 trades give 3 rows collapsed (top, one trade, bottom) and 7 rows
        // expanded, while no trades give 2 rows: top and bottom.
        return data == null ? 0 : isShowAll ? data.length() + 2 : data.length() == 0 ? 2 : 3;
    }

    @Override
    public int getItemViewType(int position) {
        // When collapsed with a count of 2, every row after the top is the bottom; otherwise,
        // collapsed, position 1 is a trade and position 2 the bottom. Expanded, the bottom sits at
        // data.length()+1, so 5 trades put it at 6.
        return position == 0 ? ITEM_TYPE.ITEM_TYPE_TOP.ordinal() : !isShowAll ? getItemCount() ==
                2 ? ITEM_TYPE.ITEM_TYPE_BOTTOM.ordinal() : position == 2 ? ITEM_TYPE.ITEM_TYPE_BOTTOM.ordinal
                () : ITEM_TYPE.ITEM_TYPE_BODY.ordinal() : position == data.length() + 1 ? ITEM_TYPE
                .ITEM_TYPE_BOTTOM.ordinal() : ITEM_TYPE.ITEM_TYPE_BODY.ordinal();
    }

    /**
     * Shows bid and offer fields and the later of two quote times from one detail object.
     */
    public static class BondTopHolder extends RecyclerView.ViewHolder {
        protected static final String TAG = "BondTopHolder";
        private TextView tvBidOptimal; // 最优买入价
        private TextView tvTimeOptimal; // 时间
        private TextView tvBidSumOptimal; // 买入债券量


        private TextView tvOfrOptimal; // 最优卖出价
        private TextView tvOfrSumOptimal; // 卖出债券量

        public BondTopHolder(View itemView) {
            super(itemView);
            tvTimeOptimal = itemView.findViewById(R.id.tv_time_optimal);
            tvBidOptimal = itemView.findViewById(R.id.tv_bid_optimal);
            tvBidSumOptimal = itemView.findViewById(R.id.tv_bid_sum_optimal);
            tvOfrOptimal = itemView.findViewById(R.id.tv_ofr_optimal);
            tvOfrSumOptimal = itemView.findViewById(R.id.tv_ofr_sum_optimal);

        }

        public void updateData(JSONObject content) {
            // A null object leaves every field showing its previous text.
            if (content == null) {
                // 无数据时不更新头部
            } else {
                if(content.optString("F35").equals("1")||content.optString("F35").equals("3")){
                    tvBidOptimal.setText(returnEmtpy(content.optString("F3")));
                    tvBidSumOptimal.setText(returnEmtpy(content.optString("F5")));
                }else {
                    tvBidOptimal.setText(returnEmtpy(content.optString("F3")));
                    tvBidSumOptimal.setText(returnEmtpy(content.optString("F5")));
                }

                if(content.optString("F36").equals("1")||content.optString("F36").equals("3")){
                    tvOfrOptimal.setText(returnEmtpy(content.optString("F4")));
                    tvOfrSumOptimal.setText(returnEmtpy(content.optString("F6")));
                }else {
                    tvOfrOptimal.setText(returnEmtpy(content.optString("F4")));
                    tvOfrSumOptimal.setText(returnEmtpy(content.optString("F6")));
                }


                // When only one of F17 or F18 is present, that one is shown; when neither is, the
                // time text is left as it was.
                String dataBid=content.optString("F17","");
                String dataOft=content.optString("F18","");
                if(dataBid.length()==0&&dataOft.length()==0) {
                    //返回值没有时间
                }else{
                    if(dataBid.length()!=0&&dataOft.length()==0){
                        tvTimeOptimal.setText(dataBid);
                    }else if(dataBid.length()==0&&dataOft.length()!=0){
                        tvTimeOptimal.setText(dataOft);
                    }else{

                        //时间比较取最新一个
                        String[] dataBidS=dataBid.split("[:]");
                        String[] dataOftS=dataOft.split("[:]");
                        Time bidTime=new Time(Integer.valueOf(dataBidS[0]),Integer.valueOf(dataBidS[1]),Integer.valueOf(dataBidS[2]));
                        Time ofrTime=new Time(Integer.valueOf(dataOftS[0]),Integer.valueOf(dataOftS[1]),Integer.valueOf(dataOftS[2]));
                        int check = bidTime.compareTo(ofrTime);
                        if (check > 0) {
                            tvTimeOptimal.setText(dataBid);
                        } else {
                            tvTimeOptimal.setText(dataOft);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows valuation and profile fields, plus either a show-all link or a no-data notice
     * depending on the trade count and the shared expanded flag.
     */
    public static class BondBottomHolder extends RecyclerView.ViewHolder {
        protected static final String TAG = "BondBottomHolder";

        private TextView tvNetValue; // 净价
        private TextView tvCouponRate; // 票面利率
        private TextView tvYieldToMaturity; // 到期收益率
        private TextView tvResidualMaturity; // 剩余期限
        private TextView tvGrade; // 主体/评级
        private TextView tvBearingTheWay; // 付息方式
        private TextView tvDueDate; // 到期日
        private LinearLayout llShowAll;
        private LinearLayout ll_no_data;

        public BondBottomHolder(View itemView) {
            super(itemView);
            tvNetValue = itemView.findViewById(R.id.tv_net_value);
            tvCouponRate = itemView.findViewById(R.id.tv_coupon_rate);
            tvYieldToMaturity = itemView.findViewById(R.id.tv_yield_to_maturity);
            tvResidualMaturity = itemView.findViewById(R.id.tv_residual_maturity);
            tvGrade = itemView.findViewById(R.id.tv_grade);
            tvBearingTheWay = itemView.findViewById(R.id.tv_bearing_the_way);
            tvDueDate = itemView.findViewById(R.id.tv_due_date);
            llShowAll = itemView.findViewById(R.id.ll_show_all);
            ll_no_data = itemView.findViewById(R.id.ll_no_data);
        }

        public void updateData(JSONObject valuationJson, JSONObject bondProfileJson,int length,showData showAll) {
            // When collapsed, no trades show the no-data notice, and a single trade needs no link
            // because it is already visible. Two or more trades show the link. When expanded, both
            // are hidden.
            if(!isShowAll){
                if(length==0){
                    llShowAll.setVisibility(View.GONE);
                    ll_no_data.setVisibility(View.VISIBLE);
                }else if(length==1){
                    llShowAll.setVisibility(View.GONE);
                    ll_no_data.setVisibility(View.GONE);
                }else{
                    llShowAll.setVisibility(View.VISIBLE);
                    ll_no_data.setVisibility(View.GONE);
                    llShowAll.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            // The link hides at once, before the redraw rebinds this row in the
                            // expanded state.
                            llShowAll.setVisibility(View.GONE);
                            showAll.showAll();
                        }
                    });
                }
            }else{
                llShowAll.setVisibility(View.GONE);
                ll_no_data.setVisibility(View.GONE);
            }

            JSONObject jsonMenu = new JSONObject();
            // Valuation fields are filled only when the cached menu JSON has bondValue true. A
            // missing or malformed entry makes the parse throw, which leaves jsonMenu empty, so
            // the fields stay unset.
            SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
            try {
                jsonMenu = new JSONObject(pref.getString("menu", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (valuationJson != null && jsonMenu.optBoolean("bondValue", false)) {
                tvNetValue.setText(returnEmtpy(valuationJson.optString("F3")));
                tvCouponRate.setText(returnEmtpy(valuationJson.optString("F2")));
                tvYieldToMaturity.setText(returnEmtpy(valuationJson.optString("F4")));
            }
            if (bondProfileJson != null) {
                tvResidualMaturity.setText(returnEmtpy(bondProfileJson.optString("F12")));
                // Two profile fields are joined by a slash; both empty gives "--/--".
                tvGrade.setText(returnEmtpy(bondProfileJson.optString("F35")) + "/" +
                        returnEmtpy(bondProfileJson.optString("F9")));
                tvBearingTheWay.setText(returnEmtpy(bondProfileJson.optString("F14")));
                tvDueDate.setText(returnEmtpy(bondProfileJson.optString("F11")));
            }
        }
    }


    /**
     * One trade row: volume, rate and a time cut from the end of the da string.
     */
    public static class BondBodyHolder extends RecyclerView.ViewHolder {
        protected static final String TAG = "BondBodyHolder";

        private TextView tvDataSize;
        private TextView tvDataPrice;
        private TextView tvDataTime;

        public BondBodyHolder(View itemView) {
            super(itemView);
            tvDataSize = itemView.findViewById(R.id.tv_data_size);
            tvDataPrice = itemView.findViewById(R.id.tv_data_price);
            tvDataTime = itemView.findViewById(R.id.tv_data_time);
        }

        public void updateData(JSONObject content, int position) {
            tvDataSize.setText(content.optString("vol"));
            tvDataPrice.setText(content.optString("rate"));
            String time = content.optString("da");
            // Takes the last six characters as two-digit hour, minute and second, e.g. a value
            // ending in 093015 shows 09:30:15. A da shorter than six characters throws.
            time=time.substring(time.length() - 6, time.length());
            String[] timeParts=new String[3];
            for(int i=0;i<3;i++){
                timeParts[i]=time.substring(i*2,i*2+2);
            }
            tvDataTime.setText(timeParts[0] + ":" + timeParts[1] + ":" + timeParts[2]);


        }
    }

    /**
     * Turns null or empty text into "--" so missing fields show a placeholder instead of a blank.
     */
    public static String returnEmtpy(String data) {
        return data == null || data.length() == 0 ? "--" : data;
    }

}
