/*
 * Callback that receives the clicked view of an advertisement.
 */
package com.sybero.pbp.listeners;

import android.view.View;

public interface OnAdvertiseClickListener {

	public void onClick(View v);
}
