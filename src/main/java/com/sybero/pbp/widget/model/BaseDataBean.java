package com.sybero.pbp.widget.model;

/**
 * One row of the bond quote list, parsed by Gson for sorting. Gson writes back only the fields
 * declared here, so every F-key the bond row view reads must be declared, even without a getter.
 */
public class BaseDataBean {

	private String F1;
	private String F3;
	private String F4;
	private String F5;
	private String F6;
	private String F11;
	private String F12;
	private String F17;
	private String F18;
	private String F35;
	private String F36;
	private String F45;
	private String F46;
	private String F47;

	/** Bid price, used for the bid column sort. */
	public String getF11() {
		return F11;
	}

	/** Offer price, used for the offer column sort. */
	public String getF12() {
		return F12;
	}

	/** Bond short name, used for the default sort. */
	public String getF45() {
		return F45;
	}
}
