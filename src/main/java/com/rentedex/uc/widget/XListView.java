/*
 * Adds pull-to-refresh and pull-up-to-load-more to the swipe-menu list. At construction it adds a
 * header whose content height grows with a downward pull, and a footer whose content bottom margin
 * grows with an upward pull. onTouchEvent starts a pull once the finger passes the touch slop,
 * resizes the header or footer by a fraction of the finger's movement, and on release calls
 * onRefresh or onLoadMore on the listener. The flags pullRefreshing and pullLoading block repeat
 * triggers until the caller ends the cycle with stopRefresh, stopLoadMore, removeFooter or
 * loadMoreNodata. A pull does not start while a row is being swiped sideways.
 */
package com.rentedex.uc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.commmon.CommonUtil;
import com.rentedex.uc.widget.swipemenulistview.SwipeMenuListView;

/**
 * 下拉刷新、上拉加载更多的列表（行可侧滑出菜单）。
 * 列表头占第 0 行，适配器的数据从第 1 行开始。
 */
public class XListView extends SwipeMenuListView {

	/**
	 * Called from touch handling or from a footer click, and only when a listener has been set.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 列表头完全露出的高度（dp），下拉超过它松手即刷新 */
	private static final int HEADER_HEIGHT_DP = 60;
	/** 上拉超过该距离（dp）松手即加载更多 */
	private static final int PULL_LOAD_MORE_DP = 50;
	/** 手指移动距离与列表头、列表尾伸出距离之比 */
	private static final float OFFSET_RATIO = 1.8f;

	/**
	 * Header and footer share these states: normal shows the pull hint, ready shows the release
	 * hint (the header arrow is turned 180°), and loading swaps the hint or arrow for the progress
	 * bar.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private IXListViewListener listener;

	private View headerContent;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private TextView headerHint;
	private TextView headerTime;
	private TextView headerTotal;
	/**
	 * Pixel value of HEADER_HEIGHT_DP; header content taller than this on release starts a
	 * refresh.
	 */
	private int headerHeight;
	/**
	 * Set from a triggering release until stopRefresh. While it is set, pulls leave the header
	 * hint unchanged and release parks the header at headerHeight.
	 */
	private boolean pullRefreshing;
	/** 下拉时的提示文字，XPListView 换成“加载更早消息”的文字 */
	protected int hintNormal = R.string.xlistview_header_hint_normal;
	protected int hintReady = R.string.xlistview_header_hint_ready;

	private View footerView;
	private View footerContent;
	private ProgressBar footerProgress;
	private TextView footerHint;
	/**
	 * Gates both pull-up and footer clicks.
	 */
	private boolean pullLoadEnable;
	/**
	 * Set by startLoadMore and cleared by stopLoadMore, removeFooter, loadMoreNodata or
	 * setPullLoadEnable(true).
	 */
	private boolean pullLoading;
	private int pullLoadMoreDelta;

	private int touchSlop;
	/**
	 * Raw screen Y of the press, compared with later moves to decide whether a pull starts.
	 */
	private float downY;
	/**
	 * Raw Y of the previous move, so each move adds only its own increment once pulling.
	 */
	private float lastY;
	/** 0：未拉动；1：正在下拉列表头；-1：正在上拉列表尾 */
	private int pullDirection;

	public XListView(Context context) {
		super(context);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = CommonUtil.dip2px(context, HEADER_HEIGHT_DP);
		pullLoadMoreDelta = CommonUtil.dip2px(context, PULL_LOAD_MORE_DP);
		LayoutInflater inflater = LayoutInflater.from(context);

		View headerView = inflater.inflate(R.layout.uc_xlistview_header, null);
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerArrow = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		headerTotal = (TextView) headerView.findViewById(R.id.xlistview_header_hint_totalnumber);
		// Header content starts at height 0, so the header row takes no space until pulled.
		setHeaderHeight(0);
		addHeaderView(headerView);

		footerView = inflater.inflate(R.layout.uc_xlistview_footer, null);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		// Footer content stays hidden until setPullLoadEnable(true) or startLoadMore shows it.
		footerContent.setVisibility(View.GONE);
		// A footer click goes through the same guards as a pull-up release.
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/** 打开或关闭上拉加载更多（打开时列表尾显示“查看更多”） */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (enable) {
			// Enabling clears any load in progress, so a later stopLoadMore for that load does
			// nothing.
			pullLoading = false;
			footerContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
		} else {
			footerContent.setVisibility(View.GONE);
		}
	}

	/** 收起列表尾：这一页之后暂无更多数据；之后列表变长时上拉仍可加载 */
	public void removeFooter() {
		// Hides only the content; the footer row stays in the list and pullLoadEnable is
		// unchanged, so a later pull-up past the threshold shows it again through startLoadMore.
		footerContent.setVisibility(View.GONE);
		pullLoading = false;
	}

	/** 加载结束且没有数据：列表尾显示“没有更多数据” */
	public void loadMoreNodata() {
		pullLoading = false;
		// The hint text stays until the next setFooterState, for example when the next pull-up
		// starts.
		footerProgress.setVisibility(View.INVISIBLE);
		footerHint.setVisibility(View.VISIBLE);
		footerHint.setText(R.string.xlistview_footer_hint_nodata);
	}

	public void stopRefresh() {
		// Acts only while a refresh is running, so extra calls do nothing.
		if (pullRefreshing) {
			pullRefreshing = false;
			setHeaderHeight(0);
			setHeaderState(STATE_NORMAL);
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		// The time string is the argument of the format resource.
		headerTime.setText(getContext().getString(R.string.xlistview_header_last_time, time));
	}

	public void setTotalNumber(String number) {
		headerTotal.setText(getContext().getString(R.string.xlistview_header_hint_totalnumber, number));
		headerTotal.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 按下落在可点击的子视图上时 onTouchEvent 收不到 DOWN，在这里记下起点
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getRawY();
			pullDirection = 0;
		}
		// Only records the press here; the parent class decides on interception, and pulls are
		// detected in onTouchEvent.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			pullDirection = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// The direction is chosen once per gesture, and not while the row under the finger is
			// being swiped sideways.
			if (pullDirection == 0 && !isSwiping()) {
				pullDirection = pullStart(ev.getRawY() - downY);
				if (pullDirection != 0) {
					lastY = ev.getRawY();
					// 取消列表自身的按下、点击状态
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (pullDirection != 0) {
				// The finger moves OFFSET_RATIO times farther than the header or footer grows: a
				// 90 px move adds 50 px. Each move is truncated to int, so moves under 1.8 px add
				// nothing.
				float delta = (ev.getRawY() - lastY) / OFFSET_RATIO;
				lastY = ev.getRawY();
				if (pullDirection > 0) {
					setHeaderHeight(headerContent.getLayoutParams().height + (int) delta);
					if (!pullRefreshing) {
						setHeaderState(headerContent.getLayoutParams().height > headerHeight ? STATE_READY : STATE_NORMAL);
					}
				} else {
					// An upward move gives a negative delta, so subtracting it enlarges the bottom
					// margin and lifts the footer content.
					setFooterMargin(getFooterMargin() - (int) delta);
					setFooterState(getFooterMargin() > pullLoadMoreDelta ? STATE_READY : STATE_NORMAL);
				}
				// Returning without calling super keeps the list from scrolling and keeps the
				// swipe logic out while pulling.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL ends a pull the same way as UP, so a cancelled gesture past the threshold
			// still triggers.
			if (pullDirection > 0) {
				pullDirection = 0;
				// Example at density 2: headerHeight is 120 px; releasing at 130 px starts a
				// refresh, while releasing at 110 px collapses the header.
				if (!pullRefreshing && headerContent.getLayoutParams().height > headerHeight) {
					pullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (listener != null) {
						listener.onRefresh();
					}
				}
				// 刷新中停在完全露出的高度，否则收回
				setHeaderHeight(pullRefreshing ? headerHeight : 0);
				return true;
			}
			if (pullDirection < 0) {
				pullDirection = 0;
				// Only a margin beyond pullLoadMoreDelta loads; the margin snaps back to 0 either
				// way.
				if (getFooterMargin() > pullLoadMoreDelta) {
					startLoadMore();
				}
				setFooterMargin(0);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** 根据手指纵向移动距离判断是否开始拉动：1 下拉，-1 上拉，0 不拉 */
	private int pullStart(float dy) {
		// A downward pull needs the header row (position 0) to be visible.
		if (dy > touchSlop && getFirstVisiblePosition() == 0) {
			return 1;
		}
		// An upward pull needs the footer row to be the last visible row with its bottom inside
		// the padded list, that is, the list scrolled to its end.
		if (dy < -touchSlop && pullLoadEnable && !pullLoading
				&& getLastVisiblePosition() == getCount() - 1
				&& footerView.getBottom() <= getHeight() - getPaddingBottom()) {
			return -1;
		}
		return 0;
	}

	private void startLoadMore() {
		// Guards against loading while disabled or while a load is already running, from both
		// pull-up and click.
		if (!pullLoadEnable || pullLoading) {
			return;
		}
		pullLoading = true;
		footerContent.setVisibility(View.VISIBLE);
		setFooterState(STATE_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		// The cast requires the header content's layout params to be LinearLayout params; negative
		// heights clamp to 0.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
		lp.height = Math.max(0, height);
		headerContent.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		headerArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		headerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		headerArrow.setRotation(state == STATE_READY ? 180 : 0);
		// hintReady and hintNormal are fields, so a subclass can swap the texts.
		headerHint.setText(state == STATE_LOADING ? R.string.xlistview_header_hint_loading
				: state == STATE_READY ? hintReady : hintNormal);
	}

	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, margin);
		footerContent.setLayoutParams(lp);
	}

	private void setFooterState(int state) {
		footerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		footerHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		// Loading also gets the normal text, but the hint is hidden in that state.
		footerHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
	}
}
