/*
 * A small working replacement for the app's backend server, written for this project.
 *
 * The market state: bill discount requests, the bond catalogue and bond quotes, fund quotes,
 * deposit and wealth-management requests. Submissions are stored for the session user, appear in
 * that user's record lists and in the public hall lists, filtered, sorted and paged as asked.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import static backend.BackendServer.LOGIN;
import static backend.BackendServer.PUBLIC;
import static backend.BackendServer.Req;
import static backend.BackendServer.User;
import static backend.BackendServer.fail;
import static backend.BackendServer.ok;
import static backend.BackendServer.s;

final class Market {
	private static final String[] BILL_STATES = {"", "待处理", "处理中", "已成交", "未成交"};
	private static final String[] BOND_FILTERS = {"bondType", "limitDay", "opType", "market", "level", "isState", "isCity",
		"isPledge", "isGuarantee", "right", "raiseMethod"};
	/** Bond rating codes of the level filter: 1 AAA, 2 AA+, 3 AA, 4 AA-, 5 anything lower. */
	private static final List<String> RATINGS = Arrays.asList("AAA", "AA+", "AA", "AA-");
	/** Upper bounds (years) of the residual-term codes 1..6 of the bond filter. */
	private static final double[] RESIDUAL_YEARS = {1, 3, 5, 7, 10, Double.MAX_VALUE};
	/** Bill term codes (months) of the hall and record filters; each covers the days above the code before it. */
	private static final int[] TERM_MONTHS = {1, 3, 6, 9, 12};
	/** Upper bounds (亿) of the fund amount codes 1..4: below 0.5, up to 1, up to 5, above 5. */
	private static final double[] AMOUNT_BOUNDS = {0.5, 1, 5, Double.MAX_VALUE};
	/** Deposit and finance term codes are days; each covers the days above the code before it. */
	private static final int[] LIMIT_DAYS = {30, 90, 180, 365};

	private final BackendServer server;
	private final Content content;
	private final JsonObject modes, acceptors, payMethods, oppTypes;
	private final JsonArray productTypes;
	private final Map<String, JsonObject> bonds = new LinkedHashMap<>();
	private final List<JsonObject> bills, bondQuotes, funds, deposits, finances;

	Market(BackendServer server, Content content) {
		this.server = server;
		this.content = content;
		JsonObject b = BackendServer.load("bills.json");
		modes = b.getAsJsonObject("modes");
		acceptors = b.getAsJsonObject("acceptors");
		payMethods = b.getAsJsonObject("payMethods");
		bills = seed(b.getAsJsonArray("deals"), "B");
		JsonObject bd = BackendServer.load("bonds.json");
		for (JsonElement e : bd.getAsJsonArray("bonds")) {
			JsonObject bond = e.getAsJsonObject();
			JsonObject info = bond.getAsJsonObject("info");
			double years = java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(), Content.parseDay(s(info, "F22"))) / 365.0;
			info.addProperty("F12", String.format(Locale.ROOT, "%.1fY", years));
			bond.getAsJsonObject("attrs").addProperty("limitDay", String.valueOf(bucket(years, RESIDUAL_YEARS)));
			int rating = RATINGS.indexOf(s(info, "F35"));
			bond.getAsJsonObject("attrs").addProperty("level", String.valueOf(rating < 0 ? 5 : rating + 1));
			bonds.put(s(bond, "key"), bond);
		}
		bondQuotes = seed(bd.getAsJsonArray("quotes"), "");
		JsonObject f = BackendServer.load("funds.json");
		oppTypes = f.getAsJsonObject("oppTypes");
		funds = seed(f.getAsJsonArray("quotes"), "");
		deposits = seed(BackendServer.load("deposits.json").getAsJsonArray("deposits"), "D");
		JsonObject fi = BackendServer.load("finances.json");
		productTypes = fi.getAsJsonArray("productTypes");
		finances = seed(fi.getAsJsonArray("finances"), "F");
	}

	/** Seed rows get an id; an owner given by mobile becomes that user's id. */
	private List<JsonObject> seed(JsonArray rows, String prefix) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : rows) {
			JsonObject o = e.getAsJsonObject();
			User u = server.userByMobile(s(o, "owner"));
			o.addProperty("owner", u == null ? "" : u.userId);
			o.addProperty("id", prefix + server.nextId());
			o.addProperty("updateTime", s(o, "time"));
			list.add(o);
		}
		return list;
	}

	void routes(BackendServer s) {
		s.on("list_deal_record", PUBLIC, this::billHall);
		s.on("list_my_record", LOGIN, r -> BackendServer.page(select(own(bills, r, "billSearchStatus", true), b -> billMatches(b, r)), r, true,
			this::billRow));
		s.on("nextday_discount", LOGIN, r -> {
			LocalDate d = LocalDate.now().plusDays(1);
			while (!content.isWorkingDay(d)) {
				d = d.plusDays(1);
			}
			JsonObject o = ok();
			o.addProperty("weekday", d.format(BackendServer.DAY));
			return o;
		});
		s.on("submit_discount", LOGIN, this::submitBill);
		s.on("get_bond_list", PUBLIC, this::bondHall);
		s.on("get_bond_detail", PUBLIC, this::bondDetail);
		s.on("get_bond_real_list", PUBLIC, this::bondRealList);
		s.on("get_bond_info_list", PUBLIC, this::bondInfo);
		s.on("list_bond", LOGIN, this::bondSearch);
		Predicate<JsonObject> bondCrosses = q -> !s(q, "type").equals("4") && crosses(q, bondQuotes, "value", "bondKey", "type");
		s.on("submit_bond_discount", LOGIN, r -> submit(r, bondQuotes, this::fillBond, bondCrosses,
			q -> "您的债券报价 " + s(bonds.get(s(q, "bondKey")), "name") + " 已提交。"));
		s.on("update_bond_quote", LOGIN, r -> update(r, bondQuotes, this::fillBond, bondCrosses));
		s.on("list_my_record_bond", LOGIN, r -> BackendServer.page(own(bondQuotes, r, "status", false), r, true, this::bondRecord));
		s.on("get_capital_list", PUBLIC, this::fundHall);
		Predicate<JsonObject> fundCrosses = q -> s(q, "type").equals("1")
			&& crosses(q, funds, "price", "type", "methodType", "fundType", "frequency");
		s.on("submit_Fund_discount", LOGIN, r -> submit(r, funds, Market::fillFund, fundCrosses,
			q -> "您的资金报价（" + s(q, "frequency") + "）已提交。"));
		s.on("update_fund_quote", LOGIN, r -> update(r, funds, Market::fillFund, fundCrosses));
		s.on("list_my_record_capital", LOGIN, r -> BackendServer.page(own(funds, r, "status", false), r, false, this::fundRecord));
		s.on("list_deposit", PUBLIC, r -> requestHall(deposits, r, "depositType", this::depositHallRow));
		s.on("submit_deposit_discount", LOGIN, this::submitDeposit);
		s.on("list_deposit_record", LOGIN, r -> BackendServer.page(own(deposits, r, "status", true), r, true, this::depositRecord));
		s.on("list_finances", PUBLIC, r -> requestHall(finances, r, "interestType", this::financeHallRow));
		s.on("list_finances_cft", PUBLIC, r -> {
			JsonArray data = new JsonArray();
			for (int i = 0; i < productTypes.size(); i++) {
				JsonObject t = new JsonObject();
				t.addProperty("F2", productTypes.get(i).getAsString());
				data.add(t);
			}
			return ok(data);
		});
		s.on("submit_finances_discount", LOGIN, this::submitFinance);
		s.on("lsit_finances_record", LOGIN, r -> BackendServer.page(own(finances, r, "status", true), r, true, this::financeRecord));
	}

	void setStatus(String kind, String id, int status) {
		List<JsonObject> list = Map.of("bill", bills, "bond", bondQuotes, "fund", funds, "deposit", deposits, "finance", finances).get(kind);
		JsonObject o = list == null ? null : find(list, id);
		if (o == null) {
			throw new IllegalArgumentException("no " + kind + " with id " + id);
		}
		o.addProperty("status", status);
		o.addProperty("updateTime", nowText());
		User u = owner(o);
		if (u != null) {
			server.addMessage(u, "您的报价/申请 " + id + " 状态已更新。");
		}
	}

	// ------------------------------------------------------------------ bills

	private Object billHall(Req r) {
		List<JsonObject> list = select(bills, b -> status(b) <= 2 && billMatches(b, r));
		Comparator<JsonObject> order;
		switch (r.p("orderBy")) {
			case "10": order = Comparator.comparing((JsonObject b) -> num(s(b, "rate"))).reversed(); break;
			case "11": order = Comparator.comparing((JsonObject b) -> num(s(b, "rate"))); break;
			case "30": order = Comparator.comparing((JsonObject b) -> span(s(b, "billDays"))[1]).reversed(); break;
			case "31": order = Comparator.comparing((JsonObject b) -> span(s(b, "billDays"))[1]); break;
			default: order = newestFirst();
		}
		list.sort(order);
		return BackendServer.page(list, r, true, this::billRow);
	}

	private boolean billMatches(JsonObject b, Req r) {
		if (!listHas(r.p("discountType"), s(b, "discountType")) || !listHas(r.p("tradeMode"), s(b, "mode"))
			|| !listHas(r.p("acceptingBank"), s(b, "acceptType"))) {
			return false;
		}
		List<String> terms = list(r.p("deadline"));
		if (terms != null && terms.stream().noneMatch(code -> inTerm(code, s(b, "billDays")))) {
			return false;
		}
		LocalDate from = Content.parseDay(r.p("dealDateFrom")), to = Content.parseDay(r.p("dealDateTo"));
		LocalDate billFrom = Content.parseDay(s(b, "dealDateFrom")), billTo = Content.parseDay(s(b, "dealDateTo"));
		return (from == null || !billTo.isBefore(from)) && (to == null || !billFrom.isAfter(to));
	}

	private static boolean inTerm(String code, String billDays) {
		int[] d = span(billDays);
		return inBucket(code, d[0], TERM_MONTHS, 30) || inBucket(code, d[1], TERM_MONTHS, 30)
			|| (d[0] < d[1] && inBucket(code, (d[0] + d[1]) / 2.0, TERM_MONTHS, 30));
	}

	private JsonObject billRow(JsonObject b) {
		String type = s(b, "discountType");
		boolean paper = type.equals("1") || type.equals("3");
		User u = owner(b);
		JsonObject row = new JsonObject();
		row.addProperty("batchId", s(b, "id"));
		row.addProperty("declareAmount", s(b, "dealAmount"));
		row.addProperty("days", s(b, "billDays"));
		row.addProperty("tradeRate", s(b, "rate"));
		row.addProperty("isFree3", s(b, "isFree3").equals("1") ? "1" : "0");
		row.addProperty("tradeMode", label(modes, s(b, "mode")));
		row.addProperty("dealDate", dealDate(s(b, "dealDateFrom"), s(b, "dealDateTo")));
		row.addProperty("declareTime", minute(s(b, "time")));
		row.addProperty("acceptingBank", label(acceptors, s(b, "acceptType")));
		row.addProperty("billMedia", paper ? "纸票" : "电票");
		row.addProperty("billType", type.equals("1") || type.equals("2") ? "银票" : "商票");
		row.addProperty("declareAreaName", paper ? content.cityName(s(b, "dealAreaId")) : "");
		row.addProperty("tradeType", paper ? "" : label(payMethods, s(b, "giveMoney")));
		row.addProperty("attention", s(b, "remark"));
		row.addProperty("declarerName", u == null ? s(b, "orgName") : u.userRealName);
		row.addProperty("updateTime", minute(s(b, "updateTime")));
		row.addProperty("state", BILL_STATES[Math.max(0, Math.min(status(b), 4))]);
		return row;
	}

	private static String dealDate(String from, String to) {
		LocalDate f = Content.parseDay(from), t = Content.parseDay(to);
		return f.equals(t) ? f.format(BackendServer.DAY) : f.format(BackendServer.DAY) + "~" + t.format(BackendServer.DAY).substring(5);
	}

	private Object submitBill(Req r) {
		User u = r.user;
		String type = r.p("discountType");
		boolean paper = type.equals("1") || type.equals("3");
		LocalDate from = Content.parseDay(r.p("dealDateFrom")), to = Content.parseDay(r.p("dealDateTo"));
		int[] days = span(r.p("billDays"));
		if (!Arrays.asList("1", "2", "3", "4").contains(type) || r.p("declareType").isEmpty() || r.p("mode").isEmpty()
			|| r.p("acceptType").isEmpty() || num(r.p("dealAmount")) <= 0 || num(r.p("rate")) <= 0 || days[0] <= 0 || days[1] > 400
			|| from == null || to == null || to.isBefore(from) || (paper ? r.p("dealAreaId") : r.p("giveMoney")).isEmpty()) {
			return fail(3);
		}
		String mac = BackendServer.md5(u.userId + u.encryptRandom + r.p("declareType") + r.p("mode") + type + r.p("acceptType")
			+ r.p("dealDateFrom") + r.p("dealDateTo") + r.p("dealAreaId") + r.p("dealAmount") + r.p("billDays") + r.p("rate")
			+ r.p("isFree3") + r.p("giveMoney") + r.p("remark"));
		if (!mac.equalsIgnoreCase(r.p("mac"))) {
			return fail(7);
		}
		JsonObject b = create(u, "B");
		BackendServer.copy(b, r, "discountType", "mode", "acceptType", "dealAmount", "billDays", "rate", "isFree3", "giveMoney",
			"dealAreaId", "remark");
		b.addProperty("dealDateFrom", from.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE));
		b.addProperty("dealDateTo", to.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE));
		bills.add(b);
		server.addMessage(u, "您的票据贴现申请（批次号 " + s(b, "id") + "）已提交，等待撮合。");
		return ok();
	}

	// ------------------------------------------------------------------ bonds

	private Object bondHall(Req r) {
		String name = r.p("name").toLowerCase(Locale.ROOT);
		String rateType = r.p("rateType");
		JsonArray data = new JsonArray();
		for (JsonObject bond : bonds.values()) {
			String key = s(bond, "key");
			if (!rateType.isEmpty() && !rateType.equals("0") && !rateType.equals("-1") && !rateType.equals(s(bond, "rateType"))) {
				continue;
			}
			if (!name.isEmpty() && !named(bond, name)) {
				continue;
			}
			boolean matches = true;
			for (String f : BOND_FILTERS) {
				matches &= listHas(r.p(f), s(bond.getAsJsonObject("attrs"), f));
			}
			JsonObject best = bestQuotes(key);
			boolean hasBid = !s(best, "F3").isEmpty(), hasOfr = !s(best, "F4").isEmpty();
			List<String> sides = list(r.p("but_sell"));
			if (!matches || (name.isEmpty() && !hasQuotes(key))
				|| (sides != null && !((sides.contains("1") && hasBid) || (sides.contains("2") && hasOfr)))) {
				continue;
			}
			best.addProperty("F1", key);
			best.addProperty("F45", s(bond, "name"));
			best.addProperty("F46", s(bond, "code"));
			data.add(best);
		}
		data.asList().sort(Comparator.comparing((JsonElement e) -> s(e.getAsJsonObject(), "F45")).reversed());
		return ok(data);
	}

	/** Whether a bond's name (any case) or code contains the lower-case text. */
	private static boolean named(JsonObject bond, String name) {
		return s(bond, "name").toLowerCase(Locale.ROOT).contains(name) || s(bond, "code").contains(name);
	}

	private boolean hasQuotes(String key) {
		return bondQuotes.stream().anyMatch(q -> active(q) && s(q, "bondKey").equals(key));
	}

	/** Best bid (highest) and best offer (lowest) of the bond's live priced quotes, with volumes and times. */
	private JsonObject bestQuotes(String key) {
		JsonObject bid = null, ofr = null;
		String latest = "";
		for (JsonObject q : bondQuotes) {
			if (!active(q) || !s(q, "bondKey").equals(key)) {
				continue;
			}
			latest = s(q, "time").compareTo(latest) > 0 ? s(q, "time") : latest;
			if (s(q, "type").equals("4") || s(q, "value").isEmpty()) {
				continue;
			}
			double v = num(s(q, "value"));
			if (s(q, "direction").equals("0") && (bid == null || v > num(s(bid, "value")))) {
				bid = q;
			} else if (s(q, "direction").equals("1") && (ofr == null || v < num(s(ofr, "value")))) {
				ofr = q;
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("F3", bid == null ? "" : s(bid, "value"));
		o.addProperty("F4", ofr == null ? "" : s(ofr, "value"));
		o.addProperty("F5", bid == null ? "" : s(bid, "vol"));
		o.addProperty("F6", ofr == null ? "" : s(ofr, "vol"));
		o.addProperty("F11", bid == null ? "" : s(bid, "value"));
		o.addProperty("F12", ofr == null ? "" : s(ofr, "value"));
		o.addProperty("F17", bid == null ? "" : s(bid, "time").substring(11));
		o.addProperty("F18", ofr == null ? "" : s(ofr, "time").substring(11));
		o.addProperty("F47", latest.isEmpty() ? "" : latest.substring(0, 10));
		return o;
	}

	private Object bondDetail(Req r) {
		JsonObject bond = bonds.get(r.p("bondKey"));
		if (bond == null) {
			return fail(3);
		}
		JsonArray best = new JsonArray();
		best.add(bestQuotes(s(bond, "key")));
		JsonArray valuation = new JsonArray();
		valuation.add(bond.getAsJsonObject("valuation").deepCopy());
		JsonArray trades = new JsonArray();
		for (JsonElement e : bond.getAsJsonArray("trades")) {
			trades.add(trade(s(e.getAsJsonObject(), "vol"), s(e.getAsJsonObject(), "rate"), s(e.getAsJsonObject(), "time")));
		}
		for (JsonObject q : bondQuotes) {
			if (status(q) == 2 && s(q, "bondKey").equals(s(bond, "key"))) {
				trades.add(trade(s(q, "vol"), s(q, "value"), s(q, "updateTime")));
			}
		}
		trades.asList().sort(Comparator.comparing((JsonElement t) -> s(t.getAsJsonObject(), "da")).reversed());
		JsonArray data = new JsonArray();
		data.add(best);
		data.add(valuation);
		data.add(trades);
		return ok(data);
	}

	private static JsonObject trade(String vol, String rate, String time) {
		JsonObject t = new JsonObject();
		t.addProperty("vol", vol);
		t.addProperty("rate", rate);
		t.addProperty("da", time.replaceAll("[^0-9]", ""));
		return t;
	}

	private Object bondRealList(Req r) {
		List<JsonObject> list = select(bondQuotes, q -> active(q) && s(q, "bondKey").equals(r.p("bondKey")));
		list.sort(newestFirst());
		JsonArray data = new JsonArray();
		for (JsonObject q : list) {
			JsonObject row = new JsonObject();
			row.addProperty("F5", s(q, "type"));
			row.addProperty("F6", s(q, "time").substring(11));
			row.addProperty("F7", s(q, "value"));
			row.addProperty("F8", s(q, "vol"));
			row.addProperty("F15", s(q, "direction"));
			data.add(row);
		}
		return ok(data);
	}

	private Object bondInfo(Req r) {
		JsonObject bond = bonds.get(r.p("bondKey"));
		if (bond == null) {
			return fail(3);
		}
		JsonArray data = new JsonArray();
		data.add(bond.getAsJsonObject("info").deepCopy());
		return ok(data);
	}

	private Object bondSearch(Req r) {
		String name = r.p("name").toLowerCase(Locale.ROOT);
		JsonArray data = new JsonArray();
		for (JsonObject bond : bonds.values()) {
			if (named(bond, name)) {
				JsonObject row = new JsonObject();
				row.addProperty("F1", s(bond, "key"));
				row.addProperty("F5", s(bond, "code"));
				row.addProperty("F7", s(bond, "name"));
				row.addProperty("F8", s(bond, "isRight"));
				data.add(row);
			}
		}
		return ok(data);
	}

	/** Stores a new quote of the session user unless the form is refused or its price crosses a live quote. */
	private Object submit(Req r, List<JsonObject> quotes, BiFunction<JsonObject, Req, JsonObject> fill, Predicate<JsonObject> crosses,
			Function<JsonObject, String> message) {
		JsonObject q = create(r.user, "");
		JsonObject error = fill.apply(q, r);
		if (error != null) {
			return error;
		}
		if (crosses.test(q)) {
			return fail(20);
		}
		quotes.add(q);
		server.addMessage(r.user, message.apply(q));
		return brokerReply(r.user);
	}

	/** Edits (status 1 only) or revokes (status "0" with a reason) one of the user's own quotes. */
	private Object update(Req r, List<JsonObject> quotes, BiFunction<JsonObject, Req, JsonObject> fill,
			Predicate<JsonObject> crosses) {
		JsonObject q = find(quotes, r.p("id"));
		if (q == null || !s(q, "owner").equals(r.user.userId)) {
			return fail(3);
		}
		if (r.p("status").equals("0")) {
			return revoke(q, r);
		}
		JsonObject edited = q.deepCopy();
		JsonObject error = status(q) == 1 ? fill.apply(edited, r) : fail(3);
		if (error != null) {
			return error;
		}
		if (crosses.test(edited)) {
			return fail(20);
		}
		edited.addProperty("time", nowText());
		edited.entrySet().forEach(e -> q.add(e.getKey(), e.getValue()));
		return ok();
	}

	private JsonObject fillBond(JsonObject q, Req r) {
		JsonObject bond = bonds.get(r.p("bondKey"));
		String type = r.p("type");
		String value = type.equals("4") ? "" : r.p("value");
		if (bond == null || !Arrays.asList("1", "2", "3", "4").contains(type) || (!type.equals("4") && num(value) <= 0)
			|| !Arrays.asList("0", "1").contains(r.p("direction"))
			|| (!r.p("tradeDate").isEmpty() && Content.parseDay(r.p("tradeDate")) == null)) {
			return fail(3);
		}
		q.addProperty("bondKey", r.p("bondKey"));
		q.addProperty("type", type);
		q.addProperty("value", value);
		BackendServer.copy(q, r, "vol", "tradeSpeed", "direction", "memo");
		q.addProperty("danger", Arrays.asList("1", "2").contains(r.p("danger")) ? r.p("danger") : "0");
		LocalDate date = Content.parseDay(r.p("tradeDate"));
		q.addProperty("tradeDate", date == null ? "" : date.format(BackendServer.DAY));
		return null;
	}

	/**
	 * A bid or borrowing (direction 0) at or above a live quote of the other side, or an offer or
	 * lending at or below one, among the quotes that share the same values of the keys named.
	 */
	private static boolean crosses(JsonObject q, List<JsonObject> quotes, String priceKey, String... sameKeys) {
		double v = num(s(q, priceKey));
		for (JsonObject o : quotes) {
			if (active(o) && !s(o, "id").equals(s(q, "id")) && !s(o, "direction").equals(s(q, "direction")) && !s(o, priceKey).isEmpty()
				&& Arrays.stream(sameKeys).allMatch(k -> s(o, k).equals(s(q, k)))) {
				double other = num(s(o, priceKey));
				if (s(q, "direction").equals("0") ? v >= other : v <= other) {
					return true;
				}
			}
		}
		return false;
	}

	private JsonObject bondRecord(JsonObject q) {
		JsonObject bond = bonds.get(s(q, "bondKey"));
		JsonObject row = new JsonObject();
		row.addProperty("F1", s(q, "id"));
		row.addProperty("F2", s(q, "bondKey"));
		row.addProperty("F3", s(bond, "code"));
		row.addProperty("F28", s(bond, "name"));
		row.addProperty("F29", Integer.parseInt(s(bond, "isRight")));
		row.addProperty("F15", s(q, "direction"));
		row.addProperty("F16", s(q, "status"));
		row.addProperty("F7", s(q, "value"));
		row.addProperty("F8", s(q, "vol"));
		row.addProperty("F6", minute(s(q, "time")));
		row.addProperty("F14", broker(q));
		row.addProperty("F5", Integer.parseInt(s(q, "type")));
		row.addProperty("F24", s(q, "tradeDate"));
		row.addProperty("F23", s(q, "tradeSpeed"));
		row.addProperty("F17", s(q, "danger"));
		row.addProperty("F22", s(q, "memo"));
		return row;
	}

	// ------------------------------------------------------------------ funds

	private Object fundHall(Req r) {
		List<String> amounts = list(r.p("amount")), opp = list(r.p("opType")), pledges = list(r.p("pledge"));
		List<JsonObject> list = select(funds, q -> active(q)
			&& listHas(r.p("methodType"), s(q, "methodType")) && listHas(r.p("fundType"), s(q, "fundType"))
			&& listHas(r.p("direction"), s(q, "direction"))
			&& (amounts == null || amounts.contains(String.valueOf(bucket(total(s(q, "quantity")), AMOUNT_BOUNDS))))
			&& listHas(r.p("frequency"), s(q, "frequency"))
			&& (opp == null || opp.stream().anyMatch(c -> label(oppTypes, c).equals(s(q, "oppType"))))
			&& (pledges == null || pledges.contains(s(q, "pledge"))));
		Comparator<JsonObject> order = newestFirst();
		switch (r.p("orderBy")) {
			case "1": order = Comparator.comparing((JsonObject q) -> s(q, "direction")); break;
			case "2": order = Comparator.comparing((JsonObject q) -> total(s(q, "quantity"))); break;
			case "3": order = Comparator.comparing((JsonObject q) -> termDays(s(q, "frequency"))); break;
			default: break;
		}
		if (r.p("order").equals("2")) {
			order = order.reversed();
		}
		list.sort(order.thenComparing(newestFirst()));
		return BackendServer.page(list, r, false, q -> {
			JsonObject row = new JsonObject();
			row.addProperty("F1", s(q, "id"));
			row.addProperty("F21", s(q, "direction"));
			row.addProperty("F25", s(q, "oppType"));
			row.addProperty("F26", s(q, "pledge"));
			row.addProperty("F13", s(q, "quantity"));
			row.addProperty("F9", s(q, "frequency"));
			row.addProperty("F4", minute(s(q, "time")));
			row.addProperty("F23", s(q, "memo"));
			row.addProperty("F7", s(q, "fundType"));
			return row;
		});
	}

	private static JsonObject fillFund(JsonObject q, Req r) {
		String fundType = r.p("fundType"), method = r.p("methodType");
		boolean online = method.equals("1");
		if (!(online ? Arrays.asList("3", "4", "5") : Arrays.asList("1", "2", "6")).contains(fundType)
			|| !Arrays.asList("1", "2").contains(method) || termDays(r.p("frequency")) <= 0
			|| !Arrays.asList("0", "1").contains(r.p("direction")) || !Arrays.asList("1", "2", "3", "4").contains(r.p("type"))
			|| r.p("quantity").isEmpty() || (r.p("type").equals("1") && num(r.p("price")) <= 0)) {
			return fail(3);
		}
		BackendServer.copy(q, r, "fundType", "methodType", "frequency", "direction", "type", "price", "quantity", "memo", "oppType");
		q.addProperty("pledge", online ? r.p("pledge") : "");
		return null;
	}

	private JsonObject fundRecord(JsonObject q) {
		JsonObject row = new JsonObject();
		row.addProperty("F1", s(q, "id"));
		row.addProperty("F2", s(q, "type"));
		row.addProperty("F3", minute(s(q, "time")));
		row.addProperty("F4", s(q, "methodType"));
		row.addProperty("F6", Integer.parseInt(s(q, "fundType")));
		row.addProperty("F8", s(q, "frequency"));
		row.addProperty("F9", s(q, "price"));
		row.addProperty("F10", s(q, "quantity"));
		row.addProperty("F12", org(q));
		row.addProperty("F16", broker(q));
		row.addProperty("F17", s(q, "direction"));
		row.addProperty("F18", s(q, "memo"));
		row.addProperty("F20", s(q, "oppType"));
		row.addProperty("F21", s(q, "pledge"));
		row.addProperty("F24", s(q, "status"));
		return row;
	}

	// ------------------------------------------------------------------ deposits and wealth management

	/** Open requests of the hall: direction, kind list, term codes or a custom range; newest first, pages from 0. */
	private Object requestHall(List<JsonObject> all, Req r, String kindKey, Function<JsonObject, JsonObject> toRow) {
		String kindFilter = r.p(kindKey);
		List<String> terms = list(r.p("limitDay")), products = list(r.p("productType"));
		int start = r.i("limitStart", Integer.MIN_VALUE), end = r.i("limitEnd", Integer.MAX_VALUE);
		List<JsonObject> list = select(all, o -> status(o) <= 2 && listHas(r.p("direction"), s(o, "direction"))
			&& listHas(kindFilter, s(o, kindKey)) && (products == null || products.contains(s(o, "productType")))
			&& (terms == null || terms.stream().anyMatch(code -> inBucket(code, num(s(o, "limitDay")), LIMIT_DAYS, 1)))
			&& num(s(o, "limitDay")) >= start && num(s(o, "limitDay")) <= end);
		list.sort(newestFirst());
		return BackendServer.page(list, r, false, toRow);
	}

	private JsonObject depositHallRow(JsonObject d) {
		JsonObject row = new JsonObject();
		row.addProperty("F11", "利率");
		row.addProperty("F10", s(d, "rate") + "%");
		row.addProperty("F12", s(d, "limitDay") + "天");
		row.addProperty("F8", s(d, "depositType"));
		row.addProperty("F3", minute(s(d, "time")));
		row.addProperty("F21", org(d));
		row.addProperty("F4", s(d, "direction"));
		row.addProperty("F16", s(d, "areaName"));
		row.addProperty("F24", s(d, "assetSize"));
		row.addProperty("F25", s(d, "badRate"));
		row.addProperty("F26", s(d, "superviseRate"));
		row.addProperty("F17", s(d, "memo"));
		return row;
	}

	private JsonObject depositRecord(JsonObject d) {
		JsonObject row = requestRecord(d);
		row.addProperty("depositType", Integer.parseInt(s(d, "depositType")));
		return row;
	}

	private Object submitDeposit(Req r) {
		int days = r.i("limitDay", 0);
		if (r.p("areaName").isEmpty() && !r.p("areaId").isEmpty()) {
			r.params.put("areaName", content.cityName(r.p("areaId")));
		}
		return request(r, Arrays.asList("0", "1").contains(r.p("direction")) && num(r.p("amount")) > 0 && num(r.p("rate")) > 0
			&& days > 0 && days <= 1000 && r.i("depositType", 0) >= 1 && r.i("depositType", 0) <= 6, deposits, "D", "存款",
			"direction", "amount", "rate", "limitDay", "areaName", "memo", "assetSize", "badRate", "superviseRate", "depositType");
	}

	private JsonObject financeHallRow(JsonObject f) {
		JsonObject row = new JsonObject();
		row.addProperty("F11", "预期收益率");
		row.addProperty("F10", s(f, "rate") + "%");
		row.addProperty("F12", s(f, "limitDay") + "天");
		row.addProperty("F26", s(f, "productType"));
		row.addProperty("F3", minute(s(f, "time")));
		row.addProperty("F23", org(f));
		row.addProperty("F8", s(f, "interestType"));
		row.addProperty("F19", s(f, "issueType"));
		row.addProperty("F14", s(f, "amount") + "亿");
		row.addProperty("F17", (s(f, "opp") + " " + s(f, "memo")).trim());
		row.addProperty("F4", s(f, "direction"));
		return row;
	}

	private JsonObject financeRecord(JsonObject f) {
		JsonObject row = requestRecord(f);
		row.addProperty("productType", s(f, "productType"));
		return row;
	}

	private Object submitFinance(Req r) {
		return request(r, Arrays.asList("0", "1").contains(r.p("direction")) && r.i("interestType", 0) >= 1 && r.i("interestType", 0) <= 3
			&& num(r.p("amount")) > 0 && num(r.p("rate")) > 0 && r.i("limitDay", 0) > 0 && !r.p("productType").isEmpty(), finances, "F",
			"理财", "direction", "interestType", "amount", "rate", "limitDay", "opp", "memo", "issueType", "productType");
	}

	/** Stores a valid deposit or wealth-management request of the session user with the form fields named. */
	private Object request(Req r, boolean valid, List<JsonObject> list, String prefix, String kind, String... keys) {
		if (!valid) {
			return fail(3);
		}
		JsonObject o = create(r.user, prefix);
		BackendServer.copy(o, r, keys);
		list.add(o);
		server.addMessage(r.user, "您的" + kind + "报价（" + s(o, "id") + "）已提交，等待撮合。");
		return ok();
	}

	private JsonObject requestRecord(JsonObject o) {
		JsonObject row = new JsonObject();
		row.addProperty("applyNo", s(o, "id"));
		row.addProperty("direction", s(o, "direction"));
		row.addProperty("status", status(o));
		row.addProperty("rate", s(o, "rate"));
		row.addProperty("amount", s(o, "amount"));
		row.addProperty("limitDay", s(o, "limitDay"));
		row.addProperty("brokerName", broker(o));
		row.addProperty("quoteTime", minute(s(o, "time")));
		return row;
	}

	// ------------------------------------------------------------------ shared

	/** The session user's rows, newest first, with the status filter ("0" means all where allZero). */
	private List<JsonObject> own(List<JsonObject> all, Req r, String statusKey, boolean allZero) {
		String status = r.p(statusKey);
		List<JsonObject> list = select(all, o -> s(o, "owner").equals(r.user.userId)
			&& (status.isEmpty() || (allZero && status.equals("0")) || status.equals(s(o, "status"))));
		list.sort(newestFirst());
		return list;
	}

	private JsonObject create(User u, String prefix) {
		JsonObject o = new JsonObject();
		o.addProperty("id", prefix + server.nextId());
		o.addProperty("owner", u.userId);
		o.addProperty("time", nowText());
		o.addProperty("updateTime", s(o, "time"));
		o.addProperty("status", 1);
		return o;
	}

	private Object revoke(JsonObject q, Req r) {
		if (!active(q)) {
			return fail(3);
		}
		q.addProperty("status", 0);
		q.addProperty("cancelReason", r.p("cancelReason"));
		q.addProperty("updateTime", nowText());
		return ok();
	}

	private static JsonObject brokerReply(User u) {
		JsonObject o = ok();
		o.addProperty("F6", u.brokerName);
		o.addProperty("F7", u.brokerPhone);
		return o;
	}

	private User owner(JsonObject o) {
		for (User u : server.users()) {
			if (u.userId.equals(s(o, "owner"))) {
				return u;
			}
		}
		return null;
	}

	private String org(JsonObject o) {
		User u = owner(o);
		return u == null ? s(o, "orgName") : u.enterpriseName;
	}

	private String broker(JsonObject o) {
		User u = owner(o);
		return u == null ? "" : u.brokerName;
	}

	private static JsonObject find(List<JsonObject> list, String id) {
		for (JsonObject o : list) {
			if (s(o, "id").equals(id)) {
				return o;
			}
		}
		return null;
	}

	private static List<JsonObject> select(List<JsonObject> all, Predicate<JsonObject> test) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject o : all) {
			if (test.test(o)) {
				list.add(o);
			}
		}
		return list;
	}

	private static Comparator<JsonObject> newestFirst() {
		return Comparator.comparing((JsonObject o) -> s(o, "time")).reversed();
	}

	private static boolean active(JsonObject q) {
		return status(q) == 1 || status(q) == 3;
	}

	private static int status(JsonObject o) {
		return o.get("status").getAsInt();
	}

	/**
	 * The values of a filter parameter, sent as "a,b", "[a,b]" or ["a","b"]; null (no filter)
	 * when it names none. "-1" means "any" and is dropped.
	 */
	static List<String> list(String value) {
		List<String> out = new ArrayList<>();
		for (String v : value.replaceAll("[\\[\\]\"]", "").split(",")) {
			if (!v.trim().isEmpty() && !v.trim().equals("-1")) {
				out.add(v.trim());
			}
		}
		return out.isEmpty() ? null : out;
	}

	private static boolean listHas(String filter, String value) {
		List<String> l = list(filter);
		return l == null || l.contains(value);
	}

	/** 1-based index of the first bound not below the value. */
	private static int bucket(double value, double[] bounds) {
		for (int i = 0; i < bounds.length; i++) {
			if (value <= bounds[i]) {
				return i + 1;
			}
		}
		return bounds.length;
	}

	/**
	 * Whether a value falls in the bucket of a term code: above the next smaller code of the
	 * known codes, up to the code (codes and bounds scaled by unit; the largest code of 12 months
	 * reaches 366 days).
	 */
	private static boolean inBucket(String code, double value, int[] known, int unit) {
		int upper;
		try {
			upper = Integer.parseInt(code);
		} catch (NumberFormatException e) {
			return false;
		}
		int lower = 0;
		for (int k : known) {
			if (k < upper) {
				lower = k * unit;
			}
		}
		double top = unit == 30 && upper >= 12 ? 366 : upper * unit;
		return value > lower && value <= top;
	}

	/** Days of a fund term: "O/N" 1, "7D", "3M" (30 a month), "1Y" (365 a year); 0 when unreadable. */
	static int termDays(String f) {
		if (f.equals("O/N")) {
			return 1;
		}
		if (!f.matches("\\d+[DMY]")) {
			return 0;
		}
		int n = Integer.parseInt(f.substring(0, f.length() - 1));
		return f.endsWith("D") ? n : f.endsWith("M") ? n * 30 : n * 365;
	}

	/** Sum of an amount written "a" or "a+b". */
	private static double total(String amount) {
		double sum = 0;
		for (String part : amount.split("\\+")) {
			sum += Math.max(num(part), 0);
		}
		return sum;
	}

	/** Days of a bill term "N" or "a-b" as {a, b}; {0, 0} when unreadable. */
	private static int[] span(String days) {
		try {
			String[] p = days.split("-");
			int a = Integer.parseInt(p[0].trim());
			return p.length == 2 ? new int[] {a, Integer.parseInt(p[1].trim())} : p.length == 1 ? new int[] {a, a} : new int[2];
		} catch (NumberFormatException e) {
			return new int[2];
		}
	}

	static double num(String text) {
		try {
			return new BigDecimal(text.trim()).doubleValue();
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String label(JsonObject labels, String code) {
		return labels.has(code) ? labels.get(code).getAsString() : code;
	}

	private static String minute(String time) {
		return time.length() >= 16 ? time.substring(0, 16) : time;
	}

	private static String nowText() {
		return BackendServer.now().format(BackendServer.TIME);
	}
}
