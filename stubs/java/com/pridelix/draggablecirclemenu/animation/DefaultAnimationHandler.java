package com.pridelix.draggablecirclemenu.animation;

import android.view.View;

/**
 * Stand-in for the maker's floating circle menu library (com.pridelix.draggablecirclemenu, not served):
 * shows and hides the menu's sub buttons, without animation.
 */
public class DefaultAnimationHandler {

	public void animateMenuOpening(View subButtons) {
		subButtons.setVisibility(View.VISIBLE);
	}

	public void animateMenuClosing(View subButtons) {
		subButtons.setVisibility(View.GONE);
	}
}
