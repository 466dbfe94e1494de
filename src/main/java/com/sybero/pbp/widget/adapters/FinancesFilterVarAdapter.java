/*
 * Builds and runs the drop-down panel of a finance-list filter bar. initPopView inflates the panel
 * and adds three controls: a limit chooser, a category grid filled from the JSON in
 * MainApplication.listCftProductType, and a second grid filled from resource arrays. It also wires
 * the reset, confirm and mask taps. Confirm passes null to each registered OnItemSelectedListener,
 * and getFilterValue gathers the current choices by merging the grids' values with the limit
 * chooser's map. initPopView must run before a reset tap or a getFilterValue call, because both
 * use the controls it creates.
 */
package com.sybero.pbp.widget.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.widget.DataChooseLinearLayout;
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.ItemPopLinear;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 理财列表页不规则排版的筛选栏中筛选框的适配器
 */
public class FinancesFilterVarAdapter extends FilterBarAdapter implements FilterBarAdapter.OnItemSelectedListener,
        DropDownFilterBar.OnFilterTitleChangedListener, View.OnClickListener {
    // 各筛选项的标题
    private int nameRateList[] = {R.string.limit, R.string.limit, R.string.category, R.string.principal_categories};
    // 定义不同的数据集合,name 用于取名,data 用于提交参数
    private int nameRateValuesList[] = {R.array.value_deposit_type, R.array.value_deposit_limit};
    private int nameRateValuesSendDataList[] = {R.array.value_deposit_type_data, R.array.value_deposit_limit_data};
    private LinearLayout llContent; // 放置筛选表格的布局
    private boolean reset; // 重置标志
    /**
     * Order matters here: getFilterValue pairs index 0 with productType and index 1 with
     * interestType, so the grids must be added in that order.
     */
    private List<ItemPopLinear> listGridView; // 筛选项控件列表
    private DataChooseLinearLayout limitChooser; // 期限选择控件
   private String billType;
    public FinancesFilterVarAdapter(Context mContext, String filterName, String billType, int initializationTitlePos) {
        super(mContext, filterName, initializationTitlePos);
        this.billType = billType;
        header = filterName;
        // Created here, so reset and getFilterValue see an empty list until initPopView runs;
        // limitChooser stays null until then.
        listGridView = new ArrayList<>();
    }

    @Override
    public void initPopView() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.bond_filter_pop, null);
        llContent = (LinearLayout) v.findViewById(R.id.ll_content);
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The root is inflated without a parent, so its params are normally null and a new
        // MATCH_PARENT pair is made; otherwise the existing params are widened in place.
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) v.getLayoutParams();
        if (lparams == null) {
            lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            lparams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lparams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        v.setLayoutParams(lparams);
        // The limit chooser is added first, so it sits above both grids; its title comes from
        // nameRateList[1].
        limitChooser = new DataChooseLinearLayout(mContext, R.array.value_finance_data_type, R.array.value_finance_data_type_data,
                nameRateList[1]);
        llContent.addView(limitChooser);
        String[] nameList = null;
        String[] dataList = null;
        try {
            // Each entry of the data array gives its F2 field twice: once as the label and once,
            // wrapped in double quotes, as the value to submit. For example, F2 = abc gives the
            // label abc and the value "abc".
            JSONObject obj = new JSONObject(MainApplication.listCftProductType);
            JSONArray arr = obj.getJSONArray("data");
            nameList = new String[arr.length()];
            dataList = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                nameList[i] = arr.getJSONObject(i).getString("F2");
                dataList[i] = "\"" + arr.getJSONObject(i).getString("F2") + "\"";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This category grid becomes index 0 in listGridView, which maps to productType.
        ItemPopLinear popLinearFrist = new ItemPopLinear(mContext, nameList, dataList, nameRateList[2]);
        llContent.addView(popLinearFrist);
        listGridView.add(popLinearFrist);

        // This grid takes its names and values from resource arrays and becomes index 1, which
        // maps to interestType.
        ItemPopLinear popLinearSecond = new ItemPopLinear(mContext, R.array.value_finance_type, R.array.value_finance_type_data, nameRateList[3]);
        llContent.addView(popLinearSecond);
        listGridView.add(popLinearSecond);

        v.findViewById(R.id.reset).setOnClickListener(this);
        v.findViewById(R.id.confirm).setOnClickListener(this);
        v.findViewById(R.id.mask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMaskClickedListener != null) {
                    onMaskClickedListener.onMaskClicked();
                }
            }
        });
        // popView is assigned last, so it holds the fully wired panel.
        popView = v;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset:
                // 重置
                reset = true;
                for (int i = 0; i < listGridView.size(); i++) {
                    ItemPopLinear itemPopLinear = listGridView.get(i);
                    itemPopLinear.clear();
                }
                limitChooser.clear();
                break;
            case R.id.confirm:
                // 确定
                for (OnItemSelectedListener listener : onItemSelectedListeners) {
                    // Each listener gets null in place of a FilterItem; the chosen values are read
                    // through getFilterValue.
                    listener.onSelect(null);
                }
                break;
        }
    }

    @Override
    public void onFilterTitleChanged(int newTitlePos) {

    }

    @Override
    public void onSelect(FilterItem filterItem) {

    }

    @Override
    public Map<String, String> getFilterValue() {
        //返回一个可以获取不同控件的数据的方法
        String keys[] = {"productType", "interestType"};
        Map<String, String> filterCriterial = new HashMap<>();
        // 选择性提交不为空的数据
       for (int i = 0; i < listGridView.size(); i++) {
           // A control whose findData is null adds no key. A value X is stored as [X], so the
           // quoted value "abc" becomes ["abc"].
           if (listGridView.get(i).findData() != null) {
                filterCriterial.put(keys[i], "[" + listGridView.get(i).findData()+"]");
            }
        }
        // The limit chooser's map is added last, so any key it shares with a grid replaces the
        // grid's value.
        filterCriterial.putAll(limitChooser.findData());
        return filterCriterial;
    }
}
