/*
 * Two text fields hold either a date range or a day-count range, depending on the style passed to
 * the constructor. With DATA_FROM_TO the fields take no focus and open date pickers that write
 * yyyy-MM-dd text. With any other style they take numeric input and bring up the soft keyboard
 * when tapped. findData joins the two fields into one "from,to" string. It returns null when a
 * field is blank, and "-1" after an alert when the range is rejected. sf, the date format used to
 * parse the fields, is set only in date style.
 */
package com.sybero.pbp.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 筛选控件里面的选择日期(指定一段日期或者天数)
 */
public class DataOrTimeLinearLayout extends LinearLayout {
	public static final String TAG = LogUtils.makeLogTag(DataOrTimeLinearLayout.class);
	/**
	 * Style values for the constructor: DATA_FROM_TO picks dates, while any other value, LONG_TIME
	 * included, switches both fields to day counts.
	 */
	public static int LONG_TIME=1,
					  DATA_FROM_TO=2;//选择日期还是从XX到XX之间还是天数
	
	private Context mContext;
    //名称
	private TextView tvData,tvTitleNmae;
	//时间控件
	private EditText discantDateFrom,discantDateTo;
	//控件选择
	private int style;
	
	//选择时间DatePickDialog
	private SimpleDateFormat sf;
	/**
	 * Built once by setupDatePicker and reused; each dialog writes its chosen date into its own
	 * field.
	 */
	private DatePickerDialog mDateFromPickerDialog,mDateToPickerDialog;
	
	/**
	 * name is a string resource id shown in tvTitleNmae; style decides how initData sets up the
	 * two fields.
	 */
	public DataOrTimeLinearLayout(Context context,int name,int style) {
		super(context);
		mContext=context;
		LayoutInflater.from(context).inflate(R.layout.ll_day_or_time,this);
		tvData=(TextView)findViewById(R.id.tv_data);
		discantDateFrom=(EditText)findViewById(R.id.discnt_date_from);
		discantDateTo=(EditText)findViewById(R.id.discnt_date_to);
		tvTitleNmae=(TextView)findViewById(R.id.tv_title_name);
		tvTitleNmae.setText(context.getResources().getString(name));
		this.style=style;
		
		// Runs only after style is stored, because its setup branches on that value.
		initData();
	}
	private void initData() {
		// Date mode: the fields cannot take focus, so no keyboard appears and taps reach the
		// pickers; tvData is hidden but still takes up its space.
		if(style==DATA_FROM_TO){
			sf=new SimpleDateFormat("yyyy-MM-dd");
			tvData.setVisibility(View.INVISIBLE);
			discantDateFrom.setFocusable(false);
			discantDateTo.setFocusable(false);
			discantDateFrom.setClickable(true);
			discantDateTo.setClickable(true);
			setupDatePicker();
		}else{
			// Day mode: both fields get a numeric keyboard and tvData is shown.
			discantDateFrom.setInputType(InputType.TYPE_CLASS_NUMBER);
			discantDateTo.setInputType(InputType.TYPE_CLASS_NUMBER);
			tvData.setVisibility(View.VISIBLE);
			discantDateFrom.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The handler posts to the thread that runs onClick, so the forced keyboard
					// comes up 998 ms after the tap.
					final Handler mHandler=new Handler();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							//弹出输入法
							InputMethodManager imm = (InputMethodManager) discantDateFrom.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					         imm.showSoftInput(discantDateFrom, InputMethodManager.SHOW_FORCED);
							
						}
					}, 998);
				}
			});
			discantDateTo.setEnabled(true);
			discantDateTo.setFocusable(true);
			discantDateTo.setFocusableInTouchMode(true);
			discantDateTo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					discantDateTo.requestFocus();
					
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Toggles the soft keyboard, so it shows when hidden and hides when shown.
					imm.toggleSoftInput(1000,InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});
		
		}
	}
	
	  private void setupDatePicker() {
        // Both pickers open on the current date, read once here when the dialogs are created.
        final Calendar cal=Calendar.getInstance();
	        if (mDateFromPickerDialog == null) {
		        	mDateFromPickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
					    public void onDateSet(DatePicker view, int year, int monthOfYear,
					            int dayOfMonth) {
					        // monthOfYear is zero-based, so the third month is written as 03;
					        // month and day are padded to two digits to match the yyyy-MM-dd
					        // pattern of sf.
					        discantDateFrom.setText(String.format("%d-%02d-%02d", year,
					                (monthOfYear + 1), dayOfMonth));
					    };
		        	},cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
		        			cal.get(Calendar.DAY_OF_MONTH));
		    }
	        discantDateFrom.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDateFromPickerDialog.show();
				}
			});
	        // Shows the picker on touch-down and consumes that event; any other touch action is
	        // passed on.
	        discantDateFrom.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (v.getId() == R.id.discnt_date_from && event.getAction() == MotionEvent.ACTION_DOWN) {
						mDateFromPickerDialog.show();
		                return true;
		            }
		            return false;
				}
			});
	        if (mDateToPickerDialog == null) {
	        	mDateToPickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
				    public void onDateSet(DatePicker view, int year, int monthOfYear,
				            int dayOfMonth) {
				        discantDateTo.setText(String.format("%d-%02d-%02d", year,
			                	(monthOfYear + 1), dayOfMonth));
		        }
	        },cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
		        cal.get(Calendar.DAY_OF_MONTH));
	    }
	        // The to field gets only this touch listener and has no click listener.
	        discantDateTo.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (v.getId() == R.id.discnt_date_to && event.getAction() == MotionEvent.ACTION_DOWN) {
						mDateToPickerDialog.show();
		                return true;
		            }
		            return false;
				}
			});
	  }  
		  
	
	  /**
	   * 验证时间的合法性
	   */
	  public boolean checkValid(){
		  // Returns false only when both fields parse and from is after to; blank fields, equal
		  // dates or text that fails to parse all leave it true.
		  boolean res=true;
		    try {
		    	String fromStr= discantDateFrom.getText().toString();
				String toStr=discantDateTo.getText().toString();
				if(!CommonUtils.isBlank(fromStr) && !CommonUtils.isBlank(toStr)){
					Date dateFrom=sf.parse(fromStr);
					Date dateTo=sf.parse(toStr);
					if(dateFrom.after(dateTo)) {
						CommonUtils.showAlertDialog(R.string.date_from_after_to);
					    res=false;
					}
				}
		    } catch (ParseException e) {
		    	LogUtils.LOGD(TAG, e.getMessage(),e);
			}
		    return res;
	  }
	  /**
	     * 清除选择的数据
	     */
	    public void clear() {
	    	discantDateFrom.setText("");
	    	discantDateTo.setText("");
	    }
	    public String findData(){
	    	// null means no range was given, and "-1" means the range was rejected after an alert.
	    	String time = null;
	    	String fromStr=discantDateFrom.getText().toString();
			String toStr=discantDateTo.getText().toString();
	    if(style==DATA_FROM_TO){
	    	// The order check runs first, so a reversed range gives "-1" even before blanks are
	    	// checked; a single blank field then returns null.
	    	if(!checkValid()){
	    		time="-1";
	    	}else if(CommonUtils.isBlank(fromStr) || CommonUtils.isBlank(toStr)){
				return time;
			}else{
	    	// Joins the two fields as "from,to", for example two picked dates give
	    	// "yyyy-MM-dd,yyyy-MM-dd".
	    	time=discantDateFrom.getText() + "," + discantDateTo.getText();
			}
	    }else{
	    	// If either field is blank, no alert is shown and time stays null.
	    	if(!CommonUtils.isBlank(fromStr) && !CommonUtils.isBlank(toStr)){
	    			// Day counts need from strictly below to, so 5 and 5 give "-1". Both are
	    			// compared as whole numbers of any length.
	    			if(new BigInteger(fromStr).compareTo(new BigInteger(toStr))>=0){
	    				CommonUtils.showAlertDialog(R.string.days_from_after_to);
	    			    time="-1";
	    			    return time;
	    			}
	    			// For example, 3 and 10 pass the check and give "3,10".
	    			time=discantDateFrom.getText() + "," + discantDateTo.getText();
				}
	    		
	    	
	    	}
    	
    	return time;
    }
   
}
