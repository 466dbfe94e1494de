/*
 * A small working replacement for the app's backend server, written for this project.
 *
 * Reference data: city lists, app versions, adverts and banners, news and commentary with their
 * detail pages, price tendencies, SHIBOR, repo prices and the trading calendar; and the static
 * files (images, pages, packages) under /backend/data/.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.BackendServer.LOGIN;
import static backend.BackendServer.PUBLIC;
import static backend.BackendServer.ok;
import static backend.BackendServer.s;

final class Content {
	private static final Pattern NEWS_ID = Pattern.compile("(?:^|&)id=([A-Za-z0-9]+)");
	/** The calendar reaches one year past the current one, as check_calendar announces. */
	private static final int CALENDAR_YEARS_AHEAD = 1;
	private final BackendServer server;
	private final JsonObject cities = BackendServer.load("cities.json");
	private final JsonObject ads = BackendServer.load("ads.json");
	private final JsonObject prices = BackendServer.load("prices.json");
	private final JsonObject calendar = BackendServer.load("calendar.json");
	private final List<JsonObject> news = new ArrayList<>();
	/** Holiday name of each day of the served years; a day whose day before has another name starts its holiday. */
	private final Map<LocalDate, String> holidays = new HashMap<>();

	Content(BackendServer server) {
		this.server = server;
		for (JsonElement e : BackendServer.load("news.json").getAsJsonArray("items")) {
			news.add(e.getAsJsonObject());
		}
		news.sort(Comparator.comparing((JsonObject n) -> s(n, "pubTime")).reversed());
		int year = LocalDate.now().getYear();
		for (int y = year - 1; y <= year + 2; y++) {
			for (JsonElement e : calendar.getAsJsonArray("holidays")) {
				JsonObject h = e.getAsJsonObject();
				LocalDate first = MonthDay.parse("--" + s(h, "from")).atYear(y);
				for (int d = 0; d < h.get("days").getAsInt(); d++) {
					holidays.put(first.plusDays(d), s(h, "name"));
				}
			}
		}
	}

	void routes(BackendServer s) {
		s.on("location_data", PUBLIC, r -> {
			JsonObject o = ok();
			o.addProperty("cityVersion", s(cities, "cityVersion"));
			return o;
		});
		s.on("location_detail", PUBLIC, r -> r.p("cityType").matches("[rc]") ? cities.getAsJsonArray("list").deepCopy() : new JsonArray());
		s.on("app/version", PUBLIC, this::versions);
		s.on("activityIndex", PUBLIC, r -> advert("splash", r.p("imageType")));
		s.on("activityEffect", PUBLIC, r -> advert("popups", r.p("imageType")));
		s.on("banner_index", PUBLIC, this::banners);
		s.on("news_list", LOGIN, r -> newsPage(r, "news"));
		s.on("comment_news_list", LOGIN, r -> newsPage(r, "comment"));
		s.on("get_paper_price", LOGIN, r -> tendency("paper"));
		s.on("get_elec_price", LOGIN, r -> tendency("elec"));
		s.on("get_shibor", LOGIN, this::shibor);
		s.on("get_reo_price", LOGIN, this::repo);
		s.on("get_calendar", LOGIN, this::calendarYear);
		s.on("check_calendar", LOGIN, r -> {
			JsonObject o = ok();
			o.addProperty("year", LocalDate.now().getYear() + CALENDAR_YEARS_AHEAD);
			o.addProperty("yearVersion", s(calendar, "yearVersion"));
			return o;
		});
	}

	/** Versions oldest first (the app takes the last one), each with the absolute package URL. */
	private Object versions(BackendServer.Req r) {
		JsonArray out = ads.getAsJsonArray("versions").deepCopy();
		out.asList().sort(Comparator.comparingInt(v -> v.getAsJsonObject().get("versionCode").getAsInt()));
		for (JsonElement v : out) {
			v.getAsJsonObject().addProperty("path", "http://localhost:" + server.port + "/app/" + s(v.getAsJsonObject(), "fileName"));
		}
		return out;
	}

	void releaseVersion(int versionCode, String versionName, boolean force) {
		JsonObject newest = null;
		for (JsonElement e : ads.getAsJsonArray("versions")) {
			if (newest == null || e.getAsJsonObject().get("versionCode").getAsInt() > newest.get("versionCode").getAsInt()) {
				newest = e.getAsJsonObject();
			}
		}
		JsonObject v = newest.deepCopy();
		v.addProperty("versionCode", versionCode);
		v.addProperty("versionName", versionName);
		v.addProperty("force", force);
		ads.getAsJsonArray("versions").add(v);
	}

	private Object advert(String kind, String imageType) {
		JsonObject o = ok();
		o.addProperty("imagePath", "");
		o.addProperty("urlPath", "");
		o.addProperty("title", "");
		o.addProperty("loginReq", false);
		for (JsonElement e : ads.getAsJsonArray(kind)) {
			JsonObject a = e.getAsJsonObject();
			if (s(a, "imageType").equals(imageType.isEmpty() ? "2" : imageType)) {
				for (String key : new String[] {"imagePath", "urlPath", "title", "loginReq"}) {
					o.add(key, a.get(key));
				}
				break;
			}
		}
		return o;
	}

	/** Banners for the screen type as parallel comma lists, one entry per banner in every list. */
	private Object banners(BackendServer.Req r) {
		String type = r.p("bannerType").isEmpty() ? "2" : r.p("bannerType");
		List<String> names = new ArrayList<>(), pages = new ArrayList<>(), logins = new ArrayList<>(), titles = new ArrayList<>();
		for (JsonElement e : ads.getAsJsonArray("banners")) {
			JsonObject b = e.getAsJsonObject();
			if (b.getAsJsonArray("types").toString().contains("\"" + type + "\"")) {
				names.add(s(b, "name"));
				pages.add(s(b, "detailPath"));
				logins.add(s(b, "loginReq"));
				titles.add(s(b, "title"));
			}
		}
		JsonObject o = ok();
		o.addProperty("bannerImagePath", s(ads, "bannerImagePath"));
		o.addProperty("bannerNames", String.join(",", names));
		o.addProperty("detailPath", String.join(",", pages));
		o.addProperty("loginReq", String.join(",", logins));
		o.addProperty("title", String.join(",", titles));
		return o;
	}

	private Object newsPage(BackendServer.Req r, String kind) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject n : news) {
			if (s(n, "kind").equals(kind)) {
				list.add(n);
			}
		}
		return BackendServer.page(list, r, true, n -> {
			JsonObject row = new JsonObject();
			for (String key : new String[] {"id", "title", "source", "pubTime", "summary"}) {
				row.addProperty(key, s(n, key));
			}
			return row;
		});
	}

	/** The latest published table of paper or electronic reference prices. */
	private Object tendency(String kind) {
		JsonObject latest = null;
		for (JsonElement e : prices.getAsJsonArray(kind)) {
			JsonObject t = e.getAsJsonObject();
			if (s(t, "pubDate").compareTo(BackendServer.today()) <= 0 && (latest == null || s(t, "pubDate").compareTo(s(latest, "pubDate")) > 0)) {
				latest = t;
			}
		}
		JsonObject o = ok(latest == null ? new JsonArray() : latest.getAsJsonArray("rows").deepCopy());
		o.addProperty("pubDate", latest == null ? "" : s(latest, "pubDate"));
		return o;
	}

	/** SHIBOR of one day, each tenor with its change in BP against the previous published day. */
	private Object shibor(BackendServer.Req r) {
		String day = r.p("pubDate").isEmpty() ? LocalDate.now().minusDays(1).format(BackendServer.DAY) : r.p("pubDate");
		JsonObject current = null, previous = null;
		for (JsonElement e : prices.getAsJsonArray("shibor")) {
			JsonObject d = e.getAsJsonObject();
			int cmp = s(d, "pubDate").compareTo(day);
			if (cmp == 0) {
				current = d;
			} else if (cmp < 0 && (previous == null || s(d, "pubDate").compareTo(s(previous, "pubDate")) > 0)) {
				previous = d;
			}
		}
		JsonArray data = new JsonArray();
		if (current != null) {
			JsonArray tenors = prices.getAsJsonArray("shiborTenors");
			for (int i = 0; i < tenors.size(); i++) {
				BigDecimal rate = current.getAsJsonArray("rates").get(i).getAsBigDecimal();
				BigDecimal before = previous == null ? rate : previous.getAsJsonArray("rates").get(i).getAsBigDecimal();
				BigDecimal bp = rate.subtract(before).movePointRight(2).setScale(2, java.math.RoundingMode.HALF_UP);
				JsonObject row = new JsonObject();
				row.addProperty("limitDay", tenors.get(i).getAsString());
				row.addProperty("rate", rate.toPlainString());
				row.addProperty("bp", bp.toPlainString());
				row.addProperty("arrow", bp.signum() > 0 ? 1 : 0);
				data.add(row);
			}
		}
		return ok(data);
	}

	private Object repo(BackendServer.Req r) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : prices.getAsJsonArray("repo")) {
			list.add(e.getAsJsonObject());
		}
		list.sort(Comparator.comparing((JsonObject x) -> s(x, "pubTime")).reversed().thenComparing(x -> s(x, "bankName")));
		return BackendServer.page(list, r, true, JsonObject::deepCopy);
	}

	/** Twelve months of one year (this year up to the latest), each day with weekday, holiday and days to the next working day. */
	private Object calendarYear(BackendServer.Req r) {
		int now = LocalDate.now().getYear();
		int year = r.i("year", now);
		JsonArray months = new JsonArray();
		if (year >= now && year <= now + CALENDAR_YEARS_AHEAD) {
			for (int m = 1; m <= 12; m++) {
				JsonObject month = new JsonObject();
				month.addProperty("monthName", year + "年" + m + "月");
				month.addProperty("month", m);
				JsonArray days = new JsonArray();
				LocalDate first = LocalDate.of(year, m, 1);
				for (LocalDate d = first; d.getMonthValue() == m; d = d.plusDays(1)) {
					JsonObject day = new JsonObject();
					day.addProperty("day", d.getDayOfMonth());
					day.addProperty("week", d.getDayOfWeek().getValue() % 7 + 1);
					int plus = 0;
					while (!isWorkingDay(d.plusDays(plus))) {
						plus++;
					}
					day.addProperty("plusdays", String.valueOf(plus));
					String holiday = holidays.getOrDefault(d, "");
					day.addProperty("holidayName", holiday);
					day.addProperty("holidayFirst", !holiday.isEmpty() && !holiday.equals(holidays.get(d.minusDays(1))) ? 1 : 0);
					days.add(day);
				}
				month.add("days", days);
				months.add(month);
			}
		}
		return ok(months);
	}

	boolean isWorkingDay(LocalDate d) {
		return d.getDayOfWeek().getValue() < 6 && !holidays.containsKey(d);
	}

	/** Name of a city code of the city list, or the code itself. */
	String cityName(String code) {
		for (JsonElement e : cities.getAsJsonArray("list")) {
			if (s(e.getAsJsonObject(), "code").equals(code)) {
				return s(e.getAsJsonObject(), "name");
			}
		}
		return code;
	}

	/** Static files and pages (a news article is page/news_detail.html?id=N), or null when the path names none. */
	BackendServer.Reply file(String path, String query) throws IOException {
		if (path.equals("policy")) {
			path = "page/policy.html";
		}
		if (path.equals("page/news_detail.html")) {
			Matcher m = NEWS_ID.matcher(query == null ? "" : query);
			String id = m.find() ? m.group(1) : "";
			for (JsonObject n : news) {
				if (s(n, "id").equals(id)) {
					return newsDetail(n);
				}
			}
			return BackendServer.Reply.text(404, "no such news item");
		}
		if (!path.matches("(img|page)/[A-Za-z0-9_.-]+|app/[A-Za-z0-9_.-]+\\.apk") || path.contains("..")) {
			return null;
		}
		try (InputStream in = Content.class.getResourceAsStream("/backend/data/" + path)) {
			if (in == null) {
				return BackendServer.Reply.text(404, "not found: /" + path);
			}
			String type = path.endsWith(".png") ? "image/png"
				: path.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/html; charset=UTF-8";
			return new BackendServer.Reply(200, type, in.readAllBytes());
		}
	}

	private static BackendServer.Reply newsDetail(JsonObject n) {
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
			+ "<title>" + esc(s(n, "title")) + "</title></head>\n<body>\n<h3>" + esc(s(n, "title")) + "</h3>\n<p><small>"
			+ esc(s(n, "source")) + " " + esc(s(n, "pubTime")) + "</small></p>\n<p>" + esc(s(n, "content")) + "</p>\n</body></html>\n";
		return new BackendServer.Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static LocalDate parseDay(String text) {
		String digits = text.replace("-", "").trim();
		try {
			return LocalDate.parse(digits, DateTimeFormatter.BASIC_ISO_DATE);
		} catch (DateTimeException e) {
			return null;
		}
	}
}
