/*
 * Collects a fund quote through a form and posts it to the server, either as a new quote or as an
 * update of a quote passed in by the caller. onCreate binds the views, fills the two spinners and
 * wires the listeners. When the intent carries a "data" JSON string, onCreate switches to edit
 * mode and prefills the form through setView. Text watchers keep the amount, term and price fields
 * in shape and set the submit button's enabled state from whether term and amount are both
 * non-empty. Submitting sums the amount and shows a confirm dialog summarising the form; its
 * confirm button fills the shared params map and sends a POST whose listener reports the outcome
 * and finishes the activity.
 */
package com.sybero.pbp.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.sybero.pbp.io.RequestManager.ExtendListener;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.CommonUtils.ALERT_TYPE;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.UIUtils;
import com.sybero.pbp.widget.SelectItemDialog;
import com.sybero.pbp.widget.SelectItemDialog.Builder.DialogSelect;
import com.sybero.pbp.widget.WheelView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the background row, submit, reset, collateral and rival-range
 * views, and onClick tells them apart by view id.
 */
public class DiscountCapitalActivity extends ActionBarActivity implements
		OnClickListener {
	/**
	 * Log tag, also used as the tag under which requests are queued with RequestManager.
	 */
	public static final String TAG = LogUtils
			.makeLogTag(DiscountCapitalActivity.class);
	private View outerView;
	private AlertDialog dialog;
	private RadioButton directionOne;
	private RadioButton directionTwo;
	private RadioGroup directionGroup;
	private LinearLayout out_line;
	private LinearLayout collateralLine;
	private EditText limit_text;
	private Spinner limit_company;
	private EditText money;
	private TextView price_rate;
	private TextView collateral;
	private TextView rival_range;
	private EditText remarks;
	private Button reset;
	private Button submit;
	private ArrayAdapter<CharSequence> typeOneAdapter;
	private Spinner typeOne;
	private Spinner typeTwo;
	private String orgName;
	private String id;

	/**
	 * Time labels for the second price wheel; the chosen one is appended to 加权 as "加权-<time>".
	 */
	private static String[] DISCOUNTTYPEONE = { "实时", "9.30", "10.30", "11.30" };
	/**
	 * Price kinds for the first wheel. Index 0 (加权) adds a time from the second wheel, index 1
	 * (自定义) switches the unit to %, and the others use BP.
	 */
	private static final String[] DISCOUNTTYPE = { "加权", "自定义", "SHIBOR", "LIBOR" };
	private SelectItemDialog.Builder dialogBuild;
	private SelectItemDialog selectItemDialog;
	private WheelView typeWheel, timeWheel;
	private ArrayAdapter<CharSequence> limitCapitalAdapter;

	/**
	 * Used only to build the confirm dialog's type text, indexed by spinner positions, so their
	 * order has to match the spinner arrays loaded from resources.
	 */
	private String[] typeOneData = new String[] { "线上", "线下" };
	private String[] typeTwoDataUp = new String[] { "质押式回购", "同业拆借", "买断式回购" };
	private String[] typeTwoDataDown = new String[] { "同业存放", "协议存款", "线下质押" };
	/**
	 * Term suffixes indexed by limit_company position: 0 is overnight, and 1, 2, 3 give D, M, Y,
	 * matching the suffix checks in setView.
	 */
	private String[] typeTimeData = new String[] { "隔夜", "D", "M", "Y" };
	/**
	 * Collateral choices, with a blank entry at index 0; the selected entry is sent as pledge for
	 * online quotes.
	 */
	public String[] collateralData = new String[] { "    ", "利率债", "地方债", "铁道债",
			"NCD", "AAA", "AA+", "AA" };
	private static final String[] DISCOUNTTYPETWO = { "A", "B", "C", "D" };
	/**
	 * Counterparty range choices, with 无 at index 0 as the default; the selected entry is sent as
	 * oppType with every quote.
	 */
	public String[] rivalRangeData = new String[] { "无", "国有", "股份", "城商", "农商",
			"农信", "农合", "外资", "村镇", "券商", "基金", "保险", "其他" };
	/**
	 * Indices into collateralData and rivalRangeData; they open each selection dialog at the
	 * current choice and pick the values sent with a quote.
	 */
	private int currentPositionCollateral = 0;
	private int currentPositionRang = 0;
	/**
	 * Request parameters, built anew by PrepareParams or PrepareEditorParams before each POST.
	 */
	private Map<String, String> params;
	/**
	 * Confirm dialog, created on the first successful submit click and reused afterwards.
	 */
	private Dialog mDialog;
	private EditText priceRateValue;
	/**
	 * True when the intent supplied quote data; on confirm it chooses the update endpoint over the
	 * create endpoint.
	 */
	private boolean isEditor = false;

	/**
	 * initView must run before the other setup steps because they all use its fields. setView runs
	 * last so the prefilled values land in spinners that already have adapters and listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_from_bottom,
				R.anim.main_fade_out);
		setContentView(R.layout.activity_discount_capital);
		setupActionBar();
		initView();
		initSpinnerData();
		initListern();
		// A non-blank data extra means an existing quote is being edited; otherwise the form
		// starts from the layout defaults.
		String data = getIntent().getStringExtra("data");
		if (CommonUtils.isNotBlank(data)) {
			isEditor = true;
			setView(data);
		}

	}

	/**
	 * Maps the stored quote onto the form: F12 and F1 are kept for the update request, F4 picks
	 * online or offline, F6 the sub-type, F17 the direction, F8 the term, F10 the amount, F9 with
	 * F2 the price, F21 the collateral, F20 the counterparty range and F18 the remarks. A
	 * JSONException from the parse is only printed, leaving the form as initialized.
	 */
	private void setView(String data) {
		try {
			final JSONObject jsonData = new JSONObject(data);
			orgName = jsonData.optString("F12");
			id = jsonData.optString("F1");
			// F4 "1" selects online (position 0), matching the methodType 1 sent on save; any
			// other value selects offline.
			if ("1".equals(jsonData.optString("F4"))) {
				typeOne.setSelection(0);
			} else {
				typeOne.setSelection(1);
			}
			// typeOne's selection listener swaps in a new typeTwo adapter after the selection
			// above, which would wipe a typeTwo selection made right away. The 300 ms delay lets
			// that swap happen first. F6 codes map pairwise: 1 and 4 go to position 0, 2 and 3 to
			// position 1, 5 and 6 to position 2. Any other value keeps the adapter's first item.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if ("1".equals(jsonData.optString("F6"))) {
						typeTwo.setSelection(0);
					}
					if ("2".equals(jsonData.optString("F6"))) {
						typeTwo.setSelection(1);
					}
					if ("4".equals(jsonData.optString("F6"))) {
						typeTwo.setSelection(0);
					}
					if ("3".equals(jsonData.optString("F6"))) {
						typeTwo.setSelection(1);
					}
					if ("5".equals(jsonData.optString("F6"))) {
						typeTwo.setSelection(2);
					}
					if ("6".equals(jsonData.optString("F6"))) {
						typeTwo.setSelection(2);
					}
				}
			}, 300);
			// F17 "0" checks directionTwo, the same "0" that is sent as direction when
			// directionOne is unchecked.
			if ("0".equals(jsonData.optString("F17"))) {
				directionTwo.setChecked(true);
			} else {
				directionOne.setChecked(true);
			}
			// The term is a number followed by one suffix letter, so "3M" puts "3" in the text and
			// selects position 2. "O/N" leaves the spinner at position 0, whose listener fills in
			// O/N itself.
			if (!"O/N".equals(jsonData.optString("F8"))) {
				String period = jsonData.optString("F8");
				limit_text.setText(period.substring(0, period.length() - 1));
				if ("D".equals(period.substring(period.length() - 1, period.length()))) {
					limit_company.setSelection(1);
				}
				if ("M".equals(period.substring(period.length() - 1, period.length()))) {
					limit_company.setSelection(2);
				}
				if ("Y".equals(period.substring(period.length() - 1, period.length()))) {
					limit_company.setSelection(3);
				}
			}
			// The literal text "null" is treated like a missing amount.
			if (CommonUtils.isNotBlank(jsonData.optString("F10"))
					&& !"null".equals(jsonData.optString("F10"))) {
				money.setText(jsonData.optString("F10"));
			}
			// The stored price is split on "+". "S+15" becomes SHIBOR with 15 BP, "L+15" becomes
			// LIBOR, and "9.30+5" becomes 加权-9.30 with 5 BP. F2 "1" puts the whole string in the
			// value with "%"; F2 "3" is 自定义 with no value. The prefix checks below run afterwards
			// and can replace the label chosen here, except that an F2 "1" rate is not a weighted time.
			if (CommonUtils.isNotBlank(jsonData.optString("F9"))) {
				String storedPrice = jsonData.optString("F9");
				String[] valueData = storedPrice.split("\\+");
				if ("1".equals(jsonData.optString("F2"))) {
					// 自定义
					price_rate.setText("自定义");
					priceRateValue.setText(storedPrice);
					((TextView) findViewById(R.id.price_rate_unit)).setText("%");
				} else if ("3".equals(jsonData.optString("F2"))) {
					price_rate.setText("自定义");
					((TextView) findViewById(R.id.price_rate_unit)).setText("%");
				}
				if ("S".equals(valueData[0])) {
					price_rate.setText("SHIBOR");
					if (valueData.length == 2) {
						priceRateValue.setText(valueData[1]);
					}
					((TextView) findViewById(R.id.price_rate_unit))
							.setText("BP");
				}
				if ("L".equals(valueData[0])) {
					price_rate.setText("LIBOR");
					if (valueData.length == 2) {
						priceRateValue.setText(valueData[1]);
					}
					((TextView) findViewById(R.id.price_rate_unit))
							.setText("BP");
				}

				if (!"1".equals(jsonData.optString("F2")) && (valueData[0].contains("实时")
						|| valueData[0].contains("."))) {
					price_rate.setText("加权-" + valueData[0]);
					if (valueData.length == 2) {
						priceRateValue.setText(valueData[1]);
					}
					((TextView) findViewById(R.id.price_rate_unit))
							.setText("BP");
				}
			}
			// Only an exact match against collateralData changes the label and index; with no
			// match, both keep their current values.
			for (int i = 0; i < collateralData.length; i++) {
				if (collateralData[i].equals(jsonData.optString("F21"))) {
					collateral.setText(jsonData.optString("F21"));
					currentPositionCollateral = i;
				}
			}
			// Same exact-match rule for the counterparty range, skipped entirely when F20 is
			// blank.
			if (CommonUtils.isNotBlank(jsonData.optString("F20"))) {
				for (int i = 0; i < rivalRangeData.length; i++) {
					if (rivalRangeData[i].equals(jsonData.optString("F20"))) {
						rival_range.setText(jsonData.optString("F20"));
						currentPositionRang = i;
					}
				}
			}
			// remarks - F18
			if (CommonUtils.isNotBlank(jsonData.optString("F18"))
					&& !"null".equals(jsonData.optString("F18"))) {
				remarks.setText(jsonData.optString("F18"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs the toolbar as the action bar with the capital title. Its back icon finishes the
	 * activity, which also plays the exit animation from finish().
	 */
	private void setupActionBar() {
		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mActionBarToolbar);
		getSupportActionBar().setTitle(
				getString(R.string.discount_title_capital));
		mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
		mActionBarToolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DiscountCapitalActivity.this.finish();
			}
		});
	}

	/**
	 * Stores this activity in MainApplication.currActivity each time it returns to the foreground.
	 */
	@Override
	protected void onResume() {
		MainApplication.currActivity = this;
		super.onResume();
	}

	/**
	 * Wires every listener. The watchers detach themselves around most of their own setText calls,
	 * so the rewrite does not re-enter afterTextChanged.
	 */
	private void initListern() {
		money.addTextChangedListener(new TextWatcher() {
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
				// A lone dot is cleared, and the submit state is refreshed afterwards.
				if (".".equals(s.toString())) {
					money.removeTextChangedListener(this);
					money.setText("");
					submit.setEnabled(limit_text.getText().toString().length() > 0
							&& money.getText().toString().length() > 0);
					money.addTextChangedListener(this);
				} else if (s.length() == 0) {
					submit.setEnabled(limit_text.getText().toString().length() > 0
							&& money.getText().toString().length() > 0);
				} else if ("00".equals(s.toString())
						|| "01".equals(s.toString())
						|| "02".equals(s.toString())
						|| "03".equals(s.toString())
						|| "04".equals(s.toString())
						|| "05".equals(s.toString())
						|| "06".equals(s.toString())
						|| "07".equals(s.toString())
						|| "08".equals(s.toString())
						|| "09".equals(s.toString())) {
					// A leading zero followed by a digit, from "00" to "09", collapses to "0", so
					// "05" becomes "0" with the cursor at the end.
					money.removeTextChangedListener(this);
					money.setText("0");
					money.setSelection(money.length());
					money.addTextChangedListener(this);
				} else {
					// Otherwise the value is capped at two decimals or, without a dot, at nine
					// digits: "1.234" becomes "1.23" and "1234567890" becomes "123456789".
					String value = s.toString();
					String[] data = value.split("\\.");
					if (value.contains(".")) {
						// A trailing dot such as "12." splits into one part, so the text is left
						// as typed and the submit state is not refreshed.
						if (data.length < 2) {
							return;
						} else if (data[1].length() > 2) {
							String decimals = data[1].substring(0, 2);
							value = data[0] + "." + decimals;
							money.removeTextChangedListener(this);
							money.setText(value);
							money.setSelection(money.getText().length());
							submit.setEnabled(limit_text.getText().toString()
									.length() > 0
									&& money.getText().toString().length() > 0);
							money.addTextChangedListener(this);
						}
						submit.setEnabled(limit_text.getText().toString().length() > 0
								&& money.getText().toString().length() > 0);
					} else {
						if (value.length() > 9) {
							value = value.substring(0, 9);
							money.removeTextChangedListener(this);
							money.setText(value);
							money.setSelection(money.getText().length());
							submit.setEnabled(limit_text.getText().toString()
									.length() > 0
									&& money.getText().toString().length() > 0);
							money.addTextChangedListener(this);
						} else {
							submit.setEnabled(limit_text.getText().toString()
									.length() > 0
									&& money.getText().toString().length() > 0);
						}
					}
				}
			}
		});
		// Online (position 0) shows the collateral row and loads the online sub-types; offline
		// hides the row and loads the offline ones. Each pick replaces typeTwo's adapter, so
		// typeTwo starts over at its first item.
		typeOne.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ArrayAdapter<CharSequence> typeTwoAdapter;
				if (position == 0) {
					collateralLine.setVisibility(View.VISIBLE);
					// 添加内容到三级联动上
					typeTwoAdapter = ArrayAdapter.createFromResource(
							DiscountCapitalActivity.this,
							R.array.type_two_data_up, R.layout.spinner_item);
				} else {
					typeTwoAdapter = ArrayAdapter.createFromResource(
							DiscountCapitalActivity.this,
							R.array.type_two_data_down, R.layout.spinner_item);
					collateralLine.setVisibility(View.GONE);
				}
				typeTwo.setAdapter(typeTwoAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		collateral.setOnClickListener(this);
		rival_range.setOnClickListener(this);
		remarks.addTextChangedListener(new TextWatcher() {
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
				// Each edit removes every \r, \n and surrogate character; if any went, the cursor
				// is put at the end. The watcher is detached around setText to avoid re-entry.
				remarks.removeTextChangedListener(this);
				String str = s.toString();
				if (str.contains("\r")) {
					str = str.replaceAll("\r", "");
				}
				if (str.contains("\n")) {
					str = str.replaceAll("\n", "");
				}
				// filterEmoji returns blank input unchanged. setText runs only when the filtered
				// text differs, so ordinary typing keeps the cursor where it is.
				String filtered = filterEmoji(str);
				if (!filtered.equals(s.toString())) {
					remarks.setText(filtered);
					remarks.setSelection(remarks.length());
				}
				remarks.addTextChangedListener(this);
			}

		});
		limit_text.addTextChangedListener(new TextWatcher() {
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
				// Only an exact "0" is cleared, so a term cannot start with zero. The submit state
				// is refreshed on every change, including the O/N written by limit_company.
				if (!"O/N".equals(s.toString())
						&& !"".equals(s.toString())
						&& "0".equals(s.toString())) {
					limit_text.removeTextChangedListener(this);
					limit_text.setText("");
					limit_text.addTextChangedListener(this);
				}
				submit.setEnabled(limit_text.getText().toString().length() > 0
						&& money.getText().toString().length() > 0);
			}
		});
		submit.setOnClickListener(this);
		// Position 0 means overnight: the term text is fixed to O/N and locked. Other positions
		// unlock it and clear the text only if it still reads O/N, so a typed number survives
		// switching between D, M and Y.
		limit_company
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (position == 0) {
							limit_text.setText("O/N");
							limit_text.setEnabled(false);
						} else {
							if ("O/N".equals(limit_text.getText().toString())) {
								limit_text.setText("");
							}
							limit_text.setEnabled(true);
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// Builds the two-wheel price dialog on the first click and reuses it afterwards, so the
		// wheel positions persist between openings.
		price_rate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog == null) {
					outerView = LayoutInflater.from(
							DiscountCapitalActivity.this).inflate(
							R.layout.wheel_view, null);

					typeWheel = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
					typeWheel.setOffset(1);
					typeWheel.setItems(Arrays.asList(DISCOUNTTYPE));
					typeWheel.setSeletion(0);
					// Selecting index 1 shows the time wheel; any other index hides it with
					// INVISIBLE, which keeps its space in the dialog layout.
					typeWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
								@Override
								public void onSelected(int selectedIndex,
										String item) {
									if (selectedIndex == 1) {
										timeWheel.setVisibility(View.VISIBLE);
									} else {
										timeWheel.setVisibility(View.INVISIBLE);
									}
								}
							});
					timeWheel = (WheelView) outerView
							.findViewById(R.id.wheel_view_wv_two);
					timeWheel.setOffset(1);
					timeWheel.setItems(Arrays.asList(DISCOUNTTYPEONE));
					timeWheel.setSeletion(0);
					timeWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
								@Override
								public void onSelected(int selectedIndex,
										String item) {
									Log.d(TAG, "[Dialog]selectedIndex: " + selectedIndex + ", item: " + item);
								}
							});

					// Cancel only dismisses. Confirm reads both wheels and writes the label and
					// unit.
					dialog = new AlertDialog.Builder(DiscountCapitalActivity.this)
							.setTitle("价格")
							.setView(outerView)
							.setNegativeButton(
									"取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(
									"确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Index 0 gives "加权-" plus the time, for example
											// "加权-10.30"; other indices give the kind alone. The
											// unit becomes % for 自定义 and BP otherwise.
											String value = typeWheel.getSeletedItem();
											if (typeWheel.getSeletedIndex() == 0) {
												value = value
														+ "-"
														+ timeWheel.getSeletedItem();
											}
											price_rate.setText(value);
											if (typeWheel.getSeletedIndex() == 1) {
												((TextView) findViewById(R.id.price_rate_unit)).setText("%");
											} else {
												((TextView) findViewById(R.id.price_rate_unit)).setText("BP");
											}
										}
									}).show();

					// The window size is applied after show(), with 276 by 300 dp converted to
					// pixels.
					WindowManager.LayoutParams layoutParams = dialog.getWindow()
							.getAttributes();
					int width = UIUtils.dip2px(DiscountCapitalActivity.this,
							276);
					int height = UIUtils.dip2px(DiscountCapitalActivity.this,
							300);
					layoutParams.width = width;
					layoutParams.height = height;
					dialog.getWindow().setAttributes(layoutParams);

				} else {
					dialog.show();
				}
			}
		});
		// Keeps the price value below 100 with at most two decimals.
		priceRateValue.addTextChangedListener(new TextWatcher() {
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
				// A lone dot is cleared. This setText re-enters the watcher with empty text, which
				// matches no branch and changes nothing.
				if (".".equals(s.toString())) {
					priceRateValue.setText("");
				} else if ("00".equals(s.toString())
						|| "01".equals(s.toString())
						|| "02".equals(s.toString())
						|| "03".equals(s.toString())
						|| "04".equals(s.toString())
						|| "05".equals(s.toString())
						|| "06".equals(s.toString())
						|| "07".equals(s.toString())
						|| "08".equals(s.toString())
						|| "09".equals(s.toString())) {
					// "00" to "09" become "0", as in the amount field.
					priceRateValue.removeTextChangedListener(this);
					priceRateValue.setText("0");
					priceRateValue.setSelection(priceRateValue.length());
					priceRateValue.addTextChangedListener(this);
				} else if (s.length() != 0 && !"-".equals(s.toString())) {
					// Values of 100 or more keep only their first two characters, so "100" becomes
					// "10" and "150.5" becomes "15".
					if (Float.parseFloat(s.toString()) >= 100) {
						priceRateValue.removeTextChangedListener(this);
						priceRateValue.setText(s.toString().substring(0, 2));
						priceRateValue.setSelection(priceRateValue.getText()
								.length());
						priceRateValue.addTextChangedListener(this);
					} else {
						// Otherwise the text is rebuilt with at most two decimals: "3.456" becomes
						// "3.45". "3." stays "3." because a dot with nothing after it keeps an
						// empty decimal part.
						String editTextString = s.toString().trim();
						String[] arr = editTextString.split("\\.");

						String intPart = arr[0];
						String decimalPart = null;
						if (arr.length > 1) {
							decimalPart = arr[1];

							if (CommonUtils.isNotBlank(decimalPart)
									&& decimalPart.length() > 2) {
								decimalPart = decimalPart.substring(0, 2);
							}
						}
						if (editTextString.contains(".") && decimalPart == null) {
							decimalPart = "";
						}

						String capped = decimalPart == null ? intPart : intPart
								+ "." + decimalPart;
						priceRateValue.removeTextChangedListener(this);
						priceRateValue.setText(capped);
						priceRateValue.setSelection(priceRateValue.getText()
								.length());
						priceRateValue.addTextChangedListener(this);
					}
				}
			}
		});
	}

	/**
	 * Loads the online/offline and term-unit spinners from resource arrays; typeTwo gets its
	 * adapter only from typeOne's selection listener.
	 */
	private void initSpinnerData() {
		// 初始化下拉框的适配器
		typeOneAdapter = ArrayAdapter.createFromResource(this,
				R.array.type_one_data, R.layout.spinner_item);
		typeOne.setAdapter(typeOneAdapter);
		limitCapitalAdapter = ArrayAdapter.createFromResource(this,
				R.array.limit_capital_data, R.layout.spinner_item);
		limit_company.setAdapter(limitCapitalAdapter);
	}

	/**
	 * Binds views to fields, with directionTwo starting checked. The background row and reset
	 * button get the activity as click listener here; the other views get theirs in initListern.
	 */
	private void initView() {
		collateralLine = (LinearLayout) findViewById(R.id.collateral_line);
		typeOne = (Spinner) findViewById(R.id.type_one);
		typeTwo = (Spinner) findViewById(R.id.type_two);
		directionOne = (RadioButton) findViewById(R.id.direction_group_one);
		directionTwo = (RadioButton) findViewById(R.id.direction_group_two);
		directionTwo.setChecked(true);
		out_line = (LinearLayout) findViewById(R.id.out_line);
		out_line.setOnClickListener(this);
		limit_text = (EditText) findViewById(R.id.limit_text);
		limit_company = (Spinner) findViewById(R.id.limit_company);
		money = (EditText) findViewById(R.id.money);
		price_rate = (TextView) findViewById(R.id.price_rate);
		collateral = (TextView) findViewById(R.id.collateral);
		rival_range = (TextView) findViewById(R.id.rival_range);
		remarks = (EditText) findViewById(R.id.remarks);
		reset = (Button) findViewById(R.id.reset);
		reset.setOnClickListener(this);
		submit = (Button) findViewById(R.id.submit);
		priceRateValue = (EditText) findViewById(R.id.price_rate_value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the background row hides the soft keyboard.
		case R.id.out_line:
			InputMethodManager imm = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.submit:
			// The amount may be a "+"-separated list whose numeric parts are summed. "1+2.5" gives
			// 3.5 and opens the confirm dialog, while "abc" gives 0 and shows the toast instead.
			String[] amountParts = money.getText().toString().trim().split("\\+");
			float total = 0f;
			for (int i = 0; i < amountParts.length; i++) {
				if (isNumber(amountParts[i])) {
					Float part = Float.parseFloat(amountParts[i]);
					total += part;
				}
			}
			if (total >0) {
				showConfirmDialog();
			}else{
				Toast.makeText(this, "金额必须大于0", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.reset:
			// Restores the defaults: online, directionTwo, overnight term, weighted real-time
			// price in BP, 利率债 collateral (index 1) and no counterparty range. Submit is disabled
			// until term and amount are filled again.
			typeOne.setSelection(0);
			directionTwo.setChecked(true);
			directionOne.setChecked(false);
			limit_text.setEnabled(false);
			limit_text.setText("O/N");
			limit_company.setSelection(0);
			money.setText("");
			price_rate.setText("加权-实时");
			((TextView) findViewById(R.id.price_rate_unit)).setText("BP");
			priceRateValue.setText("");
			collateral.setText("利率债");
			currentPositionCollateral = 1;
			rival_range.setText("");
			currentPositionRang = 0;
			remarks.setText("");
			submit.setEnabled(false);
			break;
		case R.id.rival_range:
			// One builder serves both selection dialogs. Each click creates a fresh dialog opened
			// at the stored index, and the callback stores the new index before setting the label.
			if (dialogBuild == null) {
				dialogBuild = new SelectItemDialog.Builder(this);
			}
			selectItemDialog = dialogBuild.create(rivalRangeData, "对手范围",
					currentPositionRang, new DialogSelect() {
						@Override
						public void back(int position) {
							currentPositionRang = position;
							selectItemDialog.dismiss();
							rival_range.setText(""
									+ rivalRangeData[position]);
						}
					});
			selectItemDialog.show();
			selectItemDialog.setCanceledOnTouchOutside(true);
			break;
		case R.id.collateral:
			if (dialogBuild == null) {
				dialogBuild = new SelectItemDialog.Builder(this);
			}
			selectItemDialog = dialogBuild.create(collateralData, "抵押物",
					currentPositionCollateral, new DialogSelect() {
						@Override
						public void back(int position) {
							currentPositionCollateral = position;
							selectItemDialog.dismiss();
							collateral.setText(""
									+ collateralData[position]);
						}
					});
			selectItemDialog.show();
			selectItemDialog.setCanceledOnTouchOutside(true);
			break;
		}
	}

	/**
	 * Creates the confirm dialog once. Its confirm button sends an update when editing and a new
	 * quote otherwise, while cancel only dismisses. The summary is refreshed after show on every
	 * call, so it reflects the current form.
	 */
	public void showConfirmDialog() {
		if (mDialog == null) {
			mDialog = new Dialog(this,
					R.style.BillDiscountConfirmDialogStyle);
			mDialog.setContentView(R.layout.dialog_confirm_capital);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.findViewById(R.id.confirm).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isEditor) {
								editorData();
							} else {
								submitData();
							}
						}
					});
			mDialog.findViewById(R.id.cancel).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
						}
					});
		}
		if (mDialog != null) {
			mDialog.show();
		}
		updateConfirmInfor();
	}

	/**
	 * Fills the confirm dialog with display strings, which differ from the request values built by
	 * the Prepare methods.
	 */
	private void updateConfirmInfor() {
		// For example, online with typeTwo at position 1 shows "线上/同业拆借".
		String typeOneType = typeOneData[typeOne.getSelectedItemPosition()];
		if ("线上".equals(typeOneType)) {
			typeOneType = typeOneType + "/"
					+ typeTwoDataUp[typeTwo.getSelectedItemPosition()];
		} else {
			typeOneType = typeOneType + "/"
					+ typeTwoDataDown[typeTwo.getSelectedItemPosition()];
		}
		((TextView) mDialog.findViewById(R.id.capital_name))
				.setText(typeOneType);
		if (directionOne.isChecked()) {
			((TextView) mDialog.findViewById(R.id.capital_direction))
					.setText("融出");
		} else {
			((TextView) mDialog.findViewById(R.id.capital_direction))
					.setText("融入");
		}
		// Position 0 shows 隔夜; otherwise the text plus the suffix, so "3" with position 2 gives
		// "3M".
		if (limit_company.getSelectedItemPosition() == 0) {
			((TextView) mDialog.findViewById(R.id.capital_limit))
					.setText("隔夜");
		} else {
			((TextView) mDialog.findViewById(R.id.capital_limit))
					.setText(limit_text.getText().toString()
							+ typeTimeData[limit_company
									.getSelectedItemPosition()]);
		}
		if (CommonUtils.isNotBlank(money.getText().toString())) {
			((TextView) mDialog.findViewById(R.id.capital_amount))
					.setText(money.getText().toString() + "亿");
		}
		// Display codes are 加权 4, 自定义 1 whether or not a value is present, SHIBOR 2 and LIBOR 3. A
		// later check overrides an earlier one.
		String typeValue = "";
		if (price_rate.getText().toString().contains("加权")) {
			typeValue = "4";
		}
		if (price_rate.getText().toString().contains("自定义")) {
			if (priceRateValue.getText().length() > 0) {
				typeValue = "1";
			} else {
				typeValue = "1";
			}
		}
		if (price_rate.getText().toString().contains("SHIBOR")) {
			typeValue = "2";
		}
		if (price_rate.getText().toString().contains("LIBOR")) {
			typeValue = "3";
		}
		String priceData = "";
		// approach 1-->ofr 2-->bid
		if ("1".equals(typeValue)) {
			// 自定义 shows the value with %, or ofr or bid by direction when the value is empty.
			if (priceRateValue.getText().toString().length() > 0) {
				priceData = priceRateValue.getText().toString() + "%";
			} else {
				if (directionOne.isChecked()) {
					priceData = "ofr";
				} else {
					priceData = "bid";
				}
			}
		}
		// SHIBOR with "15" shows "S+15BP"; an empty value shows "S".
		if ("2".equals(typeValue)) {
			if (priceRateValue.getText().toString().length() > 0) {
				priceData = "S+" + priceRateValue.getText().toString() + "BP";
			} else {
				priceData = "S";
			}
		}
		if ("3".equals(typeValue)) {
			if (priceRateValue.getText().toString().length() > 0) {
				priceData = "L+" + priceRateValue.getText().toString() + "BP";
			} else {
				priceData = "L";
			}
		}
		// 加权 labels split on "-": "加权-9.30" with value 5 shows "9.30+5BP". A label without a dash
		// falls back to 实时.
		if ("4".equals(typeValue)) {
			String labelParts[] = price_rate.getText().toString().split("-");
			if (labelParts.length == 1) {
				if (priceRateValue.getText().toString().length() > 0) {
					priceData = "实时+" + priceRateValue.getText().toString()
							+ "BP";
				} else {
					priceData = "实时";
				}
			} else {
				if (priceRateValue.getText().toString().length() > 0) {
					priceData = labelParts[1] + "+"
							+ priceRateValue.getText().toString() + "BP";
				} else {
					priceData = labelParts[1];
				}
			}
		}
		((TextView) mDialog.findViewById(R.id.capital_price_tendency))
				.setText(priceData);
		// 抵押物
		if (typeOne.getSelectedItemPosition() == 0) {
			// The collateral row appears only for online quotes, as does the pledge parameter.
			mDialog.findViewById(R.id.capital_collateral_line).setVisibility(
					View.VISIBLE);
			((TextView) mDialog.findViewById(R.id.capital_collateral))
					.setText(collateral.getText().toString());
		} else {
			mDialog.findViewById(R.id.capital_collateral_line).setVisibility(
					View.GONE);
			((TextView) mDialog.findViewById(R.id.capital_collateral))
					.setText("");
		}
		((TextView) mDialog.findViewById(R.id.capital_rival_range))
				.setText(rival_range.getText());
		((TextView) mDialog.findViewById(R.id.capital_comment)).setText(remarks
				.getText().toString());
	}

	/**
	 * PrepareEditorParams must run first because the request reads the params field. A POST then
	 * goes to base_url plus the update path, queued under TAG, and responses reach
	 * handleResponseEditor's listener.
	 */
	private void editorData() {
		PrepareEditorParams();
		final String url = getString(R.string.base_url)
				+ getString(R.string.url_update_fund_quote);
		ExtendListener extListener = handleResponseEditor();

		DataRequest request = new DataRequest(Request.Method.POST, url,
				params, RequestManager.getJsonResponseHandler(extListener,
						CommonUtils.ALERT_TYPE.TOAST),
				RequestManager.getDefaultErrorHandler(this, extListener), true);
		RequestManager.addRequest(request, TAG);
	}

	/**
	 * Spinner positions become codes: online positions 0, 1, 2 give fundType 4, 3, 5 with
	 * methodType 1, and offline 0, 1, 2 give 1, 2, 6 with methodType 2. These are the same codes
	 * setView reads back from F6 and F4.
	 */
	private void PrepareEditorParams() {
		params = new HashMap<String, String>();
		params.put("id", id);
		int methType = 0;
		int fundType = 0;
		if (typeOne.getSelectedItemPosition() == 0) {
			// 线上
			if (typeTwo.getSelectedItemPosition() == 0) {
				// 质押式回购
				fundType = 4;
			}
			if (typeTwo.getSelectedItemPosition() == 1) {
				// 同业拆借
				fundType = 3;
			}
			if (typeTwo.getSelectedItemPosition() == 2) {
				// 买断式回购
				fundType = 5;
			}
			methType = 1;
		} else {
			// 线下
			if (typeTwo.getSelectedItemPosition() == 0) {
				// 同业存放
				fundType = 1;
			}
			if (typeTwo.getSelectedItemPosition() == 1) {
				// 协议存款
				fundType = 2;
			}
			if (typeTwo.getSelectedItemPosition() == 2) {
				// 线下质押
				fundType = 6;
			}
			methType = 2;
		}
		params.put("fundType", fundType + "");
		// Request type codes are 加权 4, 自定义 1 with a value or 3 without, and SHIBOR and LIBOR both
		// 2, told apart by the S or L price prefix.
		String typeValue = "";
		if (price_rate.getText().toString().contains("加权")) {
			typeValue = "4";
		}
		if (price_rate.getText().toString().contains("自定义")) {
			if ("".equals(priceRateValue.getText().toString())) {
				typeValue = "3";
			} else {
				typeValue = "1";
			}
		}
		if (price_rate.getText().toString().contains("SHIBOR")) {
			typeValue = "2";
		}
		if (price_rate.getText().toString().contains("LIBOR")) {
			typeValue = "2";
		}
		params.put("type", typeValue);
		if (directionOne.isChecked()) {
			params.put("direction", "1");
		} else {
			params.put("direction", "0");
		}
		String priceData = "";
		if ("1".equals(typeValue)) {
			priceData = priceRateValue.getText().toString();
		}
		if ("2".equals(typeValue)) {
			if (price_rate.getText().toString().contains("LIBOR")) {
				priceData = "L+" + priceRateValue.getText().toString();
			}
			if (price_rate.getText().toString().contains("SHIBOR")) {
				priceData = "S+" + priceRateValue.getText().toString();
			}
		}
		// Type 3 sends Off for directionOne and Bid for directionTwo instead of a number.
		if ("3".equals(typeValue)) {
			if (directionOne.isChecked()) {
				priceData = "Off";
			}
			if (directionTwo.isChecked()) {
				priceData = "Bid";
			}
		}
		// "加权-9.30" with "5" sends "9.30+5", and with an empty value just "9.30". A label without
		// a dash sends "实时+" plus the value.
		if ("4".equals(typeValue)) {
			String labelParts[] = price_rate.getText().toString().split("-");
			if (labelParts.length == 1) {
				priceData = "实时" + "+" + priceRateValue.getText().toString();
			} else {
				if (CommonUtils.isNotBlank(priceRateValue.getText().toString())) {
					priceData = labelParts[1] + "+"
							+ priceRateValue.getText().toString();
				} else {
					priceData = labelParts[1];
				}
			}
		}
		params.put("price", priceData);
		// calPrice is sent only when a price value is present.
		if (CommonUtils.isNotBlank(priceRateValue.getText().toString())) {
			params.put("calPrice", priceRateValue.getText().toString());
		}

		// quantity keeps the typed text, while calQuantity is the float sum of its numeric "+"
		// parts, so "1+2" gives "3.0".
		params.put("quantity", money.getText().toString());
		String[] amountParts = money.getText().toString().trim().split("\\+");
		float total = 0f;
		for (int i = 0; i < amountParts.length; i++) {
			if (isNumber(amountParts[i])) {
				Float part = Float.parseFloat(amountParts[i]);
				total += part;
			}
		}
		params.put("orgName", orgName);
		params.put("calQuantity", total + "");
		params.put("currency", "CNY");
		// Frequency is O/N for position 0 and also for a typed one-day term "1D"; otherwise it is
		// the text plus the suffix, for example "7D".
		if (limit_company.getSelectedItemPosition() == 0) {
			params.put("frequency", "O/N");
		} else {
			if ("1D".equals(limit_text.getText().toString()
					+ typeTimeData[limit_company.getSelectedItemPosition()])) {
				params.put("frequency", "O/N");
			} else {
				params.put("frequency", limit_text.getText().toString()
						+ typeTimeData[limit_company.getSelectedItemPosition()]);
			}
		}
		params.put("memo", remarks.getText().toString().trim());
		params.put("methodType", methType + "");
		// pledge is sent only for online quotes, from the stored collateral index.
		if (typeOne.getSelectedItemPosition() == 0) {
			// 线上 抵押物 对手范围
			params.put("pledge", collateralData[currentPositionCollateral]);
		}
		params.put("oppType", rivalRangeData[currentPositionRang]);
	}

	/**
	 * A success flag dismisses the confirm dialog and shows editor_success, whose button returns
	 * RESULT_OK to the caller and finishes. A null object shows server_error as a toast. Any other
	 * object picks its message from responseCode (3 gives server_error, 20 gives
	 * price_upside_down, anything else discount_failed) and shows it as a dialog.
	 */
	private ExtendListener handleResponseEditor() {

		return new ExtendListener() {
			@Override
			public boolean onError(VolleyError error) {
				// onError and onJsonArrayResponse return false; only object responses are reported
				// as handled.
				return false;
			}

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

				} else if (jObj == null) {
					CommonUtils.showAlert(ALERT_TYPE.TOAST,
							R.string.server_error);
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
					CommonUtils.showAlert(ALERT_TYPE.DIALOG, errorId);
				}
				return true;
			}

			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				return false;
			}
		};
	}

	/**
	 * Same flow as editorData, but with PrepareParams and the create URL, answered through
	 * handleResponse.
	 */
	private void submitData() {
		PrepareParams();
		final String url = getString(R.string.base_url)
				+ getString(R.string.url_submit_Fund_discount);
		ExtendListener extListener = handleResponse();

		DataRequest request = new DataRequest(Request.Method.POST, url,
				params, RequestManager.getJsonResponseHandler(extListener,
						CommonUtils.ALERT_TYPE.TOAST),
				RequestManager.getDefaultErrorHandler(this, extListener), true);
		RequestManager.addRequest(request, TAG);
	}

	/**
	 * Same mappings as PrepareEditorParams, but without id or orgName. calPrice is always sent.
	 */
	private void PrepareParams() {
		params = new HashMap<String, String>();
		int methType = 0;
		int fundType = 0;
		if (typeOne.getSelectedItemPosition() == 0) {
			// 线上
			if (typeTwo.getSelectedItemPosition() == 0) {
				// 质押式回购
				fundType = 4;
			}
			if (typeTwo.getSelectedItemPosition() == 1) {
				// 同业拆借
				fundType = 3;
			}
			if (typeTwo.getSelectedItemPosition() == 2) {
				// 买断式回购
				fundType = 5;
			}
			methType = 1;
		} else {
			// 线下
			if (typeTwo.getSelectedItemPosition() == 0) {
				// 同业存放
				fundType = 1;
			}
			if (typeTwo.getSelectedItemPosition() == 1) {
				// 协议存款
				fundType = 2;
			}
			if (typeTwo.getSelectedItemPosition() == 2) {
				// 线下质押
				fundType = 6;
			}
			methType = 2;
		}
		params.put("fundType", fundType + "");
		params.put("currency", "CNY");
		if (limit_company.getSelectedItemPosition() == 0) {
			params.put("frequency", "O/N");
		} else {
			if ("1D".equals(limit_text.getText().toString()
					+ typeTimeData[limit_company.getSelectedItemPosition()])) {
				params.put("frequency", "O/N");
			} else {
				params.put("frequency", limit_text.getText().toString()
						+ typeTimeData[limit_company.getSelectedItemPosition()]);
			}
		}
		if (directionOne.isChecked()) {
			params.put("direction", "1");
		} else {
			params.put("direction", "0");
		}
		String typeValue = "";
		if (price_rate.getText().toString().contains("加权")) {
			typeValue = "4";
		}
		if (price_rate.getText().toString().contains("自定义")) {
			if ("".equals(priceRateValue.getText().toString())) {
				typeValue = "3";
			} else {
				typeValue = "1";
			}
		}
		if (price_rate.getText().toString().contains("SHIBOR")) {
			typeValue = "2";
		}
		if (price_rate.getText().toString().contains("LIBOR")) {
			typeValue = "2";
		}
		params.put("type", typeValue);

		String priceData = "";
		if ("1".equals(typeValue)) {
			priceData = priceRateValue.getText().toString();
		}
		if ("2".equals(typeValue)) {
			if (price_rate.getText().toString().contains("LIBOR")) {
				priceData = "L+" + priceRateValue.getText().toString();
			}
			if (price_rate.getText().toString().contains("SHIBOR")) {
				priceData = "S+" + priceRateValue.getText().toString();
			}
		}
		if ("3".equals(typeValue)) {
			if (directionOne.isChecked()) {
				priceData = "Off";
			}
			if (directionTwo.isChecked()) {
				priceData = "Bid";
			}
		}
		if ("4".equals(typeValue)) {
			String labelParts[] = price_rate.getText().toString().split("-");
			// A dashless 加权 label sends "实时+" plus the value. A time label keeps the "+" even when
			// the value is empty, so "9.30" with no value sends "9.30+".
			if (labelParts.length == 1) {
				priceData = "实时" + "+" + priceRateValue.getText().toString();
			} else {
				priceData = labelParts[1] + "+" + priceRateValue.getText().toString();
			}
		}
		params.put("price", priceData);
		params.put("calPrice", priceRateValue.getText().toString());
		// Parts are parsed as doubles and added into a float total, so calQuantity reads like
		// "3.5".
		String amountParts[] = money.getText().toString().trim().split("\\+");
		float total = 0f;
		for (int i = 0; i < amountParts.length; i++) {
			if (isNumber(amountParts[i])) {
				Double part = Double.parseDouble(amountParts[i]);
				total += part;
			}
		}
		params.put("quantity", money.getText().toString());
		params.put("calQuantity", total + "");
		params.put("memo", remarks.getText().toString().trim());
		params.put("methodType", methType + "");
		if (typeOne.getSelectedItemPosition() == 0) {
			// 线上 抵押物 对手范围
			params.put("pledge", collateralData[currentPositionCollateral]);
		}
		params.put("oppType", rivalRangeData[currentPositionRang]);
	}

	/**
	 * Failure handling matches handleResponseEditor. On success, the OK button finishes without
	 * setting a result code.
	 */
	private ExtendListener handleResponse() {
		return new ExtendListener() {
			@Override
			public boolean onError(VolleyError error) {
				return false;
			}

			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				if (jObj != null && jObj.optBoolean("success", false)) {
					mDialog.dismiss();
					// F6 and F7 are joined; when the result is non-blank and free of "null", it is
					// added on a new line under discount_success.
					String strPhone = jObj.optString("F6") + jObj.optString("F7");
					String message = "";
					if (CommonUtils.isNotBlank(strPhone)
							&& !strPhone.contains("null")) {
						message = DiscountCapitalActivity.this.getResources()
								.getString(R.string.discount_success)
								+ "\n" + strPhone + "将为您进行撮合";
					} else {
						message = DiscountCapitalActivity.this.getResources()
								.getString(R.string.discount_success);
					}
					CommonUtils.showDialog(message,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}, null);

				} else if (jObj == null) {
					CommonUtils.showAlert(ALERT_TYPE.TOAST,
							R.string.server_error);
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
					CommonUtils.showAlert(ALERT_TYPE.DIALOG, errorId);
				}
				return true;
			}

			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				return false;
			}
		};
	}

	/**
	 * Removes surrogate code units and the characters built from surrogate pairs, which covers
	 * most emoji. Blank input is returned unchanged.
	 */
	public static String filterEmoji(String source) {
		if (CommonUtils.isNotBlank(source)) {
			return source.replaceAll(
					"[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", "");
		} else {
			return source;
		}
	}

	/**
	 * Every finish, including those from the back icon and the success dialogs, plays the
	 * slide-out-to-bottom exit animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.slide_out_to_bottom);
	}

	/**
	 * True only for text that parses as a double and contains a dot: "2.5" gives true, while "2"
	 * and "abc" give false. Integers are left to isInteger.
	 */
	public static boolean isDouble(String str) {
		try {
			// 如果不是数，则直接返回false
			Double.parseDouble(str);
			if (str.contains(".")) {
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return false;
	}

	/**
	 * Accepts any text Integer.parseInt accepts, including a sign; "2147483648" overflows and
	 * gives false.
	 */
	public static boolean isInteger(String str) {
		try {
			// 如果不是数，则直接返回false
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 判断一个字符串是否都为数字
	 * 
	 */
	public static boolean isNumber(String str) {
		// True for "12" or "1.5"; false for "" and for "1e3", which has no dot and is not an int.
		if (isInteger(str) || isDouble(str)) {
			return true;
		} else {
			return false;
		}
	}
}
