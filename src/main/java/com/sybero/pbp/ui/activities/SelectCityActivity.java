/*
 * Shows a searchable, letter-indexed city list read from a bundled JSON file and returns the city
 * the user taps as this activity's result. onCreate reads the "type" extra first, because the
 * action bar title, the data file, the header list and the side bar label all branch on it. Typing
 * in the search box filters the adapter and hides the header while the query is non-empty. The
 * side bar jumps the list to a letter's section. Picking a city sets RESULT_OK with the code under
 * "position" and the name under "name", then finishes.
 */
package com.sybero.pbp.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.CityListView;
import com.sybero.pbp.widget.SideBar;
import com.sybero.pbp.widget.adapters.CityListAdapter;
import com.sybero.pbp.widget.adapters.CityListHeaderAdapter;

import org.json.JSONArray;

public class SelectCityActivity extends ActionBarActivity {

	public static final String TAG = LogUtils.makeLogTag(SelectCityActivity.class);
	private CityListView list;
	/**
	 * Values of the "type" extra; any other value, including the default 0, gets the default
	 * title, area.json and no header list.
	 */
	public final static int REGISTER = 1;
	public final static int DISCOUNT = 2;
	private int type = 0;
	private CityListAdapter adapter;
	private EditText vSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city);

		// Read before the setup calls below, since setupActionBar and setupList both branch on
		// type.
		type = getIntent().getIntExtra("type", 0);

		setupActionBar();
		setupList();
		setupSearch();
	}

	@Override
	protected void onResume() {
		// Publishes this activity in a shared static field that other code reads, for example
		// UserInforActivity's logout passes it to the push client.
		MainApplication.currActivity = this;
		super.onResume();
	}

	private void setupSearch() {
		vSearch = (EditText) findViewById(R.id.search_city);
		vSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The header is shown only for an empty query, so typing "b" filters the cities
				// and hides the header, and clearing the box brings it back.
				if (s != null) {
					adapter.filtData(s.toString());
					list.showOrHideHeader(s.length() <= 0);
				}
			}
		});

		vSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Done and Next both close the soft keyboard; returning true for every action
				// consumes it, so the editor does no default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 0);

				}
				return true;
			}
		});
	}

	private void setupList() {
		try {
			list = (CityListView) findViewById(R.id.city_list);
			// The register flow reads its own code file and passes false as the third argument;
			// every other type reads area.json and passes true.
			String fileName = "area.json";
			if (type == REGISTER) {
				fileName = "register_city_code.json";
			}
			// Any failure from here on, such as an unreadable file or malformed JSON, is caught
			// below and only logged, which leaves the rest of the list setup undone.
			adapter = CityListAdapter.parseFromJson(this, new JSONArray(CommonUtils.readContents(fileName)), type != REGISTER);
			list.setAdapter(adapter);

			list.setOnCitySelectedListener(new CityListView.OnCitySelectedListener() {

				@Override
				public void onCitySelected(String name, String code) {
					Intent data = new Intent();
					data.putExtra("position", code);
					data.putExtra("name", name);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			final SideBar sideBar = (SideBar) findViewById(R.id.side_bar);

			// Register mode gets a header list of hot cities from hot_cities.json. Other modes
			// clear the header. Each mode also gives the side bar's first entry its own label.
			if (type == REGISTER) {
				CityListHeaderAdapter hAdapter = new CityListHeaderAdapter(SelectCityActivity.this, new JSONArray(CommonUtils.readAssetJsonFile(this, "hot_cities.json")));
				list.setHeaderAdapter(hAdapter);
				sideBar.setHeadName("热门");
			} else {
				list.setHeaderAdapter(null);
				sideBar.setHeadName("历史");
			}

			// The side bar lists the head label followed by the adapter's section titles; the
			// listener below treats the head label specially.
			sideBar.setIndex(adapter.getTitles());

			sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

				@Override
				public void onTouchingLetterChanged(String s) {
					// Touching the head label scrolls to the top. A letter is mapped to its
					// section start, and -1 means there is no such section, so nothing moves. For
					// example, a section that starts at adapter position 5 selects list row 6,
					// because the header takes row 0.
					if (sideBar.getHeadName().equals(s)) {
						list.setSelection(0);
					} else {
						int pos = adapter.getTitlePos(s);
						if (pos > -1) {
							list.setSelection(pos + 1); // +1 for header list.
						}
					}
				}
			});

		} catch (Exception e) {
			LogUtils.LOGE(TAG, "", e);
		}
	}

	private void setupActionBar() {
		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mActionBarToolbar);

		// Defaults to the choose_discnt_place title; REGISTER and DISCOUNT each override it.
		int title = R.string.choose_discnt_place;

		if (type == REGISTER) {
			title = R.string.choose_register_place;
		}

		if (type == DISCOUNT) {
			title = R.string.choose_discount_place;
		}

		getSupportActionBar().setTitle(title);
		mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
		mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
