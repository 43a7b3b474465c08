package com.pridelix.draggablecirclemenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the maker's floating circle menu library (com.pridelix.draggablecirclemenu, not served):
 * the main button of the menu. build() adds it to the activity's content frame (android.R.id.content)
 * at its position; tapping it opens or closes the FloatingActionMenu attached to it.
 */
public class FloatingActionButton extends FrameLayout {
	/** 左侧居中 */
	public static final int POSITION_LEFT_CENTER = 6;

	public FloatingActionButton(Activity activity, View contentView, int position) {
		super(activity);
		setClickable(true);
		addView(contentView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// 其它位置一律放在右下角
		int gravity = position == POSITION_LEFT_CENTER ? Gravity.LEFT | Gravity.CENTER_VERTICAL
				: Gravity.RIGHT | Gravity.BOTTOM;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, gravity);
		int margin = (int) (8 * activity.getResources().getDisplayMetrics().density);
		params.setMargins(margin, margin, margin, margin);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(this, params);
	}

	public static class Builder {
		private Activity activity;
		private View contentView;
		private int position;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setContentView(View contentView) {
			this.contentView = contentView;
			return this;
		}

		public Builder setPosition(int position) {
			this.position = position;
			return this;
		}

		public FloatingActionButton build() {
			return new FloatingActionButton(activity, contentView, position);
		}
	}
}
