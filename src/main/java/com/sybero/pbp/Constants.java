/*
 * Gathers shared literals in one interface, so every field is implicitly public, static and final,
 * and any class that implements it can use the names unqualified. Most members are camel-case
 * strings, while the rest are int codes, length and size limits, and display texts such as "--"
 * and "N/A". Java copies compile-time constants like these into each class that reads them, so
 * changing a value here means recompiling those classes too. A constant's name often differs from
 * its string, and several names share one string, so code that matches raw text must use the
 * string itself.
 */
package com.sybero.pbp;

public interface Constants {
	/**
	 * A bare int among the string members; nothing here ties 18 to the identity codes or the
	 * centre codes, so it must not be assumed to share a range with either.
	 */
	public static final int ACCOUNT_LOGIN_OTHER_PLACE = 18;
	public static final String ACCP_BANK = "acceptingBank";
	public static final String ACCP_TYPE = "acceptType";
	public static final String ACTIVITY_TITLE = "activityTitle";
	public static final String ACTIVITY_URL = "activityURL";
	public static final String ADJUST_DAYS = "adjustDays";
	public static final String AGENCY_FLAG = "agencyFlag";
	public static final String AMOUNT = "amount";
	/**
	 * The string is "fileName", not "apkName"; data read by hand has to be matched on the string,
	 * not on the constant's name.
	 */
	public static final String APK_NAME = "fileName";
	/**
	 * The string is "applyPost", so the role is stored under a post key rather than a role key.
	 */
	public static final String APPLICANT_ROLE = "applyPost";
	public static final String APPLICANT_USER_NAME = "applyUserName";
	public static final String APP_VER_CODE = "versionCode";
	public static final String APP_VER_NAME = "versionName";
	public static final String AREAID = "areaId";
	public static final String AREANAME = "areaName";
	public static final String ASSETSIZE = "assetSize";
	/**
	 * Last of the six _CENTER codes, which run BILL 1, BOND 2, FUND 3, CDS 4, CFT 5, ASSETS 6 with
	 * no gaps or repeats; a new one should take a fresh value, since Java rejects two equal case
	 * labels in one switch.
	 */
	public static final int ASSETS_CENTER = 6;
	public static final String BACK_FILES = "backFiles";
	public static final String BADRATE = "badRate";
	public static final String BANK_NAME = "bankName";
	public static final String BANK_ORG_ADDRESS = "bankOrgAddress";
	public static final String BANK_ORG_NAME = "bankOrgName";
	public static final String BANK_ORG_NO = "bankOrgNumber";
	public static final String BANK_ORG_PHONE = "bankOrgPhone";
	public static final String BANK_POINTS = "bankPoint";
	public static final String BATCH_ID = "batchId";
	/**
	 * BILLSTATUS holds "status", the same string as STATUSBILL, not "billStatus" (that is
	 * BILL_STATUS). The bill search filter key "billSearchStatus" is BILL_SEARCH_STATUS.
	 */
	public static final String BILLSTATUS = "status";
	public static final String BILL_AMT = "billAmt";
	public static final int BILL_CENTER = 1;
	public static final String BILL_MEDIA = "billMedia";
	public static final String BILL_NO = "billNo";
	public static final String BILL_SIZE = "billSize";
	public static final String BILL_STATUS = "billStatus";
	public static final String BILL_TYPE = "billType";
	public static final String BONDCODE = "bondCode";
	/**
	 * BONDKEY and BOND_KEY both hold "bondKey", so either name reaches the same entry; changing
	 * only one of the two strings would split them.
	 */
	public static final String BONDKEY = "bondKey";
	public static final int BOND_CENTER = 2;
	public static final String BOND_KEY = "bondKey";
	public static final String BOND_TYPE = "bondType";
	public static final String BUSINESS_TYPE = "businessType";
	public static final String BUY_SELL = "but_sell";
	public static final String CACHE = "cache";
	public static final String CALC_TYPE = "calcType";
	public static final String CALENDAR_DATA = "";
	public static final String CALENDAR_VERSION = "yearVersion";
	public static final String CALPRICE = "calPrice";
	public static final String CALQUANTITY = "calQuantity";
	public static final String CALVOL = "calVol";
	public static final String CANCELREASON = "cancelReason";
	public static final String CAN_SIGN = "canSign";
	/**
	 * Equal to MIN_PSWD_LENGTH but kept separate, so changing the password minimum leaves the
	 * captcha length at 6.
	 */
	public static final int CAPTCHA_LENGTH = 6;
	public static final String CATEGORY = "category";
	public static final int CDS_CENTER = 4;
	public static final int CFT_CENTER = 5;
	public static final String CHILDREN = "children";
	public static final String CITY_CODES = "cityInfor";
	/**
	 * The string is the short "cid", unlike the camel-case keys around it.
	 */
	public static final String CITY_ID = "cid";
	public static final String CODE = "code";
	/**
	 * The string is "remark", not "comment".
	 */
	public static final String COMMENT = "remark";
	public static final String COMPANY_POINTS = "companyPoint";
	public static final String CONTACT_NAME = "contactName";
	public static final String CONTENT = "content";
	public static final String CREATE_TIME = "createTime";
	public static final String CURRENCY = "currency";
	public static final String DA = "da";
	public static final String DANGER = "danger";
	public static final String DATA = "data";
	public static final String DAY = "day";
	public static final String DAYS = "days";
	public static final String DEAD_LINE = "deadline";
	public static final String DEAL_AMT = "dealAmount";
	public static final String DEAL_DATE = "dealDate";
	public static final String DEAL_MODE = "tradeMode";
	public static final String DECLARE_TYPE = "declareType";
	/**
	 * A display text, not a key; NA further down holds the other fallback text, "N/A".
	 */
	public static final String DEFAULT_EMPTAY = "--";
	public static final String DEPOSITTYPE = "depositType";
	public static final String DESCRIPTION = "desc";
	public static final String DETAILED_ADDRESS = "detailAddress";
	public static final String DEVICE_TOKEN = "deviceToken";
	public static final String DIRECTION = "direction";
	/**
	 * The DISCNT_ names map to strings with other stems: "declareAmount", "declareAreaName",
	 * "dealDateFrom", "dealDateTo", "cityCode", "cityName" and "declareBankType", so a search by
	 * the discount stem will not find them in raw data.
	 */
	public static final String DISCNT_AMT = "declareAmount";
	public static final String DISCNT_AREANAME = "declareAreaName";
	public static final String DISCNT_DATE = "discountDate";
	public static final String DISCNT_DATE_FROM = "dealDateFrom";
	public static final String DISCNT_DATE_TO = "dealDateTo";
	public static final String DISCNT_PLACE = "discountPlace";
	public static final String DISCNT_PLACE_CODE = "cityCode";
	public static final String DISCNT_PLACE_NAME = "cityName";
	public static final String DISCNT_TIME = "declareTime";
	public static final String DISCNT_TYPE = "discountType";
	public static final String DISCNT_TYPE_SEARCH = "declareBankType";
	public static final String ENC_RANDOM = "encryptRandom";
	public static final String END = "end";
	public static final String ENTERPRISE_NAME = "enterpriseName";
	public static final String EXPAND = "expand";
	public static final String EXPIRE_DATE = "expireDate";
	/**
	 * Each F constant holds its own name as its string. There are 34 of them, from F1 to F50 with
	 * gaps (no F20, F27 to F29, F31 to F34, F39 to F44, F48 or F49). They are listed in string
	 * order, so F10 to F19 come before F2.
	 */
	public static final String F1 = "F1";
	public static final String F10 = "F10";
	public static final String F11 = "F11";
	public static final String F12 = "F12";
	public static final String F13 = "F13";
	public static final String F14 = "F14";
	public static final String F15 = "F15";
	public static final String F16 = "F16";
	public static final String F17 = "F17";
	public static final String F18 = "F18";
	public static final String F19 = "F19";
	public static final String F2 = "F2";
	public static final String F21 = "F21";
	public static final String F22 = "F22";
	public static final String F23 = "F23";
	public static final String F24 = "F24";
	public static final String F25 = "F25";
	public static final String F26 = "F26";
	public static final String F3 = "F3";
	public static final String F30 = "F30";
	public static final String F35 = "F35";
	public static final String F36 = "F36";
	public static final String F37 = "F37";
	public static final String F38 = "F38";
	public static final String F4 = "F4";
	public static final String F45 = "F45";
	public static final String F46 = "F46";
	public static final String F47 = "F47";
	public static final String F5 = "F5";
	public static final String F50 = "F50";
	public static final String F6 = "F6";
	public static final String F7 = "F7";
	public static final String F8 = "F8";
	public static final String F9 = "F9";
	/**
	 * The string is "deleteReason", not a failure key.
	 */
	public static final String FAILED_REASON = "deleteReason";
	/**
	 * Holds the text "false", not a boolean; Boolean.parseBoolean turns it into false.
	 */
	public static final String FALSE = "false";
	public static final String FILES = "files";
	public static final String FIX_PHONE_1 = "applyFixPhone1";
	public static final String FIX_PHONE_2 = "applyFixPhone2";
	public static final String FIX_PHONE_3 = "applyFixPhone3";
	public static final String FOCUSED = "focused";
	public static final String FORCE_UPDATE = "force";
	public static final String FREQUENCY = "frequency";
	public static final String FRONT_FILES = "frontFiles";
	public static final String FULL_NAME = "fullname";
	public static final String FUNDTYPE = "fundType";
	public static final int FUND_CENTER = 3;
	/**
	 * FUNDTYPE and FUND_TYPE both hold "fundType", so either name reaches the same entry.
	 */
	public static final String FUND_TYPE = "fundType";
	public static final String GRADE = "grade";
	public static final String GRADUATING = "graduating";
	public static final String GROUP = "group";
	public static final String GROUP_ID = "groupId";
	public static final String GROUP_NAME = "groupName";
	public static final String HAS_MORE = "hasMore";
	public static final String HEAD_LINES = "headlines";
	public static final String HOLIDAY_DAY = "holidayFirst";
	public static final String HOLIDAY_NAME = "holidayName";
	public static final String ID = "id";
	/**
	 * Identity codes for the "accountStatus" entry named by IDENTITY_VALIDATION_STATUS: -2 failed,
	 * -1 to validate, 0 validating, 1 validated. Only 1 is positive, so a test of value > 0 picks
	 * out the validated state alone.
	 */
	public static final int IDENTITY_TO_VALIDATE = -1;
	public static final int IDENTITY_VALIDATED = 1;
	public static final int IDENTITY_VALIDATE_FAILED = -2;
	public static final int IDENTITY_VALIDATING = 0;
	public static final String IDENTITY_VALIDATION_STATUS = "accountStatus";
	public static final String ID_NO = "idNo";
	public static final String IMAGE_TYPE = "imageType";
	public static final String IMAGE_URL = "imgUrl";
	public static final String IMG_LIST = "imgs";
	public static final String IMG_PATH = "img_path";
	public static final String INITED = "inited";
	public static final String INTERESTTYPE = "interestType";
	public static final String INTEREST_DAYS = "interestDays";
	/**
	 * The string is "recommendCode", not "inviteCode".
	 */
	public static final String INVITE_CODE = "recommendCode";
	public static final String ISFIRSTUSE = "isFirstUse";
	public static final String ISRIGHT = "isRight";
	public static final String ISSUETYPE = "issueType";
	public static final String ISSUE_TIME = "issueTime";
	public static final String IS_CITY = "isCity";
	public static final String IS_FREE3 = "isFree3";
	public static final String IS_GUARANTEE = "isGuarantee";
	public static final String IS_PAPER = "isPaper";
	public static final String IS_PLEDGE = "isPledge";
	public static final String IS_SIGN = "isSign";
	public static final String IS_STATE = "isState";
	public static final String ITEMS = "items";
	public static final String KEY = "key";
	/**
	 * Stored under "last4", and LAST_CITY under "currCity"; neither string repeats its constant's
	 * name.
	 */
	public static final String LAST_4_DISCNT_CITIES = "last4";
	public static final String LAST_CITY = "currCity";
	public static final String LAST_LOGIN_TIME = "lastLoginTime";
	public static final String LATITUDE = "lat";
	public static final String LAYOUT = "layout";
	public static final String LEVEL = "level";
	/**
	 * The string is "billDays", which is separate from LIMIT_DAY's "limitDay".
	 */
	public static final String LIMIT = "billDays";
	public static final String LIMIT_DAY = "limitDay";
	public static final String LIMIT_END = "limitEnd";
	public static final String LIMIT_START = "limitStart";
	public static final String LOCATION = "location";
	public static final String LONGITUDE = "lng";
	public static final String MAC = "mac";
	public static final String MARKET = "market";
	/**
	 * Evaluates to 5,242,880 (5 times 2 to the 20th). The shift runs in int and is widened to long
	 * only afterwards, which holds here because the result is far below Integer.MAX_VALUE. A
	 * multiplier above 2047 would overflow before the cast, since 2048 << 20 is 2 to the 31st.
	 */
	public static final long MAX_FILE_SIZE = ((long) (5 << 20));
	public static final String MAX_PICS = "max_pics";
	/**
	 * With MIN_PSWD_LENGTH at 6, the allowed span is 6 to 16 if both bounds are inclusive; keeping
	 * MIN below MAX keeps that span non-empty.
	 */
	public static final int MAX_PSWD_LENGTH = 16;
	public static final int MAX_WAIT_TIME = 120;
	public static final String MEMO = "memo";
	public static final String MENU = "menu";
	public static final String METHODTYPE = "methodType";
	/**
	 * METHODTYPE and METHOD_TYPE both hold "methodType", so either name reaches the same entry.
	 */
	public static final String METHOD_TYPE = "methodType";
	/**
	 * The string is "_id" with a leading underscore, distinct from ID's "id".
	 */
	public static final String MID = "_id";
	public static final int MIN_PSWD_LENGTH = 6;
	public static final String MIN_SUPPORT_VERSION = "minSupportedVersion";
	public static final String MIPush_ACCOUNT = "MIAccount";
	public static final String MOBILE = "mobile";
	public static final String MODE = "mode";
	public static final String MONTH = "month";
	public static final String MONTH_NAME = "monthName";
	/**
	 * The string is "pushMessageCount", which is a different entry from USER_MSG_COUNT's
	 * "userMsgCount".
	 */
	public static final String MSG_NUM = "pushMessageCount";
	public static final String NA = "N/A";
	public static final String NAME = "name";
	public static final String NEWS_TYPE = "newsType";
	public static final String NEXT_WORKING_DAY = "nextWorkingDay";
	/**
	 * The string is "attention", not "note".
	 */
	public static final String NOTE = "attention";
	public static final String OPP = "opp";
	public static final String OPPTYPE = "oppType";
	public static final String OP_TYPE = "opType";
	public static final String ORDER = "order";
	public static final String ORDER_BY = "orderBy";
	public static final String ORGNAME = "orgName";
	/**
	 * Singular name, plural string "orgIds".
	 */
	public static final String ORG_ID = "orgIds";
	/**
	 * The owner constants map to "finance" strings, "financeTelphone" here and "financeUserName"
	 * below, while the OWNER_PHONE ones keep the owner stem.
	 */
	public static final String OWNER_MOBILE = "financeTelphone";
	public static final String OWNER_PHONE_1 = "ownerPhone1";
	public static final String OWNER_PHONE_2 = "ownerPhone2";
	public static final String OWNER_PHONE_3 = "ownerPhone3";
	public static final String OWNER_USER_NAME = "financeUserName";
	/**
	 * The string is "pageIndex", not "pageNo".
	 */
	public static final String PAGE_NO = "pageIndex";
	public static final String PAGE_SIZE = "pageSize";
	public static final String PARAMS = "params";
	public static final String PASSWORD = "password";
	public static final String PATH = "path";
	/**
	 * The string is "tradeType", and DEAL_MODE above holds "tradeMode"; the two differ only in
	 * their last word.
	 */
	public static final String PAY_METHOD = "tradeType";
	public static final String PHONE_NO = "phoneNumber";
	/**
	 * A digit count for phone input, kept apart from PHONE_NO, which is the key "phoneNumber".
	 */
	public static final int PHONE_NO_LENGTH = 11;
	public static final String PKG_NAME = "pkgName";
	/**
	 * PLEDGE and the lower-case pledge at the end both hold "pledge".
	 */
	public static final String PLEDGE = "pledge";
	public static final String PLUS_DAY = "plusdays";
	public static final String POSITION = "position";
	public static final String POST_NUM = "postNum";
	public static final String PRICE = "price";
	public static final String PRICE_UNIT = "priceUnit";
	public static final String PRODUCTTYPE = "productType";
	public static final String PYIN = "pinyin";
	public static final String QPIN = "quanpin";
	public static final String QUANTITY = "quantity";
	public static final String RASIE_METHOD = "raiseMethod";
	public static final String RATE = "rate";
	public static final String RATE_SYMBOL = "rateSymbol";
	public static final String RATE_TYPE = "rateType";
	public static final String RATING = "rating";
	/**
	 * The string is "userRealName", not "realName".
	 */
	public static final String REAL_NAME = "userRealName";
	public static final String REGISTER_CITY_CODE = "bankRegisterCity";
	public static final String REGISTER_ID = "regId";
	public static final String RESPONSE_CODE = "responseCode";
	public static final String RIGHT = "right";
	public static final String SELECTED = "selected";
	public static final String SHOW = "show";
	public static final String SIGN_POINTS = "signPoint";
	public static final String SOURCE = "source";
	public static final String START = "start";
	public static final String START_DATE = "startDate";
	/**
	 * Declared out of the name order used elsewhere, so a scan of the BILL_ names will not turn it
	 * up.
	 */
	public static final String BILL_SEARCH_STATUS = "billSearchStatus";
	public static final String STATUSBILL = "status";
	public static final String SUCCESS = "success";
	public static final String SUM = "sum";
	public static final String SUMMARY = "summary";
	public static final String SUPERVISERATE = "superviseRate";
	public static final String TIP = "tip";
	public static final String TITLE = "title";
	public static final String TODAY = "today";
	public static final String TOKEN = "token";
	public static final String TRADEDATE = "tradeDate";
	public static final String TRADESPEED = "tradeSpeed";
	public static final String TRADE_RATE = "tradeRate";
	public static final String TYPE = "type";
	public static final String URL = "url";
	public static final String USERCOUNT = "userCount";
	public static final String USER_ENTERPRISE_ID = "enterpriseId";
	public static final String USER_ID = "userId";
	public static final String USER_MSG_COUNT = "userMsgCount";
	public static final String USER_NAME = "userName";
	public static final String USER_PERFECT_TYPE = "perfectType";
	public static final String USER_SELECTED_CATE = "ucategory";
	public static final String VALUE = "value";
	public static final String VOL = "vol";
	public static final String WEEK = "week";
	public static final String YEAR = "year";
	/**
	 * The name starts in lower case, so it and pledge sort after every upper-case name; the string
	 * is "isFuture".
	 */
	public static final String iSFUTURE = "isFuture";
	public static final String pledge = "pledge";
}
