/*
 * A ViewPager that neither intercepts nor consumes touches, so pages change only through
 * setCurrentItem while child views still receive their own touch events.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 
 * @Description: 不能滑动的ViewPager, 只能通过setCurrentItem切换页面
 */
public class StaticViewPager extends ViewPager {

	public StaticViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false means the pager never starts a drag, and touches its children leave
		// unclaimed go back up to the parent.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// 不拦截, 子View照常收到触屏事件
		return false;
	}
}
