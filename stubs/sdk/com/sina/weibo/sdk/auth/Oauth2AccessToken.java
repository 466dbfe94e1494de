// A small stand-in for the Sina Weibo SDK's OAuth2 token, written for this project (not the vendor's code).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String uid;
	private String token;
	private String refreshToken;
	/** When the token stops being valid, in milliseconds since the epoch; 0 when unknown. */
	private long expiresTime;

	/**
	 * Reads a sign-in result: "uid", "access_token", "refresh_token" and "expires_in" (seconds from now).
	 * Values may be strings (as from a redirect URL) or numbers.
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken result = new Oauth2AccessToken();
		if (values == null) {
			return result;
		}
		result.setUid(string(values, "uid"));
		result.setToken(string(values, "access_token"));
		result.setRefreshToken(string(values, "refresh_token"));
		String expiresIn = string(values, "expires_in");
		if (!TextUtils.isEmpty(expiresIn)) {
			try {
				result.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000L);
			} catch (NumberFormatException e) {
				result.setExpiresTime(0);
			}
		}
		return result;
	}

	private static String string(Bundle values, String key) {
		Object value = values.get(key);
		return value == null ? null : String.valueOf(value);
	}

	/** A token is usable while it is set and not yet expired. */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && expiresTime != 0 && System.currentTimeMillis() < expiresTime;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
