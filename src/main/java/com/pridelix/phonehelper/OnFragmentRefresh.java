/*
 * Lets a host ask a fragment to refresh; the argument's meaning is left to each implementer.
 */
package com.pridelix.phonehelper;

/**
 * Fragment刷新回调
 */
public interface OnFragmentRefresh {
	public void onRefresh(Object obj);
}
