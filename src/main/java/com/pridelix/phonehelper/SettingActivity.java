/*
 * Shows the settings screen: a header whose icon closes the activity, and a list filled by
 * SettingAdapter1. Title and tool clicks do nothing.
 */
package com.pridelix.phonehelper;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pridelix.phonehelper.adapter.SettingAdapter1;
import com.pridelix.phonehelper.widget.CommonHeaderView;

/**
 * Settings screen that lists the vibration and gravity switches through SettingAdapter1.
 */
public class SettingActivity extends BaseActivity {
	private CommonHeaderView headerView;
	private ListView settingListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initHeaderView();
		initViews();
	}

	public void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.header);
		// With the arrow hidden, the icon is the only way back from the header.
		headerView.setArrowVisible(View.GONE);
		headerView.setOnHeaderClickListener(new CommonHeaderView.onHeaderClickListener() {

			@Override
			public void onTitleClick(View view) {

			}

			@Override
			public void onToolViewClick(View view, int id) {

			}

			@Override
			public void onIconClick(View view) {
				SettingActivity.this.finish();
			}
		});
	}

	public void initViews() {
		settingListView = (ListView) findViewById(R.id.settinglist);
		// The adapter supplies every row and its behaviour; this activity keeps no settings state
		// of its own.
		settingListView.setAdapter(new SettingAdapter1(this));
	}
}
