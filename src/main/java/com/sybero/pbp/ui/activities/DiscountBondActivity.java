/*
 * Collects a single bond quote from a form and posts it to the server, either as a new submission
 * or as an update of an existing quote. onCreate wires the views, text watchers and date picker.
 * When the launching intent carries a JSON "data" string, the form is filled from it and the bond
 * field is locked, and isEditor routes confirmation to the update request. Watchers keep the
 * price, amount and remark text in accepted shapes as the user types, and the price-unit spinner
 * clears the price whenever its selection changes. Submit opens a reusable confirmation dialog;
 * confirming builds the params map and queues a Volley POST through RequestManager, whose listener
 * dismisses the dialog and shows the outcome.
 */
package com.sybero.pbp.ui.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.SelectItemDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountBondActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * Log tag, also used as the tag under which both requests are queued in RequestManager.
     */
    public static final String TAG = LogUtils.makeLogTag(DiscountBondActivity.class);
    /**
     * Choices for the clearing speed picker. Index 0 is a blank entry. The selected string itself
     * is sent as tradeSpeed and matched back against F23 when editing.
     */
    public String[] calculationSpeedData = {" ", "T+0", "T+1"};
    /**
     * Choices for the special mark picker. Only the index is sent, as danger, and F17 is read back
     * as that index, so it has to be 0 to 2.
     */
    public String[] specialMarkData = {" ", "*", "**"};
    /**
     * Request code for the bond search screen, checked again in onActivityResult.
     */
    public static final int BONDNAME = 1;
    private String bondName = "";
    private String bondCode = "";
    private String bondKey = "";
    /**
     * Chooses which price-unit array initSpinner loads. "0" picks the no_has array; any other
     * value picks the has array, including an empty string or a null from a search result that
     * lacks the extra.
     */
    private String isRight = "";
    /**
     * Indexes into calculationSpeedData and specialMarkData. Both start at 0, the blank entry, and
     * reset puts them back there.
     */
    private int currentPositionSpeed = 0;
    private int currentPositionMark = 0;
    private SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
    private TextWatcher priceTextWatch;
    /**
     * True when the screen was opened with data. It keeps the bond on reset and sends the confirm
     * button to editorData instead of submitData.
     */
    private boolean isEditor = false;
    /**
     * Quote id taken from F1; only the update request sends it.
     */
    private String id = "";
    private TextView couponCode;  //债券名称
    private EditText money;
    private EditText price;
    private RadioButton directionOne;
    private RadioButton directionTwo;
    private RadioGroup directionGroup; //买卖方向
    private TextView deliveryTime;    //交割时间
    private TextView calculationSpeed;               //清算速度
    private TextView specialMark;                 //特殊标记
    private LinearLayout deliveryTimeLine;
    private LinearLayout calculationSpeedLine;
    private LinearLayout specialMarkLine;
    /**
     * Rebuilt from scratch by PrepareParams or PrepareEditorParams before each request.
     */
    private Map<String, String> params;
    private Calendar now;
    private Calendar nextWorkingDate;
    private SelectItemDialog.Builder dialogBuild;
    private SelectItemDialog selectItemDialog;
    private Dialog mDialog;
    private Button reset;                          //重置
    private Button submit;                         //提交
    private Spinner priceUnit;
    private ArrayAdapter<CharSequence> mModeAdapter;
    private LinearLayout couponLine;
    private EditText remarks;
    private TextView clear;
    private LinearLayout outLine;
    private InputMethodManager manager;
    private String nextWorkingDateStr;
    private DatePickerDialog mFromDatePickerDialog;
    private static final int CITY = 0;
    /**
     * Price-unit position applied at the end of onCreate; setView derives it from F5.
     */
    private int spinnerSelection = 0;
    private boolean storedPriceSet =false;

    /**
     * The order matters. Views must be found before listeners are attached, and addListern must
     * run before setView so that the price watcher exists when setView detaches and reattaches it.
     * In edit mode setView calls initSpinner once isRight is known. The else branch covers a new
     * quote with an empty isRight, which loads the has array.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.main_fade_out);
        setContentView(R.layout.activity_discount_bond);
        setupActionBar();
        initView();
        addListern();
        setupDatePickers();
        String data = getIntent().getStringExtra("data");
        if (CommonUtils.isNotBlank(data)) {
            isEditor = true;
            setView(data);
            couponCode.setEnabled(false);
            couponLine.setEnabled(false);
        } else {
            initSpinner();
        }
        // Applies the position that setView derived, or 0 for a new quote. The selection event
        // that follows can clear the price through the spinner listener.
        priceUnit.setSelection(spinnerSelection);
    }

    /**
     * Parses the quote JSON and fills each field from its F-keys, leaving defaults where a key is
     * blank or holds the text "null". A JSONException is printed and the remaining fields keep
     * their defaults. F5 and F17 go through Integer.parseInt, whose NumberFormatException the
     * catch here does not cover, so they must hold integers.
     */
    private void setView(String data) {
        try {
            final JSONObject jsonData = new JSONObject(data);
            id = jsonData.optString("F1");
            bondName = jsonData.optString("F28");
            bondCode = jsonData.optString("F3");
            bondKey = jsonData.optString("F2");
            // optInt yields 0 when F29 is absent or not numeric, so such a quote gets the no_has
            // unit array.
            isRight = "" + jsonData.optInt("F29");
            initSpinner();
            couponCode.setText(bondName);
            // Only an F15 of "0" selects the second direction; any other value keeps the first
            // direction, which initView checked.
            if ("0".equals(jsonData.optString("F15"))) {
                directionTwo.setChecked(true);
            }
            // The literal text "null" is treated like a blank, so it never reaches the field.
            if (CommonUtils.isNotBlank(jsonData.optString("F8")) && !"null".equals(jsonData.optString("F8"))) {
                money.setText(jsonData.optString("F8"));
            }
            // F5 is the type code built by PrepareParams: the spinner position plus one, or 4 when
            // no price was given. Subtracting one reverses it, and code 4 maps to position 0. For
            // example, F5 "2" selects position 1 and F5 "4" selects position 0.
            if (Integer.parseInt(jsonData.optString("F5")) - 1 == 3) {
                spinnerSelection = 0;
            } else {
                spinnerSelection = Integer.parseInt(jsonData.optString("F5")) - 1;
            }
            if (CommonUtils.isNotBlank(jsonData.optString("F24")) && !"null".equals(jsonData.optString("F24"))) {
                deliveryTime.setText(jsonData.optString("F24"));
                clear.setVisibility(View.VISIBLE);
            } else {
                deliveryTime.setText("");
            }
            // Only an F23 equal to one of the choices is shown and selected; an unmatched value
            // leaves the speed blank at position 0.
            if (CommonUtils.isNotBlank(jsonData.optString("F23"))) {
                for (int i = 0; i < calculationSpeedData.length; i++) {
                    if (calculationSpeedData[i].equals(jsonData.optString("F23"))) {
                        calculationSpeed.setText(jsonData.optString("F23"));
                        currentPositionSpeed = i;
                    }
                }
            }
            if (CommonUtils.isNotBlank(jsonData.optString("F17"))) {
                // F17 is used directly as an array index, so a value outside 0 to 2 throws from
                // the array access.
                currentPositionMark = Integer.parseInt(jsonData.optString("F17"));
                specialMark.setText(specialMarkData[currentPositionMark]);
            }
            if (CommonUtils.isNotBlank(jsonData.optString("F22")) && !"null".equals(jsonData.optString("F22"))) {
                remarks.setText(jsonData.optString("F22"));
            } else {
                remarks.setText("");
            }
            // Edit mode starts with submit enabled because the bond is already fixed.
            submit.setEnabled(true);
            // Set the price after the spinner selection has cleared the field
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CommonUtils.isNotBlank(jsonData.optString("F7"))) {
                        if (isNumber(jsonData.optString("F7"))) {
                            // The watcher is detached while the stored price is written, so its
                            // digit caps and leading-zero rule are not applied to a value that
                            // came from the server.
                            price.removeTextChangedListener(priceTextWatch);
                            storedPriceSet = true;
                            price.setText(jsonData.optString("F7"));
                            price.addTextChangedListener(priceTextWatch);
                        } else {
                            price.setText("");
                        }
                    }
                }
            }, 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this screen as MainApplication.currActivity each time it comes to the front.
     * onActivityResult does the same because it runs before onResume.
     */
    @Override
    protected void onResume() {
        MainApplication.currActivity = this;
        super.onResume();
    }

    /**
     * Builds the delivery-date picker once, opening on nextWorkingDate or tomorrow. A touch on the
     * delivery field opens the picker instead of focusing the field.
     */
    private void setupDatePickers() {
        Calendar cal = getDefaultCalendar();

        if (mFromDatePickerDialog == null) {
            mFromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // Acts only while the picker view is shown, so a callback that arrives after
                    // it is hidden changes nothing.
                    if (view.isShown()) {
                        // DatePicker months start at 0, hence the +1. The text uses the same
                        // yyyy-MM-dd pattern that daysBetween parses.
                        String startTime = String.format("%d-%02d-%02d", year, (monthOfYear + 1), dayOfMonth);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = null;
                        try {
                            date = sdf.parse(startTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        Calendar calendarNow = Calendar.getInstance();
                        // Accepts a date after the current instant or on today's calendar day.
                        // Parsed dates sit at midnight, so today fails the after test and needs
                        // the explicit year, month and day match. Any earlier date only shows the
                        // toast and leaves the field unchanged.
                        if (calendar.after(calendarNow) || (calendarNow.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && calendarNow.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && calendarNow.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))) {
                            deliveryTime.setText(startTime);
                            clear.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(DiscountBondActivity.this, "请选择合适日期", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
        }

        deliveryTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                // Only ACTION_DOWN on the delivery field opens the dialog and consumes the event;
                // other actions fall through to the view.
                if (v.getId() == R.id.delivery_time) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mFromDatePickerDialog.show();
                        consumed = true;
                    }
                }
                return consumed;
            }
        });
    }

    /**
     * Returns nextWorkingDate when it is set, otherwise today plus one day. Setting DAY_OF_MONTH
     * past the month's end rolls into the next month because a Calendar is lenient by default, so
     * day 31 plus one in a 31-day month becomes the first of the next month.
     */
    private Calendar getDefaultCalendar() {
        Calendar cal = nextWorkingDate;
        if (cal == null) {
            cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
        }

        return cal;
    }

    /**
     * Replacing the adapter swaps the entries the unit spinner shows. It is called again whenever
     * isRight changes, from setView and after a bond is picked.
     */
    private void initSpinner() {
        if (!"0".equals(isRight)) {
            mModeAdapter = ArrayAdapter.createFromResource(this, R.array.bond_rate_data_has, R.layout.spinner_item);
        } else {
            mModeAdapter = ArrayAdapter.createFromResource(this, R.array.bond_rate_data_no_has, R.layout.spinner_item);
        }
        priceUnit.setAdapter(mModeAdapter);
    }

    /**
     * Routes clicks on every tappable view to onClick. It also installs the watchers that
     * normalise price, amount and remarks as they are typed, and the spinner listener that clears
     * the price on a unit change.
     */
    private void addListern() {
        couponLine.setOnClickListener(this);
        reset.setOnClickListener(this);
        submit.setOnClickListener(this);
        calculationSpeed.setOnClickListener(this);
        specialMark.setOnClickListener(this);
        clear.setOnClickListener(this);
        outLine.setOnClickListener(this);
        // Kept in a field so that setView can detach it while writing a stored price.
        priceTextWatch = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each rewrite below detaches the watcher first, because setText would otherwise
                // call afterTextChanged again on the watcher's own output. A lone dot is cleared.
                if (".".equals(editable.toString())) {
                    price.removeTextChangedListener(this);
                    price.setText("");
                    price.addTextChangedListener(this);
                } else if (editable.length() == 0) {
                    return;
                } else if ("00".equals(editable.toString()) || "01".equals(editable.toString()) || "02".equals(editable.toString()) || "03".equals(editable.toString()) || "04".equals(editable.toString()) || "05".equals(editable.toString()) || "06".equals(editable.toString()) || "07".equals(editable.toString()) || "08".equals(editable.toString()) || "09".equals(editable.toString())) {
                    price.removeTextChangedListener(this);
                    price.setText("0");
                    price.setSelection(price.length());
                    price.addTextChangedListener(this);
                } else {
                    String value = editable.toString();
                    // String.split drops trailing empty parts, so "12." gives one part and is left
                    // alone until a digit follows the dot.
                    String[] data = value.split("\\.");
                    if (value.contains(".")) {
                        if (data.length >= 2) {
                            // More than two decimals are cut to two, so "1.234" becomes "1.23".
                            if (data[1].length() > 2) {
                                String decimals = data[1].substring(0, 2);
                                value = data[0] + "." + decimals;
                                price.removeTextChangedListener(this);
                                price.setText(value);
                                price.setSelection(price.getText().length());
                                price.addTextChangedListener(this);
                            }
                            // Unit position 1 allows up to three integer digits and the other
                            // positions allow two. An extra digit is removed by dropping the last
                            // integer character, so at position 0 "123.4" becomes "12.4".
                            if (priceUnit.getSelectedItemPosition() == 1) {
                                if (data[0].length() > 3) {
                                    price.removeTextChangedListener(this);
                                    String value2 = data[0].toString();
                                    value2 = value.substring(0, value2.length() - 1);
                                    String capped = value2 + "." + data[1];
                                    price.setText(capped);
                                    price.setSelection(capped.length());
                                    price.addTextChangedListener(this);
                                }
                            } else {
                                if (data[0].length() > 2) {
                                    price.removeTextChangedListener(this);
                                    String value2 = data[0].toString();
                                    value2 = value.substring(0, value2.length() - 1);
                                    String capped = value2 + "." + data[1];
                                    price.setText(capped);
                                    price.setSelection(capped.length());
                                    price.addTextChangedListener(this);
                                }
                            }
                        }
                    } else {
                        // Without a dot the whole number is capped instead. Above 1000 at unit
                        // position 1, or above 100 at other positions, the last typed character is
                        // dropped: "1001" becomes "100", and at position 0 "101" becomes "10".
                        if (priceUnit.getSelectedItemPosition() == 1) {
                            if (Float.parseFloat(editable.toString()) > 1000) {
                                price.removeTextChangedListener(this);
                                String value2 = editable.toString();
                                value2 = value.substring(0, value2.length() - 1);
                                price.setText(value2);
                                price.setSelection(value2.length());
                                price.addTextChangedListener(this);
                            }
                        } else {
                            if (Float.parseFloat(editable.toString()) > 100) {
                                price.removeTextChangedListener(this);
                                String value2 = editable.toString();
                                value2 = value.substring(0, value2.length() - 1);
                                price.setText(value2);
                                price.setSelection(value2.length());
                                price.addTextChangedListener(this);
                            }
                        }
                    }
                }
            }
        };
        price.addTextChangedListener(priceTextWatch);
        // Lets the amount be a sum of numbers joined by "+", such as "100+200", which the request
        // builders later add up into calVol.
        money.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if ("".equals(editable.toString())) {
                    return;
                } else {
                    // A lone dot or plus is cleared. This setText re-enters the watcher, which
                    // then returns at the empty check.
                    if (".".equals(editable.toString())) {
                        money.setText("");
                    } else if ("+".equals(editable.toString())) {
                        money.setText("");
                    } else {
                        // isEndPlus records whether the text ends with "+" or with "+.", so the
                        // rebuild below can keep a trailing plus that split would otherwise lose.
                        boolean isEndPlus = false;
                        CharSequence tail = editable.subSequence(editable.length() - 1, editable.length());
                        if ("+".equals(tail.toString())) {
                            isEndPlus = true;
                        }
                        if (".".equals(tail.toString()) && editable.length() > 2) {
                            tail = editable.subSequence(editable.length() - 2, editable.length() - 1);
                            if ("+".equals(tail.toString()))
                                isEndPlus = true;
                        }
                        int index = money.getSelectionStart();
                        int startlen = money.length();
                        money.removeTextChangedListener(this);
                        // Each segment that is not a number loses its last character, normally the
                        // one just typed, and empty segments from doubled pluses are dropped.
                        // "100+2a" becomes "100+2", "100++" becomes "100+", and "1+." loses its
                        // dot while isEndPlus keeps "1+".
                        String[] value = editable.toString().split("\\+");
                        money.removeTextChangedListener(this);
                        for (int i = 0; i < value.length; i++) {
                            if (value[i].length() > 0 && !isNumber(value[i])) {
                                String str = value[i];
                                str = str.substring(0, str.length() - 1);
                                value[i] = str;
                            }
                        }
                        String rebuilt = "";
                        for (int i = 0; i < value.length; i++) {
                            if (value[i].length() > 0) {
                                rebuilt = rebuilt + value[i] + "+";
                            }
                        }
                        if (!isEndPlus && rebuilt.length() > 0) {
                            rebuilt = rebuilt.substring(0, rebuilt.length() - 1);
                        }
                        // The text is written back every time, even when it is unchanged, with the
                        // watcher detached. The cursor steps back one place when the text got
                        // shorter and is clamped between 0 and the new length.
                        money.setText(rebuilt);
                        int endlen = rebuilt.length();
                        if (startlen > endlen) {
                            index--;
                        }
                        if (index < 0) {
                            index = 0;
                        }
                        if (index > endlen) {
                            index = endlen;
                        }
                        money.setSelection(index);
                        money.addTextChangedListener(this);
                    }
                }
            }
        });
        remarks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Carriage returns, line feeds and those characters are stripped, keeping the
                // remark on one line. The cursor is moved to the end when something was stripped.
                remarks.removeTextChangedListener(this);
                String input = editable.toString();
                if (input.contains("\r"))
                    input = input.replaceAll("\r", "");
                if (input.contains("\n")) {
                    input = input.replaceAll("\n", "");
                }
                // filterEmoji returns blank input unchanged, so an emptied field passes straight
                // through.
                String filtered = filterEmoji(input);
                if (!filtered.equals(editable.toString())) {
                    remarks.setText(filtered);
                    remarks.setSelection(remarks.length());
                }
                remarks.addTextChangedListener(this);
            }
        });
        // Any unit change clears the price, because the digit caps in the price watcher depend on
        // the selected position. It also re-evaluates submit from whether a bond name is shown.
        priceUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
                if (couponCode.getText().toString().length() > 0) {
                    submit.setEnabled(true);
                } else {
                    submit.setEnabled(false);
                }
                price.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    /**
     * Looks up every view this screen uses. It must run before addListern and setupDatePickers,
     * which dereference these fields. The first direction starts checked, so one direction is
     * always selected.
     */
    private void initView() {
        couponCode = (TextView) findViewById(R.id.coupon_code);
        money = (EditText) findViewById(R.id.money);
        price = (EditText) findViewById(R.id.price);
        directionGroup = (RadioGroup) findViewById(R.id.direction_group);
        deliveryTime = (TextView) findViewById(R.id.delivery_time);
        calculationSpeed = (TextView) findViewById(R.id.calculation_speed);
        specialMark = (TextView) findViewById(R.id.special_mark);
        deliveryTimeLine = (LinearLayout) findViewById(R.id.delivery_time_line);
        calculationSpeedLine = (LinearLayout) findViewById(R.id.calculation_speed_line);
        specialMarkLine = (LinearLayout) findViewById(R.id.special_mark_line);
        reset = (Button) findViewById(R.id.reset);
        submit = (Button) findViewById(R.id.submit);
        priceUnit = (Spinner) findViewById(R.id.price_unit);
        couponLine = (LinearLayout) findViewById(R.id.coupon_line);
        remarks = (EditText) findViewById(R.id.remarks);
        clear = (TextView) findViewById(R.id.clear);
        outLine = (LinearLayout) findViewById(R.id.out_line);
        directionOne = (RadioButton) findViewById(R.id.direction_group_one);
        directionTwo = (RadioButton) findViewById(R.id.direction_group_two);
        directionOne.setChecked(true);
    }

    /**
     * Installs the toolbar as the action bar; its back icon calls finish, which plays the
     * slide-out animation.
     */
    private void setupActionBar() {
        final Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(getString(R.string.discount_bond_title));
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Pairs with the slide-in animation in onCreate. The back icon and both success dialogs leave
     * through here.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    /**
     * Single click handler for the views registered in addListern, switched on view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.out_line:
                // Tapping the outer layout hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                break;
            // Submit only opens the confirmation dialog; the request itself is sent from the
            // dialog's confirm button.
            case R.id.submit:
                showConfirmDialog();
                break;
            case R.id.coupon_line:
                // The chosen bond comes back through onActivityResult under BONDNAME.
                Intent intent = new Intent(this, SearchDiscountActivity.class);
                startActivityForResult(intent, BONDNAME);
                break;
            case R.id.clear:
                deliveryTime.setText("");
                clear.setVisibility(View.INVISIBLE);
                break;
            case R.id.calculation_speed:
                // One builder is shared by both pickers. Each tap creates a new dialog with the
                // current index preselected, and the callback stores the new index, closes the
                // dialog and shows the chosen string.
                if (dialogBuild == null) {
                    dialogBuild = new SelectItemDialog.Builder(this);
                }
                selectItemDialog = dialogBuild.create(calculationSpeedData, "清算速度", currentPositionSpeed, new SelectItemDialog.Builder.DialogSelect() {
                    @Override
                    public void back(int position) {
                        currentPositionSpeed = position;
                        selectItemDialog.dismiss();
                        calculationSpeed.setText("" + calculationSpeedData[position]);
                    }
                });
                selectItemDialog.show();
                selectItemDialog.setCanceledOnTouchOutside(true);
                break;
            case R.id.special_mark:
                if (dialogBuild == null) {
                    dialogBuild = new SelectItemDialog.Builder(this);
                }
                // Same flow as the speed picker, applied to specialMarkData and
                // currentPositionMark.
                selectItemDialog = dialogBuild.create(specialMarkData, "特殊标记", currentPositionMark, new SelectItemDialog.Builder.DialogSelect() {
                    @Override
                    public void back(int position) {
                        currentPositionMark = position;
                        selectItemDialog.dismiss();
                        specialMark.setText("" + specialMarkData[position]);
                    }
                });
                selectItemDialog.show();
                selectItemDialog.setCanceledOnTouchOutside(true);
                break;
            case R.id.reset://重置
                // In edit mode the bond stays, because the bond field is locked in onCreate, and so
                // submit stays on.
                if (!isEditor) {
                    bondName = "";
                    bondCode = "";
                    bondKey = "";
                    couponCode.setText("");
                }
                directionOne.setChecked(true);
                money.setText("");
                price.setText("");
                deliveryTime.setText("");
                calculationSpeed.setText("");
                specialMark.setText("");
                remarks.setText("");
                currentPositionSpeed = 0;
                currentPositionMark = 0;
                // Moving the spinner back to position 0 can fire the unit listener, which clears
                // the price again and sets submit by the same rule as the next line.
                priceUnit.setSelection(0);
                submit.setEnabled(couponCode.getText().toString().length() > 0);
                break;
            default:
                break;
        }
    }

    /**
     * Sends a new quote. It builds params, then queues a POST to base_url plus the submit path,
     * with handleResponse as the listener for both the JSON handler and the default error handler.
     */
    private void submitData() {
        PrepareParams();
        String url = getString(R.string.base_url) + getString(R.string.url_submit_bond_discount);
        RequestManager.ExtendListener extListener = handleResponse();
        DataRequest jsonRequest = new DataRequest(Request.Method.POST, url, params,
                RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(this, extListener), true);

        RequestManager.addRequest(jsonRequest, TAG);
    }

    /**
     * Listener for the update request. On success it dismisses the confirm dialog and shows a
     * dialog whose button sets RESULT_OK for the caller and closes the screen.
     */
    private RequestManager.ExtendListener handleResponseEditor() {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {

                if (jObj != null && jObj.optBoolean("success", false)) {
                    mDialog.dismiss();
                    CommonUtils.showDialog(R.string.editor_success,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }, null);

                } else {
                    // A null body is reported as a server-error toast. Otherwise responseCode 3
                    // maps to the server error text, 20 to price_upside_down, and any other code
                    // to discount_failed, shown in a dialog. In these cases the confirm dialog
                    // stays open.
                    if (jObj == null) {
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.server_error);
                    } else {
                        int errorId = R.string.discount_failed;
                        switch (jObj.optInt("responseCode")) {
                            case 3:
                                errorId = R.string.server_error;
                                break;
                            case 20:
                                errorId = R.string.price_upside_down;
                                break;
                            default:
                                break;
                        }
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
                    }
                }
                return true;
            }

            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                return false;
            }

            @Override
            public boolean onError(VolleyError error) {
                return false;
            }
        };
    }


    /**
     * Listener for a new quote. It uses the same error mapping as handleResponseEditor, except
     * that unknown codes show submit_faile. On success it closes the screen without setting a
     * result.
     */
    private RequestManager.ExtendListener handleResponse() {
        return new RequestManager.ExtendListener() {
            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                String message;
                if (jObj != null && jObj.optBoolean("success", false)) {
                    mDialog.dismiss();
                    // F6 and F7 of the reply are joined into a contact line. It is appended to the
                    // success text only when it is non-blank and free of the text "null", which
                    // rejects the pair when either half was a JSON null.
                    String contact = jObj.optString("F6") + jObj.optString("F7");
                    if (CommonUtils.isNotBlank(contact) && !contact.contains("null")) {
                        message = getResources().getString(R.string.discount_success) + "\n" + contact + "将为您进行撮合";
                    } else {
                        message = getResources().getString(R.string.discount_success);
                    }
                    CommonUtils.showDialog(
                            message,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            }, null);

                } else {
                    if (jObj == null) {
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.server_error);
                    } else {
                        int errorId = R.string.submit_faile;
                        switch (jObj.optInt("responseCode")) {
                            case 3:
                                errorId = R.string.server_error;
                                break;
                            case 20:
                                errorId = R.string.price_upside_down;
                                break;
                            default:
                                break;
                        }
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);
                    }
                }
                return true;
            }

            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                return false;
            }

            @Override
            public boolean onError(VolleyError error) {
                return false;
            }
        };
    }

    /**
     * Builds the params for a new quote from the current field values. bondKey and bondCode are
     * those of the last bond chosen or loaded.
     */
    private void PrepareParams() {
        params = new HashMap<>();
        params.put("bondKey", bondKey);
        params.put("bondCode", bondCode);
        // type is the spinner position plus one, or 4 when no price was entered, which is the code
        // setView maps back to position 0.
        if (price.length() == 0) {
            params.put("type", "4");
        } else {
            int unitPosition = priceUnit.getSelectedItemPosition();
            params.put("type", "" + (unitPosition + 1));
        }
        // value is left out entirely when the price is blank, whereas the update request sends it
        // as an empty string.
        if (CommonUtils.isNotBlank(price.getText().toString().trim())) {
            params.put("value", price.getText().toString().trim());
        }
        // calVol is the sum of the numeric "+" segments of the amount, so "100+200.5" gives 300.5.
        // Non-numeric segments are skipped, and an empty amount gives 0.0. vol carries the raw,
        // untrimmed text.
        String[] data = money.getText().toString().trim().split("\\+");
        float result = 0;
        for (int i = 0; i < data.length; i++) {
            if (isNumber(data[i])) {
                Double part = Double.valueOf(data[i]);
                result = (float) (result + part);
            }
        }
        params.put("vol", money.getText().toString());
        params.put("calVol", "" + result);
        params.put("danger", "" + currentPositionMark);
        // tradeSpeed is the chosen string itself, a single space when none was picked. tradeDate
        // is the yyyy-MM-dd text with its dashes removed, or empty.
        params.put("tradeSpeed", calculationSpeedData[currentPositionSpeed]);
        params.put("tradeDate", deliveryTime.getText().toString().trim().replace("-", ""));
        if (directionOne.isChecked()) {
            params.put("direction", "1");
        } else {
            params.put("direction", "0");
        }
        // isFuture is "1" when the delivery date is at most one day ahead, which covers today,
        // tomorrow and any earlier date loaded from F24. It is "0" when the date is further away
        // or absent.
        if (CommonUtils.isNotBlank(deliveryTime.getText().toString())) {
            if (daysBetween(deliveryTime.getText().toString()) > 1) {
                params.put("isFuture", "0");
            } else {
                params.put("isFuture", "1");
            }
        } else {
            params.put("isFuture", "0");
        }
        params.put("memo", remarks.getText().toString());
    }

    /**
     * Takes the bond chosen on the search screen when that screen returns RESULT_OK; a cancelled
     * search keeps the current bond. The unit array is rebuilt for the new isRight, and submit
     * follows whether a name came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainApplication.currActivity = this;
        if (requestCode == BONDNAME && resultCode == RESULT_OK) {
            couponCode.setText(data.getStringExtra("name"));
            bondName = data.getStringExtra("name");
            bondCode = data.getStringExtra("code");
            bondKey = data.getStringExtra("key");
            isRight = data.getStringExtra("isRight");
            initSpinner();
            if (couponCode.getText().toString().length() > 0) {
                submit.setEnabled(true);
            } else {
                submit.setEnabled(false);
            }
        }
    }

    /**
     * The dialog is built once and reused. Its confirm button calls editorData or submitData
     * depending on isEditor, and cancel only dismisses it. Its labels are refreshed from the form
     * on every call, after show.
     */
    public void showConfirmDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.BillDiscountConfirmDialogStyle);
            mDialog.setContentView(R.layout.dialog_confirm_bond);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.findViewById(R.id.confirm).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (isEditor) {
                                editorData();
                            } else {
                                submitData();
                            }
                        }
                    }

            );

            mDialog.findViewById(R.id.cancel).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();

                        }
                    }
            );
        }
        if (mDialog != null) {
            mDialog.show();
        }
        updateConfirmInfor();
    }

    /**
     * Same request flow as submitData, but it sends to the update path using PrepareEditorParams
     * and handleResponseEditor.
     */
    private void editorData() {
        PrepareEditorParams();
        String url = getString(R.string.base_url) + getString(R.string.url_update_bond_quote);
        RequestManager.ExtendListener extListener = handleResponseEditor();
        DataRequest jsonRequest = new DataRequest(Request.Method.POST, url, params,
                RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(this, extListener), true);

        RequestManager.addRequest(jsonRequest, TAG);
    }

    /**
     * Differs from PrepareParams in several ways. It sends id, and it always sends value and vol,
     * as empty strings when blank, with vol trimmed. It also sums calVol with Float.parseFloat
     * instead of Double.valueOf. The remaining keys follow the same rules.
     */
    private void PrepareEditorParams() {

        params = new HashMap<>();
        params.put("id", id);
        params.put("bondKey", bondKey);
        params.put("bondCode", bondCode);
        if (price.length() == 0) {
            params.put("type", "4");
        } else {
            int unitPosition = priceUnit.getSelectedItemPosition();
            params.put("type", "" + (unitPosition + 1));
        }
        if (CommonUtils.isNotBlank(price.getText().toString().trim())) {
            params.put("value", price.getText().toString().trim());
        } else {
            params.put("value", "");
        }
        if (CommonUtils.isNotBlank(money.getText().toString().trim())) {
            params.put("vol", money.getText().toString().trim());
        } else {
            params.put("vol", "");
        }
        String[] data = money.getText().toString().trim().split("\\+");
        float result = 0;
        for (int i = 0; i < data.length; i++) {
            if (isNumber(data[i])) {
                Float part = Float.parseFloat(data[i]);
                result = result + part;
            }
        }
        params.put("calVol", "" + result);
        params.put("danger", "" + currentPositionMark);
        params.put("tradeSpeed", calculationSpeedData[currentPositionSpeed]);
        params.put("tradeDate", deliveryTime.getText().toString().trim().replace("-", ""));
        if (directionOne.isChecked()) {
            params.put("direction", "1");
        } else {
            params.put("direction", "0");
        }
        if (CommonUtils.isNotBlank(deliveryTime.getText().toString())) {
            if (daysBetween(deliveryTime.getText().toString()) > 1) {
                params.put("isFuture", "0");
            } else {
                params.put("isFuture", "1");
            }
        } else {
            params.put("isFuture", "0");
        }
        params.put("memo", remarks.getText().toString());
    }

    /**
     * Copies the form into the confirm dialog's labels. The first direction is shown as "卖出"
     * (sell) and the second as "买入" (buy), matching direction "1" and "0" in the params.
     */
    private void updateConfirmInfor() {
        ((TextView) mDialog.findViewById(R.id.bond_name)).setText(couponCode.getText().toString().trim());
        if (directionOne.isChecked())
            ((TextView) mDialog.findViewById(R.id.bond_direction)).setText("卖出");
        else
            ((TextView) mDialog.findViewById(R.id.bond_direction)).setText("买入");
        if (CommonUtils.isNotBlank(money.getText().toString().trim())) {
            ((TextView) mDialog.findViewById(R.id.bond_amount)).setText(money.getText().toString().trim());
        } else {
            ((TextView) mDialog.findViewById(R.id.bond_amount)).setText("");
        }
        ((TextView) mDialog.findViewById(R.id.bond_price_tendency)).setText(price.getText().toString().trim());
        ((TextView) mDialog.findViewById(R.id.bond_delivery_time)).setText(deliveryTime.getText().toString());
        ((TextView) mDialog.findViewById(R.id.bind_calculation_speed)).setText(calculationSpeed.getText().toString().trim());
        ((TextView) mDialog.findViewById(R.id.bond_special_mark)).setText(specialMark.getText().toString().trim());
        ((TextView) mDialog.findViewById(R.id.bond_comment)).setText(remarks.getText().toString().trim());
    }

    //比较两个日期的大小
    public static int daysBetween(String setTime) {
        // Returns whole days from today to a yyyy-MM-dd date. Both values are taken at local
        // midnight, today by formatting and reparsing the current time, and the millisecond
        // difference is divided by one day and truncated. Tomorrow gives 1, today 0 and yesterday
        // -1. An unparseable string leaves date null, and setTime then throws.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = sdf.parse(setTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTime(date);
        Date target = targetCalendar.getTime();
        Calendar nowcalendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String time = format.format(nowcalendar.getTime());
        Date today = null;
        try {
            today = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (int) ((target.getTime() - today.getTime()) / (24 * 60 * 60 * 1000));
    }

    /**
     * Removes every character the class matches, which covers the UTF-16 surrogate ranges that
     * supplementary characters such as most emoji are encoded with. Blank input is returned
     * unchanged.
     */
    public static String filterEmoji(String source) {
        if (CommonUtils.isNotBlank(source)) {
            return source.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", "");
        } else {
            return source;
        }
    }

    /**
     * True only when the text parses as a double and also contains a dot. So "5" is rejected here
     * and left to isInteger, and "1e5" or "NaN" are rejected even though they parse.
     */
    public static boolean isDouble(String value) {
        boolean valid = false;
        try {
            Double.parseDouble(value);
            if (value.contains(".")) {
                valid = true;
            }
        } catch (NumberFormatException nfe) {
            valid = false;
        }
        return valid;
    }

    /**
     * True for any text Integer.parseInt accepts, which allows a sign and excludes values beyond
     * int range such as "3000000000".
     */
    public static boolean isInteger(String value) {
        boolean valid = false;
        try {
            Integer.parseInt(value);
            valid = true;
        } catch (NumberFormatException nfe) {
            valid = false;
        }
        return valid;
    }

    /**
     * Accepts integers in int range and dotted decimals such as ".5" or "5.". "3000000000" fails
     * both tests, so the amount watcher trims such a segment to "300000000", which passes.
     */
    public static boolean isNumber(String value) {
        return isInteger(value) || isDouble(value);
    }
}
