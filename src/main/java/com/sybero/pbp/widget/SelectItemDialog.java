/*
 * Shows a list of strings in a themed dialog and reports which row the user taps. Builder.create
 * inflates the dialog layout, sets the title and binds a DialogListAdapter to the WrapListview
 * inside it. The adapter marks the row at currentPosition and, on a row tap, calls
 * DialogSelect.back with that row's index. The dialog comes back unshown, and a tap does not
 * dismiss it, so the caller shows it and decides when to close it.
 */
package com.sybero.pbp.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybero.pbp.R;

public class SelectItemDialog extends Dialog {

    public SelectItemDialog(Context context) {
        super(context);
    }

    public SelectItemDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Holds the item strings and the index of the preselected row; each row reports taps through
     * the DialogSelect it was given.
     */
    private static class DialogListAdapter extends BaseAdapter{
        private String[] data;
        private LayoutInflater mInflater = null;
        private Context context;
        private Builder.DialogSelect dialogSelect;
        private int curentPosition;
        public DialogListAdapter(Context context, String[] data,int currentPosition
                ,Builder.DialogSelect dialogSelect){
            this.dialogSelect = dialogSelect;
            this.context = context;
            this.curentPosition = currentPosition;
            this.data = data;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count is the array length, so create must be given a non-null items array.
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row reads its cached child views from the tag set when it was inflated,
            // so only new rows pay for the findViewById lookups.
            ViewHolder viewHolder =null;
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.dialog_select_item_view, null);
                viewHolder = new ViewHolder();
                viewHolder.showText = convertView.findViewById(R.id.show_text);
                viewHolder.showImg = convertView.findViewById(R.id.show_img);
                viewHolder.showLine = convertView.findViewById(R.id.show_line);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.showText.setText(data[position]);
            // Only the row whose index equals currentPosition shows the marker, so an index
            // outside the array marks nothing. INVISIBLE keeps the image's space, so text stays
            // aligned on marked and unmarked rows.
            if(position ==curentPosition){
                viewHolder.showImg.setVisibility(View.VISIBLE);
            }else{
                viewHolder.showImg.setVisibility(View.INVISIBLE);
            }

            // The listener is set again on every bind, so a recycled row reports its current
            // position rather than the one it was created for.
            viewHolder.showLine.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogSelect.back(position);
                }
            });
            return convertView;
        }
        public class ViewHolder{
            public TextView showText;
            public ImageView showImg;
            public RelativeLayout showLine;
        }
    }
    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {
        private String[] data;
        private TextView titleText;
        private WrapListview listView;
        private Context context;
        public static  DialogSelect dialogSelect;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Create the custom dialog
         */
        public SelectItemDialog create(String[] items,String title,int currentPosition,
                                       DialogSelect dialogSelect) {
            // dialogSelect is a static field, so this write is shared by every Builder; row taps
            // use the adapter's own reference.
            this.dialogSelect = dialogSelect;
            data = items;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final SelectItemDialog dialog = new SelectItemDialog(context,
                    R.style.SelectDialog);
            View layout = inflater.inflate(R.layout.dialog_select_item, null);
            dialog.setContentView(layout);
            // The layout must hold a WrapListview with id dialog_list, or the cast fails.
            listView = (WrapListview) layout.findViewById(R.id.dialog_list);
            DialogListAdapter dialogListAdapter = new DialogListAdapter(context,data,currentPosition,dialogSelect);
            listView.setAdapter(dialogListAdapter);
            titleText = (TextView) layout.findViewById(R.id.dialog_title);
            titleText.setText(title);
            return dialog;
        }
        /**
         * Receives the zero-based index of the tapped row in the items array.
         */
        public interface DialogSelect{
            public void back(int position);
        }
    }
}
