/*
 * Turns one month of day objects into grid cells for a BaseAdapter. The constructor copies the
 * days after some empty padding objects, so the first day falls under its weekday column. getView
 * binds each cell through a CalendarGridItemViewHolder, which marks today, extra-day counts and
 * holidays using the month and year given at construction.
 */
package com.sybero.pbp.widget.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarItemAdapter extends BaseAdapter {
    public static final String TAG = LogUtils.makeLogTag(CalendarItemAdapter.class);

    private JSONArray data;
    private int month;
    private int year;

    public CalendarItemAdapter(JSONArray data, int month, int year) {
        this.month = month;
        this.year = year;
        // The argument must hold at least one object, because the first entry's "week" is read
        // below.
        if (data == null) {
            throw new IllegalArgumentException("No data provide!");
        }
        this.data = new JSONArray();
        //处理星期对齐问题
        int dayInWeek = data.optJSONObject(0).optInt("week");
        // A "week" value w on the first day adds w-1 blank cells. For example, w=3 adds two,
        // putting day 1 in the third column, while w of 1 or less adds none.
        if (dayInWeek > 1) {
            for (int i = 1; i < dayInWeek; i++) {
                this.data.put(new JSONObject());
            }
        }
        for (int i = 0; i < data.length(); i++) {
            //正常添加数据
            this.data.put(data.optJSONObject(i));
        }
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.length();
    }

    @Override
    public Object getItem(int position) {
        return data.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Padding cells are empty objects, so their id is 0.
        return data.optJSONObject(position).optInt("day");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarGridItemViewHolder viewHolder;
        // Recycled cells reuse the holder stored in the view's tag, so the child views are looked
        // up only on first inflation.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_calendar, parent, false);
            viewHolder = new CalendarGridItemViewHolder(convertView, month, year);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CalendarGridItemViewHolder) convertView.getTag();
        }
        viewHolder.updateData(data.optJSONObject(position));
        return convertView;
    }

    public static
    class CalendarGridItemViewHolder {
        private TextView mDay;
        private TextView mAddDays;
        private TextView mHolidayName;
        private View mHolidayTag;
        private int month;
        private int year;

        public CalendarGridItemViewHolder(View itemView, int month, int year) {
            mDay = (TextView) itemView.findViewById(R.id.day);
            mAddDays = (TextView) itemView.findViewById(R.id.add_days);
            mHolidayName = (TextView) itemView.findViewById(R.id.holiday_name);
            mHolidayTag = itemView.findViewById(R.id.holiday_tag);
            this.month = month;
            this.year = year;
        }

        public void updateData(JSONObject content) {
            boolean isToday = false;
            // Calendar.MONTH is zero-based, so adding 1 compares it with the one-based month held
            // here. Padding cells have no "day", and optInt gives 0, which never equals a date.
            Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.YEAR) == year
                    && (calendar.get(Calendar.MONTH) + 1) == month
                    && calendar.get(Calendar.DATE) == content.optInt("day")) {
                isToday = true;
            }
            mDay.setText(content.optString("day"));
            mDay.setSelected(isToday);
            int dayColor = isToday ? R.color.white : R.color.default_font_color;
            mDay.setTextColor(MainApplication.getContext().getResources().getColor(dayColor));
            String addDay = content.optString("plusdays");
            // The extra-day text is set only when "plusdays" is non-blank and not "0".
            if (CommonUtils.isNotBlank(addDay) && !"0".equals(addDay)) {
                String fAddDay = String.format(MainApplication.getContext()
                        .getString(R.string.add_day_format), addDay);
                mAddDays.setText(fAddDay);
            }
            String holidayName = content.optString("holidayName");
            if (!CommonUtils.isBlank(holidayName)) {
                // A "holidayFirst" of 1 shows the holiday name and 0 shows only the tag. A missing
                // value defaults to -1 and shows neither.
                int dayInHoliday = content.optInt("holidayFirst", -1);
                if (dayInHoliday == 1) {
                    mHolidayName.setVisibility(View.VISIBLE);
                    mHolidayName.setText(holidayName);
                } else if (dayInHoliday == 0) {
                    mHolidayTag.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
