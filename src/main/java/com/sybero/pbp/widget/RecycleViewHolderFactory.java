/*
 * Creates RecyclerView row holders for the app's lists and fills them from JSON rows.
 * getViewHolder maps an integer view-type constant to a layout, inflates it into the parent and
 * wraps it in one holder subclass. Every holder extends AbstractRecyleViewHolder and is later
 * handed a JSONObject and its adapter position through updateData. The static helpers isFooterView
 * and isLastVisibleViewFooter decide where a load-more footer row sits, and returnEmtpy turns
 * blank server values into a placeholder. Several holders open a detail area based on an "expand"
 * field in the row's JSON and report taps through a nested OnExpandListener; others pass taps
 * straight to the hosting activity by casting their context.
 */
package com.sybero.pbp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.ui.activities.BondActivity;
import com.sybero.pbp.ui.activities.BondMainActivity;
import com.sybero.pbp.ui.activities.CapitalMainActivity;
import com.sybero.pbp.ui.activities.NewsDetailActivity;
import com.sybero.pbp.ui.activities.SearchDiscountActivity;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.UIUtils;
import com.sybero.pbp.widget.adapters.CalendarAdapter;
import com.sybero.pbp.widget.adapters.CalendarItemAdapter;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @Description: 产生RecyclerView中并对界面数据进行更新的基类
 */
public enum RecycleViewHolderFactory {
	/**
	 * getViewHolder is an instance method, so callers reach the factory through one of these
	 * constants; both constants run the same code and hold no state of their own.
	 */
	INSTANCE,
	RecycleViewHolderFactory;

	/**
	 * Log tag shared by every holder below; the nested static classes read it through the
	 * enclosing enum.
	 */
	private static final String TAG = LogUtils.makeLogTag(RecycleViewHolderFactory.class);
	
	/**
	 * 
	 * @Description: 页脚显示
	 */
	public static final int FOOTER_VIEWHOLDER = 0; 
	/**
	 * View-type codes handed to getViewHolder, one switch case per code. Codes must stay distinct:
	 * isLastVisibleViewFooter compares the adapter's view type against FOOTER_VIEWHOLDER, so
	 * reusing 0 elsewhere would make that row count as the footer.
	 */
	public static final int CALENDAR_VIEWHOLDER = 1;
	public static final int DEAL_RECORD_VIEWHOLDER = 2;
	public static final int NEWS_ITEM_VIEWHOLDER = 3;
	public static final int Shibor_ITEM_VIEWHOLDER = 4;
	public static final int REPO_ITEM_VIEWHOLDER = 5;
	public static final int NOTI_ITEM_VIEWHOLDER = 6;
	public static final int PRICE_ITEM_VIEWHOLDER = 7; //最新参考价item
	public static final int EMPTY_BACKGROUND_VIEWHOLDER = 8;//全部为空的背景
	public static final int BILL_RECORD_VIEWHOLDER = 9;//汇票列表
	public static final int BOND_CHECK_RECORD_VIEWHOLDER = 10;//请求债券行情的列表
	public static final int CAPITAL_RECORD_VIEWHOLDER = 11;//资金列表
	public static final int BOND_RECORD_VIEWHOLDER= 12;//债券
	public static final int BOND_REAL_LIST_VIEWHOLDER= 13; //债券三列表
	public static final int CAPITAL_LIST_VIEWHOLDER = 14; //资金三列表
	public static final int DEPOSIT_LIST_VIEWHOLDER = 15; //存单三列表
	public static final int FINANCES_LIST_VIEWHOLDER = 16; //理财三列表
	public static final int EMPTY_BACKGROUND_VIEWHOLDER_W = 17;//无数据的背景
	public static final int FINANCES_RECORD_VIEWHOLDER = 18;//理财列表
	public static final int DEPOSIT_RECORD_VIEWHOLDER = 19;//存单列表
	public static final int SEARCH_DISCOUNT_VIEWHOLDER = 20;//票据贴现查询证券列表
	
	/**
	 * Page size used by isFooterView: a list shorter than this is treated as the final page, so no
	 * footer is offered even when the caller reports that a next page exists.
	 */
	public static final int MAX_ITEM_PER_PAGE = 10;
	
	/**
	 * Same as the three-argument form with height 0.
	 */
	public AbstractRecyleViewHolder getViewHolder(ViewGroup parent, int viewType) {
		return getViewHolder(parent, viewType, 0);
	}

	/**
	 * Returns a fresh holder for viewType, or null from the default branch when the code matches
	 * no constant. The parent's context is given both to the inflater and to each holder, so
	 * holders that cast it to an activity depend on which activity owns the list.
	 */
	public AbstractRecyleViewHolder getViewHolder(ViewGroup parent, int viewType, int height) {
		AbstractRecyleViewHolder ret = null;
		// Because this is the constant false, every branch below inflates its layout; the guards
		// never skip inflation.
		final boolean layoutModify = false;
		View v = null;
		
		switch (viewType) {
		case FOOTER_VIEWHOLDER:
			if (!layoutModify) {
				// attachToRoot is false because RecyclerView attaches the row itself; the parent
				// is still passed so the layout's root gets layout params suited to it.
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer, parent, false);
			}
			ret = new FooterViewHolder<Object>(v);
			break;
		case CALENDAR_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_calendar, parent, false);
			}
			ret = new CalendarViewHolder(parent.getContext(), v);
			break;
		case DEAL_RECORD_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_deal_record, parent, false);
			}
			ret = new DealRecordViewHolder(parent.getContext(), v);
			break;
		// BillRecordViewHolder and EmptyBgViewHolder are inner, non-static classes, which is why
		// they can only be created here from an instance of the enum.
		case BILL_RECORD_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_record_item, parent, false);
			}
			ret = new BillRecordViewHolder(parent.getContext(),v);
			break;
		case BOND_CHECK_RECORD_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bond_record_item, parent, false);
			}
			ret = new BondViewHolder(parent.getContext(),v);
			break;
		case CAPITAL_RECORD_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.capital_record_item, parent, false);
			}
			ret = new CapitalRecordViewHolder(parent.getContext(),v);
			break;
		case BOND_RECORD_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_bond_record_item, parent, false);
			}
			ret = new BondRecordViewHolder(parent.getContext(),v);
			break;
		case NEWS_ITEM_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news, parent, false);
			}
			ret = new NewsItemViewHolder(parent.getContext(), v);
			break;
		case Shibor_ITEM_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_shibor, parent, false);
			}
			ret = new ShiborItemViewHolder(parent.getContext(), v);
			break;
		case REPO_ITEM_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_repo_price, parent, false);
			}
			ret = new RepoItemViewHolder(parent.getContext(), v);
			break;
		case NOTI_ITEM_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notification, parent, false);
			}
			ret = new NotiItemViewHolder(parent.getContext(), v);
			break;
		case PRICE_ITEM_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_price, parent, false);
			}
			ret = new PriceItemViewHolder(parent.getContext(), v);
			break;
		case EMPTY_BACKGROUND_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_record_item_blank, parent, false);
			}
			ret = new EmptyBgViewHolder(parent.getContext(), v);
			break;
		case CAPITAL_LIST_VIEWHOLDER:
				if (!layoutModify) {
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_capital_item, parent, false);
				}
				ret = new CapitalListViewHolder(parent.getContext(), v);
				break;
		case DEPOSIT_LIST_VIEWHOLDER:
				if (!layoutModify) {
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_deposit, parent, false);
				}
				ret = new DepositBaseViewHolder(parent.getContext(), v);
				break;
		case FINANCES_LIST_VIEWHOLDER:
				if (!layoutModify) {
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_finances, parent, false);
				}
				ret = new FinancesBaseViewHolder(parent.getContext(), v);
				break;
		case BOND_REAL_LIST_VIEWHOLDER:
				if (!layoutModify) {
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bond_detail, parent, false);
				}
				ret = new BondRealListViewHolder(parent.getContext(), v);
				break;
		case EMPTY_BACKGROUND_VIEWHOLDER_W:
				if (!layoutModify) {
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_data, parent, false);
				}
				ret = new NoDataViewHolder(parent.getContext(), v);
				break;
		case DEPOSIT_RECORD_VIEWHOLDER:
				if (!layoutModify) {
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_deposit_record_item, parent, false);
				}
				ret = new DepositViewHolder(parent.getContext(), v);
				break;
		case FINANCES_RECORD_VIEWHOLDER:
				if (!layoutModify) {
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_finances_record_item, parent, false);
				}
				ret = new FinancesViewHolder(parent.getContext(), v);
				break;
		case SEARCH_DISCOUNT_VIEWHOLDER:
			if (!layoutModify) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_discount_item, parent, false);
			}
			ret = new SearchDiscountViewHolder(parent.getContext(), v);
			break;
		// Unknown codes fall through with ret still null.
		default:
			break;
		}
		return ret;
	}
	
	/**
	 *是否显示加载更多
	 */
	public static boolean isFooterView(boolean nextPageExistsable,int post,JSONArray list) {
		
		// True only for the slot just past the last item of a full page while another page exists.
		// Example: 10 items and nextPageExistsable true gives true at post 10 and false at post 9;
		// with 7 items it is false at every position.
		int actualSize = list.length();
		return (nextPageExistsable && actualSize >= MAX_ITEM_PER_PAGE && post == actualSize);
	}
	
	public static boolean isLastVisibleViewFooter(RecyclerView listView) {
		// The cast requires the list to use a LinearLayoutManager (or a subclass such as
		// GridLayoutManager); any other manager throws ClassCastException.
		LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
		return listView.getAdapter().getItemViewType(layoutManager.findLastVisibleItemPosition()) == FOOTER_VIEWHOLDER;
	}

	/**
	 * Base for all holders here: the adapter creates one through getViewHolder and then calls
	 * updateData with the row data and position for each bind.
	 */
	public static abstract class AbstractRecyleViewHolder<T> extends RecyclerView.ViewHolder {

		public AbstractRecyleViewHolder(View itemView) {
			super(itemView);
		}

		public abstract void updateData(T t,int post);
		
	}
	
	public static class FooterViewHolder<T> extends AbstractRecyleViewHolder<T> {

		public FooterViewHolder(View itemView) {
			super(itemView);
			// The "footer" tag lets code that looks up views by tag find the footer row.
			itemView.setTag("footer");
		}

		/**
		 * The footer shows static content, so binding does nothing.
		 */
		@Override
		public void updateData(T t,int post) {
		}
	}
	
	/**
	 * Shows one month: a title and a GridView of days backed by a CalendarItemAdapter. It also
	 * listens for day selection so a month that is not the selected one clears its own check.
	 */
	public static class CalendarViewHolder extends AbstractRecyleViewHolder<JSONObject> implements CalendarAdapter.OnCalendarItemSelectedListener {
		private Context mContext;
		private TextView mDate;
		private GridView mGrid;
		/**
		 * month and position are the identity used by equals and hashCode; year is only passed to
		 * the grid adapter.
		 */
		private int month;
		private int year;
		private int position;
		/**
		 * Not read or written in the shown code.
		 */
		private boolean gridViewResized;
		
		public CalendarViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			mDate = (TextView) itemView.findViewById(R.id.date);
			mGrid = (GridView) itemView.findViewById(R.id.grid);
		}

		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGE(TAG, "Empty content for calendar!");
				return;
			}
			
			// Kept for equals and hashCode, so two holders showing the same month at the same
			// position compare equal.
			position = post;
			mDate.setText(content.optString("monthName"));
			// month falls back to -1 when the key is missing, and onSelected then treats every
			// real month as different.
			month = content.optInt("month", -1);
			// monthName must begin with a four-digit year: a shorter string makes substring throw,
			// and non-digits make parseInt throw NumberFormatException. With the default "" the
			// substring call throws.
			year = Integer.parseInt(content.optString("monthName", "").substring(0, 4));
			// A new adapter is built on every bind, so grid contents and any checked day from the
			// previous binding of this recycled holder are replaced.
			CalendarItemAdapter adapter = new CalendarItemAdapter(content.optJSONArray("days"), month, year);
			mGrid.setAdapter(adapter);
			// Single choice lets one day per grid stay checked; onSelected clears it when another
			// month is picked.
			mGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		}

		public GridView getmGrid() {
			return mGrid;
		}
		
		public int getMonth() {
			return month;
		}
		
		/**
		 * Called with the month in which a day was chosen. When it is another month, this grid's
		 * checked position is unchecked, so at most the selected month keeps a visible choice; the
		 * matching month is left as it is.
		 */
		@Override
		public void onSelected(int month) {
			if (this.month != month) {
				mGrid.setItemChecked(mGrid.getCheckedItemPosition(), false);
			}
		}

		/**
		 * Equality uses month and position only; views, context and year are ignored.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CalendarViewHolder that = (CalendarViewHolder) o;

			if (month != that.month) return false;
			return position == that.position;

		}

		/**
		 * Combines the same two fields as equals. Example: month 3 at position 2 gives 31 * 3 + 2
		 * = 95.
		 */
		@Override
		public int hashCode() {
			int result = month;
			result = 31 * result + position;
			return result;
		}
	}
	
	/**
	 * Deal-record row with a collapsible detail area. Tapping the row opens or closes that area
	 * and keeps at most one open row in the list, and updateData restores the open state from the
	 * row's "expand" flag.
	 */
	public static class DealRecordViewHolder extends AbstractRecyleViewHolder<JSONObject> {
		private Context mContext;
		private TextView mRate;
		private TextView mAmt;
		private TextView mLimit;
		private TextView mCategory;
		private TextView mCategoryFlag;
		private TextView mNote;
		private View mDivider;
		private View mExpandDivider;
		private View mBottomExpandDivider;
		private View mExpand;
		private TextView mPayMethod;
		private TextView mPayMethodTitle;
		private TextView mDealDate;
		private TextView mDiscntTime;
		private TextView mNoteLabel;
		/**
		 * Optional; the click handler checks it for null before reporting an open or close.
		 */
		private OnExpandListener onExpandListener;

		public void setOnExpandListener(OnExpandListener onExpandListener) {
			this.onExpandListener = onExpandListener;
		}

		public DealRecordViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			mRate = (TextView) itemView.findViewById(R.id.rate);
			mAmt = (TextView) itemView.findViewById(R.id.amt);
			mLimit = (TextView) itemView.findViewById(R.id.limit);
			mCategory = (TextView) itemView.findViewById(R.id.category);
			mCategoryFlag = (TextView) itemView.findViewById(R.id.category_flag);
			mDivider = itemView.findViewById(R.id.divider);
			mExpandDivider = itemView.findViewById(R.id.expand_divider);
			mBottomExpandDivider = itemView.findViewById(R.id.expand_divider_bottom);
			mExpand = itemView.findViewById(R.id.expand);
			mPayMethod = (TextView) itemView.findViewById(R.id.pay_method);
			mPayMethodTitle = (TextView) itemView.findViewById(R.id.pay_method_title);
			mDealDate = (TextView) itemView.findViewById(R.id.deal_date);
			mDiscntTime = (TextView) itemView.findViewById(R.id.discnt_time);
			mNoteLabel = (TextView) itemView.findViewById(R.id.note_label);

			// The click handler works on the tapped view tree, not on this holder's cached fields,
			// so it acts on whichever row view received the tap.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View expandView = v.findViewById(R.id.expand);

					// Only VISIBLE and GONE are handled; if the area were INVISIBLE no branch
					// runs, but the listener below is still told the current state.
					switch (expandView.getVisibility()) {
						case View.VISIBLE:
							expandView.setVisibility(View.GONE);
							// Clearing the "expand" tag keeps a later lookup from finding a row
							// that is now closed.
							expandView.setTag(null);
							toggleDealRecordExpand(v, false);
							break;
						case View.GONE:
							// The expand view's grandparent is the container that holds all rows,
							// and the tag search below covers that whole tree.
							ViewGroup dealRecords = (ViewGroup) expandView.getParent().getParent();
							// The open row, if any, is the one tagged "expand"; closing it first
							// is what keeps only one row open.
							View lastExpandView = dealRecords.findViewWithTag("expand");
							if (null != lastExpandView) {
								lastExpandView.setTag(null);
								lastExpandView.setVisibility(View.GONE);
								// The expand view's parent is the row root that holds the divider
								// views toggleDealRecordExpand switches.
								toggleDealRecordExpand((ViewGroup) lastExpandView.getParent(), false);
							}
							expandView.setVisibility(View.VISIBLE);
							// Tagging marks this row as the open one for the next tap on any row.
							expandView.setTag("expand");
							toggleDealRecordExpand(v, true);
							break;
					}

					if (null != onExpandListener) {
						// The second argument is true when this tap left the row expanded. It is
						// read after the toggle, so it reflects the new state.
						onExpandListener.onExpand(getPosition(), expandView.getVisibility() == View.VISIBLE);
					}
				}
			});
		}

		/**
		 * Switches a row between open dividers (top and bottom shown, plain divider hidden) and
		 * closed (the reverse). A null parent is ignored; the three divider ids must exist under
		 * parent or findViewById returns null and setVisibility throws.
		 */
		public static void toggleDealRecordExpand(View parent, boolean visible) {
			if (null == parent) return;

			if (visible) {
				parent.findViewById(R.id.expand_divider).setVisibility(View.VISIBLE);
				parent.findViewById(R.id.expand_divider_bottom).setVisibility(View.VISIBLE);
				parent.findViewById(R.id.divider).setVisibility(View.GONE);
			} else {
				parent.findViewById(R.id.expand_divider).setVisibility(View.GONE);
				parent.findViewById(R.id.expand_divider_bottom).setVisibility(View.GONE);
				parent.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Receives the adapter position and whether the tapped row is now open.
		 */
		public interface OnExpandListener {
			void onExpand(int position, boolean expand);
		}

		/**
		 * A null row only logs and leaves the views as they were. Rate, amount and limit are set
		 * only when non-blank, so a blank value keeps the text from the row this holder last
		 * showed.
		 */
		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGD(TAG, "Empty content for deal record!");
			} else {
				String rateVal = content.optString("tradeRate");
				String amtVal = content.optString("declareAmount");
				String limitVal = content.optString("days");
				// isFree3 counts only when the field is exactly 1; a missing field defaults to 0.
				boolean isFree3 = (content.optInt("isFree3", 0) == 1);
				
				if (CommonUtils.isNotBlank(rateVal)) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(rateVal);
					// The rate digits get the large rate size. Example: rateVal "3.25" with
					// isFree3 becomes "3.25%(" + free3 label + ")", and the symbol span set below
					// covers everything from index 4 to the end.
					ssb.setSpan(new AbsoluteSizeSpan(MainApplication.getContext().getResources().getDimensionPixelSize(R.dimen.deal_record_rate_text_size)), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					ssb.append("%");
					if (isFree3) {
						ssb.append("(").append(mContext.getString(R.string.free3)).append(")");
					}
					// EXCLUSIVE_INCLUSIVE starts the suffix span after the digits and lets it grow
					// if more text is appended later.
					ssb.setSpan(new AbsoluteSizeSpan(MainApplication.getContext().getResources().getDimensionPixelSize(R.dimen.deal_record_symbol_text_size)), rateVal.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					mRate.setText(ssb);
				}
				
				// Amount is the number followed by the hundred_million unit string. Example: "1.5"
				// keeps default size and font colour on indexes 0 to 3, and the unit from index 3
				// gets the smallest size and symbol colour.
				if (CommonUtils.isNotBlank(amtVal)) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(amtVal);
					int totalLength = amtVal.length();
					ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.default_text_size)), 0, totalLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.deal_record_font_color)), 0, totalLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					ssb.append(mContext.getString(R.string.hundred_million));
					totalLength = ssb.length();
					int amtLength = amtVal.length();
					ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.smallest_text_size)), amtLength, totalLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.deal_record_symbol_color)), amtLength, totalLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					mAmt.setText(ssb);
				}
				
				// Same two-style layout as the amount, with the day unit after the number of days.
				if (CommonUtils.isNotBlank(limitVal)) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(limitVal);
					int totalLength = limitVal.length();
					ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.default_text_size)), 0, totalLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.deal_record_font_color)), 0, totalLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					ssb.append(mContext.getString(R.string.day));
					totalLength = ssb.length();
					int limitLength = limitVal.length();
					ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.smallest_text_size)), limitLength, totalLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.deal_record_symbol_color)), limitLength, totalLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					mLimit.setText(ssb);
				}
				
				// Two special acceptingBank values are shown as the national_stock label plus a
				// flag naming the value; any other value is shown as is and the flag is hidden.
				String category = content.optString("acceptingBank");
				if (mContext.getString(R.string.indorsement).equals(category)) {
					mCategoryFlag.setVisibility(View.VISIBLE);
					mCategory.setText(mContext.getString(R.string.national_stock));
					mCategoryFlag.setText(mContext.getString(R.string.indorsement_flag));
				} else if (mContext.getString(R.string.exchange_confirmed).equals(category)) {
					mCategoryFlag.setVisibility(View.VISIBLE);
					mCategory.setText(mContext.getString(R.string.national_stock));
					mCategoryFlag.setText(mContext.getString(R.string.exchange_confirmed_flag));
				} else {
					mCategory.setText(category);
					mCategoryFlag.setVisibility(View.GONE);
				}
				
				// Paper bills show a hall/place title with the declared area; every other medium
				// shows the payment-method title with tradeType.
				if (content.optString("billMedia").equals(mContext.getResources().getString(R.string.paper_type))) {
					mPayMethodTitle.setText(mContext.getResources().getString(R.string.hall_pay_place));
					mPayMethod.setText(content.optString("declareAreaName"));
				} else {
					mPayMethodTitle.setText(mContext.getResources().getString(R.string.pay_method_title));
					mPayMethod.setText(content.optString("tradeType"));
				}

				mDealDate.setText(content.optString("dealDate"));
				
				mDiscntTime.setText(content.optString("declareTime"));
				
				// optString yields "" for a missing key, so both missing and empty attention hide
				// the note.
				if (content.optString("attention").equals("")) {
					mNoteLabel.setVisibility(View.GONE);
				} else {
					mNoteLabel.setVisibility(View.VISIBLE);
					String note = mContext.getResources().getString(R.string.note);
					// Text is label, blank line, then attention. Example: a 3-character label and
					// "abc" give 8 characters, with the body range 3 to 8 in the mid size.
					SpannableStringBuilder ssb = new SpannableStringBuilder(note + "\n\n" + content.optString("attention"));
					ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.mid_text_size)), note.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.deal_record_symbol_color)), 0, note.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					// The end works out to the full length because the two newline characters
					// account for the + 2.
					ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.default_font_color)), note.length(), note.length() + content.optString("attention").length() + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					mNoteLabel.setText(ssb);
				}

				// Sets the same four views as toggleDealRecordExpand so a recycled row shows this
				// row's saved state, not the last tap on the view it reuses.
				if (content.optBoolean("expand")) {
					mExpand.setVisibility(View.VISIBLE);
					mDivider.setVisibility(View.GONE);
					mExpandDivider.setVisibility(View.VISIBLE);
					mBottomExpandDivider.setVisibility(View.VISIBLE);
				} else {
					mExpand.setVisibility(View.GONE);
					mDivider.setVisibility(View.VISIBLE);
					mExpandDivider.setVisibility(View.GONE);
					mBottomExpandDivider.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * News list row: shows title, source and publish time, and on tap opens NewsDetailActivity for
	 * the bound item.
	 */
	public static class NewsItemViewHolder extends AbstractRecyleViewHolder<JSONObject> {
		private Context mContext;
		private TextView mNewsTitle;
		private TextView mNewsSource;
		private TextView mCreateTime;
		private String id;
		private String desc;
		
		public NewsItemViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			mNewsTitle = (TextView) itemView.findViewById(R.id.news_title);
			mNewsSource = (TextView) itemView.findViewById(R.id.news_source);
			mCreateTime = (TextView) itemView.findViewById(R.id.create_time);

			// The listener reads id, title and desc when tapped, so it always uses whatever the
			// latest updateData stored.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, NewsDetailActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("title", mNewsTitle.getText());
					intent.putExtra("summary", desc);
					mContext.startActivity(intent);
				}
			});
		}

		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGD(TAG, "Empty content for news item!");
			} else {
				mNewsTitle.setText(content.optString("title"));
				mNewsSource.setText(content.optString("source"));
				mCreateTime.setText(content.optString("pubTime"));
				
				// Stored only for the click intent; they are not shown in the row.
				id = content.optString("id");
				desc = content.optString("summary");
			}
		}
	}
	
	/**
	 * Rate row showing a term, the rate and a basis-point change, coloured and arrowed by
	 * direction.
	 */
	public static class ShiborItemViewHolder extends AbstractRecyleViewHolder<JSONObject> {
		private Context mContext;
		private TextView mLimit;
		private TextView mShibor;
		private TextView mBp;
		private ImageView mFlag;
		
		public ShiborItemViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			mLimit = (TextView) itemView.findViewById(R.id.limit);
			mShibor = (TextView) itemView.findViewById(R.id.shibor);
			mBp = (TextView) itemView.findViewById(R.id.bp);
			mFlag = (ImageView) itemView.findViewById(R.id.flag);
		}

		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGD(TAG, "Empty content for news item!");
			} else {
				mLimit.setText(content.optString("limitDay"));
				mShibor.setText(content.optString("rate"));
				String bp_value = content.optString("bp");
				// Formats to exactly two decimals with DecimalFormat's default HALF_EVEN rounding.
				// Example: "1.5" becomes "1.50" and "-0.125" becomes "-0.12". A missing or
				// non-numeric bp makes new BigDecimal throw NumberFormatException.
				DecimalFormat format = new DecimalFormat("0.00");
				bp_value = format.format(new BigDecimal(bp_value));
				mBp.setText(bp_value);
				
				// arrow 1 means an increase; every other value, including a missing field, is
				// drawn as a decrease. The same colour tints the rate, the change and the arrow
				// icon.
				boolean isIncrease = content.optInt("arrow") == 1 ? true : false;
				int color = mContext.getResources().getColor(isIncrease ? R.color.increase_color : R.color.decrease_color);
				int arrowIcon = isIncrease ?  R.drawable.up : R.drawable.down;
				mBp.setTextColor(color);
				mShibor.setTextColor(color);
				mFlag.setImageResource(arrowIcon);
				mFlag.setColorFilter(color);
			}
		}
	}

	/**
	 * Repo-price row showing publish time, bank, term and rate with a small percent sign.
	 */
	public static class RepoItemViewHolder extends AbstractRecyleViewHolder<JSONObject> {
		private Context mContext;
		private TextView mLimit;
		private TextView mDate;
		private TextView mAgency;
		private TextView mRate;

		public RepoItemViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			mLimit = (TextView) itemView.findViewById(R.id.limit);
			mDate = (TextView) itemView.findViewById(R.id.date);
			mAgency = (TextView) itemView.findViewById(R.id.agency);
			mRate = (TextView) itemView.findViewById(R.id.rate);
		}

		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGD(TAG, "Empty content for news item!");
			} else {
				String date = content.optString("pubTime");
				// Strings longer than three characters lose their first two characters. Example: a
				// 10-character pubTime keeps its last 8; strings of three or fewer characters are
				// shown unchanged.
				if (date.length() > 3) {
					date = date.substring(2, date.length());
				}
				mDate.setText(date);
				mAgency.setText(content.optString("bankName"));
				mLimit.setText(content.optString("limitDay"));
				String rate = content.optString("rate");
				if (CommonUtils.isNotBlank(rate)) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(rate);
					ssb.append("%");
					// The span covers only the appended percent sign, the last character. Example:
					// "2.1%" styles index 3 to 4.
					ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.smallest_text_size)), ssb.length() - 1, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					mRate.setText(ssb);
				}
			}
		}
	}
	
	/**
	 * Notification row; the message colour shows whether it has been read.
	 */
	public static class NotiItemViewHolder extends AbstractRecyleViewHolder<JSONObject> {
		private Context mContext;
		private TextView mContent;
		private TextView mDate;
		
		public NotiItemViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			mContent = (TextView) itemView.findViewById(R.id.content);
			mDate = (TextView) itemView.findViewById(R.id.date);
		}

		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGD(TAG, "Empty content for news item!");
			} else {
				mContent.setText(content.optString("messageText"));
				mDate.setText(content.optString("messageTime"));
				// readFlag 1 draws the message in the muted symbol colour; 0 or missing uses the
				// normal font colour.
				boolean hasRead = (content.optInt("readFlag", 0) == 1);
				if (hasRead) {
					mContent.setTextColor(mContent.getResources().getColor(R.color.deal_record_symbol_color));
				} else {
					mContent.setTextColor(mContent.getResources().getColor(R.color.default_font_color));
				}
			}
		}
	}
	
	/**
	 * Reference-price row: bill type, optional term, acceptor type and two prices, each of which
	 * can carry an exemption flag.
	 */
	public static class PriceItemViewHolder extends AbstractRecyleViewHolder<JSONObject> {
		private Context mContext;
		private TextView mLimit;
		private TextView mBillType;
		private TextView mAccpType;
		private TextView mT0Price;
		private TextView mT1Price;
		
		public PriceItemViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			mLimit = (TextView) itemView.findViewById(R.id.limit);
			mBillType = (TextView) itemView.findViewById(R.id.bill_type);
			mAccpType = (TextView) itemView.findViewById(R.id.accp_type);
			mT0Price = (TextView) itemView.findViewById(R.id.t0_price);
			mT1Price = (TextView) itemView.findViewById(R.id.t1_price);
		}

		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGD(TAG, "Empty content for news item!");
			} else {
				mBillType.setText(content.optString("billType"));
				
				String limit = content.optString("limitDay");
				// A blank term hides the view instead of leaving an empty gap.
				if (CommonUtils.isNotBlank(limit)) {
					mLimit.setText(limit);
					mLimit.setVisibility(View.VISIBLE);
				} else {
					mLimit.setVisibility(View.GONE);
				}
				mAccpType.setText(content.optString("acceptType"));
				String t0Price = CommonUtils.floatChange(content.optString("speedPriceOne"));
				String t1Price = CommonUtils.floatChange(content.optString("speedPriceTwo"));
				// When speedExemptOne is 1 the price is prefixed by the free3 flag and a space.
				if (content.optInt("speedExemptOne", 0) == 1) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(mContext.getString(R.string.free3_flag));
					ssb.append(" ").append(t0Price);
					// The small size covers the flag and the space, that is everything before the
					// price. Example: a 2-character flag and price "2.8" give 6 characters, with
					// the span from 0 to 3.
					ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.smallest_text_size)), 0, ssb.length() - t0Price.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					mT0Price.setText(ssb);
				} else {
					mT0Price.setText(t0Price);
				}
				
				if (content.optInt("speedExemptTwo", 0) == 1) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(mContext.getString(R.string.free3_flag));
					ssb.append(" ").append(t1Price);
					ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.smallest_text_size)), 0, ssb.length() - t1Price.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					mT1Price.setText(ssb);
				} else {
					mT1Price.setText(t1Price);
				}
			}
		}
	}
	
	/**
	 * Fills the list area with an empty-state background whose height is the screen height minus
	 * the filter bar and action bar.
	 */
	public class EmptyBgViewHolder extends AbstractRecyleViewHolder<JSONObject> {
		RelativeLayout container;
		Context context;
		
		public EmptyBgViewHolder(Context context, View itemView) {
			super(itemView);
			this.context = context;
			container = (RelativeLayout) itemView.findViewById(R.id.container);
		}

		@Override
		public void updateData(JSONObject content,int post) {
			TypedValue tv = new TypedValue();
			int actionBarHeight = 0;
			// If the theme does not define actionBarSize, the action bar counts as 0 pixels.
			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
			}
			// Example: screen height 1920, filter bar 120 and action bar 168 give 1920 - 120 - 168
			// = 1632 pixels. The screen metrics come from MainApplication.currActivity, not from
			// this holder's context.
			int proportionalHeight = UIUtils.getScreenMetrics(MainApplication.currActivity).y - context.getResources().getDimensionPixelSize(R.dimen.filter_bar_height) - actionBarHeight;
			// TableRow.LayoutParams extends LinearLayout.LayoutParams, so it only matches the
			// container's real parent if that parent is a LinearLayout or TableRow.
			TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, proportionalHeight);
			container.setLayoutParams(params);
		}
	}
	
	/**
	 * Bill-record row: batch id, status, styled rate, amount and term, trade details, agent,
	 * update time, and a row of icon tags built for medium and bill type.
	 */
	public class BillRecordViewHolder extends AbstractRecyleViewHolder<JSONObject> {
		 TextView mId;
		 LinearLayout mTags;
		 TextView mRate;
		 TextView mStatus;
		 TextView mAmt;
		 TextView mLimit;
		 TextView mDealMode;
		 TextView mDealDate;
		 TextView mAccpType;
		 TextView mDealPlace;
		 TextView mDealPlaceTitle;
		 TextView mAgent;
		 TextView mUpdateTime;
		 Context mContext;
		
		public BillRecordViewHolder(Context context,View v) {
			super(v);
			mId = (TextView) v.findViewById(R.id.batch_id);
			mTags = (LinearLayout) v.findViewById(R.id.tags);
			mRate = (TextView) v.findViewById(R.id.rate);
			mStatus = (TextView) v.findViewById(R.id.status);
			mAmt = (TextView) v.findViewById(R.id.amt);
			mLimit = (TextView) v.findViewById(R.id.limit);
			mDealMode = (TextView) v.findViewById(R.id.deal_mode);
			mDealDate = (TextView) v.findViewById(R.id.deal_date);
			mAccpType = (TextView) v.findViewById(R.id.accp_type);
			mDealPlace = (TextView) v.findViewById(R.id.deal_place);
			mDealPlaceTitle = (TextView) v.findViewById(R.id.deal_place_title);
			mAgent = (TextView) v.findViewById(R.id.agent);
			mUpdateTime = (TextView) v.findViewById(R.id.update_time);
			mContext = context;
		}

		/**
		 * o must not be null; there is no null guard here, unlike most holders.
		 */
		@Override
		public void updateData(JSONObject o,int post) {
			mId.setText(o.optString("batchId"));
			mStatus.setText(o.optString("state"));
			
			String rate = o.optString("tradeRate");
			if (CommonUtils.isNotBlank(rate)) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(rate);
				ssb.append("%");
				// A missing isFree3 reads as 0, so only an explicit 1 appends the flag after the
				// percent sign.
				if (o.optInt("isFree3") == 1) {
					ssb.append(mContext.getString(R.string.free3_flag));
				}
				// The symbol style starts after the rate digits. Example: "4.1" with the flag
				// styles everything from index 3 on.
				ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.mid_text_size)), rate.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.deal_record_symbol_color)), rate.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				mRate.setText(ssb);
			}
			
			String amt = o.optString("declareAmount");
			if (CommonUtils.isNotBlank(amt)) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(amt);
				ssb.append(mContext.getString(R.string.hundred_million));
				ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.mid_text_size)), amt.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.deal_record_symbol_color)), amt.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				mAmt.setText(ssb);
			}
			
			String limit = o.optString("days");
			if (CommonUtils.isNotBlank(limit)) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(limit);
				ssb.append(mContext.getString(R.string.day));
				ssb.setSpan(new AbsoluteSizeSpan(mContext.getResources().getDimensionPixelSize(R.dimen.mid_text_size)), limit.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.deal_record_symbol_color)), limit.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				mLimit.setText(ssb);
			}
			
			mDealMode.setText(o.optString("tradeMode"));
			mDealDate.setText(o.optString("dealDate"));
			mAccpType.setText(o.optString("acceptingBank"));
			
			// Same paper check as DealRecordViewHolder: paper shows the declared area under the
			// place title, everything else shows tradeType under the payment-method title.
			if (o.optString("billMedia").equals(mContext.getResources().getString(R.string.paper_type))) {
				mDealPlace.setText(o.optString("declareAreaName"));
				mDealPlaceTitle.setText(mContext.getResources().getString(R.string.deal_place));
			} else {
				mDealPlaceTitle.setText(mContext.getResources().getString(R.string.pay_method_title));
				mDealPlace.setText(o.optString("tradeType"));
			}
			
			// agent_format is a format resource with one string placeholder for the declarer name.
			mAgent.setText(String.format(mContext.getString(R.string.agent_format), o.optString("declarerName")));
			
			String updateTime = o.optString("updateTime");
			if (CommonUtils.isNotBlank(updateTime)) {
				mUpdateTime.setText(String.format(mContext.getString(R.string.update_time_format), updateTime));
			} else {
				// Clearing the text when the time is blank stops a recycled row from showing the
				// previous row's time.
				mUpdateTime.setText("");
			}
			
			// Icons are built before the container is cleared; blank fields yield null and add
			// nothing.
			ImageView billMedia = buildImageForBillMedia(o.optString("billMedia"));
			ImageView billType = buildImageForBillType(o.optString("billType"));
			// Removing the old tags first keeps icons from piling up when a holder is rebound.
			mTags.removeAllViews();
			if (null != billMedia)  mTags.addView(billMedia);
			if(null != billType) mTags.addView(billType);
		}

		/**
		 * Returns null for a blank medium, otherwise a square icon with side margins: the paper
		 * icon when the value equals the paper literal, and the electronic icon for any other
		 * non-blank value.
		 */
		private ImageView buildImageForBillMedia(String billMedia) {
			ImageView vBillMedia = null;
			if (CommonUtils.isBlank(billMedia)) return vBillMedia;
			
			vBillMedia = new ImageView(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.bill_type_icon_size), mContext.getResources().getDimensionPixelSize(R.dimen.bill_type_icon_size));
			vBillMedia.setLayoutParams(lp);
			int margin = mContext.getResources().getDimensionPixelSize(R.dimen.activity_top_margin);
			// Margins are set on lp after it is handed to the view; this takes effect because it
			// is the same object and layout has not yet run.
			lp.setMargins(margin, 0, margin, 0);
			
			if ("纸票".equals(billMedia)) {
				vBillMedia.setImageResource(R.drawable.paper);
			} else {
				vBillMedia.setImageResource(R.drawable.elec);
			}
			
			return vBillMedia;
		}
		
		/**
		 * Same pattern as buildImageForBillMedia: blank yields null, the commercial-bill literal
		 * gets one icon, and any other non-blank value gets the bank icon.
		 */
		private ImageView buildImageForBillType(String billType) {
			ImageView vBillType = null;
			if (CommonUtils.isBlank(billType)) return vBillType;
			vBillType = new ImageView(mContext);
			LinearLayout.LayoutParams vBillTypeLp = new LinearLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.bill_type_icon_size), mContext.getResources().getDimensionPixelSize(R.dimen.bill_type_icon_size));
			vBillType.setLayoutParams(vBillTypeLp);
			int margin = mContext.getResources().getDimensionPixelSize(R.dimen.activity_top_margin);
			vBillTypeLp.setMargins(margin, 0, margin, 0);
			if ("商票".equals(billType)) {
				vBillType.setImageResource(R.drawable.mech);
			} else {
				vBillType.setImageResource(R.drawable.bank);
			}
			
			return vBillType;
		}
	}
	
	/**
	 * Bond quote row showing bid and offer sides, a cut-off time and a collapsible detail grid. A
	 * tap on the check area opens BondActivity; taps on the price cells go to OnExpandListener.
	 */
	public static class BondViewHolder extends AbstractRecyleViewHolder<JSONObject>{
		private TextView name;
		private TextView bid;
		private TextView ofr;
		private TextView tvData;
		private TextView tvBuyerAmount;
		private TextView tvBuyPrice;
		private TextView tvSellPrice;
		private TextView tvSellerAmount;
		private TextView mDiscntTime;
		private Context mContext;
		private LinearLayout llCheck;
		private View mDivider;
		private View mExpandDivider;
		private View mBottomExpandDivider;
		private View mExpand;
		private LinearLayout llShowTop;
		private OnExpandListener onExpandListener;
		private GridLayout expand;
		private ImageView expandDivider;
		private View divider;
		private View itemView;

		public void setOnExpandListener(OnExpandListener onExpandListener) {
			this.onExpandListener = onExpandListener;
		}

		/**
		 * Several fields look up the same ids twice (expand, expand_divider, divider), so for
		 * example mExpand and expand are the same view.
		 */
		public BondViewHolder(Context ctx,View itemView){
			super(itemView);
			mContext = ctx;
			name = (TextView) itemView.findViewById(R.id.name);
			bid = (TextView) itemView.findViewById(R.id.bid);
			ofr = (TextView) itemView.findViewById(R.id.ofr);
			tvData = (TextView) itemView.findViewById(R.id.data);
			tvBuyerAmount = (TextView) itemView.findViewById(R.id.tv_buyer_amount);
			tvBuyPrice = (TextView) itemView.findViewById(R.id.tv_buy_price);
			tvSellPrice = (TextView) itemView.findViewById(R.id.tv_sell_price);
			tvSellerAmount = (TextView) itemView.findViewById(R.id.tv_seller_amount);
			mDiscntTime = (TextView) itemView.findViewById(R.id.discnt_time);
			llCheck = (LinearLayout) itemView.findViewById(R.id.ll_check);
			mDivider = itemView.findViewById(R.id.divider);
			mExpandDivider = itemView.findViewById(R.id.expand_divider);
			mBottomExpandDivider = itemView.findViewById(R.id.expand_divider_bottom);
			mExpand = itemView.findViewById(R.id.expand);
			llShowTop = (LinearLayout) itemView.findViewById(R.id.ll_show_top);
			expand = (GridLayout) itemView.findViewById(R.id.expand);
			expandDivider = (ImageView) itemView.findViewById(R.id.expand_divider);
			divider = itemView.findViewById(R.id.divider);
		}

		/**
		 * Receives the position of the row whose detail area was tapped.
		 */
		public interface OnExpandListener {
			void onChangeShow(int position);
		}
		/**
		 * position is final because the click listeners built below capture it.
		 */
		@Override
		public void updateData(final JSONObject content, final int position) {
			// The listener captures this bind's content, so a rebound holder opens the bond it now
			// shows. The name extra is F46 followed by F45 in parentheses, and the id extra is F1.
			llCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent=new Intent(mContext,BondActivity.class);
					intent.putExtra("name",content.optString("F46")+"("+content.optString("F45")+")");
					intent.putExtra("id",content.optString("F1"));
					mContext.startActivity(intent);
				}
			});
			// type "2" shows F46 as the name; any other type shows F45. Blank values show "--".
			if(content.optString("type").equals("2")){
				name.setText(returnEmtpy(content.optString("F46")));
			}else{
				name.setText(returnEmtpy(content.optString("F45")));
			}
			//如果都显示就全部显示， 没有卖盘就显示买盘，没有买盘就显示卖盘，都没有就不显示
			if(content.optString("but_sell").equals("0")){
				mDivider.setVisibility(View.VISIBLE);
				llShowTop.setVisibility(View.VISIBLE);
				bid.setVisibility(View.VISIBLE);
				ofr.setVisibility(View.VISIBLE);
				tvBuyerAmount.setVisibility(View.VISIBLE);
				tvSellerAmount.setVisibility(View.VISIBLE);
				tvBuyPrice.setVisibility(View.VISIBLE);
				tvSellPrice.setVisibility(View.VISIBLE);
			}else{
				// "1" shows only the offer side. When the offer price F4 is blank the whole row
				// body is hidden instead.
				if(content.optString("but_sell").equals("1")){
					if(returnEmtpy(content.optString("F4")).equals("--")){
						mDivider.setVisibility(View.GONE);
						llShowTop.setVisibility(View.GONE);
						expand.setVisibility(View.GONE);
						expandDivider.setVisibility(View.GONE);
						// This return skips the prices, cut-off time, detail fields and the
						// bid/offer click listeners below, so those keep whatever an earlier bind
						// set.
						return;
					}else{
						llShowTop.setVisibility(View.VISIBLE);
						bid.setVisibility(View.GONE);
						ofr.setVisibility(View.VISIBLE);
						tvBuyerAmount.setVisibility(View.GONE);
						tvSellerAmount.setVisibility(View.VISIBLE);
						tvBuyPrice.setVisibility(View.GONE);
						tvSellPrice.setVisibility(View.VISIBLE);
					}
				}else{
					// Any value other than "0" or "1" shows only the bid side, or hides the row
					// body when the bid price F3 is blank.
					if(returnEmtpy(content.optString("F3")).equals("--")){
						mDivider.setVisibility(View.GONE);
						llShowTop.setVisibility(View.GONE);
						expand.setVisibility(View.GONE);
						expandDivider.setVisibility(View.GONE);
						return;
					}else{
						llShowTop.setVisibility(View.VISIBLE);
						bid.setVisibility(View.VISIBLE);
						ofr.setVisibility(View.GONE);
						tvBuyerAmount.setVisibility(View.VISIBLE);
						tvSellerAmount.setVisibility(View.GONE);
						tvBuyPrice.setVisibility(View.VISIBLE);
						tvSellPrice.setVisibility(View.GONE);
					}
				}
			}

			// Bid shows F3 and offer shows F4, with "--" for blank or "null" values.
			if(!content.optString("F35").equals("1")&&!content.optString("F35").equals("3")){
				bid.setText(returnEmtpy(content.optString("F3")));
			}else{
				bid.setText(returnEmtpy(content.optString("F3")));
			}

			if(!content.optString("F36").equals("1")&&!content.optString("F36").equals("3")){
				ofr.setText(returnEmtpy(content.optString("F4")));
			}else{
				ofr.setText(returnEmtpy(content.optString("F4")));
			}
				//买卖盘都有的时候显示最晚的截单，有一边为空的时候显示都有的那一边
				String dataBid = content.optString("F17","");
				// F17 and F18 are the bid and offer cut-off times; a missing key gives "".
				String dataOft = content.optString("F18","");

				// A literal "null" string from the server counts as no time.
				if(dataBid.equals("null")){
					dataBid = "";
				}
				if(dataOft.equals("null")){
					dataOft = "";
				}
				// The cut-off time is chosen only when at least one of F17 and F18 is non-empty;
				// when both are empty it is cleared. The rest of the row is bound either way.
				if(dataBid.length()!=0||dataOft.length()!=0){
					if(dataBid.length()!=0&&dataOft.length()==0){
						mDiscntTime.setText(dataBid);
					}else if(dataBid.length()==0&&dataOft.length()!=0){
						mDiscntTime.setText(dataOft);
					}else{
						// Each time must be "h:m:s" with three integer parts; fewer parts throw
						// ArrayIndexOutOfBoundsException and non-numbers throw
						// NumberFormatException.
						String[] dataBidS = dataBid.split("[:]");
						String[] dataOftS = dataOft.split("[:]");
						Time bidTime = new Time(Integer.valueOf(dataBidS[0]),Integer.valueOf(dataBidS[1]),Integer.valueOf(dataBidS[2]));
						Time ofrTime = new Time(Integer.valueOf(dataOftS[0]),Integer.valueOf(dataOftS[1]),Integer.valueOf(dataOftS[2]));
						// The later time wins. Example: bid "10:30:00" and offer "11:15:00"
						// compare below zero, so "11:15:00" is shown; equal times also show the
						// offer time.
						int check = bidTime.compareTo(ofrTime);
						if(check>0){
							mDiscntTime.setText(dataBid);
						}else{
							mDiscntTime.setText(dataOft);
						}
						// When one side is hidden, its time is ignored and the visible side's time
						// replaces the comparison result.
						if(ofr.getVisibility()==View.GONE){
							mDiscntTime.setText(dataBid);
						}else if(bid.getVisibility()==View.GONE){
							mDiscntTime.setText(dataOft);
						}
					}
				} else {
					mDiscntTime.setText("");
				}
					// Detail fields F47, F5 and F6 fill the expand grid, with "--" for blanks.
					tvData.setText(returnEmtpy(content.optString("F47")));
					tvBuyPrice.setText(returnEmtpy(content.optString("F5")));
					tvSellPrice.setText(returnEmtpy(content.optString("F6")));


				// onExpandListener must be set before a bid or offer tap, because the listener is
				// called without a null check.
				View.OnClickListener clickEvent = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
								onExpandListener.onChangeShow(position);
					}
				};

				// The row is open when the JSON "expand" field equals this position as a string.
				// Example: at position 4 only "4" opens it, so the caller marks a single row by
				// writing that position into its data.
				if (content.optString("expand").equals(position+"")) {
					expand.setVisibility(View.VISIBLE);
					expandDivider.setVisibility(View.VISIBLE);
					divider.setVisibility(View.GONE);
				} else {
					expand.setVisibility(View.GONE);
					expandDivider.setVisibility(View.GONE);
					divider.setVisibility(View.VISIBLE);
				}

				bid.setOnClickListener(clickEvent);
				ofr.setOnClickListener(clickEvent);
		}


	}
		
	/**
	 * Row for the user's own bond quote, with revoke and edit buttons that call into the hosting
	 * BondMainActivity.
	 */
	public static class BondRecordViewHolder extends AbstractRecyleViewHolder<JSONObject>{
		private TextView bidValue;
		private TextView buyerAmount;
		private TextView bondTime;
		private TextView couponCode;
		private TextView couponName;
		private TextView agent;
		private LinearLayout editorLine;
		private TextView outOrder;
		private TextView editor;
		private Context context;
		private String uid;
		private JSONObject data;
		private TextView bidTitle;
		private TextView buyTitle;
		private ImageView bondStatusImg;
		
		public BondRecordViewHolder(Context ctx, View itemView) {
			super(itemView);
			context=ctx;
			bidValue=(TextView)itemView.findViewById(R.id.bid_value);
			buyerAmount=(TextView)itemView.findViewById(R.id.buyer_amount);
			bondTime=(TextView)itemView.findViewById(R.id.bond_time);
			couponCode=(TextView)itemView.findViewById(R.id.coupon_code);
			couponName=(TextView)itemView.findViewById(R.id.coupon_name);
			agent=(TextView)itemView.findViewById(R.id.agent);
			editorLine=(LinearLayout)itemView.findViewById(R.id.editor_line);
			outOrder=(TextView)itemView.findViewById(R.id.out_order);
			editor=(TextView)itemView.findViewById(R.id.editor);
			bidTitle=(TextView)itemView.findViewById(R.id.bid_title);
			buyTitle=(TextView)itemView.findViewById(R.id.buy_title);
			bondStatusImg=(ImageView)itemView.findViewById(R.id.bond_status_img);
			
			// The context must be a BondMainActivity or this cast throws ClassCastException. uid
			// is read at tap time, so it is the F1 from the latest bind.
			outOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((BondMainActivity)context).revokeBill(uid);
				}
			});
			
			// Passes the whole JSON row from the latest bind to the activity's edit flow.
			editor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((BondMainActivity)context).editorBill(data);
				}
			});
		}
		
		/**
		 * A null row logs and leaves all views unchanged.
		 */
		@Override
		public void updateData(JSONObject content, int post) {
			 if (null == content) {
					LogUtils.LOGD(TAG, "Empty content for news item!");
				} else {
					data=content;
					// Stored for the revoke button; data is stored for the edit button.
					uid=content.optString("F1");
					
					// F15 "0" labels the quote as a bid with a buyer amount; any other value
					// labels it as an offer with a seller amount.
					if("0".equals(content.optString("F15"))){
						bidTitle.setText("Bid");
						buyTitle.setText("买方金额");
					}else{
						bidTitle.setText("Ofr");
						buyTitle.setText("卖方金额");
					}
					
					// F16 values 0 to 3 each select a status image; any other value leaves the
					// image from the previous bind.
					if("0".equals(content.optString("F16"))){
						bondStatusImg.setImageResource(R.drawable.bond_status_one_four);
					}
					if("1".equals(content.optString("F16"))){
						bondStatusImg.setImageResource(R.drawable.bond_status_one_one);
					}
					if("2".equals(content.optString("F16"))){
						bondStatusImg.setImageResource(R.drawable.bond_status_one_three);
					}
					if("3".equals(content.optString("F16"))){
						bondStatusImg.setImageResource(R.drawable.bond_status_one_two);
					}
					
					bidValue.setText(content.optString("F7"));
					
					// A blank amount or the literal "null" clears the view rather than showing
					// "null".
					if(CommonUtils.isNotBlank(content.optString("F8"))&&!"null".equals(content.optString("F8"))){
						buyerAmount.setText(content.optString("F8"));
					}else{
						buyerAmount.setText("");
					}
					bondTime.setText(content.optString("F6"));
					couponName.setText(content.optString("F28"));
					couponCode.setText(content.optString("F3"));
					agent.setText(content.optString("F14"));
					// Edit and revoke controls are shown only for status "1".
					if("1".equals(content.optString("F16"))){
						editorLine.setVisibility(View.VISIBLE);
					}else{
						editorLine.setVisibility(View.GONE);
					}
				}
			
		}
	}

	/**
	 * 资金
	 */
	public static class CapitalRecordViewHolder extends AbstractRecyleViewHolder<JSONObject>{
		private TextView capitalTextOne;
		private TextView capitalTextTwo;
		private TextView capitalTextThree;
		private TextView capitalTextFour;
		private TextView capitalAgentName;
		private TextView capitalTime;
		private TextView outOrder;
		private TextView editor;
		private TextView priceUnit;
		private LinearLayout editLine;
		private TextView capitalTextThreeUnit;
		private ImageView capitalRecordItemTitleImg;
		private JSONObject data;
		private String uid;
		private Context context;
		/**
		 * ctx is final because the button listeners capture it; it must be a CapitalMainActivity
		 * for the casts in those listeners.
		 */
		public CapitalRecordViewHolder(final Context ctx,View itemView) {
			super(itemView);
			context = ctx;
			capitalTextOne = (TextView) itemView.findViewById(R.id.capital_text_one);
			capitalTextTwo = (TextView) itemView.findViewById(R.id.capital_text_two);
			capitalTextThree = (TextView) itemView.findViewById(R.id.capital_text_three);
			capitalTextFour = (TextView) itemView.findViewById(R.id.capital_text_four);
			capitalAgentName =(TextView)itemView.findViewById(R.id.capital_agent_name);
			capitalTime=(TextView)itemView.findViewById(R.id.capital_time);
			
			outOrder = (TextView)itemView.findViewById(R.id.out_order);
			editor = (TextView)itemView.findViewById(R.id.editor);
			priceUnit = (TextView)itemView.findViewById(R.id.price_unit);
			editLine=(LinearLayout)itemView.findViewById(R.id.edit_line);
			capitalTextThreeUnit=(TextView)itemView.findViewById(R.id.capital_text_three_unit);
			capitalRecordItemTitleImg=(ImageView)itemView.findViewById(R.id.capital_record_item_title_img);

			outOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((CapitalMainActivity)ctx).revokeBill(uid);
				}
			});
			editor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((CapitalMainActivity)ctx).editorBill(data);
				}
			});
		}

		/**
		 * A null row logs and leaves the views unchanged. F6 must be a number from 1 to 6 or the
		 * type lookup below throws.
		 */
		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGD(TAG, "Empty content for news item!");
			} else {
				data = content;
				String time=content.optString("F8");
				
				// The term code "O/N" is replaced by the overnight label; other terms show as
				// sent.
				if("O/N".equals(time)){
					capitalTextOne.setText("隔夜");
				}else{
					capitalTextOne.setText(time);
				}
				
				//0是收款；1是出款
				if("1".equals(content.optString("F17"))){
					Drawable drawable=context.getResources().getDrawable(R.drawable.out_icon);
					// setCompoundDrawables draws a drawable using its current bounds, so bounds
					// are set to its intrinsic minimum size first; without them the icon has zero
					// size.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					capitalTextOne.setCompoundDrawables(drawable, null, null, null);
				}else{
					Drawable drawable=context.getResources().getDrawable(R.drawable.in_icon);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					capitalTextOne.setCompoundDrawables(drawable, null, null, null);
				}

				// When F10 is blank or "null" the unit is made INVISIBLE, not GONE, so the row
				// keeps its layout width.
				if(CommonUtils.isNotBlank(content.optString("F10"))&&!"null".equals(content.optString("F10"))){
					capitalTextTwo.setText(content.optString("F10"));
					priceUnit.setVisibility(View.VISIBLE);
				}else{
					capitalTextTwo.setText("");
					priceUnit.setVisibility(View.INVISIBLE);
				}

				// An empty F9 leaves the rate text from the previous bind in place, and the unit
				// visibility is then decided only by the F2 check below.
				String rateText=content.optString("F9");
				if(rateText.length()>0){
					// Exactly two parts around a "+" keep the text and show the unit; any other
					// count strips every "+". Example: "5+" splits to ["5"] because trailing empty
					// parts are dropped, so it shows "5" with the unit hidden, while "+5" splits
					// to ["", "5"] and is kept.
					String[]rateParts=rateText.split("\\+");
					if(rateParts.length==2){
						capitalTextThree.setText(content.optString("F9"));
						capitalTextThreeUnit.setVisibility(View.VISIBLE);
					}else{
						capitalTextThree.setText(content.optString("F9").replaceAll("\\+",""));
						capitalTextThreeUnit.setVisibility(View.INVISIBLE);
					}
				}
				
				//利率种类 1%；2BP
				if("1".equals(content.optString("F2"))){
					// For rate kind "1" this overrides the split result: the percent unit is
					// visible whenever F9 is non-empty. Other kinds show "BP" and keep the
					// visibility the split step chose.
					capitalTextThreeUnit.setText("%");
					if(rateText.length()>0){
						capitalTextThreeUnit.setVisibility(View.VISIBLE);
					}else{
						capitalTextThreeUnit.setVisibility(View.INVISIBLE);
					}
				}else{
					capitalTextThreeUnit.setText("BP");
				}

				//类型 1 同业存放，2 协议存款，3同业拆借，4质押式回购，5买断式回购，6线下质押
				String[]typeNames={"同业存放","协议存款","同业拆借","质押式回购","买断式回购","线下质押"};
				// F6 must parse to 1 to 6, because it indexes the six labels above; other values
				// throw.
				int typeCode = Integer.parseInt(content.optString("F6"));
				capitalTextFour.setText(typeNames[typeCode-1]);
				capitalAgentName.setText(content.optString("F16"));
				capitalTime.setText(content.optString("F3"));
				uid = content.optString("F1");

				// Edit and revoke controls appear only when F24 is "1".
				if("1".equals(content.optString("F24"))){
					editLine.setVisibility(View.VISIBLE);
				}else{
					editLine.setVisibility(View.GONE);
				}
				
				// F24 values 0 to 3 each choose a status image; other values keep the previous
				// image.
				if("1".equals(content.optString("F24"))){
					capitalRecordItemTitleImg.setImageResource(R.drawable.status_one);
				}
				if("0".equals(content.optString("F24"))){
					capitalRecordItemTitleImg.setImageResource(R.drawable.status_four);
				}
				if("3".equals(content.optString("F24"))){
					capitalRecordItemTitleImg.setImageResource(R.drawable.status_two);
				}
				if("2".equals(content.optString("F24"))){
					capitalRecordItemTitleImg.setImageResource(R.drawable.status_three);
				}
			}
			
		}
	}

	/**
	 * 存单
	 */
	public static class DepositViewHolder extends AbstractRecyleViewHolder<JSONObject>{
		/**
		 * Deposit record row: type title with a direction icon, status, and several values that
		 * are cleared when missing.
		 */
		private Context mContext;
		private TextView title;
		private TextView status;
		private TextView rate;
		private TextView amount;
		private TextView limit;
		private TextView agent;
		private TextView time;
		private TextView billNo;

		/**
		 * Indexed by depositType minus 1, so the six labels match type codes 1 to 6.
		 */
		private String[] typeData = new String[]{"银行同存","非银同存","保证金","协议","一般","其他"};
		/**
		 * Indexed by status minus 1, so status codes 1 to 6 map in order.
		 */
		private String[] statData = new String[]{"待撮合","已撮合","正在操作","已完成","已放弃","撤单"};
		
		public DepositViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			title = (TextView) itemView.findViewById(R.id.deposit_title);
			status = (TextView) itemView.findViewById(R.id.deposit_state);
			rate = (TextView) itemView.findViewById(R.id.rate);
			amount = (TextView) itemView.findViewById(R.id.amount);
			limit = (TextView) itemView.findViewById(R.id.limit);
			agent = (TextView) itemView.findViewById(R.id.agent);
			time = (TextView) itemView.findViewById(R.id.time);
			billNo = (TextView) itemView.findViewById(R.id.bill_no);
		}

		/**
		 * A null row logs and leaves the views unchanged; otherwise depositType and status must be
		 * numeric.
		 */
		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGD(TAG, "Empty content for news item!");
			} else {
				if (CommonUtils.isNotBlank(content.optString("applyNo"))) {
					billNo.setText(content.optString("applyNo"));
				}else{
					billNo.setText("");
				}
				
				// A code of 0 or less is clamped to the first label; codes above 6 throw
				// ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
				int typeIndex = Integer.parseInt(content.optString("depositType")) - 1;
				if (typeIndex < 0) {
					typeIndex = 0;
				}
				title.setText(typeData[typeIndex]);
				
				// direction "0" shows the incoming icon; any other value, including missing, shows
				// the outgoing one.
				if("0".equals(content.optString("direction"))){
					Drawable img = mContext.getResources().getDrawable(R.drawable.interbank_in_icon);
					img.setBounds(0,0,img.getMinimumWidth(),img.getMinimumHeight());
					title.setCompoundDrawables(img,null,null,null);
				}else{
					Drawable img = mContext.getResources().getDrawable(R.drawable.interbank_out_icon);
					img.setBounds(0,0,img.getMinimumWidth(),img.getMinimumHeight());
					title.setCompoundDrawables(img,null,null,null);
				}
				
				// Unlike the type index this one is not clamped, so status must be 1 to 6.
				// Example: "3" selects the third label.
				int statusIndex= Integer.parseInt(content.optString("status"))-1;
				status.setText(statData[statusIndex]);
				// Blank or "null" values empty the view.
				if(CommonUtils.isNotBlank(content.optString("rate"))&&!"null".equals(content.optString("rate"))){
					rate.setText(content.optString("rate"));
				}else{
					rate.setText("");
				}
				if(CommonUtils.isNotBlank(content.optString("amount"))&&!"null".equals(content.optString("amount"))){
					amount.setText(content.optString("amount"));
				}else{
					amount.setText("");
				}
				if(CommonUtils.isNotBlank(content.optString("limitDay"))&&!"null".equals(content.optString("limitDay"))){
					limit.setText(content.optString("limitDay"));
				}else{
					limit.setText("");
				}
				if(CommonUtils.isNotBlank(content.optString("brokerName"))&&!"null".equals(content.optString("brokerName"))){
					agent.setText(content.optString("brokerName"));
				}else{
					agent.setText("");
				}
				if(CommonUtils.isNotBlank(content.optString("quoteTime"))&&!"null".equals(content.optString("quoteTime"))){
					time.setText(content.optString("quoteTime"));
				}else{
					time.setText("");
				}
			}
		}
	}

	/**
	 * 理财列表
	 */
	public static class FinancesViewHolder extends AbstractRecyleViewHolder<JSONObject>{
		/**
		 * Finance-product record row; same layout logic as DepositViewHolder except that the title
		 * comes straight from productType.
		 */
		private Context mContext;
		private TextView title;
		private TextView status;
		private TextView rate;
		private TextView amount;
		private TextView limit;
		private TextView agent;
		private TextView time;
		private TextView billNo;

		/**
		 * Indexed by status minus 1; status codes 1 to 6 map in order.
		 */
		private String[] statData = new String[]{"待撮合","已撮合","正在操作","已完成","已放弃","撤单"};

		public FinancesViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			title = (TextView) itemView.findViewById(R.id.finances_title);
			status = (TextView) itemView.findViewById(R.id.finances_state);
			rate = (TextView) itemView.findViewById(R.id.rate);
			amount = (TextView) itemView.findViewById(R.id.amount);
			limit = (TextView) itemView.findViewById(R.id.limit);
			agent = (TextView) itemView.findViewById(R.id.agent);
			time = (TextView) itemView.findViewById(R.id.time);
			billNo = (TextView) itemView.findViewById(R.id.bill_no);
		}

		/**
		 * A null row logs and leaves the views unchanged.
		 */
		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGD(TAG, "Empty content for news item!");
			} else {
				if (CommonUtils.isNotBlank(content.optString("applyNo"))) {
					billNo.setText(content.optString("applyNo"));
				}else{
					billNo.setText("");
				}
				// productType is shown as text, with no lookup table as in DepositViewHolder.
				title.setText(content.optString("productType"));

				if("0".equals(content.optString("direction"))){
					Drawable img = mContext.getResources().getDrawable(R.drawable.interbank_in_icon);
					img.setBounds(0,0,img.getMinimumWidth(),img.getMinimumHeight());
					title.setCompoundDrawables(img,null,null,null);
				}else{
					Drawable img = mContext.getResources().getDrawable(R.drawable.interbank_out_icon);
					img.setBounds(0,0,img.getMinimumWidth(),img.getMinimumHeight());
					title.setCompoundDrawables(img,null,null,null);
				}

				// status must parse to 1 to 6; other values throw.
				int statusIndex= Integer.parseInt(content.optString("status"))-1;
				status.setText(statData[statusIndex]);
				if(CommonUtils.isNotBlank(content.optString("rate"))&&!"null".equals(content.optString("rate"))){
					rate.setText(content.optString("rate"));
				}else{
					rate.setText(content.optString(""));
				}
				if(CommonUtils.isNotBlank(content.optString("amount"))&&!"null".equals(content.optString("amount"))){
					amount.setText(content.optString("amount"));
				}else{
					amount.setText(content.optString(""));
				}
				if(CommonUtils.isNotBlank(content.optString("limitDay"))&&!"null".equals(content.optString("limitDay"))){
					limit.setText(content.optString("limitDay"));
				}else{
					limit.setText(content.optString(""));
				}
				if(CommonUtils.isNotBlank(content.optString("brokerName"))&&!"null".equals(content.optString("brokerName"))){
					agent.setText(content.optString("brokerName"));
				}else{
					agent.setText(content.optString(""));
				}
				if(CommonUtils.isNotBlank(content.optString("quoteTime"))&&!"null".equals(content.optString("quoteTime"))){
					time.setText(content.optString("quoteTime"));
				}else{
					time.setText(content.optString(""));
				}
			}

		}


	}

	/**
	 * 资金的列表
	 */
	public static class CapitalListViewHolder extends AbstractRecyleViewHolder<JSONObject>{
		/**
		 * Capital-list row: direction badge, term, amount, trade type and an optional extra line,
		 * with a detail area opened by a row tap.
		 */
		private Context mContext;
		private TextView tvName;
		private TextView tvMoney;
		private TextView tvData;
		private TextView tvType;
		private TextView tvOther;
		private TextView tvOtherData;
		private TextView tvRange;
		private TextView tvRoom;
		private TextView discntTime;
		private OnExpandListener onExpandListener;
		private LinearLayout expand;
		private ImageView expandDivider;
		private View divider;
		/**
		 * Stores the same view as ViewHolder.itemView; the click listener is set on it.
		 */
		private View itemView;

		public void setOnExpandListener(OnExpandListener onExpandListener) {
			this.onExpandListener = onExpandListener;
		}

		public CapitalListViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			tvName = (TextView) itemView.findViewById(R.id.tv_name);
			tvMoney = (TextView) itemView.findViewById(R.id.tv_money);
			tvData = (TextView) itemView.findViewById(R.id.tv_data);
			tvType = (TextView) itemView.findViewById(R.id.tv_type);
			tvOther = (TextView) itemView.findViewById(R.id.tv_other);
			tvOtherData = (TextView) itemView.findViewById(R.id.tv_other_data);
			tvRange = (TextView) itemView.findViewById(R.id.tv_range);
			tvRoom = (TextView) itemView.findViewById(R.id.tv_room);
			discntTime = (TextView) itemView.findViewById(R.id.discnt_time);
			this.itemView = itemView;
			expand = (LinearLayout) itemView.findViewById(R.id.expand);
			expandDivider = (ImageView) itemView.findViewById(R.id.expand_divider);
			divider = itemView.findViewById(R.id.divider);
		}

		/**
		 * content must not be null; there is no guard. position is final because the row's click
		 * listener captures it.
		 */
		@Override
		public void updateData(JSONObject content,final int position) {
			// F21 "0" shows the receive badge on blue; every other value shows the pay-out badge
			// on red.
			if(content.optString("F21").equals("0")){
				tvName.setText("收");
				tvName.setBackgroundResource(R.color.blue);
			}else{
				tvName.setText("出");
				tvName.setBackgroundResource(R.color.red);
			}
			tvRange.setText(returnEmtpy(content.optString("F25")));
			tvRoom.setText(returnEmtpy(content.optString("F26")));
			tvMoney.setText(returnEmtpy(content.optString("F13")));
			String term = content.optString("F9");
			// Term code "O/N" becomes the overnight label; other terms pass through returnEmtpy.
			if(term.equals("O/N")){
				tvData.setText("隔夜");
			}else{
				tvData.setText(returnEmtpy(term));
			}
			discntTime.setText(content.optString("F4"));

			String otherValue = content.optString("F23");
			// The extra line and its label are shown only when F23 is non-empty and not the
			// literal "null".
			if(otherValue.length()!=0&&!otherValue.equals("null")){
				tvOther.setVisibility(View.VISIBLE);
				tvOtherData.setVisibility(View.VISIBLE);
				tvOtherData.setText(otherValue);
			}else{
				tvOther.setVisibility(View.GONE);
				tvOtherData.setVisibility(View.GONE);
			}
			// F7 codes 1 to 6 pick a trade-type string; other codes, including the 0 that optInt
			// returns for a missing field, leave the previous text.
			switch (content.optInt("F7")){
				case 1:tvType.setText(mContext.getResources().getString(R.string.value_outline_type_t1));break;
				case 2:tvType.setText(mContext.getResources().getString(R.string.value_outline_type_t2));break;
				case 3:tvType.setText(mContext.getResources().getString(R.string.value_online_type_t3));break;
				case 4:tvType.setText(mContext.getResources().getString(R.string.value_online_type_t1));break;
				case 5:tvType.setText(mContext.getResources().getString(R.string.value_online_type_t2));break;
				case 6:tvType.setText(mContext.getResources().getString(R.string.value_outline_type_t3));break;
			}
			// onExpandListener must be set before the row is tapped, since it is called without a
			// null check.
			View.OnClickListener onClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onExpandListener.onChangeShow(position);
				}
			};
			// Open when the row's "expand" field equals this position as a string, as in
			// BondViewHolder.
			if (content.optString("expand").equals(position+"")) {
				expand.setVisibility(View.VISIBLE);
				expandDivider.setVisibility(View.VISIBLE);
				divider.setVisibility(View.GONE);
			} else {
				expand.setVisibility(View.GONE);
				expandDivider.setVisibility(View.GONE);
				divider.setVisibility(View.VISIBLE);
			}

			itemView.setOnClickListener(onClickListener);
		}

		public interface OnExpandListener {
			void onChangeShow(int position);
		}
	}

	/**
	 * 债券的三列表
	 */
	public static class BondRealListViewHolder extends AbstractRecyleViewHolder<JSONObject>{
		/**
		 * Bond-detail row showing time, bid price and amount, and offer price and amount; the side
		 * not quoted shows "--".
		 */
		private TextView tvTime;
		private TextView tvBid;
		private TextView tvBidSum;
		private TextView tvOfr;
		private TextView tvOfrSum;

		public BondRealListViewHolder(Context ctx,View itemView) {
			super(itemView);
			tvTime = (TextView) itemView.findViewById(R.id.tv_time);
			tvBid = (TextView) itemView.findViewById(R.id.tv_bid);
			tvBidSum = (TextView) itemView.findViewById(R.id.tv_bid_sum);
			tvOfr = (TextView) itemView.findViewById(R.id.tv_ofr);
			tvOfrSum = (TextView) itemView.findViewById(R.id.tv_ofr_sum);
		}

		/**
		 * content must not be null. F15 picks the side: "0" fills the bid columns from F7 and F8,
		 * anything else fills the offer columns, and the other side is set to "--".
		 */
		@Override
		public void updateData(JSONObject content,int post) {

			tvTime.setText(returnEmtpy(content.optString("F6")));
			if(content.optString("F15").equals("0")){
				if(content.optString("F5").equals("1")||content.optString("F5").equals("3")){
					tvBid.setText(returnEmtpy(content.optString("F7")));
				}else{
					tvBid.setText(returnEmtpy(content.optString("F7")));
				}
				tvBidSum.setText(returnEmtpy(content.optString("F8")));
				tvOfr.setText("--");
				tvOfrSum.setText("--");
			}else{
				if(content.optString("F5").equals("1")||content.optString("F5").equals("3")){
					tvOfr.setText(returnEmtpy(content.optString("F7")));
				}else{
					tvOfr.setText(returnEmtpy(content.optString("F7")));
				}
				tvOfrSum.setText(returnEmtpy(content.optString("F8")));
				tvBid.setText("--");
				tvBidSum.setText("--");
			}
		}

	}

	/**
	 * 理财三列表
	 */
	public static class FinancesBaseViewHolder extends AbstractRecyleViewHolder<JSONObject>{
		/**
		 * Finance-product list row with an expandable detail area; codes in F8 and F19 are turned
		 * into string resources.
		 */
		private Context mContext;
		private TextView tvRateTitle;
		private TextView tvPrice;
		private TextView tvDays;
		private TextView tvType;
		private TextView discntTime;
		private TextView tvPlatform;
		private TextView tvBaseInfo;
		private TextView tvSellData;
		private TextView tvIssuer;
		private TextView tvTransactionNotes;
		private OnExpandListener onExpandListener;
		private LinearLayout expand;
		private ImageView expandDivider;
		private View divider;
		private View itemView;

		public void setOnExpandListener(OnExpandListener onExpandListener) {
			this.onExpandListener = onExpandListener;
		}

		public FinancesBaseViewHolder(Context ctx,View itemView) {
			super(itemView);
			tvRateTitle = (TextView) itemView.findViewById(R.id.tv_rate_title);
			tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
			tvDays = (TextView) itemView.findViewById(R.id.tv_days);
			tvType = (TextView) itemView.findViewById(R.id.tv_type);
			discntTime = (TextView) itemView.findViewById(R.id.discnt_time);
			tvPlatform = (TextView) itemView.findViewById(R.id.tv_platform);
			tvBaseInfo = (TextView) itemView.findViewById(R.id.tv_base_info);
			tvSellData = (TextView) itemView.findViewById(R.id.tv_sell_data);
			tvIssuer = (TextView) itemView.findViewById(R.id.tv_issuer);
			tvTransactionNotes = (TextView) itemView.findViewById(R.id.tv_transaction_notes);
			mContext =ctx;
			this.itemView = itemView;
			expand = (LinearLayout) itemView.findViewById(R.id.expand);
			expandDivider = (ImageView) itemView.findViewById(R.id.expand_divider);
			divider = itemView.findViewById(R.id.divider);
		}

		/**
		 * content must not be null, and F8 and F19 must be numeric strings, because
		 * Integer.valueOf throws on blank or non-numeric input.
		 */
		@Override
		public void updateData(JSONObject content,final int position) {
			tvRateTitle.setText(content.optString("F11"));
			tvPrice.setText(content.optString("F10"));
			tvDays.setText(content.optString("F12"));
			tvType.setText(checkNull(content.optString("F26")));
			discntTime.setText(checkNull(content.optString("F3")));
			tvPlatform.setText(checkNull(content.optString("F23")));
			// Codes 1 to 3 pick a label; any other number falls back to the first label.
			int baseInfoCode = Integer.valueOf(content.optString("F8"));
			switch (baseInfoCode){
				case 1:tvBaseInfo.setText(mContext.getResources().getString(R.string.finances_first));break;
				case 2:tvBaseInfo.setText(mContext.getResources().getString(R.string.finances_second));break;
				case 3:tvBaseInfo.setText(mContext.getResources().getString(R.string.finances_third));break;
				default:tvBaseInfo.setText(mContext.getResources().getString(R.string.finances_first));break;
			}
			// Codes 1 to 7 pick an issuer label; any other number falls back to the same label as
			// 7.
			switch (Integer.valueOf(content.optString("F19"))){
				case 1:tvIssuer.setText(mContext.getResources().getString(R.string.value_range_r1));break;
				case 2:tvIssuer.setText(mContext.getResources().getString(R.string.value_range_r3));break;
				case 3:tvIssuer.setText(mContext.getResources().getString(R.string.value_range_r2));break;
				case 4:tvIssuer.setText(mContext.getResources().getString(R.string.finances_truast));break;
				case 5:tvIssuer.setText(mContext.getResources().getString(R.string.value_range_r4));break;
				case 6:tvIssuer.setText(mContext.getResources().getString(R.string.finances_manage));break;
				case 7:tvIssuer.setText(mContext.getResources().getString(R.string.finances_other));break;
				default:tvIssuer.setText(mContext.getResources().getString(R.string.finances_other));break;
			}
			tvSellData.setText(checkNull(content.optString("F14")));
			tvTransactionNotes.setText(checkNull(content.optString("F17")));

			// Same open test as the other list holders: the "expand" field must equal this
			// position as a string.
			if (content.optString("expand").equals(position+"")) {
				expand.setVisibility(View.VISIBLE);
				expandDivider.setVisibility(View.VISIBLE);
				divider.setVisibility(View.GONE);
			} else {
				expand.setVisibility(View.GONE);
				expandDivider.setVisibility(View.GONE);
				divider.setVisibility(View.VISIBLE);
			}
			// onExpandListener must be set before a tap; it is called without a null check.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onExpandListener.onChangeShow(position);
				}
			});
		}

		/**
		 * Returns "--" for null, empty or the literal "null", otherwise the value unchanged; same
		 * rule as returnEmtpy.
		 */
		public String checkNull(String data){
			String value = data;
			if(value == null || value.length()==0 || value.equals("null")){
				value = "--";
			}
			return value;
 		}

		public interface OnExpandListener {
			void onChangeShow(int position);
		}
	}

	/**
	 * 存单三列表
	 */
	public static class DepositBaseViewHolder extends AbstractRecyleViewHolder<JSONObject>{
		/**
		 * Deposit list row with an expandable detail area. F4 picks labels for the own institution
		 * or the counterparty, and the same fields fill either set.
		 */
		private Context mContext;
		private TextView tvRateTitle;
		private TextView tvPrice;
		private TextView tvDays;
		private TextView tvType;
		private TextView discntTime;
		private TextView tvPlatform;
		private TextView tvSellData;
		private TextView tvPlaceName;
		private TextView tvAssetName;
		private TextView tvDefectiveName;
		private TextView tvRegulatoryName;

		private TextView tvPlaceInfo;
		private TextView tvAssetInfo;
		private TextView tvDefectiveInfo;
		private TextView tvRegulatoryInfo;

		private OnExpandListener onExpandListener;
		private LinearLayout expand;
		private ImageView expandDivider;
		private View divider;
		private View itemView;

		public void setOnExpandListener(OnExpandListener onExpandListener) {
			this.onExpandListener = onExpandListener;
		}

		public DepositBaseViewHolder(Context ctx,View itemView) {
			super(itemView);
			tvRateTitle = (TextView) itemView.findViewById(R.id.tv_rate_title);
			tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
			tvDays = (TextView) itemView.findViewById(R.id.tv_days);
			tvType = (TextView) itemView.findViewById(R.id.tv_type);
			discntTime = (TextView) itemView.findViewById(R.id.discnt_time);
			tvPlatform = (TextView) itemView.findViewById(R.id.tv_platform);
			tvSellData = (TextView) itemView.findViewById(R.id.tv_sell_data);


			tvPlaceName = (TextView) itemView.findViewById(R.id.tv_place_name);
			tvAssetName = (TextView) itemView.findViewById(R.id.tv_asset_name);
			tvDefectiveName = (TextView) itemView.findViewById(R.id.tv_defective_name);
			tvRegulatoryName = (TextView) itemView.findViewById(R.id.tv_regulatory_name);

			tvPlaceInfo = (TextView) itemView.findViewById(R.id.tv_place_info);
			tvAssetInfo = (TextView) itemView.findViewById(R.id.tv_asset_info);
			tvDefectiveInfo = (TextView) itemView.findViewById(R.id.tv_defective_info);
			tvRegulatoryInfo = (TextView) itemView.findViewById(R.id.tv_regulatory_info);


			mContext =ctx;
			this.itemView = itemView;
			expand = (LinearLayout) itemView.findViewById(R.id.expand);
			expandDivider = (ImageView) itemView.findViewById(R.id.expand_divider);
			divider = itemView.findViewById(R.id.divider);
		}

		/**
		 * content must not be null, and F8 must be numeric because Integer.valueOf throws
		 * otherwise.
		 */
		@Override
		public void updateData(JSONObject content,final int position) {
			tvRateTitle.setText(content.optString("F11"));
			tvPrice.setText(content.optString("F10"));
			tvDays.setText(content.optString("F12"));
			// Codes 1 to 6 pick a deposit-type label; other numbers fall back to the first label.
			int typeCode = Integer.valueOf(content.optString("F8"));
			switch (typeCode){
				case 1:tvType.setText(mContext.getResources().getString(R.string.deposit_item_name_1));break;
				case 2:tvType.setText(mContext.getResources().getString(R.string.deposit_item_name_2));break;
				case 3:tvType.setText(mContext.getResources().getString(R.string.deposit_item_name_3));break;
				case 4:tvType.setText(mContext.getResources().getString(R.string.deposit_item_name_4));break;
				case 5:tvType.setText(mContext.getResources().getString(R.string.deposit_item_name_5));break;
				case 6:tvType.setText(mContext.getResources().getString(R.string.deposit_item_name_6));break;
				default:tvType.setText(mContext.getResources().getString(R.string.deposit_item_name_1));break;
			}
			discntTime.setText(checkNull(content.optString("F3")));
			tvPlatform.setText(checkNull(content.optString("F21")));

			// F4 "0" uses the plain labels; any other value uses the counterparty labels. Both
			// branches fill the values from F16, F24, F25 and F26 in the same way.
			if(content.optString("F4").equals("0")){
				tvPlaceName.setText("所在区域:");
				tvAssetName.setText("资产规模:");
				tvDefectiveName.setText("不良率:");
				tvRegulatoryName.setText("监管评级:");
				String dataCheck = content.optString("F16");
				// Only the literal "null" becomes "--"; an empty value is shown as is, so an empty
				// F24 shows only the hundred-million unit.
				if(dataCheck != null && !dataCheck.equals("null")){
					tvPlaceInfo.setText(dataCheck);
				}else{
					tvPlaceInfo.setText("--");
				}
				dataCheck = content.optString("F24");
				if(dataCheck != null && !dataCheck.equals("null")){
					tvAssetInfo.setText(dataCheck+"亿");
				}else{
					tvAssetInfo.setText("--");
				}
				dataCheck = content.optString("F25");
				if(dataCheck != null && !dataCheck.equals("null")){
					tvDefectiveInfo.setText(dataCheck+"%");
				}else{
					tvDefectiveInfo.setText("--");
				}
				dataCheck = content.optString("F26");
				if(dataCheck != null && !dataCheck.equals("null")){
					tvRegulatoryInfo.setText(dataCheck);
				}else{
					tvRegulatoryInfo.setText("--");
				}
			}else{
				// Only these four labels differ from the "0" branch; the value lines that follow
				// match it.
				tvPlaceName.setText("对手所在区域:");
				tvAssetName.setText("对手资产规模:");
				tvDefectiveName.setText("对手不良率:");
				tvRegulatoryName.setText("对手机构类别:");
				String dataCheck = content.optString("F16");
				if(dataCheck != null && !dataCheck.equals("null")){
					tvPlaceInfo.setText(dataCheck);
				}else{
					tvPlaceInfo.setText("--");
				}
				dataCheck = content.optString("F24");
				if(dataCheck != null && !dataCheck.equals("null")){
					tvAssetInfo.setText(dataCheck+"亿");
				}else{
					tvAssetInfo.setText("--");
				}
				dataCheck = content.optString("F25");
				if(dataCheck != null && !dataCheck.equals("null")){
					tvDefectiveInfo.setText(dataCheck+"%");
				}else{
					tvDefectiveInfo.setText("--");
				}
				dataCheck = content.optString("F26");
				if(dataCheck != null && !dataCheck.equals("null")){
					tvRegulatoryInfo.setText(dataCheck);
				}else{
					tvRegulatoryInfo.setText("--");
				}
			}
			tvSellData.setText(checkNull(content.optString("F17")));



			// Open when the "expand" field equals this position as a string.
			if (content.optString("expand").equals(position+"")) {
				expand.setVisibility(View.VISIBLE);
				expandDivider.setVisibility(View.VISIBLE);
				divider.setVisibility(View.GONE);
			} else {
				expand.setVisibility(View.GONE);
				expandDivider.setVisibility(View.GONE);
				divider.setVisibility(View.VISIBLE);
			}
			// onExpandListener must be set before a tap; it is called without a null check.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onExpandListener.onChangeShow(position);
				}
			});
		}

		/**
		 * Same rule as the FinancesBaseViewHolder copy: null, empty or "null" becomes "--".
		 */
		public String checkNull(String data){
			String value = data;
			if(value == null || value.length()==0 || value.equals("null")){
				value = "--";
			}
			return value;
		}

		public interface OnExpandListener {
			void onChangeShow(int position);
		}
	}

	/**
	 * 无数据
	 */
	public static class NoDataViewHolder extends AbstractRecyleViewHolder<JSONObject> {
		/**
		 * No-data placeholder row; the layout is static, so binding does nothing.
		 */
		private Context mContext;

		public NoDataViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
		}

		@Override
		public void updateData(JSONObject content,int post) {

		}
	}


	/**
	 * Placeholder rule used by the bond and capital holders. Example: null, "" and "null" each
	 * give "--", while "0" is kept.
	 */
	public static String returnEmtpy(String data){
		return data==null || data.equals("null") || data.length()==0 ? "--" : data;
	}

	/**
	 * 搜索结果列表项
	 */
	public static class SearchDiscountViewHolder extends AbstractRecyleViewHolder<JSONObject>{
		/**
		 * Search result row; a tap returns the chosen entry to SearchDiscountActivity.
		 */
		private Context mContext;
		private TextView bondName;
		private TextView bondCode;
		private String key;
		private String isRight;

		public SearchDiscountViewHolder(Context ctx,View itemView) {
			super(itemView);
			mContext = ctx;
			// bondName is the bond_code view and shows F7; bondCode is the bond_name view and
			// shows F5. The tap handler returns their texts in that order.
			bondName = (TextView) itemView.findViewById(R.id.bond_code);
			bondCode = (TextView) itemView.findViewById(R.id.bond_name);
			// The context must be a SearchDiscountActivity or the cast throws. The texts are read
			// from the views at tap time, and key and isRight come from the latest bind.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SearchDiscountActivity)mContext).finishForResult(bondName.getText().toString(),bondCode.getText().toString(), key,isRight);
				}
			});
		}

		/**
		 * A null row logs and leaves the stored key and isRight from the previous bind.
		 */
		@Override
		public void updateData(JSONObject content,int post) {
			if (null == content) {
				LogUtils.LOGD(TAG, "Empty content for news item!");
			} else {
				bondName.setText(content.optString("F7"));
				bondCode.setText(content.optString("F5"));
				key = content.optString("F1");
				// optInt returns 0 for a missing or non-numeric F8, so isRight is then "0".
				isRight = content.optInt("F8") +"";
			}

		}
	}

}
