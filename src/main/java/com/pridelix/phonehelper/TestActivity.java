/*
 * Test screen: fills a MultiCascadeTabs widget with eight tabs and shows each selected tab's id in
 * a toast. A button toggles the widget.
 */
package com.pridelix.phonehelper;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pridelix.phonehelper.widget.MultiCascadeTabs;

public class TestActivity extends BaseActivity {
	private MultiCascadeTabs tabs;
	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		initViews();
	}

	public void initViews() {
		tabs = (MultiCascadeTabs) findViewById(R.id.tabs);
		tabs.setOnTabSelectListener(new MultiCascadeTabs.onTabSelectListener() {
			@Override
			public void onTabSelect(String id) {
				Toast.makeText(TestActivity.this, id, Toast.LENGTH_SHORT).show();
			}
		});
		tabs.addTab(new MultiCascadeTabs.Tab("tabs1", "tabs1"));
		tabs.addTab(new MultiCascadeTabs.Tab("tabs2", "tabs2"));
		tabs.addTab(new MultiCascadeTabs.Tab("tabs3", "tabs3"));
		tabs.addTab(new MultiCascadeTabs.Tab("tabs4", "tabs4"));
		tabs.addTab(new MultiCascadeTabs.Tab("tabs5", "tabs5"));
		tabs.addTab(new MultiCascadeTabs.Tab("tabs6", "tabs6"));
		tabs.addTab(new MultiCascadeTabs.Tab("tabs7", "tabs7"));
		tabs.addTab(new MultiCascadeTabs.Tab("tabs8", "tabs8"));
		// Called once all tabs are added, so the widget gets the whole set before it is used.
		tabs.finishAddTab();

		button = (Button) findViewById(R.id.click);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click flips the widget's state through its own toggle().
				tabs.toggle();
			}
		});
	}

}
