/*
 * A text block that collapses to three lines and shows a toggle link only when the text is longer.
 * setDesc shows the full text and sets a check flag. The next onLayout reads the real line count
 * and, if it is over the limit, posts a step that reveals the toggle and applies the collapsed
 * state. Each tap on the toggle flips spread, and applyState sets the max lines and the link text
 * to match.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridelix.phonehelper.R;

/**
 * 
 * @Description: 可展开/收起的描述文字, 超过MAX_LINES行时才显示展开按钮
 */
public class CollapsibleTextView extends LinearLayout {
	/** 收起时显示的行数 */
	private static final int MAX_LINES = 3;
	private TextView descTv;
	private TextView descOpTv;
	/** 当前是否展开 */
	private boolean spread = false;
	/** 设置文字后需要在布局时重新计算行数 */
	private boolean needCheck = false;

	public CollapsibleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context ctx) {
		setOrientation(VERTICAL);
		LayoutInflater.from(ctx).inflate(R.layout.collapsible_textview, this);
		descTv = (TextView) findViewById(R.id.desc_tv);
		descOpTv = (TextView) findViewById(R.id.desc_op_tv);
		// The toggle stays hidden until a layout pass proves the text is longer than the limit.
		descOpTv.setVisibility(View.GONE);
		descOpTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				spread = !spread;
				applyState();
			}
		});
	}

	/**
	 * 
	 * @Description: 设置描述文字, 默认收起
	 */
	public void setDesc(CharSequence desc, TextView.BufferType type) {
		descTv.setText(desc, type);
		// 先完整显示, 布局后根据行数决定是否收起
		descTv.setMaxLines(Integer.MAX_VALUE);
		descOpTv.setVisibility(View.GONE);
		spread = false;
		needCheck = true;
		// Forces a layout pass so onLayout runs the line-count check for the new text.
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!needCheck) {
			return;
		}
		// The flag is cleared before anything else, so later layout passes, including the one
		// caused by the posted change, do not post the toggle again.
		needCheck = false;
		// The count is taken while max lines is unbounded, so it is the full line count. Text of
		// exactly three lines keeps the toggle hidden.
		if (descTv.getLineCount() > MAX_LINES) {
			// 布局中不能改变子View, 放到下一帧
			post(new Runnable() {

				@Override
				public void run() {
					descOpTv.setVisibility(View.VISIBLE);
					applyState();
				}
			});
		}
	}

	private void applyState() {
		// For example, six-line text that is collapsed shows three lines and the spread label;
		// once expanded it shows all six and the shrink label.
		descTv.setMaxLines(spread ? Integer.MAX_VALUE : MAX_LINES);
		descOpTv.setText(spread ? R.string.desc_shrinkup : R.string.desc_spread);
	}
}
