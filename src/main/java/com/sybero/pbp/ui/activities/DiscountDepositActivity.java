/*
 * A form screen for a deposit listing: it collects category, direction, amount, rate, limit, area,
 * counterparty size and rate, one extra attribute and remarks, then confirms and posts them to the
 * server. onCreate finds the views, fills the spinners and attaches a watcher to each text field;
 * each watcher trims what was typed and recomputes whether submit is enabled through
 * checkSubmitPerpare. The area comes back from SelectCityActivity into posCode and posName. Submit
 * opens a reused confirm dialog; its confirm button calls submitData, which builds params through
 * PrepareParams, sends a POST through RequestManager and handles the reply in handleResponse.
 */
package com.sybero.pbp.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 存单转贴
 */
public class DiscountDepositActivity extends ActionBarActivity implements
        View.OnClickListener {

    public static final String TAG = LogUtils.makeLogTag(DiscountDepositActivity.class);
    /**
     * Serves three roles here: the default value of currentDirectionposition, the "type" extra
     * sent to SelectCityActivity, and the request code that onActivityResult matches for the area
     * result.
     */
    private static final int DISCOUNT = 2;
    private LinearLayout outLine;
    private Spinner category;
    private RadioButton directionOne;
    private RadioButton directionTwo;
    private EditText amount;
    private EditText rate;
    private EditText limit;
    private EditText opponentAmount;
    private EditText opponentRate;
    private EditText remarks;
    private Button reset;
    private Button submit;
    private ArrayAdapter<CharSequence> typeSpinnerAdapter;
    private ArrayAdapter<CharSequence> DepositSpinnerAdapter;
    /**
     * Labels for the confirm dialog, indexed by the category spinner's selected position, so their
     * order must match the items of R.array.type_spinner_adapter_data.
     */
    private String[] categoryData = {"银行同存", "非银同存"};
    private TextView localArea;
    private Dialog mDialog;
    private Spinner organizationCategory;
    private LinearLayout localAreaLine;
    /**
     * Area id and name from the city picker; posCode is sent as areaId, and reset sets both back
     * to empty strings.
     */
    private String posCode;
    private String posName;
    /**
     * Values indexed by the organization spinner's position, used for the dialog and for
     * superviseRate; their order must match R.array.type_spinner_adapter_data2.
     */
    private String[] organizationCategoryData = {"政策", "国有", "股份", "城商", "农商",
            "农信", "农合", "外资", "村镇", "民营"};
    private LinearLayout organizationCategoryLine;
    private LinearLayout regulatoryRatingLine;
    private EditText regulatoryRating;
    private View organizationCategoryView;
    private View regulatoryRatingView;
    private TextView opponentRequirements;
    /**
     * Rebuilt from scratch by PrepareParams on each submit, so values from an earlier submit never
     * carry over.
     */
    private Map<String, String> params;
    /**
     * Set to 1 when directionOne is checked and back to DISCOUNT (2) when it is unchecked.
     */
    private int currentDirectionposition = DISCOUNT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry animation; finish plays the matching slide out to the bottom.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.main_fade_out);
        setContentView(R.layout.activity_discount_deposit);
        setupActionBar();
        // initView must run before initSpinner and initListern, because both use the view fields
        // it assigns.
        initView();
        initSpinner();
        initListern();
    }

    /**
     * Each text watcher enforces that field's limits and then recomputes the submit button's
     * state, so the button follows the form as it is typed.
     */
    private void initListern() {
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lone dot is cleared; setText re-enters this watcher with empty text, which
                // takes the length-zero branch.
                if (".".equals(s.toString())) {
                    amount.setText("");
                    submit.setEnabled(checkSubmitPerpare());
                } else if ("0.0000".equals(s.toString())) {
                    amount.setText("0.000");
                    amount.setSelection(amount.getText().length());
                    submit.setEnabled(checkSubmitPerpare());
                } else if (s.length() == 0) {
                    submit.setEnabled(checkSubmitPerpare());
                } else {
                    // Splits on the dot, so the integer part is capped to two digits and the
                    // decimal part to four: "123.45678" gives intPart "12" and decimalPart "4567",
                    // written back as "12.4567".
                    String[] arr = s.toString().trim().split("\\.");
                    String intPart = arr[0];
                    String decimalPart = null;
                    boolean needUpdate = false;
                    if (intPart.length() > 2) {
                        intPart = intPart.substring(0, 2);
                        needUpdate = true;
                    }
                    // split drops trailing empty strings, so "123." yields only ["123"];
                    // decimalPart stays null and the rewrite is "12" with the dot gone.
                    if (arr.length > 1) {
                        decimalPart = arr[1];
                        if (CommonUtils.isNotBlank(decimalPart) && decimalPart.length() > 4) {
                            decimalPart = decimalPart.substring(0, 4);
                            needUpdate = true;
                        }
                    }

                    // When nothing was capped the text is left untouched, so no setText re-enters
                    // the watcher.
                    if (!needUpdate) {
                        submit.setEnabled(checkSubmitPerpare());
                        return;
                    }
                    String capped = decimalPart == null ? intPart : (intPart + "." + decimalPart);
                    // The watcher is detached while the capped text is written, so setText does
                    // not re-run this method; the cursor is moved to the end before it is attached
                    // again.
                    amount.removeTextChangedListener(this);
                    amount.setText(capped);
                    amount.setSelection(amount.getText().length());
                    submit.setEnabled(checkSubmitPerpare());
                    amount.addTextChangedListener(this);

                }
            }
        });
        rate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // As with amount, a lone dot is cleared and the re-entry with empty text refreshes
                // submit.
                if (".".equals(s.toString())) {
                    rate.setText("");
                } else if ("0.0000".equals(s.toString())) {
                    rate.setText("0.000");
                    rate.setSelection(rate.getText().length());
                    submit.setEnabled(checkSubmitPerpare());
                } else if (s.length() == 0) {
                    submit.setEnabled(checkSubmitPerpare());
                } else {
                    String editTextString = s.toString().trim();
                    String[] arr = editTextString.split("\\.");
                    String intPart = arr[0];
                    String decimalPart = null;
                    boolean needUpdate = false;
                    // An integer part above 49 keeps only its first digit, and this check runs
                    // before the two-digit cap: "55.5" becomes "5.5", and "123" also becomes "1"
                    // because 123 exceeds 49. Values up to 49 are left as typed.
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


                    if (!needUpdate) {
                        submit.setEnabled(checkSubmitPerpare());
                        return;
                    }
                    // Keeps a trailing dot when the text was capped: "55." splits to ["55"], so
                    // decimalPart would be null; setting it to "" makes the rewrite "5." instead
                    // of "5".
                    if (editTextString.contains(".") && decimalPart == null) {
                        decimalPart = "";
                    }
                    String capped = decimalPart == null ? intPart : (intPart + "." + decimalPart);
                    rate.removeTextChangedListener(this);
                    rate.setText(capped);
                    rate.setSelection(rate.getText().length());
                    submit.setEnabled(checkSubmitPerpare());
                    rate.addTextChangedListener(this);
                }
            }
        });
        limit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike amount and rate, limit uses whole numbers only; empty text just refreshes
                // submit.
                if ("".equals(s.toString())) {

                    submit.setEnabled(checkSubmitPerpare());
                } else if ("0".equals(s.toString())) {
                    limit.removeTextChangedListener(this);
                    limit.setText("");
                    limit.addTextChangedListener(this);
                    submit.setEnabled(checkSubmitPerpare());
                } else {
                    // Typing past 1000 drops the last digit typed: "1001" becomes "100", while
                    // "1000" stays. The watcher is detached during the rewrite and the cursor is
                    // put at the end.
                    if (Integer.parseInt(s.toString()) > 1000) {

                        limit.removeTextChangedListener(this);
                        limit.setText(s.toString().substring(0, s.length() - 1));
                        Editable etext = limit.getText();
                        Selection.setSelection(etext, etext.length());
                        limit.addTextChangedListener(this);
                    }
                    submit.setEnabled(checkSubmitPerpare());
                }

            }
        });
        opponentAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Same rules as limit, with the bound moved up.
                if ("".equals(s.toString())) {

                    submit.setEnabled(checkSubmitPerpare());
                } else if ("0".equals(s.toString())) {
                    opponentAmount.removeTextChangedListener(this);
                    opponentAmount.setText("");
                    opponentAmount.addTextChangedListener(this);
                    submit.setEnabled(checkSubmitPerpare());
                } else {
                    // Values of 10000 or more lose their last digit, so "10000" becomes "1000" and
                    // the largest accepted value is 9999.
                    if (Integer.parseInt(s.toString()) >= 10000) {
                        opponentAmount.removeTextChangedListener(this);
                        opponentAmount.setText(s.toString().substring(0, s.length() - 1));
                        Editable etext = opponentAmount.getText();
                        Selection.setSelection(etext, etext.length());
                        opponentAmount.addTextChangedListener(this);
                    }
                    submit.setEnabled(checkSubmitPerpare());
                }

            }
        });
        opponentRate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Caps the integer part to two digits and the decimal part to two, one place fewer
                // than amount and rate: "12.345" becomes "12.34". Unlike rate, a capped "123."
                // loses its dot.
                if (".".equals(s.toString())) {
                    opponentRate.setText("");
                    submit.setEnabled(checkSubmitPerpare());
                } else if (s.length() == 0) {
                    submit.setEnabled(checkSubmitPerpare());
                } else {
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
                        if (CommonUtils.isNotBlank(decimalPart) && decimalPart.length() > 2) {
                            decimalPart = decimalPart.substring(0, 2);
                            needUpdate = true;
                        }
                    }
                    if (!needUpdate) {
                        submit.setEnabled(checkSubmitPerpare());
                        return;
                    }
                    String capped = decimalPart == null ? intPart : (intPart + "." + decimalPart);
                    opponentRate.removeTextChangedListener(this);
                    opponentRate.setText(capped);
                    submit.setEnabled(checkSubmitPerpare());
                    opponentRate.setSelection(opponentRate.getText().length());
                    opponentRate.addTextChangedListener(this);

                }
            }
        });

        remarks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This watcher rewrites the text when something was filtered. It must stay detached
                // during setText, or the rewrite would call it again without end.
                remarks.removeTextChangedListener(this);
                // Carriage returns and line feeds are removed first, so remarks stay on one line,
                // then the emoji filter runs on the result.
                String input = s.toString();
                if (input.contains("\r")) {
                    input = input.replaceAll("\r", "");
                }
                if (input.contains("\n")) {
                    input = input.replaceAll("\n", "");
                }
                String filtered = filterEmoji(input);
                // Compares with the original text so that setText and the cursor move happen only
                // when something was actually removed.
                if (!filtered.equals(s.toString())) {
                    remarks.setText(filtered);
                    remarks.setSelection(remarks.length());
                }
                remarks.addTextChangedListener(this);
            }
        });

        directionOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // directionOne shows the organization category row and hides the regulatory rating
                // row; the other direction does the reverse. The same choice later decides which
                // of the two fills superviseRate and the dialog's extra row.
                if (isChecked) {
                    organizationCategoryLine.setVisibility(View.VISIBLE);
                    organizationCategoryView.setVisibility(View.VISIBLE);

                    regulatoryRatingLine.setVisibility(View.GONE);
                    regulatoryRatingView.setVisibility(View.GONE);

                    opponentRequirements.setText(getResources().getString(R.string.opponent_requirements));
                    currentDirectionposition = 1;
                } else {
                    organizationCategoryLine.setVisibility(View.GONE);
                    organizationCategoryView.setVisibility(View.GONE);

                    regulatoryRatingLine.setVisibility(View.VISIBLE);
                    regulatoryRatingView.setVisibility(View.VISIBLE);

                    opponentRequirements.setText(getResources().getString(R.string.basic_situation));
                    currentDirectionposition = DISCOUNT;

                }
                submit.setEnabled(checkSubmitPerpare());
            }
        });
        localAreaLine.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // The picker's result comes back in onActivityResult under request code DISCOUNT.
                Intent intent = new Intent(DiscountDepositActivity.this, SelectCityActivity.class);
                intent.putExtra("type", DISCOUNT);
                startActivityForResult(intent, DISCOUNT);
            }
        });
        reset.setOnClickListener(this);
        submit.setOnClickListener(this);
    }

    private void initSpinner() {
        // Both spinners take their items from array resources, while the labels shown in the
        // dialog come from the parallel Java arrays above.
        typeSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.type_spinner_adapter_data,
                R.layout.spinner_item);
        category.setAdapter(typeSpinnerAdapter);
        DepositSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.type_spinner_adapter_data2,
                R.layout.spinner_item);
        organizationCategory.setAdapter(DepositSpinnerAdapter);
    }

    private void initView() {
        category = (Spinner) findViewById(R.id.category);
        directionOne = (RadioButton) findViewById(R.id.direction_group_one);
        directionTwo = (RadioButton) findViewById(R.id.direction_group_two);
        // Checking directionTwo at this point happens before initListern attaches the direction
        // listener, so the initial row visibility comes from the layout and not from that
        // listener.
        directionTwo.setChecked(true);//当前的方向默认选项是买入
        amount = (EditText) findViewById(R.id.amount);
        rate = (EditText) findViewById(R.id.rate);
        limit = (EditText) findViewById(R.id.limit);
        opponentAmount = (EditText) findViewById(R.id.opponent_amount);
        opponentRate = (EditText) findViewById(R.id.opponent_rate);
        remarks = (EditText) findViewById(R.id.remarks);
        organizationCategoryLine = (LinearLayout) findViewById(R.id.organization_category_line);
        regulatoryRatingLine = (LinearLayout) findViewById(R.id.regulatory_rating_line);
        organizationCategoryView = findViewById(R.id.organization_category_view);
        regulatoryRatingView = findViewById(R.id.regulatory_rating_view);
        regulatoryRating = (EditText) findViewById(R.id.regulatory_rating);
        opponentRequirements = (TextView) findViewById(R.id.opponent_requirements);
        reset = (Button) findViewById(R.id.reset);
        submit = (Button) findViewById(R.id.submit);
        localArea = (TextView) findViewById(R.id.local_area);
        organizationCategory = (Spinner) findViewById(R.id.organization_category);
        localAreaLine = (LinearLayout) findViewById(R.id.local_area_line);
        // A tap on the outer layout goes to onClick, which hides the keyboard.
        outLine = (LinearLayout) findViewById(R.id.out_line);
        outLine.setOnClickListener(this);
    }

    private void setupActionBar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(getString(R.string.discount_deposit_title));
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        // Back navigation calls finish, so the exit animation in the overridden finish plays here
        // as well.
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * The pattern matches supplementary characters (code points from U+10000 up, where most emoji
     * lie) and any lone surrogate, and removes them. Null or blank input is returned unchanged.
     */
    public static String filterEmoji(String source) {
        if (CommonUtils.isNotBlank(source)) {
            return source.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", "");
        } else {
            return source;
        }
    }


    /**
     * Submit needs six fields to be non-empty: amount, rate, limit, area, counterparty amount and
     * counterparty rate. Remarks, regulatory rating and both spinners are never required.
     */
    public boolean checkSubmitPerpare() {
        boolean ready = false;
        if (0 < amount.length() && 0 < rate.length()
                && 0 < limit.length() && 0 < localArea.getText().length()
                && 0 < opponentAmount.length() && 0 < opponentRate.length()) {
            ready = true;
        }
        return ready;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sets the shared current-activity reference back to this screen whenever a result
        // returns.
        MainApplication.currActivity = this;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case DISCOUNT://所属区域
                    // The picker returns the area id in "position" and its display name in "name";
                    // the name fills localArea, which is required by checkSubmitPerpare.
                    posCode = data.getStringExtra("position");
                    posName = data.getStringExtra("name");
                    localArea.setText(posName);
                    submit.setEnabled(checkSubmitPerpare());
                    break;
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.out_line://隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.submit://提交
                // Submit can only be pressed when the fields are non-empty, but text such as
                // "0.000" still parses to 0, so values equal to zero are refused here with a toast
                // instead of opening the dialog.
                if (Float.parseFloat(amount.getText().toString()) > 0
                        && Float.parseFloat(rate.getText().toString()) > 0) {
                    showConfirmDialog();
                } else {
                    Toast.makeText(this, "金额或利率必须大于0", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.reset://重置
                // Each EditText cleared below fires its watcher, which calls checkSubmitPerpare,
                // so the submit button ends up disabled once the reset is done.
                category.setSelection(0);
                directionTwo.setChecked(true);
                directionOne.setChecked(false);
                amount.setText("");
                rate.setText("");
                limit.setText("");
                localArea.setText("");
                posCode = "";
                posName = "";
                opponentAmount.setText("");
                opponentRate.setText("");
                regulatoryRating.setText("");
                remarks.setText("");
                organizationCategory.setSelection(0);
                break;
            default:
                break;
        }
    }

    public void showConfirmDialog() {
        // The dialog and its two button listeners are built only once and then reused; its text
        // fields are refilled on every showing by updateConfirmInfor.
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.BillDiscountConfirmDialogStyle);
            mDialog.setContentView(R.layout.dialog_confirm_deposit);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //提交数据到服务器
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
        if (mDialog != null)
            mDialog.show();
        // Runs after show, so the contents of a reused dialog are replaced with the current form
        // values.
        updateConfirmInfor();
    }

    /**
     * Each text field is copied into the dialog only when it is non-blank, so a blank field leaves
     * whatever that dialog view held from an earlier showing. The extra row shows the organization
     * category or the regulatory rating, depending on the direction.
     */
    private void updateConfirmInfor() {
        ((TextView) mDialog.findViewById(R.id.deposit_name)).setText(categoryData[category.getSelectedItemPosition()]);
        // The direction label follows the same mapping as PrepareParams: directionOne is shown as
        // "卖出" and sent as "1", otherwise "买入" and "0".
        if (directionOne.isChecked()) {
            ((TextView) mDialog.findViewById(R.id.deposit_direction)).setText("卖出");
        } else {
            ((TextView) mDialog.findViewById(R.id.deposit_direction)).setText("买入");
        }
        if (CommonUtils.isNotBlank(amount.getText().toString().trim()))
            ((TextView) mDialog.findViewById(R.id.deposit_amount)).setText(amount.getText().toString());

        if (CommonUtils.isNotBlank(rate.getText().toString().trim()))
            ((TextView) mDialog.findViewById(R.id.deposit_rate)).setText(rate.getText().toString());
        if (CommonUtils.isNotBlank(limit.getText().toString().trim()))
            ((TextView) mDialog.findViewById(R.id.deposit_limit)).setText(limit.getText().toString());
        if (CommonUtils.isNotBlank(localArea.getText().toString().trim()))
            ((TextView) mDialog.findViewById(R.id.deposit_local_area)).setText(localArea.getText().toString());
        if (CommonUtils.isNotBlank(opponentAmount.getText().toString().trim()))
            ((TextView) mDialog.findViewById(R.id.deposit_asset_size)).setText(opponentAmount.getText().toString());
        if (CommonUtils.isNotBlank(opponentRate.getText().toString().trim()))
            ((TextView) mDialog.findViewById(R.id.deposit_defective_rate)).setText(opponentRate.getText().toString().trim());
        if (directionOne.isChecked()) {
            ((TextView) mDialog.findViewById(R.id.deposit_extra)).setText("机构类别");
            ((TextView) mDialog.findViewById(R.id.deposit_extra_value)).setText(organizationCategoryData[organizationCategory.getSelectedItemPosition()]);
        } else {
            ((TextView) mDialog.findViewById(R.id.deposit_extra)).setText("监管评级");
            ((TextView) mDialog.findViewById(R.id.deposit_extra_value)).setText(regulatoryRating.getText().toString());
        }
        if (CommonUtils.isNotBlank(remarks.getText().toString().trim()))
            ((TextView) mDialog.findViewById(R.id.remarks)).setText(remarks.getText().toString().trim());
    }


    private void submitData() {
        //提交数据的服务器的方法 方向 金额 利率 限贴 所属区域 备注 资产规模 不良率 同存品种
        PrepareParams();
        String url = getString(R.string.base_url)
                + getString(R.string.url_submit_deposit_discount);

        // The same listener is handed to both the JSON handler and the error handler; requests are
        // tagged with TAG.
        RequestManager.ExtendListener extListener = handleResponse();
        RequestManager.addRequest(new DataRequest(Request.Method.POST, url, params,
                RequestManager.getJsonResponseHandler(extListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(this, extListener), true), TAG);

    }

    /**
     * Sends the raw text of each field. areaId and areaName come from the picker result, so after
     * a reset they are empty strings.
     */
    private void PrepareParams() {
        params = new HashMap<String, String>();
        if (directionOne.isChecked()) {
            params.put("direction", "1");
        } else {
            params.put("direction", "0");
        }
        params.put("amount", amount.getText().toString());
        params.put("rate", rate.getText().toString());//利率
        params.put("limitDay", limit.getText().toString());//限贴时间
        params.put("areaId", posCode);

        //所属区域名称
        params.put("areaName", posName);
        // memo is included only when the remarks field is non-blank.
        if (CommonUtils.isNotBlank(remarks.getText().toString()))
            params.put("memo", remarks.getText().toString());

        params.put("assetSize", opponentAmount.getText().toString());//资产规模
        params.put("badRate", opponentRate.getText().toString());//不良率
        // superviseRate holds either the organization category text or the regulatory rating,
        // never both; for the second direction it is left out when the rating is blank.
        if (directionOne.isChecked()) {
            params.put("superviseRate", organizationCategoryData[organizationCategory.getSelectedItemPosition()]);//机构类别--互斥
        } else if (CommonUtils.isNotBlank(regulatoryRating.getText().toString()))

            params.put("superviseRate", regulatoryRating.getText().toString());//监管评级--互斥

        // depositType is the category spinner position plus one, so the first item is sent as "1"
        // and the second as "2".
        params.put("depositType", (category.getSelectedItemPosition() + 1) + "");

    }

    private RequestManager.ExtendListener handleResponse() {
        return new RequestManager.ExtendListener() {

            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // On success the confirm dialog is closed and a success dialog is shown, whose
                // button finishes the activity. A failure shows the server_error text when
                // responseCode is 3 and submit_faile for any other code; a null body gives a toast
                // instead.
                if (jObj != null) {
                    if (jObj.optBoolean("success", false)) {
                        mDialog.dismiss();
                        String successMessage = getResources().getString(R.string.discount_success);
                        CommonUtils.showDialog(successMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, null);
                    } else {
                        int errorId = R.string.submit_faile;
                        switch (jObj.optInt("responseCode")) {
                            case 3:
                                errorId = R.string.server_error;
                                break;
                        }
                        CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);

                    }
                } else {
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.server_error);
                }
                // Returns true after handling any JSON object reply; the array and error callbacks
                // below do nothing and return false.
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

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish, sliding the screen out to the bottom to
        // match the entry animation in onCreate.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }
}
