/*
 * Builds a full-screen filter pop-up of ItemPopLinear rows, one per filter category, and turns the
 * rows' selections into a map of request parameters. initPopView inflates the layout and fills
 * llContent with the seven-row set when billType is "1" or the ten-row set otherwise. onSelect
 * rebuilds the rows when a new bill type id arrives, so initPopView must run first because it
 * creates llContent. Reset clears every row, and confirm notifies each registered listener.
 * getFilterValue then reads listGridView, whose rows must stay in the same order as the key arrays
 * it maps them to.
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
import com.sybero.pbp.widget.DropDownFilterBar;
import com.sybero.pbp.widget.ItemPopLinear;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class BondFilterBarAdapter extends FilterBarAdapter implements FilterBarAdapter.OnItemSelectedListener, DropDownFilterBar.OnFilterTitleChangedListener, View.OnClickListener {

    /**
     * Titles of the ten-row set. Entry i pairs with nameValuesList[i] and
     * nameValuesSendDataList[i] to build row i, so the three arrays must keep the same length and
     * order.
     */
    private int[] nameList = {
            R.string.value_send,
            R.string.value_product,
            R.string.value_data,
            R.string.value_range,
            R.string.value_level,
            R.string.value_nature,
            R.string.value_circulation_place,
            R.string.value_recruitment_methods,
            R.string.value_special,
            R.string.value_with_right
    };

    /**
     * Value arrays passed to ItemPopLinear as its first array argument, indexed like nameList.
     */
    private int[] nameValuesList = {
            R.array.value_send_list,
            R.array.value_product_list,
            R.array.value_data_list,
            R.array.value_range_list,
            R.array.value_level_list,
            R.array.value_nature_list,
            R.array.value_circulation_place_list,
            R.array.value_recruitment_methods_list,
            R.array.value_special_list,
            R.array.value_with_right_list
    };
    /**
     * Data arrays passed to ItemPopLinear as its second array argument. getFilterValue reads each
     * row through findData, so this order also decides which filter key each row's selection is
     * stored under.
     */
    private int[] nameValuesSendDataList = {
            R.array.value_send_list_data,
            R.array.value_product_list_data,
            R.array.value_data_list_data,
            R.array.value_range_list_data,
            R.array.value_level_list_data,
            R.array.value_nature_list_data,
            R.array.value_circulation_place_list_data,
            R.array.value_recruitment_methods_list_data,
            R.array.value_special_list_data,
            R.array.value_with_right_list_data
    };
    /**
     * Titles of the seven-row set used when billType is "1". It drops three titles of nameList and
     * keeps the rest in the same relative order, and that order must match the seven keys in
     * getFilterValue.
     */
    private int[] nameRateList = {
            R.string.value_send,
            R.string.value_product,
            R.string.value_data,
            R.string.value_range,
            R.string.value_circulation_place,
            R.string.value_special,
            R.string.value_with_right
    };

    /**
     * Only the second entry differs from nameValuesList, using the rate product list in place of
     * the product list.
     */
    private int[] nameRateValuesList = {
            R.array.value_send_list,
            R.array.value_rate_product_list,
            R.array.value_data_list,
            R.array.value_range_list,
            R.array.value_circulation_place_list,
            R.array.value_special_list,
            R.array.value_with_right_list
    };
    private int[] nameRateValuesSendDataList = {
            R.array.value_send_list_data,
            R.array.value_rate_product_list_data,
            R.array.value_data_list_data,
            R.array.value_range_list_data,
            R.array.value_circulation_place_list_data,
            R.array.value_special_list_data,
            R.array.value_with_right_list_data
    };
    /**
     * Holds the filter rows; initPopView creates it and onSelect empties and refills it.
     */
    private LinearLayout llContent;
    private String billType;


    private boolean reset;
    /**
     * Rows currently shown, in the same order as llContent's children. getFilterValue picks its
     * key set from this list's size.
     */
    private List<ItemPopLinear> listGridView;

    /**
     * Keeps billType so that initPopView can choose the row set, and sets the base class header to
     * name. No rows exist until initPopView runs.
     */
    public BondFilterBarAdapter(Context mContext, String name, String billType, int pos) {
        super(mContext, name, pos);
        this.billType = billType;
        header = name;
        listGridView = new ArrayList<>();
    }


    @Override
    public void initPopView() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.full_filter_pop, null);
        llContent = (LinearLayout) v.findViewById(R.id.ll_content);
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Set the height and width so we actually get full screen.
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) v.getLayoutParams();
        // A view inflated with a null parent normally has no layout params, so this branch creates
        // MATCH_PARENT params in both directions; existing params are widened instead.
        if (null == lparams) {
            lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            lparams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lparams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        v.setLayoutParams(lparams);
        // The first rows come from the seven-entry rate set for billType "1" and from the
        // ten-entry set otherwise, as onSelect builds them. onSelect rebuilds the rows only when
        // the selected id differs from the stored billType.
        boolean rate = billType.equals("1");
        for (int i = 0; i < (rate ? nameRateList : nameList).length; i++) {
            ItemPopLinear popLinear = rate ? new ItemPopLinear(mContext, nameRateValuesList[i], nameRateValuesSendDataList[i], nameRateList[i])
                    : new ItemPopLinear(mContext, nameValuesList[i], nameValuesSendDataList[i], nameList[i]);
            llContent.addView(popLinear);
            listGridView.add(popLinear);
        }

        // Both buttons route to onClick, which tells them apart by view id.
        v.findViewById(R.id.reset).setOnClickListener(this);
        v.findViewById(R.id.confirm).setOnClickListener(this);
        popView = v;
    }

    @Override
    public void onSelect(FilterItem item) {
        String billType = item.getId();
        // Rebuilds only when the id changes, so picking the same bill type again keeps the rows
        // and their selections. Example: with "2" stored, an item id of "1" builds the seven rate
        // rows, and a later "1" changes nothing.
        if (!this.billType.equals(billType)) {
            this.billType = billType;
            // Old rows are removed from both the view and listGridView, so the two stay in step
            // and getFilterValue sees only the new set's size.
            llContent.removeAllViews();
            listGridView.clear();
            if (billType.equals("1")) {
                for (int i = 0; i < nameRateList.length; i++) {
                    ItemPopLinear popLinear = new ItemPopLinear(mContext, nameRateValuesList[i], nameRateValuesSendDataList[i], nameRateList[i]);
                    llContent.addView(popLinear);
                    listGridView.add(popLinear);
                }
            } else {
                for (int i = 0; i < nameList.length; i++) {
                    ItemPopLinear popLinear = new ItemPopLinear(mContext, nameValuesList[i], nameValuesSendDataList[i], nameList[i]);
                    llContent.addView(popLinear);
                    listGridView.add(popLinear);
                }
            }
        }
    }

    @Override
    public void onFilterTitleChanged(int newTitlePos) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset:
                // Reset clears each row's selection and sets the flag, without notifying
                // listeners.
                reset = true;
                for (int i = 0; i < listGridView.size(); i++) {
                    ItemPopLinear itemPopLinear = listGridView.get(i);
                    itemPopLinear.clear();
                }
                break;
            case R.id.confirm:
                // Confirm passes null to each listener in onItemSelectedListeners rather than a
                // FilterItem.
                for (OnItemSelectedListener listener : onItemSelectedListeners) {
                    listener.onSelect(null);
                }
                break;
        }
    }

    @Override
    public Map<String, String> getFilterValue() {
        Map<String, String> filterCriterial = new HashMap<>();
        // Each row maps to the key at its index. An unselected row, where findData returns null,
        // stores null, and a selected row stores its data wrapped in square brackets. Any other
        // row count skips both loops and leaves the map empty.
        if (listGridView.size() == 7) {
            // These are the seven-row keys. isState and raiseMethod are absent, so their code
            // arrays stay empty below.
            String[] keys = {"but_sell", "bondType", "limitDay", "opType", "market", "isPledge", "right"};
            for (int i = 0; i < listGridView.size(); i++) {
                if (listGridView.get(i).findData() == null) {
                    filterCriterial.put(keys[i], null);
                } else {
                    filterCriterial.put(keys[i], "[" + listGridView.get(i).findData() + "]");
                }
            }
        } else if (listGridView.size() == 10) {
            String[] keys = {"but_sell", "bondType", "limitDay", "opType", "level", "isState", "market", "raiseMethod", "isPledge", "right"};
            for (int i = 0; i < listGridView.size(); i++) {
                if (listGridView.get(i).findData() == null) {
                    filterCriterial.put(keys[i], null);
                } else {
                    filterCriterial.put(keys[i], "[" + listGridView.get(i).findData() + "]");
                }
            }
        }

        // Four keys are read back as int codes: braces and brackets are stripped and the text is
        // split on commas, so "[1,2]" becomes {1, 2}.
        int[] stateCodes = {};
        int[] pledgeCodes = {};
        int[] rightCodes = {};
        int[] raiseMethodCodes = {};
        if (filterCriterial.get("isState") != null) {
            stateCodes = stringToInt(filterCriterial.get("isState").replace("{", "").replace("}", "").replace("[", "").replace("]", "").split(","));
        }
        if (filterCriterial.get("isPledge") != null) {
            pledgeCodes = stringToInt(filterCriterial.get("isPledge").replace("{", "").replace("}", "").replace("[", "").replace("]", "").split(","));
        }
        if (filterCriterial.get("right") != null) {
            rightCodes = stringToInt(filterCriterial.get("right").replace("{", "").replace("}", "").replace("[", "").replace("]", "").split(","));
        }
        if (filterCriterial.get("raiseMethod") != null) {
            raiseMethodCodes = stringToInt(filterCriterial.get("raiseMethod").replace("{", "").replace("}", "").replace("[", "").replace("]", "").split(","));
        }
        // The raw bracketed values are dropped. Each key comes back below only when its codes
        // reduce to a value other than -1.
        filterCriterial.remove("isState");
        filterCriterial.remove("isPledge");
        filterCriterial.remove("right");
        filterCriterial.remove("raiseMethod");

        int isState = -1;//All 或只 有区域
        int isCity = -1;//有区域 且 有城市会进入
        // Codes 1 and 2 set isState to 0 or 1, and any other code sets isCity to code minus 3. A
        // code that arrives while its value is set resets it to -1. Examples: {2} gives isState=1,
        // {1,2} gives no isState, and {4} gives isCity=1.
        for (int i = 0; i < stateCodes.length; i++) {
            switch (stateCodes[i]) {
                case 1://地区发行的债券0
                case 2://中央直达政策性银行1
                    if (isState == -1) {
                        isState = stateCodes[i] - 1;
                    } else {
                        isState = -1;
                    }
                    break;
                default:// 不限 和 城市 进入这里
                    if (isCity == -1) {
                        isCity = stateCodes[i] - 3;
                    } else {
                        isCity = -1;
                    }
            }
        }
        if (isState != -1) {
            filterCriterial.put("isState", isState + "");
        }
        if (isCity != -1) {
            filterCriterial.put("isCity", isCity + "");
        }
        int isPledge = -1;
        int isGuarantee = -1;
        // Code 1 sets isPledge to 1. Any other code sets isGuarantee to code minus 2, or back to
        // -1 if it was already set. Examples: {1,3} gives isPledge=1 and isGuarantee=1, and {3,4}
        // gives no isGuarantee.
        for (int i = 0; i < pledgeCodes.length; i++) {
            switch (pledgeCodes[i]) {
                case 1:
                    isPledge = pledgeCodes[i];
                    break;
                default:
                    if (isGuarantee == -1) {
                        isGuarantee = pledgeCodes[i] - 2;
                    } else {
                        isGuarantee = -1;
                    }
                    break;
            }
        }
        if (isPledge != -1) {
            filterCriterial.put("isPledge", isPledge + "");
        }
        if (isGuarantee != -1) {
            filterCriterial.put("isGuarantee", isGuarantee + "");
        }
        int right = -1;//只 有一个选项
        // The value alternates between the incoming code and -1. So {2} gives right=2, and {2,3}
        // leaves right out of the map.
        for (int i = 0; i < rightCodes.length; i++) {
            if (right == -1) {
                right = rightCodes[i];
            } else {
                right = -1;
            }
        }
        if (right != -1) {
            filterCriterial.put("right", right + "");
        }
//------------------------------------------------------------------------------------------发行方式
        int raiseMethod = -1;//只 有一个选项
        // Uses the same alternation as right: one selected code is sent, while two reduce to -1
        // and the key is omitted.
        for (int i = 0; i < raiseMethodCodes.length; i++) {
            if (raiseMethod == -1) {
                raiseMethod = raiseMethodCodes[i];
            } else {
                raiseMethod = -1;
            }

        }
        if (raiseMethod != -1) {
            filterCriterial.put("raiseMethod", raiseMethod + "");
        }


        return filterCriterial;
    }

    /**
     * Parses each piece with Integer.parseInt without trimming, so a piece holding spaces or no
     * digits throws NumberFormatException.
     */
    private int[] stringToInt(String[] strings) {
        int[] values = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            values[i] = Integer.parseInt(strings[i]);
        }
        return values;
    }
}
