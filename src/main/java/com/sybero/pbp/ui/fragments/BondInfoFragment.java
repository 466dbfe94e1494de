/*
 * Shows a bond's details as a vertical list of title and value rows, built once in each
 * onCreateView. addData reads the first object of the "data" array from BondActivity.getInfoJobj()
 * and adds BondActivity.getDataValuation() under F50. For each label in bond_info_values it then
 * adds a textViewLL row holding the value at the key that fieldKeyAt gives for that index.
 * returnEmtpy turns missing values into "N/A" and rounds decimal numbers to four places.
 */
package com.sybero.pbp.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.ui.activities.BondActivity;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BondInfoFragment extends BaseFragment {
    private View view;
    private LinearLayout llList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bond_info, container, false);
        llList = (LinearLayout) view.findViewById(R.id.ll_list);
        addData();
        return view;
    }

    private void addData() {
        // Only the first element of the info's data array is shown. Without one, every row shows
        // "N/A".
        JSONArray infoData = BondActivity.getInfoJobj().optJSONArray("data");
        JSONObject infoJobj = infoData != null && infoData.optJSONObject(0) != null
                ? infoData.optJSONObject(0) : new JSONObject();
        try {
            // Storing the valuation as F50 lets index 7 read it like any other field, even when
            // the info object was empty.
            infoJobj.put("F50", BondActivity.getDataValuation());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String[] labels = getActivity().getResources().getStringArray(R.array.bond_info_values);
        // Labels and keys pair by index, so the order of bond_info_values must match the switch in
        // fieldKeyAt.
        for (int i = 0; i < labels.length; i++) {
            llList.addView(new textViewLL(getActivity(), labels[i], returnEmtpy(infoJobj.optString(fieldKeyAt(i)))));
        }
    }

    /**
     * Null or empty input gives "N/A". A value matching the pattern is reformatted to four
     * decimals: "12.5" becomes "12.5000" and "0.034567" becomes "0.0346". The pattern accepts a
     * number starting 1-9 with a decimal point, or 0. followed by digits with at least one
     * non-zero. Integers such as "12", values such as "0.0", and other text stay unchanged.
     */
    public static String returnEmtpy(String data) {
        if (data == null || data.length() == 0) {
            data = "N/A";
        } else {
            Pattern pattern = Pattern.compile("^[1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*$");
            Matcher m = pattern.matcher(data);
            if (m.matches()) {
                double fValue = Double.valueOf(data);
                DecimalFormat df = new DecimalFormat("0.0000");
                String num = df.format(fValue);
                data = "" + num;
            }
        }
        return data;
    }

    /**
     * Maps a row index from 0 to 19 to its JSON key; any other index gives null.
     */
    private String fieldKeyAt(int num) {
        String s = null;
        switch (num) {
            case 0:
                s = "F2";
                break;
            case 1:
                s = "F12";
                break;
            case 2:
                s = "F8";
                break;
            case 3:
                s = "F35";
                break;
            case 4:
                s = "F9";
                break;
            case 5:
                s = "F17";
                break;
            case 6:
                s = "F14";
                break;
            case 7:
                s = "F50";
                break;
            case 8:
                s = "F6";
                break;
            case 9:
                s = "F26";
                break;
            case 10:
                s = "F25";
                break;
            case 11:
                s = "F7";
                break;
            case 12:
                s = "F21";
                break;
            case 13:
                s = "F22";
                break;
            case 14:
                s = "F13";
                break;
            case 15:
                s = "F15";
                break;
            case 16:
                s = "F16";
                break;
            case 17:
                s = "F36";
                break;
            case 18:
                s = "F37";
                break;
            case 19:
                s = "F38";
                break;
        }
        return s;
    }

    /**
     * One row: inflates ll_info_item, adds it as the only child and fills tv_title and tv_data.
     */
    class textViewLL extends LinearLayout {
        private TextView mTitle;
        private TextView mData;

        public textViewLL(Context context, String title, String words) {
            super(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            View myView = inflater.inflate(R.layout.ll_info_item, null);
            addView(myView);
            mTitle = (TextView) myView.findViewById(R.id.tv_title);
            mData = (TextView) myView.findViewById(R.id.tv_data);
            mTitle.setText(title);
            mData.setText(words);
        }

    }
}
