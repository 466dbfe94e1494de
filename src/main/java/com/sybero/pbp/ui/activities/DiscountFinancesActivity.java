/*
 * A form screen for posting a buy or sell order for a wealth-management product: a direction radio
 * pair, four spinners, amount, rate and term fields, and two free-text notes. onCreate must wire
 * the toolbar, look up the views, fill the spinners and only then attach listeners, since each
 * later step uses fields set by the earlier one. Every spinner change and numeric edit re-runs
 * checkSubmitPerpare to enable or disable submit, while the text watchers clamp or clean what is
 * typed. Submit validates the values, shows a reusable confirmation dialog built from the current
 * selections, and its confirm button posts the form through RequestManager, whose response handler
 * either finishes the screen or shows an error.
 */
package com.sybero.pbp.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.sybero.pbp.widget.adapters.SpinnerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 贴现理财
 */

public class DiscountFinancesActivity extends ActionBarActivity implements View.OnClickListener{
    /**
     * Log tag, also passed to RequestManager.addRequest to tag the submit request.
     */
    public static final String TAG = LogUtils.makeLogTag(DiscountFinancesActivity.class);
    private Spinner principalCategoriesSpinner, issuerSpinner, financialRatingSpinner, productTypeSpinner;
    private EditText amount, rate, limit, opponentRequirements, transactionNotes;//金额、利率、期限；备注内容
    private Button reset, submit;//重置；提交
    /**
     * directionTwo checked means the issuer and rating spinners use issuerData and
     * financialRating; unchecked switches them to the Out arrays.
     */
    private RadioButton directionOne, directionTwo;//卖出；买入
    
    /**
     * Created on the first submit and reused afterwards; its contents are refreshed on every show.
     */
    private Dialog mDialog;
    private LinearLayout outLine;
    /**
     * Rebuilt from scratch by PrepareParams on each confirmed submit.
     */
    private Map<String,String> params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation; finish() sets the matching exit animation.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.main_fade_out);
        setContentView(R.layout.activity_discount_finances);

        setupActionBar();

        initView();
        initSpinner();
        initListern();
    }




    /**
     * In every spinner array the last entry is a prompt, and selecting it counts as nothing chosen
     * in checkSubmitPerpare and in the direction switch.
     */
    private String[] principalCategoriesData = {"保本保息", "保本浮息","浮本浮息","请选择本息类别"};
    private String[] productTypeData = {"银行理财", "收益凭证","资管计划","请选择产品类型"};
    /**
     * The two issuer arrays share their first six entries; only the buy array has the extra entry
     * at index 6, so its prompt sits at index 7 versus 6.
     */
    private String[] issuerData = {"银行", "基金", "券商","信托", "保险", "资管", "不限","请选择发行方"};
    private String[] issuerDataOut = {"银行", "基金", "券商","信托", "保险", "资管","请选择发行方"};
    /**
     * Both rating arrays have seven entries and share indices 0 to 4, but index 5 holds a
     * different label in each, which is why the direction switch never carries index 5 across.
     */
    private String[] financialRating = {"R1(谨慎型)", "R2(稳健型)", "R3(平衡型)", "R4(进取型)", "R5(激进型)","不限","请选择理财评级"};
    private String[] financialRatingOut = {"R1(谨慎型)", "R2(稳健型)", "R3(平衡型)", "R4(进取型)", "R5(激进型)"
            ,"其他","请选择理财评级"};

    /**
     * 初始化Spinner
     */
    private void initSpinner(){
        // Each spinner starts on its prompt entry; the buy-side arrays are used because initView
        // has already checked directionTwo.
        SpinnerAdapter adapter = new SpinnerAdapter(this, principalCategoriesData, true);
        principalCategoriesSpinner.setAdapter(adapter);
        principalCategoriesSpinner.setSelection(principalCategoriesData.length-1);

        SpinnerAdapter typeAdapter = new SpinnerAdapter(this, productTypeData, true);
        productTypeSpinner.setAdapter(typeAdapter);
        productTypeSpinner.setSelection(productTypeData.length-1);

        SpinnerAdapter issuerAdapter = new SpinnerAdapter(this, issuerData, true);
        issuerSpinner.setAdapter(issuerAdapter);
        issuerSpinner.setSelection(issuerData.length-1);

        SpinnerAdapter finasCialAdapter = new SpinnerAdapter(this, financialRating, true);
        financialRatingSpinner.setAdapter(finasCialAdapter);
        financialRatingSpinner.setSelection(financialRating.length-1);
    }

    /**
     * 添加监听
     */
    private void initListern(){
        // The four spinner listeners only re-evaluate whether submit may be enabled.
        principalCategoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 submit.setEnabled(checkSubmitPerpare());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        productTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                submit.setEnabled(checkSubmitPerpare());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        issuerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                submit.setEnabled(checkSubmitPerpare());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        financialRatingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                submit.setEnabled(checkSubmitPerpare());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Swaps the issuer and rating adapters when the buy direction is checked or loses its
        // check, mapping the old position into the new array so that shared entries stay selected.
        directionTwo.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    // Read before setAdapter replaces the sell-side adapter; a position of 6 is
                    // the sell prompt and becomes the buy prompt at 7, while 0 to 5 are the same
                    // issuers in both arrays.
                    int issuerPosition = issuerSpinner.getSelectedItemPosition();
                    SpinnerAdapter issuerAdapter = new SpinnerAdapter(DiscountFinancesActivity.this, issuerData, true);
                    issuerSpinner.setAdapter(issuerAdapter);

                    if (issuerPosition == (issuerDataOut.length-1)){
                        issuerSpinner.setSelection(issuerData.length-1);
                    }else {
                        issuerSpinner.setSelection(issuerPosition);
                    }

                    int ratingPosition = financialRatingSpinner.getSelectedItemPosition();
                    SpinnerAdapter financialRatingAdapter = new SpinnerAdapter(DiscountFinancesActivity.this, financialRating, true);
                    financialRatingSpinner.setAdapter(financialRatingAdapter);

                    // Sell prompt 6 maps to buy prompt 6; index 5 is the sell-only label with no
                    // buy counterpart, so it also falls back to the prompt.
                    if (ratingPosition == financialRatingOut.length-1) {
                        financialRatingSpinner.setSelection(financialRating.length - 1);
                    }else if (ratingPosition == 5){
                        financialRatingSpinner.setSelection(financialRating.length -1);
                    }else {
                        financialRatingSpinner.setSelection(ratingPosition);
                    }
                }else {
                    // Going to sell, the buy prompt at 7 maps to 6; a buy selection at index 6 is
                    // kept as 6, which lands on the sell prompt.
                    int issuerPosition = issuerSpinner.getSelectedItemPosition();
                    SpinnerAdapter issuerAdapter = new SpinnerAdapter(DiscountFinancesActivity.this, issuerDataOut, true);
                    issuerSpinner.setAdapter(issuerAdapter);

                    if (issuerPosition == (issuerData.length-1)){
                        issuerSpinner.setSelection(issuerDataOut.length-1);
                    }else {
                        issuerSpinner.setSelection(issuerPosition);
                    }

                    int ratingPosition = financialRatingSpinner.getSelectedItemPosition();
                    SpinnerAdapter financialRatingAdapter = new SpinnerAdapter(DiscountFinancesActivity.this, financialRatingOut, true);
                    financialRatingSpinner.setAdapter(financialRatingAdapter);

                    // financialRating.length-1 equals financialRatingOut.length-1 (both 6), so the
                    // prompt maps to the prompt; the buy-only label at 5 also becomes the prompt.
                    if (ratingPosition == financialRating.length-1) {
                        financialRatingSpinner.setSelection(financialRating.length - 1);
                    }else if (ratingPosition == 5){
                        financialRatingSpinner.setSelection(financialRating.length -1);
                    }else {
                        financialRatingSpinner.setSelection(ratingPosition);
                    }
                }
            }
        });

        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lone dot is cleared; setText runs this watcher again with empty text, which
                // re-checks submit as well.
                if (".".equals(s.toString())){
                    amount.setText("");
                    submit.setEnabled(checkSubmitPerpare());
                }else if ("0.0000".equals(s.toString())){
                    amount.setText("0.000");
                    amount.setSelection(amount.getText().length());
                    submit.setEnabled(checkSubmitPerpare());
                }else {
                    if (s.length() == 0) {
                        submit.setEnabled(checkSubmitPerpare());
                    } else {
                        // Keeps at most two integer digits and four decimals, for example
                        // 123.45678 becomes 12.4567; split drops a trailing empty piece, so 123.
                        // becomes 12 without the dot.
                        String st = s.toString().trim();
                        String[] arr = st.split("\\.");
                        String intPart = arr[0];
                        String decimalPart = null;
                        boolean isUpdate = false;
                        if (intPart.length() > 2) {
                            intPart = intPart.substring(0, 2);
                            isUpdate = true;
                        }
                        if (arr.length > 1) {
                            decimalPart = arr[1];
                            if (CommonUtils.isNotBlank(decimalPart) && decimalPart.length() > 4) {
                                decimalPart = decimalPart.substring(0, 4);
                                isUpdate = true;
                            }
                        }
                        if (isUpdate) {
                            String data = decimalPart == null ? intPart : intPart + "." + decimalPart;
                            // Detached so the rewrite does not re-enter this watcher, then
                            // reattached after submit is re-checked.
                            amount.removeTextChangedListener(this);
                            amount.setText(data);
                            amount.setSelection(amount.getText().length());
                            submit.setEnabled(checkSubmitPerpare());
                            amount.addTextChangedListener(this);
                        }else {
                            submit.setEnabled(checkSubmitPerpare());
                        }
                    }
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
                // A lone dot is cleared; the nested watcher call on the empty text re-checks
                // submit.
                if (".".equals(s.toString())){
                    rate.setText("");
                }else if ("0.0000".equals(s.toString())){
                    rate.setText("0.000");
                    rate.setSelection(rate.getText().length());
                    submit.setEnabled(checkSubmitPerpare());
                }else {
                    if (s.length() == 0) {
                        submit.setEnabled(checkSubmitPerpare());
                        return;
                    }
                    String st = s.toString().trim();
                    String[] arr = st.split("\\.");
                    String intPart = arr[0];
                    String decimalPart = null;
                    boolean isUpdate = false;
                    // An integer part above 49 is cut to its first digit, for example 55 becomes 5
                    // and 123 becomes 1; otherwise a part longer than two digits, such as 049, is
                    // cut to 04.
                    if (CommonUtils.isNotBlank(intPart) && Integer.valueOf(intPart) > 49) {
                        intPart = intPart.substring(0, 1);
                        isUpdate = true;
                    }else if (intPart.length() > 2) {
                        intPart = intPart.substring(0, 2);
                        isUpdate = true;
                    }
                    if (arr.length > 1) {
                        decimalPart = arr[1];
                        if (CommonUtils.isNotBlank(decimalPart) && decimalPart.length() > 4) {
                            decimalPart = decimalPart.substring(0, 4);
                            isUpdate = true;
                        }
                    }
                    if (isUpdate) {
                        // Keeps a typed trailing dot when the integer part was cut, so 55. becomes
                        // 5. rather than 5.
                        if (st.contains(".") && decimalPart == null) {
                            decimalPart = "";
                        }
                        String data = decimalPart == null ? intPart : intPart + "." + decimalPart;
                        rate.removeTextChangedListener(this);
                        rate.setText(data);
                        rate.setSelection(rate.getText().length());
                        rate.addTextChangedListener(this);
                    }
                    submit.setEnabled(checkSubmitPerpare());
                }
            }
        });

        //限制期限最多输入999天
        limit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty term only re-checks submit.
                if ("".equals(s.toString())){
                    submit.setEnabled(checkSubmitPerpare());
                }else if ("0".equals(s.toString())){
                    limit.removeTextChangedListener(this);
                    limit.setText("");
                    limit.addTextChangedListener(this);
                    submit.setEnabled(checkSubmitPerpare());
                }else {
                    // Values above 999 lose their last typed character, for example 1000 becomes
                    // 100, keeping the term within three digits.
                    if (Integer.parseInt(s.toString()) > 999) {
                        limit.removeTextChangedListener(this);
                        limit.setText(s.toString().substring(0,s.length()-1));
                        Editable etext = limit.getText();
                        Selection.setSelection(etext, etext.length());
                        limit.addTextChangedListener(this);
                    }
                    submit.setEnabled(checkSubmitPerpare());
                }
            }
        });

        //过滤非法字符
        opponentRequirements.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void afterTextChanged(Editable editable) {
                // The text is rewritten when something is filtered, so the watcher is detached to
                // stop setText from calling it again. The cursor is then moved to the end.
                opponentRequirements.removeTextChangedListener(this);
                String str = editable.toString();
                if (str.contains("\r")){
                    str = str.replaceAll("\r","");
                }
                if (str.contains("\n")){
                    str = str.replaceAll("\n","");
                }
                // Line breaks are stripped first, then filterEmoji removes surrogate-range
                // characters from what remains.
                String filtered = filterEmoji(str);
                // Rewrites only when something was removed, so ordinary typing keeps its cursor
                // position.
                if (!filtered.equals(editable.toString())) {
                    opponentRequirements.setText(filtered);
                    opponentRequirements.setSelection(opponentRequirements.length());
                }
                opponentRequirements.addTextChangedListener(this);
            }
        });
        //过滤非法字符
        transactionNotes.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            // Same cleaning as the opponent requirements field: detach, strip line breaks and
            // surrogate characters, rewrite only on change, reattach.
            public void afterTextChanged(Editable editable) {
                transactionNotes.removeTextChangedListener(this);
                String str = editable.toString();
                if (str.contains("\r")){
                    str = str.replaceAll("\r","");
                }
                if (str.contains("\n")){
                    str = str.replaceAll("\n","");
                }
                String filtered = filterEmoji(str);
                if (!filtered.equals(editable.toString())) {
                    transactionNotes.setText(filtered);
                    transactionNotes.setSelection(transactionNotes.length());
                }
                transactionNotes.addTextChangedListener(this);
            }
        });
        // The activity's onClick dispatches on the view id for both buttons and the outer layout.
        reset.setOnClickListener(this);
        submit.setOnClickListener(this);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        principalCategoriesSpinner = (Spinner) findViewById(R.id.principal_categories);
        issuerSpinner = (Spinner) findViewById(R.id.issuer);
        financialRatingSpinner = (Spinner) findViewById(R.id.financial_rating);
        productTypeSpinner = (Spinner) findViewById(R.id.product_type);

        amount = (EditText) findViewById(R.id.amount);
        rate = (EditText) findViewById(R.id.rate);
        limit = (EditText) findViewById(R.id.limit);
        opponentRequirements = (EditText) findViewById(R.id.opponent_requirements);
        transactionNotes = (EditText) findViewById(R.id.transaction_notes);

        reset = (Button) findViewById(R.id.reset);
        submit = (Button) findViewById(R.id.submit);

        directionOne = (RadioButton) findViewById(R.id.direction_group_one);
        directionTwo = (RadioButton) findViewById(R.id.direction_group_two);
        // Checked before initListern attaches its listener, so no adapter swap runs here and the
        // buy arrays from initSpinner stay in place.
        directionTwo.setChecked(true);
        
        // Tapping the outer layout hides the keyboard, handled in onClick.
        outLine = (LinearLayout) findViewById(R.id.out_linef);
        outLine.setOnClickListener(this);
    }

    /**
     * 设置Toolbar作为标题栏
     */
    private void setupActionBar() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);

        getSupportActionBar().setTitle(getString(R.string.discount_finances_title));

        mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
        // Back navigation goes through the overridden finish so the exit animation plays.
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.submit:
                // checkDataRight runs only from an enabled submit button, which guarantees all
                // three numeric fields are non-empty.
                if (checkDataRight()) {
                    showConfirmDialog();
                }
                break;
            case R.id.reset:
                // Submit stays disabled until the user fills the form again.
                submit.setEnabled(false);
                directionOne.setChecked(false);
                // If sell was selected, checking directionTwo fires the direction listener and
                // swaps to the buy arrays before the selections below, so issuerData.length-1 (7)
                // is a valid prompt index.
                directionTwo.setChecked(true);
                principalCategoriesSpinner.setSelection(principalCategoriesData.length-1);
                issuerSpinner.setSelection(issuerData.length-1);
                financialRatingSpinner.setSelection(financialRating.length-1);
                productTypeSpinner.setSelection(productTypeData.length-1);
                amount.setText("");
                rate.setText("");
                limit.setText("");
                opponentRequirements.setText("");
                transactionNotes.setText("");
                break;

            // Hides the soft keyboard when the user taps outside the inputs.
            case R.id.out_linef:
            	 InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
            	 imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            	break;
            default:
                break;
        }
    }

    /**
     * 检查数据
     * @return
     */
    private boolean checkDataRight() {
        // Parses each field as a float and reports only the first zero value, checking amount,
        // then rate, then term.
        float amountValue = Float.parseFloat(amount.getText().toString());
        if (amountValue>0){
            float rateValue = Float.parseFloat(rate.getText().toString());
            if (rateValue>0){
                float limitValue = Float.parseFloat(limit.getText().toString());
                if (limitValue>0){
                    return true;
                }else{
                    Toast.makeText(DiscountFinancesActivity.this, "期限不能为0", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }else{
                Toast.makeText(DiscountFinancesActivity.this, "利率不能为0", Toast.LENGTH_SHORT).show();
                return false;
            }
        }else{
            Toast.makeText(DiscountFinancesActivity.this, "金额不能为0", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * 显示数据确认窗口
     */
    private void showConfirmDialog() {
        // The dialog and its button listeners are created once; confirm posts the form and cancel
        // only dismisses, leaving the form as it is.
        if(mDialog == null){
            mDialog = new Dialog(this, R.style.BillDiscountConfirmDialogStyle);
            mDialog.setContentView(R.layout.dialog_confirm_finances);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
        if(mDialog != null){
            mDialog.show();
        }

        // Runs after show on every submit so the dialog always reflects the current form values.
        updateConfirmInfor();

    }

    /**
     * 更新dialog内容
     */
    private void updateConfirmInfor() {
        // Copies every current choice and field into the dialog's text views.
        if (directionOne.isChecked()) {
            ((TextView)mDialog.findViewById(R.id.finances_direction)).setText("卖出");
        }else {
            ((TextView)mDialog.findViewById(R.id.finances_direction)).setText("买入");
        }
        ((TextView)mDialog.findViewById(R.id.finances_categorise)).setText(principalCategoriesData[principalCategoriesSpinner.getSelectedItemPosition()]);
        ((TextView)mDialog.findViewById(R.id.finances_issuer)).setText(issuerData[issuerSpinner.getSelectedItemPosition()]);
        // The rating must use the array matching the direction because index 5 differs between the
        // two arrays.
        String[] ratingData = directionTwo.isChecked() ? financialRating : financialRatingOut;
        ((TextView)mDialog.findViewById(R.id.finances_rating)).setText(ratingData[financialRatingSpinner.getSelectedItemPosition()]);
        ((TextView)mDialog.findViewById(R.id.finances_product)).setText(productTypeData[productTypeSpinner.getSelectedItemPosition()]);
        ((TextView)mDialog.findViewById(R.id.amount)).setText(amount.getText().toString());
        ((TextView)mDialog.findViewById(R.id.rate)).setText(rate.getText().toString());
        ((TextView)mDialog.findViewById(R.id.limit)).setText(limit.getText().toString());
        ((TextView)mDialog.findViewById(R.id.finances_opponent_requirements)).setText(opponentRequirements.getText().toString());
        ((TextView)mDialog.findViewById(R.id.remarks)).setText(transactionNotes.getText().toString());
    }

    /**
     * 向服务端提交数据
     */
    private void submitData() {
        // PrepareParams must run first, since the request is built from the params field it fills.
        PrepareParams();
        String url = getString(R.string.base_url) + getString(R.string.url_submit_finances_discount);

        RequestManager.ExtendListener childListener = handleResponse();

        DataRequest request = new DataRequest(Request.Method.POST, url, params,
                RequestManager.getJsonResponseHandler(childListener, CommonUtils.ALERT_TYPE.TOAST),
                RequestManager.getDefaultErrorHandler(this, childListener), true);

        RequestManager.addRequest(request,TAG);

    }

    /**
     * 准备提交参数
     */
    private void PrepareParams() {
        // Spinner choices are sent as one-based positions, except product type, which is sent as
        // its label.
        params = new HashMap<String,String>();
        if (directionOne.isChecked()) {
            // Sell is sent as 1 and buy as 0.
            params.put("direction","1");
        }else {
            params.put("direction","0");
        }
        // For example, the second principal category at position 1 is sent as 2.
        params.put("interestType","" + (principalCategoriesSpinner.getSelectedItemPosition() + 1));
        params.put("amount",amount.getText().toString().trim());
        params.put("rate",rate.getText().toString().trim());
        params.put("limitDay",limit.getText().toString().trim());
        params.put("opp",opponentRequirements.getText().toString().trim());
        params.put("memo",transactionNotes.getText().toString().trim());
        // The same number is sent for both rating arrays, so level 6 means the buy-only label
        // under buy and the sell-only label under sell.
        params.put("level","" + (financialRatingSpinner.getSelectedItemPosition() + 1));
        params.put("issueType","" + (issuerSpinner.getSelectedItemPosition() + 1));
        params.put("productType",productTypeData[productTypeSpinner.getSelectedItemPosition()]);

    }

    @Override
    protected void onResume() {
        // Stores this activity in a static field of MainApplication each time it comes to the
        // foreground.
        MainApplication.currActivity = this;
        super.onResume();
    }

    /**
     * 处理提交结果
     * @return
     */
    private RequestManager.ExtendListener handleResponse() {
        // Only the JSON object callback handles the result; the array and error callbacks return
        // false.
        return new RequestManager.ExtendListener() {

            @Override
            public boolean onJsonArrayResponse(JSONArray jArray) {
                return false;
            }

            @Override
            public boolean onJsonResponse(JSONObject jObj) {
                // On success, the confirmation dialog is closed and a message dialog is shown
                // whose button finishes the screen.
                if (jObj != null && jObj.optBoolean("success", false)){
                    mDialog.dismiss();
                    String message = "您的业务已经申报成功，您的客户经理将会联系您";
                    CommonUtils.showDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, null);
                }else if (jObj == null){
                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.server_error);
                }else {
                    // Any other failure defaults to the submit-failed message; only responseCode 3
                    // maps to the server-error text, shown as a dialog.
                    int errorId = R.string.submit_faile;
                    switch (jObj.optInt("responseCode")) {//进行结果解析

                        case 3:
                            errorId = R.string.server_error;
                            break;
                    }

                    CommonUtils.showAlert(CommonUtils.ALERT_TYPE.DIALOG, errorId);

                }
                return true;
            }

            @Override
            public boolean onError(VolleyError error) {
                return false;
            }
        };
    }

    /**
     * 过滤emoji等代理对字符
     */
    public static String filterEmoji(String source)  { 
        // Input that isNotBlank rejects is returned unchanged; otherwise every character the class
        // matches, meaning surrogate-pair and lone-surrogate ranges, is removed.
        if(CommonUtils.isNotBlank(source)){ 
            return source.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", "");
        }else{
            return source; 
        }
    } 
    

    /**
     * 检查提交是否可用
     * @return
     */
    private boolean checkSubmitPerpare() {
        // Submit needs all three numeric fields non-empty and every spinner moved off its prompt
        // entry.
        if (amount.length() <=0 ){
            return false;
        }

        if (rate.length() <= 0){
            return false;
        }

        if (limit.length() <= 0){
            return false;
        }

        if (principalCategoriesSpinner.getSelectedItemPosition() == principalCategoriesData.length -1){
            return false;
        }

        if (productTypeSpinner.getSelectedItemPosition() == productTypeData.length - 1){
            return false;
        }

        // The prompt index depends on the direction: issuer prompt 7 and rating prompt 6 for buy,
        // and 6 and 6 for sell.
        if (directionTwo.isChecked()) {
            if (issuerSpinner.getSelectedItemPosition() == issuerData.length -1) {
                return false;
            }
            if (financialRatingSpinner.getSelectedItemPosition() == financialRating.length -1) {
                return false;
            }
        }else {
            if (issuerSpinner.getSelectedItemPosition() == issuerDataOut.length -1) {
                return false;
            }
            if (financialRatingSpinner.getSelectedItemPosition() == financialRatingOut.length -1) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so it replaces the default exit animation, mirroring the
        // enter animation set in onCreate.
        overridePendingTransition(0,R.anim.slide_out_to_bottom);
    }
}
