/*
 * Turns GestureDetector callbacks into one of five codes and reports at most one code per gesture.
 * onDown records the start point and re-arms the handled flag. Tap, scroll and fling all pass
 * through report, so whichever fires first wins and the rest of that gesture is ignored. Callers
 * feed touch events to a GestureDetector built with this listener.
 */
package com.pridelix.phonehelper.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 
 * @Description: 手势方向识别: 0 上, 1 下, 2 左, 3 右, 4 单击。一次手势只回调一次。
 */
public class DirectionGestureListener extends GestureDetector.SimpleOnGestureListener {
	public static final int UP = 0;
	public static final int DOWN = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;
	public static final int CLICK = 4;

	/**
	 * 
	 * @Description: 手势结果回调
	 */
	public interface onGestureResult {
		void onDirection(int direction);
	}

	private onGestureResult listener;
	/** 滑动超过此距离才算一个方向 */
	private int minDistance;
	private float downX, downY;
	/** 本次手势是否已回调 */
	private boolean handled = false;

	public DirectionGestureListener(View view, onGestureResult listener) {
		this.listener = listener;
		// Three times the touch slop; for example, a slop of 8 px gives 24 px.
		minDistance = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() * 3;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		downX = e.getX();
		downY = e.getY();
		handled = false;
		// 必须返回true, 否则收不到后续事件
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		report(CLICK);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Measures the total offset from the recorded down point rather than the per-step distance
		// arguments.
		float dx = e2.getX() - downX;
		float dy = e2.getY() - downY;
		// Only the larger axis is tested against the threshold. With a 24 px threshold, dx=-30 and
		// dy=10 reports LEFT, while dx=10 and dy=20 reports nothing yet.
		if (Math.max(Math.abs(dx), Math.abs(dy)) >= minDistance) {
			report(direction(dx, dy));
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling reports even below minDistance, unless a scroll has already reported for this
		// gesture.
		report(direction(e2.getX() - downX, e2.getY() - downY));
		return true;
	}

	/**
	 * 位移较大的轴决定方向
	 */
	private int direction(float dx, float dy) {
		// Ties go to the vertical axis: dx=5 and dy=-5 give UP. Positive dy means DOWN because
		// screen y grows downward.
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx > 0 ? RIGHT : LEFT;
		}
		return dy > 0 ? DOWN : UP;
	}

	private void report(int direction) {
		if (handled) {
			return;
		}
		// The flag is set before the callback runs, so a re-entrant call during onDirection cannot
		// report a second time.
		handled = true;
		if (listener != null) {
			listener.onDirection(direction);
		}
	}
}
