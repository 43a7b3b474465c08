/*
 * Shows control settings as a list filled by CtrlSettingAdapter below a header whose arrow is
 * hidden. Tapping the header icon closes the activity, while title and tool clicks do nothing.
 */
package com.pridelix.phonehelper;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pridelix.phonehelper.adapter.CtrlSettingAdapter;
import com.pridelix.phonehelper.widget.CommonHeaderView;

public class CtrlSettingActivity extends BaseActivity {
	private CommonHeaderView headerView;
	private ListView settingListView;
	private final static String TAG = CtrlSettingActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ctrl_setting);
		initHeaderView();
		initViews();
	}

	public void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.header);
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
				CtrlSettingActivity.this.finish();
			}
		});
	}

	public void initViews() {
		settingListView = (ListView) findViewById(R.id.settinglist);
		// The adapter gets this activity as its context and supplies every row.
		settingListView.setAdapter(new CtrlSettingAdapter(this));
	}
}
