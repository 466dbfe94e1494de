package com.sybero.pbp.utils;

import java.util.regex.Pattern;

/**
 * Checks of user-typed phone numbers.
 */
public class CardJudge {
	/** a mainland mobile number: 11 digits, starting 13 to 19 */
	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

	private CardJudge() {
	}

	public static boolean checkPhone(String phone) {
		return phone != null && MOBILE_PATTERN.matcher(phone.trim()).matches();
	}
}
