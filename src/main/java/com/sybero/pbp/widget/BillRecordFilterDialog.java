/*
 * Builds a bill-record filter dialog from four grids of toggle buttons (type, mode, accp and
 * limit) plus a from/to date range, and turns the confirmed selection into a map of comma-joined
 * query values. Tapping a type button toggles it and calls resetState, which ORs the bit codes of
 * the selected types to enable or disable the bank and comm accepting-bank groups and the elec
 * limit buttons through updateAccpTypes. Confirm checks the date order, dismisses and notifies the
 * OnCloseListener. getFilterValue reads the grids and also saves the choice as index lists, which
 * Close writes back before dismissing so unconfirmed edits are dropped. The grids exist only after
 * onCreate, so the public methods need the dialog to have been shown once.
 */
package com.sybero.pbp.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridLayout;

import com.sybero.pbp.R;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillRecordFilterDialog extends Dialog implements View.OnClickListener{
    public static final String TAG = LogUtils.makeLogTag(BillRecordFilterDialog.class);

    /**
     * Bit codes for the four type buttons, assigned by child index in onCreate, so the type grid
     * must have at most four children. In resetState the 0xf000 nibble enables the bank group
     * (types 0 and 1), 0x0f00 the comm group (types 2 and 3) and 0x000f the elec limit buttons
     * (types 1 and 3).
     */
    private static final int[] BILL_TYPE_CODE = new int []{0xf0f0, 0xf00f, 0xff0 , 0xf0f};
    /**
     * Accepting-bank codes stored by child index as a keyed tag on each accp grid child;
     * getFilterValue joins these rather than the layout tags, and the grid must have at most
     * thirteen children.
     */
    private static final String[] ACCEPTING_BANK = new String[] { "3010", "3015",
            "3020", "3030", "3035", "3036", "3040", "3045", "3046", "3050",
            "3070", "3060", "3055" };

    /**
     * Used only by checkValid; its pattern matches the zero-padded text the picker listeners
     * write, so a date set through a picker parses.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

    private GridLayout mTypeGrid;
    private GridLayout mModeGrid;
    private GridLayout mAccpGrid;
    private GridLayout mLimitGrid;
    private DatePickerDialog mDateFromPickerDialog;
    private DatePickerDialog mDateToPickerDialog;
    private EditText mDateFrom;
    private EditText mDateTo;
    private OnCloseListener mOnCloseListener;
    private String bankPaperCode;
    private String bankElecCode;
    private String comPaperCode;
    private String commElecCode;

    //记录上次筛选条件的变量
    private String lastChoiceOfDateFrom;
    private String lastChoiceOfDateTo;

    /**
     * Child indices of the buttons that were selected (and, for accp and limit, enabled) at the
     * last getFilterValue call; restoreLastChoice reselects exactly these indices.
     */
    private List<Integer> lastChoiceOfTypes = new ArrayList <> ();
    private List<Integer> lastChoiceOfModes = new ArrayList <> ();
    private List<Integer> lastChoiceOfAccps = new ArrayList <> ();
    private List<Integer> lastChoiceOfLimits = new ArrayList <> ();

    /**
     * Accp grid children split in onCreate by whether their plain tag equals the bank_bill string;
     * updateAccpTypes tells these lists apart only by their size.
     */
    private List<View> mBankAccpBtns = new ArrayList<View>();
    private List<View> mCommAcppBtns = new ArrayList<View>();
    /**
     * The two limit buttons whose tags equal the nine-month and one-year code strings;
     * findViewWithTag compares with equals, and a tag with no match adds null here.
     */
    private List<View> mElecLimitBtns = new ArrayList<View>();

    /**
     * Uses the filter theme and keeps the dialog open on outside taps; the two-argument
     * constructor leaves outside-tap cancelling at the Dialog default.
     */
    public BillRecordFilterDialog(Context context) {
        this(context, R.style.FilterDialogStyle);
        setCanceledOnTouchOutside(false);
    }

    public BillRecordFilterDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context mContext = getContext();
        setContentView(R.layout.dialog_bill_record_filter);
        
        bankPaperCode = getContext().getString(R.string.bank_paper_code);
        bankElecCode = getContext().getString(R.string.bank_electric_code);
        comPaperCode = getContext().getString(R.string.comm_paper_code);
        commElecCode = getContext().getString(R.string.comm_electric_code);
        
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);
        
        mTypeGrid = (GridLayout) findViewById(R.id.type_grid);
        mModeGrid = (GridLayout) findViewById(R.id.mode_grid);
        mAccpGrid = (GridLayout) findViewById(R.id.accp_grid);
        mLimitGrid = (GridLayout) findViewById(R.id.limit_grid);
        
        setupDatePicker(mContext);

        mElecLimitBtns.add((mLimitGrid.findViewWithTag(mContext.getString(R.string.nine_month_code))));
        mElecLimitBtns.add((mLimitGrid.findViewWithTag(mContext.getString(R.string.one_year_code))));

        int i;

        for (i = 0; i < mTypeGrid.getChildCount(); i ++) {
            View each = mTypeGrid.getChildAt(i);
            each.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type buttons toggle and then recompute the dependent groups; the mode, accp
                    // and limit buttons below only toggle.
                    v.setSelected(!v.isSelected());
                    resetState();
                }
            });
            // A keyed tag, so the layout's plain tag, which getFilterValue sends as discountType,
            // stays intact; resetState unboxes this Integer.
            each.setTag(R.string.bill_type, BILL_TYPE_CODE[i]);
        }

        for (i = 0; i < mModeGrid.getChildCount(); i++) {
            View each = mModeGrid.getChildAt(i);
            each.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                }
            });
        }

        String bankFlag = mContext.getString(R.string.bank_bill);

        for (i = 0; i < mAccpGrid.getChildCount(); i++) {
            View v = mAccpGrid.getChildAt(i);
            // Every accp child needs a non-null plain tag, since toString is called on it.
            if (bankFlag.equals(v.getTag().toString())){
                mBankAccpBtns.add(v);
            } else {
                mCommAcppBtns.add(v);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                }
            });
            v.setTag(R.string.bill_type, ACCEPTING_BANK[i]);
        }

        for (i = 0; i < mLimitGrid.getChildCount(); i++) {
            View each = mLimitGrid.getChildAt(i);
            each.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v){
                   v.setSelected(!v.isSelected());
               }
            });
        }
    }

    /**
     * Enables or disables one group and clears its selection when neither type that owns it is
     * selected; the group is recognised by list size alone (2 elec limit, 4 comm, 9 bank), and a
     * list of any other size is left unchanged. Clearing looks only at the type buttons, so with
     * no type selected the buttons are enabled but still deselected.
     */
    private void updateAccpTypes(boolean enable, List<View> btns){
        if(2 == btns.size()){
            for(View each : btns){
                each.setEnabled(enable);
                if (!checkForType(1, 3)) {
                    each.setSelected(false);
                }
            }
        }

        if(4 == btns.size()){
            for(View each : btns){
                each.setEnabled(enable);
                if (!checkForType(2, 3)) {
                    each.setSelected(false);
                }
            }
        }

        if(9 == btns.size()){
            for(View each : btns){
                each.setEnabled(enable);
                if (!checkForType(1, 0)) {
                    each.setSelected(false);
                }
            }
            // The ninth bank button overrides the loop: enabled when type 1 is selected or no type
            // is, disabled otherwise. For example, with only type 0 selected the other eight bank
            // buttons are enabled but this one is not.
            if (mTypeGrid.getChildAt(1).isSelected()) {
                btns.get(8).setEnabled(true);
            } else if (!mTypeGrid.getChildAt(0).isSelected() && !mTypeGrid.getChildAt(1).isSelected()
                    && !mTypeGrid.getChildAt(2).isSelected() && !mTypeGrid.getChildAt(3).isSelected()) {
                btns.get(8).setEnabled(true);
            } else {
                btns.get(8).setEnabled(false);
            }
        }

    }

    /**
     * True if either type button at the two given child indices is selected.
     */
    private Boolean checkForType(int firstType, int secondType) {
        if (mTypeGrid.getChildAt(firstType).isSelected() || mTypeGrid.getChildAt(secondType).isSelected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Folds the codes of the selected types into one mask and enables a group when no type is
     * chosen or a selected type carries its nibble. Example: types 0 and 2 give 0xf0f0 | 0x0ff0 =
     * 0xfff0, so bank and comm are enabled while the elec limit buttons (low nibble 0) are
     * disabled.
     */
    public void resetState() {
        boolean enableElecLimitBtns = false;
        int mask = 0;
        boolean enableBankAccpBtns;
        boolean enableCommAccpBtns;

        for (int i = 0; i < mTypeGrid.getChildCount(); i++) {
            View each = mTypeGrid.getChildAt(i);
            if (each.isSelected()) {
                mask |= (int) each.getTag(R.string.bill_type);
            }
        }

        if (mask == 0 || (mask & 0xf000) == 0xf000) {
            enableBankAccpBtns = true;
        } else {
            enableBankAccpBtns = false;
        }

        if (mask == 0 || (mask & 0xf00) == 0x0f00) {
            enableCommAccpBtns = true;
        } else {
            enableCommAccpBtns = false;
        }

        if (mask == 0 || (mask & 0xf) == 0xf) {
            enableElecLimitBtns = true;
        }

        updateAccpTypes(enableBankAccpBtns, mBankAccpBtns);
        updateAccpTypes(enableCommAccpBtns, mCommAcppBtns);
        updateAccpTypes(enableElecLimitBtns, mElecLimitBtns);
    }

    /**
     * Each picker is created once, starting at today's date; tapping a date field opens its picker
     * instead of editing the text.
     */
    private void setupDatePicker(final Context mContext){
        mDateFrom = (EditText) findViewById(R.id.discnt_date_from);
        mDateTo = (EditText) findViewById(R.id.discnt_date_to);

        mDateFrom = (EditText) findViewById(R.id.discnt_date_from);
        Calendar cal = Calendar.getInstance();
        if(mDateFromPickerDialog == null) {
            mDateFromPickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months are zero-based, hence the +1; padding month and
                            // day to two digits matches the yyyy-MM-dd pattern of sf.
                            mDateFrom.setText(String.format("%d-%02d-%02d", year, (monthOfYear + 1), dayOfMonth));
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }

        mDateFrom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN consumes the press so the EditText's own touch
                // handling does not run; other actions fall through.
                if (v.getId() == R.id.discnt_date_from
                        && event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDateFromPickerDialog.show();
                    return true;
                }
                return false;
            }
        });

        mDateTo = (EditText) findViewById(R.id.discnt_date_to);
        if(mDateToPickerDialog == null) {
            mDateToPickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            mDateTo.setText(String.format("%d-%02d-%02d", year, (monthOfYear + 1), dayOfMonth));
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }

        mDateTo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getId() == R.id.discnt_date_to
                        && event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDateToPickerDialog.show();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reselects the buttons saved by the last getFilterValue call and puts back the saved date
     * text, empty when none was saved, then calls resetState so the enabled groups match the
     * restored types; the pickers keep whatever date they last had.
     */
    private void restoreLastChoice() {
        int i;

        for(i = 0;i < mTypeGrid.getChildCount(); i++) {
            View each = mTypeGrid.getChildAt(i);
            each.setSelected(lastChoiceOfTypes.contains(i));
        }

        for(i = 0;i < mModeGrid.getChildCount(); i++) {
            View each = mModeGrid.getChildAt(i);
            each.setSelected(lastChoiceOfModes.contains(i));
        }

        for(i = 0;i < mAccpGrid.getChildCount(); i++) {
            View each = mAccpGrid.getChildAt(i);
            each.setSelected(lastChoiceOfAccps.contains(i));
        }

        for(i = 0;i < mLimitGrid.getChildCount(); i++) {
            View each = mLimitGrid.getChildAt(i);
            each.setSelected(lastChoiceOfLimits.contains(i));
        }

        mDateFrom.setText(lastChoiceOfDateFrom != null ? lastChoiceOfDateFrom : "");
        mDateTo.setText(lastChoiceOfDateTo != null ? lastChoiceOfDateTo : "");

        resetState();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.reset:
                reset();
                break;
            // Dismiss and notify only on a valid range; otherwise checkValid has shown an alert
            // and the dialog stays open.
            case R.id.confirm:
                if(checkValid()) {
                    dismiss(); // 关闭窗口
                    if (mOnCloseListener != null)
                        mOnCloseListener.onClose();
                }
                break;
            case R.id.close:
                // Edits made since the last getFilterValue call, a Reset included, are dropped
                // here.
                restoreLastChoice(); // 恢复上次选择筛选信息
                dismiss();
                break;
        }
    }
    
    /**
     * Builds the query map and, as a side effect, overwrites the saved last choice. Each grid
     * gives a comma-joined list with the trailing comma cut off, and a key is put only when
     * something is selected; for example accp children 0 and 2, selected and enabled, give
     * acceptingBank "3010,3020". Type, mode and limit values come from the layout's plain tags.
     */
    public Map<String,String> getFilterValue() {
        Map<String,String> filterCriterial = new HashMap<String,String>(); // 条件值
        StringBuilder sb = null; // 值
        View v = null;

        lastChoiceOfTypes.clear();
        StringBuilder tsb = new StringBuilder();
        for(int i = 0;i < mTypeGrid.getChildCount(); i++) { // 贴现票据种类
            v = mTypeGrid.getChildAt(i);
            if(!v.isSelected()) continue;
            String value = v.getTag().toString();
            tsb.append(value).append(",");
            lastChoiceOfTypes.add(i);
        }

        if(tsb.length() > 0) {
            filterCriterial.put("discountType", tsb.substring(0, tsb.length() - 1));
        }

        lastChoiceOfModes.clear();
        StringBuilder msb = new StringBuilder();
        for(int i = 0;i < mModeGrid.getChildCount(); i++) {
            v = mModeGrid.getChildAt(i);
            if(!v.isSelected()) continue;
            String value = v.getTag().toString();
            msb.append(value).append(",");
            lastChoiceOfModes.add(i);
        }

        if(msb.length() > 0) {
            filterCriterial.put("tradeMode", msb.substring(0, msb.length() - 1));
        }

        lastChoiceOfAccps.clear();
        sb = new StringBuilder();
        for(int i = 0;i < mAccpGrid.getChildCount(); i ++) {
            v = mAccpGrid.getChildAt(i);
            if(!v.isSelected()) continue;
            // Disabled buttons are skipped and not saved, so a selection left on a disabled button
            // is neither sent nor restored.
            if (!v.isEnabled()) continue;
            String value = v.getTag(R.string.bill_type).toString();
            sb.append(value).append(",");
            lastChoiceOfAccps.add(i);
        }
        if(sb.length() > 0)
            filterCriterial.put("acceptingBank", sb.substring(0, sb.length() - 1));

        lastChoiceOfLimits.clear();
        StringBuilder lsb = new StringBuilder();
        for(int i = 0;i < mLimitGrid.getChildCount(); i++) {
            v = mLimitGrid.getChildAt(i);
            if(!v.isSelected()) continue;
            if (!v.isEnabled()) continue;
            String value = v.getTag().toString();
            lsb.append(value).append(",");
            lastChoiceOfLimits.add(i);
        }
        if(lsb.length() > 0)
            filterCriterial.put("deadline", lsb.length() > 0 ? lsb.substring(0,lsb.length() - 1) : lsb.toString());

        if(mDateFrom.getText() != null){ // 贴现日期
            String dateFromVal = mDateFrom.getText().toString();
            // The saved date follows the confirmed value, blank included.
            lastChoiceOfDateFrom = dateFromVal;
            if(CommonUtils.isNotBlank(dateFromVal)) {
                filterCriterial.put("dealDateFrom", dateFromVal);
            }
        }

        if(mDateTo.getText() != null) {
            String dateToVal = mDateTo.getText().toString();
            lastChoiceOfDateTo = dateToVal;
            if(CommonUtils.isNotBlank(dateToVal) ) {
                filterCriterial.put("dealDateTo", dateToVal);
            }
        }

        return filterCriterial;
    }
    
    /**
     * Clears every grid and both dates, enables all three groups and moves both pickers back to
     * today; the saved last choice is untouched, so Close afterwards brings the previous confirmed
     * selection back.
     */
    private void reset() {
        for(int i = 0;i < mTypeGrid.getChildCount(); i++) {
            mTypeGrid.getChildAt(i).setSelected(false);
        }
        
        for(int i = 0;i < mModeGrid.getChildCount(); i++) {
            mModeGrid.getChildAt(i).setSelected(false);
        }
        
        for(int i = 0;i < mAccpGrid.getChildCount(); i++) {
            mAccpGrid.getChildAt(i).setSelected(false);
        }
        
        for(int i = 0;i < mLimitGrid.getChildCount(); i++) {
            mLimitGrid.getChildAt(i).getTag();
            mLimitGrid.getChildAt(i).setSelected(false);
        }

        // With every type deselected, passing true here gives the same enabled states resetState
        // would, since a zero mask enables all groups.
        updateAccpTypes(true, mBankAccpBtns);
        updateAccpTypes(true, mCommAcppBtns);
        updateAccpTypes(true, mElecLimitBtns);

        mDateFrom.setText("");
        mDateTo.setText("");

        Calendar cal = Calendar.getInstance();
        mDateFromPickerDialog.updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
        mDateToPickerDialog.updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
    }
    
    /**
     * Accepts the range when either end is blank or either date fails to parse, the exception only
     * being logged; it rejects, with an alert, only when from is strictly after to, so equal dates
     * pass.
     */
    private boolean checkValid() {
        boolean valid = true;
        try {
            String fromStr = mDateFrom.getText().toString();
            String toStr = mDateTo.getText().toString();
            if(CommonUtils.isBlank(fromStr) || CommonUtils.isBlank(toStr)) {
                return valid;
            }

            Date from = sf.parse(fromStr);
            Date to = sf.parse(toStr);
            if (from.after(to)) {
                CommonUtils.showAlertDialog(R.string.date_from_after_to);
                valid = false;
            }
        } catch(ParseException e) {
            LogUtils.LOGD(TAG, e.getMessage(), e);
        }
        
        return valid;
    }
    
    public void setOnCloseListener(OnCloseListener onCloseListener) {
        mOnCloseListener = onCloseListener;
    }

    /**
     * Notified after a confirm with a valid date range, once the dialog has been dismissed.
     */
    public static interface OnCloseListener {
        public void onClose();
    }

}
