/*
 * Keeps the sub views in a vertical column that is added, hidden, to the activity's content frame,
 * and a click on the main view toggles it. open() measures the column and puts it beside the main
 * view, vertically centred on it. close(), setVisibility and closeMenuIfNeeded all hide it again
 * through the animation handler. The open flag they share is set only after the handler has shown
 * or hidden the column.
 */
package com.pridelix.draggablecirclemenu;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pridelix.draggablecirclemenu.animation.DefaultAnimationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's floating circle menu library (com.pridelix.draggablecirclemenu, not served):
 * the menu of a main button. Tapping the main button opens or closes it; open, the sub buttons show in a
 * column beside the main button (on the side towards the middle of the screen), in the same content frame.
 */
public class FloatingActionMenu {
	private final View mainActionView;
	private final List<View> subActionViews;
	private final DefaultAnimationHandler animationHandler;
	private final LinearLayout subLayout;
	private final int gap;
	private boolean open = false;

	public FloatingActionMenu(Activity activity, View mainActionView, List<View> subActionViews,
			DefaultAnimationHandler animationHandler) {
		this.mainActionView = mainActionView;
		this.subActionViews = subActionViews;
		this.animationHandler = animationHandler != null ? animationHandler : new DefaultAnimationHandler();
		gap = (int) (8 * activity.getResources().getDisplayMetrics().density);
		subLayout = new LinearLayout(activity);
		subLayout.setOrientation(LinearLayout.VERTICAL);
		for (View sub : subActionViews) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, gap / 2, 0, gap / 2);
			subLayout.addView(sub, params);
		}
		subLayout.setVisibility(View.GONE);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(subLayout,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
		mainActionView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (open) {
					close();
				} else {
					open();
				}
			}
		});
	}

	private void open() {
		View parent = (View) subLayout.getParent();
		subLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = subLayout.getMeasuredWidth();
		int height = subLayout.getMeasuredHeight();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) subLayout.getLayoutParams();
		// 主按钮在左半边时子按钮放右边，否则放左边；与主按钮垂直居中
		if (mainActionView.getLeft() + mainActionView.getRight() <= parent.getWidth()) {
			params.leftMargin = mainActionView.getRight() + gap;
		} else {
			params.leftMargin = Math.max(0, mainActionView.getLeft() - gap - width);
		}
		params.topMargin = Math.max(0, (mainActionView.getTop() + mainActionView.getBottom() - height) / 2);
		subLayout.setLayoutParams(params);
		animationHandler.animateMenuOpening(subLayout);
		open = true;
	}

	private void close() {
		animationHandler.animateMenuClosing(subLayout);
		open = false;
	}

	/** Shows or hides the main button; hiding it closes the menu. */
	public void setVisibility(int visibility) {
		mainActionView.setVisibility(visibility);
		if (visibility != View.VISIBLE && open) {
			close();
		}
	}

	/** A touch down outside the main button and the sub buttons closes the open menu. */
	public void closeMenuIfNeeded(MotionEvent event) {
		if (!open || event.getActionMasked() != MotionEvent.ACTION_DOWN
				|| isInside(mainActionView, event)) {
			return;
		}
		for (View sub : subActionViews) {
			if (isInside(sub, event)) {
				return;
			}
		}
		close();
	}

	private static boolean isInside(View view, MotionEvent event) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x = event.getRawX(), y = event.getRawY();
		return x >= location[0] && x < location[0] + view.getWidth()
				&& y >= location[1] && y < location[1] + view.getHeight();
	}

	public static class Builder {
		private Activity activity;
		private View mainActionView;
		private List<View> subActionViews = new ArrayList<View>();
		private DefaultAnimationHandler animationHandler;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setAnimationHandler(DefaultAnimationHandler animationHandler) {
			this.animationHandler = animationHandler;
			return this;
		}

		public Builder addSubActionView(View subActionView) {
			subActionViews.add(subActionView);
			return this;
		}

		public Builder attachTo(View mainActionView) {
			this.mainActionView = mainActionView;
			return this;
		}

		public FloatingActionMenu build() {
			return new FloatingActionMenu(activity, mainActionView, subActionViews, animationHandler);
		}
	}
}
