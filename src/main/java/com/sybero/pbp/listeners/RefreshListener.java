/*
 * Callback that receives two JSON objects when data is refreshed.
 */
package com.sybero.pbp.listeners;

import org.json.JSONObject;

public interface RefreshListener {

	public void onFresh(JSONObject loanObject, JSONObject defaultObject);
}
