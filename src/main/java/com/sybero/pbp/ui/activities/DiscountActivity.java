/*
 * Runs a discount-declaration form: the user picks a mode, bill type and acceptance type, enters
 * amount, rate, bill days, dates, an optional deal place and a note, then submits. Input watchers
 * cap or strip characters as the user types, and the bill-type spinner switches which rows are
 * shown and which acceptance-type list and code array apply. On submit, validateConfirmInfor
 * checks the fields and builds the request map with an MD5 mac; showConfirmDialog then previews
 * them, and its confirm button posts the map. A single response listener serves both this
 * submission and the next-working-day lookup, which is cached under "nextWorkingDay" and seeds the
 * date fields and pickers.
 */
package com.sybero.pbp.ui.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.SecurityUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountActivity extends ActionBarActivity implements View.OnClickListener{

    /**
     * Request code for the city picker started from the deal-place row; onActivityResult matches
     * on it.
     */
    private static final int CITY = 0;

    public static final String TAG = LogUtils.makeLogTag(DiscountActivity.class);

    private TextView mFree3;
    private EditText mNote;
    private EditText mAmt;
    private EditText mRate;
    private EditText mLimit;
    private Spinner mModeSelector;
    private EditText mFromDate;
    private EditText mToDate;
    private EditText mDealPlace;
    private Spinner mBillTypeSelector;
    private Spinner mAccpTypeSelector;
    /**
     * Request body built by the last successful validateConfirmInfor; submitData posts it and
     * updateConfirmInfor only fills the preview once it is non-null.
     */
    private Map<String, String> params;
    /**
     * Set when a submission is queued and cleared by any JSON response or error, so repeated
     * confirm taps queue at most one request at a time.
     */
    private boolean isRequestSent;
    /**
     * Maps a request field name to its "must not be empty" message; the blank-field check in
     * validateConfirmInfor looks messages up by field name.
     */
    private Map<String, String> errorMsgs;
    private Dialog mDialog;
    private ArrayAdapter<CharSequence> mModeAdapter;
    private ArrayAdapter<CharSequence> mBillTypeAdapter;
    private ArrayAdapter<CharSequence> mBankTypeAdapter;
    private ArrayAdapter<CharSequence> mBankTypeAdapterEtc;
    private ArrayAdapter<CharSequence> mCommTypeAdapter;
    private ArrayAdapter<CharSequence> mPayMethodAdapter;
    /**
     * Moment the screen was created; date validation compares against this day, not the time of
     * submission.
     */
    private Calendar now;
    /**
     * Parses dates with the dashes already stripped; displayed dates use yyyy-MM-dd, so every
     * parse first removes "-".
     */
    private SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
    /**
     * Next working day from cache or server; null until one is known, in which case
     * getDefaultCalendar falls back to tomorrow.
     */
    private Calendar nextWorkingDate;
    private DatePickerDialog mFromDatePickerDialog;
    private DatePickerDialog mToDatePickerDialog;
    /**
     * True while a commercial bill type is selected; it also keeps the commercial adapter from
     * being reset when moving between two commercial types.
     */
    private boolean isCommercial;
    private LinearLayout outLine;
    private View mDealPlaceRow;
    private View mPayMethodRow;
    private Spinner mPayMethodSelector;
    /**
     * True for the two electronic bill types; it hides deal place and mFree3, shows pay method,
     * and decides which fields go into the request and mac.
     */
    private boolean isElectronic;
    private String nextWorkingDateStr;
    /**
     * Code and display name of the chosen deal place, filled by onActivityResult and cleared by
     * the reset menu item.
     */
    private String posCode;
    private String posName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry animation; finish plays the matching slide-out so the screen leaves the way it
        // came.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.main_fade_out);
        setContentView(R.layout.activity_discount);
        setupActionBar();
        // Views must be bound before setupSelectors attaches adapters; checkWorkingDay runs before
        // setupDatePickers so a cached next working day seeds the pickers' start date.
        initUIComponents();
        setupSelectors();
        checkWorkingDay();

        setupDatePickers();
        initErrorMsgs();
    }

    @Override
    protected void onResume() {
        // Stores this activity in shared static state; onActivityResult does the same when
        // returning from the city picker.
        MainApplication.currActivity=this;
        super.onResume();
    }

    private void setupActionBar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(getString(R.string.discount_title));

        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Call the API to retrieve next working date.
     */
    private void getNextWorkingDay() {
        // Empty body: the lookup needs no parameters.
        Map<String, String> paramsday = new HashMap<String, String>();

        String url = getString(R.string.base_url) + getString(R.string.url_nextday_discount);
        // Reuses the submission listener; its non-blank "weekday" branch is what handles this
        // reply.
        RequestManager.ExtendListener listener = handleResponse();
        RequestManager.addRequest(
            new DataRequest(
                Method.POST,
                url,
                paramsday,
                RequestManager.getJsonResponseHandler(listener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(this, listener), true), TAG);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_discount, menu);
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset restores every input to its starting state; other items fall through to the
        // default handling.
        boolean result = true;
        if (item.getItemId() == R.id.reset) {
            mModeSelector.setSelection(0);
            mBillTypeSelector.setSelection(0);
            mAccpTypeSelector.setSelection(0);
            mAmt.setText("");
            mRate.setText("");
            mDealPlace.setText("");
            mLimit.setText("");
            mFree3.setSelected(false);
            mPayMethodSelector.setSelection(0);
            posCode="";
            posName="";
            mNote.setText("");
            // Same default as the pickers got at setup: the known next working day, otherwise
            // tomorrow.
            Calendar cal = getDefaultCalendar();
            // The text fields take the cached or fetched string, which may differ from the
            // calendar fallback when no next working day is known yet.
            mFromDate.setText(nextWorkingDateStr);
            mToDate.setText(nextWorkingDateStr);
            mFromDatePickerDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            mToDatePickerDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // ~~~ Private methods from here

    private void initUIComponents() {
        mModeSelector = (Spinner) findViewById(R.id.mode_selector);
        mBillTypeSelector = (Spinner) findViewById(R.id.bill_type_selector);
        mAccpTypeSelector = (Spinner) findViewById(R.id.bank_type_selector);
        mPayMethodSelector = (Spinner) findViewById(R.id.pay_method_selector);
        mFromDate = (EditText) findViewById(R.id.deal_date_from);
        mToDate = (EditText) findViewById(R.id.deal_date_to);
        mDealPlace = (EditText) findViewById(R.id.deal_place);
        mDealPlaceRow = findViewById(R.id.deal_place_row);
        mAmt = (EditText) findViewById(R.id.amt);
        mLimit = (EditText) findViewById(R.id.limit);
		mRate = (EditText) findViewById(R.id.rate); 
        mFree3 = (TextView) findViewById(R.id.is_free3);
        mNote = (EditText) findViewById(R.id.comment);	
        mPayMethodRow = findViewById(R.id.pay_method_row);
        outLine = (LinearLayout) findViewById(R.id.out_line);
        // Tapping the outer layout hides the soft keyboard (see onClick).
        outLine.setOnClickListener(this);

        // Strips the characters '/', '\' and ':' from the bill-days text; digits and '-' pass
        // through, so both "90" and "30-90" can be typed.
        mLimit.addTextChangedListener(new TextWatcher() {
            String lastFiltered = "";
            String ban_str = "/\\:";     
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {        
            }        
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {        
            }        
            @Override
            public void afterTextChanged(Editable s) {        
                String str = s.toString();        
                // setText below fires this watcher again; that second pass sees text equal to
                // lastFiltered and stops, which keeps the filter from recursing.
                if (!str.equals(lastFiltered)) {         
                    StringBuffer sb = new StringBuffer();         
                    for (int i = 0; i < str.length(); i++) {         
                        if (ban_str.indexOf(str.charAt(i)) < 0) {         
                            sb.append(str.charAt(i));         
                        }         
                    }         
                    lastFiltered = sb.toString();         
                    mLimit.setText(lastFiltered);         
                    // setText moves the cursor to the start, so it is put back at the end.
                    mLimit.setSelection(mLimit.getText().length());   
                }
            }
        });

		// Caps the amount at two integer digits and four decimals while typing, e.g. "123.45678"
		// becomes "12.4567".
		mAmt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A lone "." is cleared so the field never holds only a separator.
				if (".".equals(s.toString())) {
				    mAmt.setText("");
					return;
				}

				if (s.length() == 0) {
					return;			
				}

				// split drops a trailing empty piece, so "12." gives only "12" and decimalPart
				// stays null.
				String[] arr = s.toString().trim().split("\\.");
				String intPart = arr[0];
				String decimalPart = null;
				boolean needUpdate = false;
				if (intPart.length() > 2) {
					intPart = intPart.substring(0, 2);
					needUpdate = true;
				}
				if (arr.length > 1) {
				    decimalPart = arr[1];
				    if (CommonUtils.isNotBlank(decimalPart) && decimalPart.length() > 4) {
				        decimalPart = decimalPart.substring(0, 4); 
				        needUpdate = true;
				    }
				}
				
				if (needUpdate) {
				    // When a cap applies and there is no decimal piece, the trailing dot is
				    // dropped too: "123." becomes "12".
				    String capped = decimalPart == null ? intPart : intPart + "." + decimalPart;
				    // The listener is removed around setText so the rewrite does not re-enter this
				    // method.
				    mAmt.removeTextChangedListener(this);
				    mAmt.setText(capped);
				    mAmt.setSelection(mAmt.getText().length());
				    mAmt.addTextChangedListener(this);
				}
			}
		});

		// Caps the rate: an integer part above 49 keeps only its first digit, a longer integer
		// part keeps two digits, and decimals keep four.
		mRate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (".".equals(s.toString())) {
				    mRate.setText("");
					return;
				}

				if (s.length() == 0) {
					return;			
				}
				String editTextString = s.toString().trim();
				String[] arr = editTextString.split("\\.");
				String intPart = arr[0];
                String decimalPart = null;
                boolean needUpdate = false;
                // Example: "55" is above 49 and becomes "5"; "123" also becomes "1" because it is
                // checked here before the length rule; a blank integer part, as in ".5", skips
                // both rules.
                if (CommonUtils.isNotBlank(intPart) && Integer.valueOf(intPart) > 49) {
                    intPart = intPart.substring(0, 1);
                    needUpdate = true;
                } else if (intPart.length() > 2) {
                    intPart = intPart.substring(0, 2);
                    needUpdate = true;
                }
                if (arr.length > 1) {
                    decimalPart = arr[1];
                    if (CommonUtils.isNotBlank(decimalPart) && decimalPart.length() > 4) {
                        decimalPart = decimalPart.substring(0, 4); 
                        needUpdate = true;
                    }
                }
                
                if (needUpdate) {
                    // Keeps a typed trailing dot that split discarded, so "55." becomes "5."
                    // rather than "5".
                    if (editTextString.contains(".") && decimalPart == null) {
                        decimalPart = "";
                    }
                    String capped = decimalPart == null ? intPart : intPart + "." + decimalPart;
                    mRate.removeTextChangedListener(this);
                    mRate.setText(capped);
                    mRate.setSelection(mRate.getText().length());
                    mRate.addTextChangedListener(this);
                }
			}
		});

        // Keeps the note on one line and passes it through DiscountBondActivity.filterEmoji.
        mNote.addTextChangedListener(new TextWatcher() { 

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removed first so the setText below cannot call this watcher again; it is added
                // back at the end of every pass.
                mNote.removeTextChangedListener(this);
                
                String input = s.toString();
                if (input.contains("\r")) {
                    input = input.replaceAll("\r", "");
                }
                if (input.contains("\n")) {
                    input = input.replaceAll("\n", "");
                }
                input = DiscountBondActivity.filterEmoji(input);
                // Only rewrites when filtering changed something, so normal typing keeps its
                // cursor position.
                if (!input.equals(s.toString())) {
                    mNote.setText(input);
                    mNote.setSelection(mNote.length());
                }
                mNote.addTextChangedListener(this);
            }
        });

        findViewById(R.id.submit).setOnClickListener(this);
        mFree3.setOnClickListener(this);
        mDealPlaceRow.setOnClickListener(this);
    }

    private void setupSelectors() {
        // The code arrays read in validateConfirmInfor are indexed by spinner position, so each
        // must stay aligned with its matching display array here.
        mModeAdapter = ArrayAdapter.createFromResource(this, R.array.deal_mode, R.layout.spinner_item);
        mBillTypeAdapter = ArrayAdapter.createFromResource(this, R.array.bill_types, R.layout.spinner_item);
        mBankTypeAdapter = ArrayAdapter.createFromResource(this, R.array.bank_accp_types, R.layout.spinner_item);
        mBankTypeAdapterEtc = ArrayAdapter.createFromResource(this, R.array.bank_accp_types_etc, R.layout.spinner_item);
        mCommTypeAdapter = ArrayAdapter.createFromResource(this, R.array.comm_accp_types, R.layout.spinner_item);
        mPayMethodAdapter = ArrayAdapter.createFromResource(this, R.array.pay_method, R.layout.spinner_item);


        mModeSelector.setAdapter(mModeAdapter);
        mBillTypeSelector.setAdapter(mBillTypeAdapter);
        // Starts with the bank-paper acceptance list; the bill-type listener swaps it as the
        // selection changes.
        mAccpTypeSelector.setAdapter(mBankTypeAdapter);
        mPayMethodSelector.setAdapter(mPayMethodAdapter);

        mBillTypeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compares display labels, so the bank_electric, comm_electric and bank_paper
                // strings must match entries in bill_types exactly.
                String[] billTypes = getResources().getStringArray(R.array.bill_types);
                //account to electron bill
                if(billTypes[position].equals(getString(R.string.bank_electric)) || billTypes[position].equals(getString(R.string.comm_electric)))
                {
                    mDealPlaceRow.setVisibility(View.GONE);
                    mPayMethodRow.setVisibility(View.VISIBLE);
                    mFree3.setVisibility(View.GONE);	
                    isElectronic = true;
                }else{
                    mDealPlaceRow.setVisibility(View.VISIBLE);
                    mPayMethodRow.setVisibility(View.GONE);
                    mFree3.setVisibility(View.VISIBLE);	
                    isElectronic = false;
                }
                if (billTypes[position].equals(getString(R.string.bank_paper))) {
                    // Setting a new adapter resets the acceptance selection to the first entry of
                    // that list.
                    mAccpTypeSelector.setAdapter(mBankTypeAdapter);
                    isCommercial = false;
                } else if (billTypes[position].equals(getString(R.string.bank_electric))) {
                    mAccpTypeSelector.setAdapter(mBankTypeAdapterEtc);
                    isCommercial = false;
                } else {
                    // Only the first move into a commercial type sets the adapter, so the chosen
                    // acceptance type survives a switch between two commercial bill types.
                    if (!isCommercial) {
                        mAccpTypeSelector.setAdapter(mCommTypeAdapter);
                    }
                    isCommercial = true;
                }
                
                
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {				
            }
        });
    }

    /**
     * Uses the cached next working day only while it is still in the future; otherwise, or when no
     * value is cached, it asks the server.
     */
    private void checkWorkingDay() {
        try {
            now = Calendar.getInstance();                       
            nextWorkingDateStr = CommonUtils.readStringFromCache("nextWorkingDay");
            if (CommonUtils.isNotBlank(nextWorkingDateStr)) {
                nextWorkingDate = Calendar.getInstance();
                // The cached value may contain dashes, which are removed to fit the yyyyMMdd
                // pattern.
                nextWorkingDate.setTime(sf.parse(nextWorkingDateStr.replaceAll("-", "")));
                // The cached time is midnight of that day, so the cache stays valid only until
                // that day begins; from then on a fresh lookup is made.
                if (now.before(nextWorkingDate)) {
                    mFromDate.setText(nextWorkingDateStr);
                    mToDate.setText(nextWorkingDateStr);
                    return;
                }
            } 
            getNextWorkingDay();
        } catch (ParseException e) {
            // A cache entry that cannot be parsed is logged and no lookup is sent.
            LogUtils.LOGE(TAG, "", e);
        }
    }

    private Calendar getDefaultCalendar() {
        // Returns the shared nextWorkingDate object itself when present, not a copy.
        Calendar cal = nextWorkingDate;
        if (cal == null) {
            cal = Calendar.getInstance();
            // Calendar's default lenient mode rolls over month ends, so the last day of a month
            // becomes the first of the next.
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
        }
        return cal;
    }

    private void setupDatePickers() {
        Calendar cal = getDefaultCalendar();
        // Each picker is built once; later updates go through updateDate, from the response
        // handler or the reset item.
        if (mFromDatePickerDialog == null) {
            mFromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only accepts the date while the picker view is on screen.
                    if (view.isShown()) {
                        // DatePicker months are zero-based, hence +1; month 0 and day 5 give a
                        // "-01-05" suffix.
                        String startTime = String.format("%d-%02d-%02d",
                                year,
                                monthOfYear + 1,
                                dayOfMonth);
                        mFromDate.setText(startTime);
                    }
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        mFromDate.setOnTouchListener(new View.OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Opens the picker on finger-down and consumes the event, so the EditText does not
                // go on to handle the touch itself.
                if (v.getId() ==  R.id.deal_date_from && event.getAction() == MotionEvent.ACTION_DOWN) {
                    mFromDatePickerDialog.show();
                    result = true;
                }
                return result;
            }
        });
        if (mToDatePickerDialog == null) {
            mToDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (view.isShown()) {
                        String endTime = String.format("%d-%02d-%02d",
                                year,
                                monthOfYear + 1,
                                dayOfMonth);
                        mToDate.setText(endTime);
                    }
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        mToDate.setOnTouchListener(new View.OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (v.getId() ==  R.id.deal_date_to && event.getAction() == MotionEvent.ACTION_DOWN) {
                    mToDatePickerDialog.show();
                    result = true;
                }
                return result;
            }
        });
    }

    private void showConfirmDialog() {
        // The dialog is created once and reused; its confirm button posts whatever params holds at
        // that moment.
        if (mDialog == null ) {
            mDialog = new Dialog(this, R.style.BillDiscountConfirmDialogStyle); 
            mDialog.setContentView(R.layout.dialog_confirm_bill);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog stays open until a response arrives; the response handler
                    // dismisses it.
                    submitData();
                }
            });
            mDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }

        if (mDialog != null) {
            mDialog.show();
        }
        // Fills the preview from the current inputs after each show.
        updateConfirmInfor();
    }

    private void initErrorMsgs() {
        errorMsgs = new HashMap<String, String>();
        // Keys are request field names; blank fields whose names have no entry here make get
        // return null.
        errorMsgs.put("dealAmount", String.format(getString(R.string.not_null_error), getString(R.string.amount)));
        errorMsgs.put("billDays", String.format(getString(R.string.not_null_error), getString(R.string.limit)));
        errorMsgs.put("acceptType", String.format(getString(R.string.not_null_error), getString(R.string.type)));
        errorMsgs.put("rate", String.format(getString(R.string.not_null_error), getString(R.string.rate)));
        errorMsgs.put("dealDateFrom", String.format(getString(R.string.not_null_error), getString(R.string.deal_date_from)));
        errorMsgs.put("dealDateTo", String.format(getString(R.string.not_null_error), getString(R.string.deal_date_to)));
        errorMsgs.put("dealAreaId", String.format(getString(R.string.not_null_error), getString(R.string.deal_place)));
    }

    /**
     * Reads every input, rejects bad amount, rate, bill days, blank fields and out-of-order dates
     * with an alert, and on success stores the request map in params.
     */
    private boolean validateConfirmInfor() {
        String declareType;
        // Mode positions 0 to 2 map to "2001", later positions to "2002".
        if (mModeSelector.getSelectedItemPosition() > 2) {
            declareType = "2002";
        } else {
            declareType = "2001";
        }


        // Bill type is sent as its 1-based position, e.g. the first entry sends "1".
        String billType = String.valueOf(mBillTypeSelector.getSelectedItemPosition() + 1);
        String[] modes = getResources().getStringArray(R.array.deal_mode_values);
        String mode = modes[mModeSelector.getSelectedItemPosition()];
        String accpType;
        String isFree3 = null;
        String rate = mRate.getText().toString();
        String amt = mAmt.getText().toString();
        String dateFromStr = mFromDate.getText().toString().replaceAll("-", "");
        String dateToStr = mToDate.getText().toString().replaceAll("-", "");
        String payMethod = null;
        String remark = mNote.getText().toString();
        String limits = mLimit.getText().toString();

        if (isCommercial) {
            accpType = getResources().getStringArray(R.array.comm_accp_types_codes)[mAccpTypeSelector.getSelectedItemPosition()];
        } else {
            // Non-commercial types choose between the two bank code arrays by comparing the
            // selected label with a fixed literal, mirroring the adapter swap in the bill-type
            // listener.
            if ("\u94f6\u7968-\u7eb8\u7968".equals(mBillTypeSelector.getSelectedItem().toString())) {
                accpType = getResources().getStringArray(R.array.bank_accp_types_codes)[mAccpTypeSelector.getSelectedItemPosition()];
            } else {
                accpType = getResources().getStringArray(R.array.bank_accp_types_codes_etc)[mAccpTypeSelector.getSelectedItemPosition()];
            }
        }
		
        // Electronic bills send a pay-method code and no mFree3 flag; the others send mFree3 as
        // "1" or "0" and no pay method.
        if (isElectronic) {
            payMethod = getResources().getStringArray(R.array.pay_method_codes)[mPayMethodSelector.getSelectedItemPosition()];
        } else if (mFree3.isSelected()) {
            isFree3 = "1";
        } else {
            isFree3 = "0";
        }
        // Amount must be present and above zero; a value such as "0.0000" is rejected here.
        if(mAmt.getText().toString().trim().length() == 0 || Float.parseFloat(mAmt.getText().toString())<=0){	
            CommonUtils.showAlertDialog(R.string.invalid_amt);
            return false;
        }
        // Rate must be at least 0.000001; with four typed decimals this means at least 0.0001.
        if (CommonUtils.isBlank(rate) || new BigDecimal(rate).compareTo(new BigDecimal("0.000001")) < 0) {
            CommonUtils.showAlertDialog(R.string.invalid_rate);
            return false;
        } 
        
        // bill days: either a single value or a range "from-to"
        if(limits.contains("-")) {			
            String[] value = limits.split("-");
            if (value.length != 2) {
                CommonUtils.showAlertDialog(R.string.invalid_limits);    
                return false;
            }
            if(value[0].equals("") || value[1].equals("")) {		
                CommonUtils.showAlertDialog(R.string.invalid_limits);
                return false;
            }
            if(Integer.parseInt(value[0]) >= Integer.parseInt(value[1]) || Integer.parseInt(value[0]) < 0 || Integer.parseInt(value[1]) > 400) {
                CommonUtils.showAlertDialog(R.string.invalid_limits);
                return false;
            }
        }else{			
            // A single value must be present, not "0", and at most 400.
            if (CommonUtils.isBlank(limits)) {
                CommonUtils.showAlertDialog(R.string.invalid_limits);
                return false;
            }
            if(Integer.parseInt(limits) > 400 || "0".equals(limits)) {
                CommonUtils.showAlertDialog(R.string.invalid_limits);
                return false;
            }
        }
				
        // Request fields; the mac below must be computed from exactly these values.
        Map<String, String> data = new HashMap<String, String>();
        data.put("declareType", declareType);
        data.put("dealDateFrom", dateFromStr);
        data.put("dealDateTo", dateToStr);
        data.put("discountType", billType);
        data.put("mode", mode);
        data.put("dealAmount", amt);
        data.put("billDays", limits);
        data.put("acceptType", accpType);     
        data.put("rate", rate);	

        if (isFree3 != null) {
            data.put("isFree3", isFree3);
        }		

        if (payMethod != null) {
            data.put("giveMoney", payMethod);
        }

        if (!isElectronic) {
            // Blank until a place is chosen, and then the blank-field check below reports the
            // deal-place message.
            data.put("dealAreaId", posCode);
        }

        data.put("remark", remark);

        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", MODE_PRIVATE);
        String userId = pref.getString("userId", "");
        String encRandom = pref.getString("encryptRandom", "");
        // The mac is MD5 over user id, the cached random value and the field values in a fixed
        // order; optional parts are appended only when they are also sent, so any change to order
        // or content changes the mac.
        StringBuilder sb = new StringBuilder(userId).append(encRandom)
            .append(declareType).append(mode).append(billType).append(accpType).append(dateFromStr).append(dateToStr);
        if (!isElectronic && posCode != null) {
            sb.append(posCode);
        }
        sb.append(amt).append(limits).append(rate);
        if (isFree3 != null) {
            sb.append(isFree3);
        }
        if (payMethod != null) {
            sb.append(payMethod);
        }
        sb.append(remark);
        data.put("mac", SecurityUtil.generateMD5(sb.toString()));

        // Every field but remark must be non-blank; HashMap order decides which blank field is
        // reported first when several are blank.
        for (String name: data.keySet()) {
            String val = data.get(name);
            if (!name.equals("remark") && CommonUtils.isBlank(val)) {
                CommonUtils.showAlertDialog(errorMsgs.get(name));
                return false;
            }
        }
        try {
            Date fromDate = sf.parse(dateFromStr);
            // Formatting and reparsing today drops the time of day, so a start date of today is
            // accepted.
            Date currDate = sf.parse(sf.format(now.getTime()));
            Date toDate = sf.parse(dateToStr);
            if (fromDate.before(currDate)) {
                CommonUtils.showAlertDialog(R.string.invalid_date_from_too_early);
                return false;
            }
            if (toDate.before(currDate)) {
                CommonUtils.showAlertDialog(R.string.invalid_date_to_too_early);
                return false;
            }
            if (toDate.before(fromDate)) {
                CommonUtils.showAlertDialog(R.string.invalid_expire_date);
                return false;
            }
        } catch (ParseException e) {
            LogUtils.LOGE(TAG, "Failed to parse date format", e);
        }

        params = data;
        return true;
    }

    private void updateConfirmInfor() {
        // Null until a validation has succeeded, in which case the dialog is left as it is.
        if (params != null) {
            ((TextView) mDialog.findViewById(R.id.mode)).setText(mModeSelector.getSelectedItem().toString());
            ((TextView) mDialog.findViewById(R.id.bill_type)).setText(mBillTypeSelector.getSelectedItem().toString());
            ((TextView) mDialog.findViewById(R.id.accp_type)).setText(mAccpTypeSelector.getSelectedItem().toString());
            ((TextView) mDialog.findViewById(R.id.deal_date_from)).setText(mFromDate.getText().toString());
            ((TextView) mDialog.findViewById(R.id.deal_date_to)).setText(mToDate.getText().toString());
            // Rows are hidden through their parent views so label and value disappear together,
            // matching the fields left out of the request.
            if (isElectronic) {
                ((ViewGroup) mDialog.findViewById(R.id.deal_place).getParent()).setVisibility(View.GONE);
            } else {
                ((ViewGroup) mDialog.findViewById(R.id.deal_place).getParent()).setVisibility(View.VISIBLE);
                ((TextView) mDialog.findViewById(R.id.deal_place)).setText(posName);
            }
            ((TextView) mDialog.findViewById(R.id.amount)).setText(mAmt.getText().toString());
            ((TextView) mDialog.findViewById(R.id.limit)).setText(mLimit.getText().toString());
            ((TextView) mDialog.findViewById(R.id.rate)).setText(mRate.getText().toString());

            if (!isElectronic && mFree3.isSelected()) {
                mDialog.findViewById(R.id.is_free3).setVisibility(View.VISIBLE);						
            } else {
                mDialog.findViewById(R.id.is_free3).setVisibility(View.GONE);
            }
            if (isElectronic) {
                ((ViewGroup) mDialog.findViewById(R.id.pay_method).getParent()).setVisibility(View.VISIBLE);
                ((TextView) mDialog.findViewById(R.id.pay_method)).setText(mPayMethodSelector.getSelectedItem().toString());
            } else {
                ((ViewGroup) mDialog.findViewById(R.id.pay_method).getParent()).setVisibility(View.GONE);

            }
            String comment_value = mNote.getText().toString();				
            // An empty note hides its row in the preview.
            if(comment_value.equals("")){
                ((ViewGroup) mDialog.findViewById(R.id.comment_value).getParent()).setVisibility(View.GONE);
            }
            else{
                ((ViewGroup) mDialog.findViewById(R.id.comment_value).getParent()).setVisibility(View.VISIBLE);
                ((TextView) mDialog.findViewById(R.id.comment_value)).setText(comment_value);	
            }						
        }
    }

    private void submitData() {
        // Drops repeated confirms while a submission is pending; the listener clears the flag on
        // any reply or error.
        if (!isRequestSent) {
            String url = getString(R.string.base_url) + getString(R.string.url_submit_discount);
            RequestManager.ExtendListener listener = handleResponse();
            RequestManager.addRequest(
                new DataRequest(
                    Method.POST,
                    url,
                    params,
                    RequestManager.getJsonResponseHandler(listener, CommonUtils.ALERT_TYPE.TOAST),
                    RequestManager.getDefaultErrorHandler(this, listener),
                    true),
                TAG);
            isRequestSent = true;
        }
    }

    /**
     * Builds the listener shared by the next-working-day lookup and the submission; the two
     * replies are told apart only by a non-blank "weekday" field in a successful response.
     */
    private RequestManager.ExtendListener handleResponse() {
        return new RequestManager.ExtendListener() {

            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // Cleared before anything else so a failed or finished submission can be retried.
                isRequestSent = false;
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // Only an explicit true "success" field counts; a missing field is treated as
                // failure.
                if (jObj != null && jObj.optBoolean("success", false)) {
                    String weekday = jObj.optString("weekday");
                    try {
                        if (CommonUtils.isNotBlank(weekday)) {
                            // Stores the dashed form for display and the cache; the dash-free copy
                            // is what the formatter parses.
                            nextWorkingDateStr = weekday;
                            weekday = weekday.replaceAll("-", "");
                            CommonUtils.saveStringToCache("nextWorkingDay", nextWorkingDateStr);
                            nextWorkingDate = Calendar.getInstance();
                            nextWorkingDate.setTime(sf.parse(weekday));
                            mFromDatePickerDialog.updateDate(nextWorkingDate.get(Calendar.YEAR),
                                nextWorkingDate.get(Calendar.MONTH),
                                nextWorkingDate.get(Calendar.DAY_OF_MONTH));
                            mToDatePickerDialog.updateDate(nextWorkingDate.get(Calendar.YEAR),
                                nextWorkingDate.get(Calendar.MONTH),
                                nextWorkingDate.get(Calendar.DAY_OF_MONTH));
                            // Fills the date fields only if they are still empty, so dates the
                            // user has already typed are kept.
                            if (mFromDate.length() == 0) {
                                mFromDate.setText(nextWorkingDateStr);
                            }
                            if (mToDate.length() == 0) {
                                mToDate.setText(nextWorkingDateStr);
                            }
                            // Ends here so a next-working-day reply never reaches the
                            // submission-success path below.
                            return true;
                        }
                    } catch (ParseException e) {
                        LogUtils.LOGE(TAG, "", e);
                    }
                    // Records the chosen deal place among the recent ones before the success
                    // dialog, whose button closes the screen.
                    saveDiscntPlace();
                    CommonUtils.showDialog(R.string.discount_success, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }, null);
                } else if (jObj == null) {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.server_error);
                } else {
                    int errorId = R.string.discount_failed;
                    // Response code 3 is shown as a server error; any other code gives the generic
                    // failure message.
                    switch (jObj.optInt("responseCode")) {
                        case 3:
                            errorId = R.string.server_error;
                            break;
                    }
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
                }
                return true;
            }

            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                return false;
            }

            // Clears the pending flag so the user can submit again after a network error.
            @Override
            public boolean onError(VolleyError error) {
                isRequestSent = false;
                return false;
            }
        };
    }

    /**
     * Keeps up to four recent deal places under "last4", newest first, without repeating a code.
     */
    private void saveDiscntPlace() {
        try {
            // Nothing is saved unless both name and code are present.
            if (CommonUtils.isBlank(posName) || CommonUtils.isBlank(posCode)) {
                return;
            }
            JSONObject city = new JSONObject();
            city.put("name", posName);
            city.put("code", posCode);
            SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", MODE_PRIVATE);
            String last4Cities = pref.getString("last4", "");
            JSONArray arr;
            if (CommonUtils.isBlank(last4Cities)) {
                arr = new JSONArray();
                arr.put(city);
            } else {
                JSONArray oldArr = new JSONArray(last4Cities);
                arr = new JSONArray();
                arr.put(city);
                // Only the first three old entries are scanned: with old list A,B,C,D and B chosen
                // again, the result is B,A,C, so D drops off and B is not duplicated.
                for (int i = 0, max = oldArr.length() <= 3 ?  oldArr.length() : 3; i < max; i++) {
                    JSONObject each = oldArr.getJSONObject(i);
                    if (!each.getString("code").equals(posCode)) {
                        arr.put(each);
                    }
                }
            }
            SharedPreferences.Editor editor = MainApplication.getContext().getSharedPreferences("cache", MODE_PRIVATE).edit();
            editor.putString("last4", arr.toString());
            // commit writes synchronously before returning.
            editor.commit();
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainApplication.currActivity=this;
        // A cancelled picker leaves the previous place untouched.
        if (resultCode == RESULT_OK) {			
            switch (requestCode) {
                case CITY:
                    // The picker returns the place code under "position" and its display name
                    // under "name".
                    posCode = data.getStringExtra("position");
                    posName = data.getStringExtra("name");
                    mDealPlace.setText(posName); 	
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 	R.id.deal_place_row:

                    Intent intent = new Intent(this, SelectCityActivity.class);
                    startActivityForResult(intent, CITY);
                break;
            case R.id.is_free3:
                // Toggles the selected state that validation and the preview read as the mFree3
                // choice.
                mFree3.setSelected(!mFree3.isSelected());
                break;
            case R.id.submit:
                // The confirm dialog opens only after validation has stored params.
                if ( validateConfirmInfor()) {
                    showConfirmDialog();
                }
                break;
            case R.id.out_line:
                // Hides the soft keyboard when the outer layout is tapped.
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE); 
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
        }
	
    }

    private static boolean isEmojiCharacter(char codePoint) {    
        return ((codePoint != 0x0) &&
            (codePoint != 0x9) &&
            (codePoint != 0xA) &&
            (codePoint != 0xD) &&
            ((codePoint < 0x20) || (codePoint > 0xD7FF))) ||
            ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
            ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }
}
