/*
 * An ImageView that can paint a red circle in its top-right corner. showRedDot stores the flag and
 * invalidates only when the flag changes. onDraw paints the dot after the image, so the dot sits
 * on top.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 
 * @Description: 右上角可显示小红点的ImageView(底部标签的未读提示)
 */
public class RedDotImageView extends ImageView {
	/** 是否显示红点 */
	private boolean showDot = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RedDotImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
	}

	/**
	 * 
	 * @Description: 显示或隐藏红点
	 * @param show
	 */
	public void showRedDot(boolean show) {
		if (showDot != show) {
			showDot = show;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showDot) {
			// 半径4dp, 画在右上角
			float r = 4 * getResources().getDisplayMetrics().density;
			// The centre is inset by one radius from the right and top padding, so the circle
			// touches the padded corner. For example, density 2 gives r=8 px; with width 100 and
			// right padding 4, the centre x is 88.
			canvas.drawCircle(getWidth() - getPaddingRight() - r, getPaddingTop() + r, r, paint);
		}
	}
}
