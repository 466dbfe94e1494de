/*
 * Shows month rows from a JSONArray, each bound by a CalendarViewHolder that has its own grid.
 * Every bound holder joins a shared listener set. A click in any holder's grid sends that holder's
 * month to every registered holder, so all rows can react to one selection together.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> {

    private JSONArray data = new JSONArray();

    /**
     * Stays -2 until setCheckedMonth is called; this class only stores and returns the value.
     */
    private int checkedMonth = -2;

    /**
     * Holders are added on each bind and never removed, so the set keeps every holder bound so
     * far. The HashSet keeps a rebound holder as a single entry, according to its equals and
     * hashCode.
     */
    private Set<OnCalendarItemSelectedListener> onCalendarItemSelectedListeners = new HashSet<>();

    @Override
    public RecycleViewHolderFactory.AbstractRecyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return RecycleViewHolderFactory.INSTANCE.getViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
        holder.updateData(data.optJSONObject(position), position);
        final RecycleViewHolderFactory.CalendarViewHolder cHolder = (RecycleViewHolderFactory.CalendarViewHolder) holder;
        onCalendarItemSelectedListeners.add(cHolder);
        cHolder.getmGrid().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends the month of the holder whose grid was clicked; the clicked cell's
                // position and id are not passed on.
                for (OnCalendarItemSelectedListener listener : onCalendarItemSelectedListeners) {
                    listener.onSelected(cHolder.getMonth());
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return RecycleViewHolderFactory.CALENDAR_VIEWHOLDER;
    }

    @Override
    public int getItemCount() {
        // setData accepts null, so a null array counts as zero rows.
        return data == null ? 0 : data.length();
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public void addAll(JSONArray newData) {
        // Null or empty input is ignored, and entries that are not JSON objects are skipped.
        // Unlike setData, this appends to the existing rows and does not notify the RecyclerView.
        if (newData == null || newData.length() == 0) {
            return;
        }
        for (int i = 0; i < newData.length(); i++) {
            JSONObject o = newData.optJSONObject(i);
            if (o == null) {
                continue;
            }
            data.put(o);
        }
    }

    public int getCheckedMonth() {
        return checkedMonth;
    }

    public void setCheckedMonth(int checkedMonth) {
        this.checkedMonth = checkedMonth;
    }

    public interface OnCalendarItemSelectedListener {
        void onSelected(int month);
    }
}
