/*
 * Base fragment that holds an optional back-press listener for other code to read. It also offers
 * helpers to install the fragment's toolbar as the host's support action bar and to pop the host's
 * fragment back stack.
 */
package com.sybero.pbp.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sybero.pbp.R;

public class BaseFragment extends Fragment {

	protected OnBackPressedListener onBackPressedListener;
	protected Toolbar mActionBarToolbar;



	public OnBackPressedListener getOnBackPressedListener() {
		return onBackPressedListener;
	}

	public void setOnBackPressedListener(
			OnBackPressedListener onBackPressedListener) {
		this.onBackPressedListener = onBackPressedListener;
	}

	/**
	 * Installs the toolbar only when the layout has one; the return value is null otherwise. The
	 * host must be an ActionBarActivity, or the cast fails.
	 */
	protected Toolbar setupActionBarToolbar(View view) {
		mActionBarToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		if (mActionBarToolbar != null) {
			((ActionBarActivity) getActivity())
					.setSupportActionBar(mActionBarToolbar);
		}
		return mActionBarToolbar;
	}

	/**
	 * Pops the host activity's fragment back stack instead of finishing the activity.
	 */
	protected void performBack() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

}
