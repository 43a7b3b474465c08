/*
 * Lets ObjectAnimator drive a View's layout height. The wrapper exposes setHeight, which
 * ObjectAnimator finds by reflection from the property name. startLayoutAnimation keeps the latest
 * animator, so isAnimating can report whether it is still running.
 */
package com.pridelix.phonehelper.utils;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * 包装View,提供布局高度的set,用于属性动画改变View的布局尺寸
 */
public class ViewWrapper {
	private View target;
	private ObjectAnimator animator;

	public ViewWrapper(View target) {
		this.target = target;
	}

	public void setHeight(int height) {
		ViewGroup.LayoutParams params = target.getLayoutParams();
		// Requires the view to already have layout params. Each call sets the height and hands the
		// params back, which triggers a new layout pass for every animation frame.
		params.height = height;
		target.setLayoutParams(params);
	}

	public boolean isAnimating() {
		return animator != null && animator.isRunning();
	}

	/**
	 * @param property 要改变的属性,如"height"
	 * @param from 起始值(像素)
	 * @param to 结束值(像素)
	 * @param duration 动画时长(毫秒)
	 */
	public void startLayoutAnimation(String property, int from, int to, int duration) {
		// The property name must match a setter on this wrapper, so "height" resolves to setHeight
		// and other names need their own setter.
		animator = ObjectAnimator.ofInt(this, property, from, to);
		animator.setDuration(duration);
		animator.start();
	}
}
