/*
 * Letter index bar. onDraw places the letters from setLetters in equal slots centred vertically.
 * dispatchTouchEvent maps the touch Y to a slot, reports each newly entered letter to the listener
 * and shows it on the optional TextView. choose holds the highlighted slot and is reset on release
 * or when the letters change.
 */
package com.rentedex.uc.widget.atoz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 通讯录右侧的字母索引条：字母竖排，手指按到哪个字母就回调哪个字母，
 * 按住时在中间的浮层 TextView 上放大显示该字母。
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	/** 每个字母最多占的高度（dp），字母少时整体居中 */
	private static final int MAX_LETTER_HEIGHT_DP = 20;
	private static final int COLOR_NORMAL = 0xFF666666;
	private static final int COLOR_CHOSEN = 0xFF3A7BD5;

	private String[] letters = new String[0];
	/** 当前按到的字母下标，-1 表示没有按 */
	private int choose = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextDialog;
	private OnTouchingLetterChangedListener listener;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 设置要显示的字母（通讯录中实际出现的首字母） */
	public void setLetters(String[] letters) {
		this.letters = letters;
		choose = -1;
		invalidate();
	}

	public void setTextView(TextView textDialog) {
		this.mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * The slot is the smaller of 20dp and height divided by the letter count; with no letters it
	 * returns the maximum and avoids dividing by zero. Example: 400 px tall, 26 letters, density 2
	 * gives 400/26 ≈ 15.4 px, which is below 40.
	 */
	private float letterHeight() {
		float max = MAX_LETTER_HEIGHT_DP * getResources().getDisplayMetrics().density;
		return letters.length == 0 ? max : Math.min(max, (float) getHeight() / letters.length);
	}

	/** 字母区的上边距，使字母在竖直方向居中 */
	private float top() {
		// letterHeight times the count never exceeds the height, so the top margin is never
		// negative.
		return (getHeight() - letterHeight() * letters.length) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float single = letterHeight();
		float top = top();
		// The text is 70% of a slot, and its baseline sits 80% down the slot.
		paint.setTextSize(single * 0.7f);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? COLOR_CHOSEN : COLOR_NORMAL);
			paint.setFakeBoldText(i == choose);
			float y = top + single * i + single * 0.8f;
			canvas.drawText(letters[i], getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Release hides the dialog and clears the highlight but does not call the listener.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		// Example: top 10, slot 20, touch Y 55 gives floor(2.25) = 2. Touches above the first slot
		// give a negative index and are ignored, and staying in the same slot does not notify
		// again.
		int index = (int) Math.floor((event.getY() - top()) / letterHeight());
		if (index != choose && index >= 0 && index < letters.length) {
			choose = index;
			if (listener != null) {
				listener.onTouchingLetterChanged(letters[index]);
			}
			if (mTextDialog != null) {
				mTextDialog.setText(letters[index]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		// Every event is consumed here, so onTouchEvent never runs and the bar keeps the whole
		// gesture.
		return true;
	}
}
