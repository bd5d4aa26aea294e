/*
 * Wraps the caller's adapter so each row view sits in a SwipeRow with its menu at the right when a
 * creator is set. On press, the row underneath is recorded and any other open row closes. Once
 * horizontal movement exceeds the slop and the vertical movement, touchState becomes TOUCH_SWIPE,
 * by intercepting a child's gesture or inside onTouchEvent. Later moves translate the row, and
 * release snaps it fully open or closed; openRow tracks the one open row. TOUCH_OTHER marks a
 * gesture that turned vertical and can no longer swipe.
 */
package com.rentedex.uc.widget.swipemenulistview;

import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * 可侧滑的 ListView：行向左滑动露出由 {@link SwipeMenuCreator} 创建的菜单，
 * 点击菜单项回调 {@link OnMenuItemClickListener}，position 为适配器中的位置（不含列表头）。
 * 未设置 SwipeMenuCreator 时行视图原样显示，不可侧滑。
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_SWIPE = 1;
	private static final int TOUCH_OTHER = 2;

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;

	private int touchSlop;
	private float downX;
	private float downY;
	private int touchState = TOUCH_NONE;
	/** 按下处的行（有菜单时） */
	private SwipeRow touchRow;
	/** 按下时该行已滑开的距离 */
	private float touchStartOffset;
	/** 当前处于展开状态的行 */
	private SwipeRow openRow;

	public SwipeMenuListView(Context context) {
		super(context);
		init(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Wraps even without a creator, in which case getView returns the caller's view unchanged;
		// null passes through.
		super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter));
	}

	/** 是否正在横向滑动某一行 */
	protected boolean isSwiping() {
		return touchState == TOUCH_SWIPE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			touchState = TOUCH_NONE;
			// Off-row presses give position -1, a negative index and a null child. Header and
			// footer rows are not SwipeRows, so touchRow is null for them too.
			View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			touchRow = child instanceof SwipeRow && ((SwipeRow) child).menuView != null ? (SwipeRow) child : null;
			// Lets a swipe continue from an open row: an open row at -200 dragged right by 50
			// reaches -150.
			touchStartOffset = touchRow == null ? 0 : touchRow.offset;
			// 按在别的行上时收起已展开的菜单
			if (openRow != null && openRow != touchRow) {
				openRow.swipe(0);
				openRow = null;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (startsSwipe(ev)) {
				// 拦截后子视图收到 CANCEL，后续事件交给 onTouchEvent
				touchState = TOUCH_SWIPE;
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Needed when no child took the press: the list then receives moves directly, and
		// interception is not consulted.
		if (touchState == TOUCH_NONE && action == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
			touchState = TOUCH_SWIPE;
			// 取消列表自身的按下、点击状态
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (touchState == TOUCH_SWIPE) {
			// Example: start at -200 and move right 150 to reach -50. With a 200 px menu, 50 is
			// not over 100, so the row closes on release.
			float offset = touchStartOffset + ev.getX() - downX;
			if (action == MotionEvent.ACTION_MOVE) {
				touchRow.swipe(offset);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// 滑过菜单宽度一半则展开，否则收起
				boolean open = -offset > touchRow.menuView.getWidth() / 2;
				touchRow.swipe(open ? -touchRow.menuView.getWidth() : 0);
				openRow = open ? touchRow : null;
				touchState = TOUCH_NONE;
			}
			// All events of a swipe are consumed, so the list neither scrolls nor clicks.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** 横向移动超过阈值且大于纵向移动，并且按在有菜单的行上 */
	private boolean startsSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		// Once vertical movement wins, the state locks to TOUCH_OTHER until the next press, so
		// later sideways drift cannot swipe.
		if (touchState == TOUCH_NONE && dy > touchSlop && dy >= dx) {
			touchState = TOUCH_OTHER;
		}
		// Example with slop 16: dx 20, dy 5 starts a swipe; dx 10 does not.
		return touchState == TOUCH_NONE && touchRow != null && dx > touchSlop && dx > dy;
	}

	/**
	 * 一行：内容视图铺满，菜单靠右，随滑动距离平移
	 */
	private class SwipeRow extends FrameLayout {

		private View contentView;
		private LinearLayout menuView;
		private SwipeMenu menu;
		/**
		 * Adapter position set on every getView and passed to the click callback.
		 */
		private int position;
		/**
		 * Pixels from the closed position, between minus the menu width and 0.
		 */
		private float offset;

		SwipeRow(Context context) {
			super(context);
		}

		void setContentView(View content) {
			if (contentView != null) {
				// Only the content is replaced; the menu stays.
				removeView(contentView);
			}
			contentView = content;
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			// Keeps the content's own height when it has layout params, while the width is forced
			// to match the row.
			int height = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
			// Index 0 puts the content below the menu in drawing order.
			addView(content, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
			// New content takes over the row's current offset.
			content.setTranslationX(offset);
		}

		void setMenu(final SwipeMenu menu) {
			this.menu = menu;
			menuView = new LinearLayout(getContext());
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				// Captured per item, so the callback gets the item's index in the menu.
				final int index = i;
				SwipeMenuItem item = items.get(i);
				ImageView itemView = new ImageView(getContext());
				itemView.setBackgroundDrawable(item.getBackground());
				itemView.setImageDrawable(item.getIcon());
				itemView.setScaleType(ImageView.ScaleType.CENTER);
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onMenuItemClickListener != null) {
							onMenuItemClickListener.onMenuItemClick(position, SwipeRow.this.menu, index);
						}
						// The row closes after the callback.
						swipe(0);
						openRow = null;
					}
				});
				menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
						LinearLayout.LayoutParams.MATCH_PARENT));
			}
			addView(menuView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			// Starts closed, with the menu translated off the right edge.
			swipe(0);
		}

		/** 滑动到 offset（≤0，最多露出整个菜单） */
		void swipe(float newOffset) {
			// Before layout the menu width is 0, so summed item widths are used. Example, items
			// 150+150: -400 clamps to -300 with menu translation 0 (fully shown), and offset 0
			// translates the menu by 300.
			int menuWidth = menuView.getWidth() > 0 ? menuView.getWidth() : measureMenuWidth();
			offset = Math.max(-menuWidth, Math.min(0, newOffset));
			contentView.setTranslationX(offset);
			menuView.setTranslationX(menuWidth + offset);
		}

		private int measureMenuWidth() {
			int width = 0;
			for (SwipeMenuItem item : menu.getMenuItems()) {
				width += item.getWidth();
			}
			return width;
		}
	}

	/**
	 * 包装调用者的适配器：有 SwipeMenuCreator 时把行视图放进 SwipeRow
	 */
	private class SwipeMenuAdapter implements WrapperListAdapter {

		private final ListAdapter adapter;

		SwipeMenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Unwraps a recycled row, so the caller's adapter gets back its own view to reuse.
			View oldContent = convertView instanceof SwipeRow ? ((SwipeRow) convertView).contentView : convertView;
			View content = adapter.getView(position, oldContent, parent);
			if (menuCreator == null) {
				return content;
			}
			SwipeRow row;
			// A reused row keeps its menu; ListView recycles views by type, so that menu was built
			// for the same view type.
			if (convertView instanceof SwipeRow) {
				row = (SwipeRow) convertView;
				if (content != row.contentView) {
					row.setContentView(content);
				}
				// Closes the reused row so it does not appear open at its new position.
				row.swipe(0);
			} else {
				row = new SwipeRow(getContext());
				row.setContentView(content);
				SwipeMenu menu = new SwipeMenu(getContext());
				menu.setViewType(adapter.getItemViewType(position));
				menuCreator.create(menu);
				row.setMenu(menu);
			}
			row.position = position;
			return row;
		}

		/**
		 * This and the remaining methods delegate unchanged, so counts, ids, view types and
		 * observers are the caller's adapter's.
		 */
		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
