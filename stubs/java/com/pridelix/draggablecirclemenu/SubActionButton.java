package com.pridelix.draggablecirclemenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the maker's floating circle menu library (com.pridelix.draggablecirclemenu, not served):
 * one sub button of the menu, a frame holding its content view. A tap on the content view reaches the
 * content view's own click listener; a tap on the frame around it is handed to the content view.
 */
public class SubActionButton extends FrameLayout {

	public SubActionButton(Activity activity, final View contentView) {
		super(activity);
		addView(contentView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				contentView.performClick();
			}
		});
	}

	public static class Builder {
		private Activity activity;
		private View contentView;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setContentView(View contentView) {
			this.contentView = contentView;
			return this;
		}

		public SubActionButton build() {
			return new SubActionButton(activity, contentView);
		}
	}
}
