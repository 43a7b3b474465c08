/*
 * Hosts a two-page screen: a TabUtils tab strip with a cursor sits above a StaticViewPager holding
 * a MyAppFragment and a MyFragment. Each tab id is its page index as a string, so selecting a tab
 * parses the id and moves the pager to that page. The pager is built before the first tab is
 * selected, and analytics sessions follow onResume and onPause.
 */
package com.pridelix.phonehelper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridelix.phonehelper.utils.TabUtils;
import com.pridelix.phonehelper.widget.CommonHeaderView;
import com.pridelix.phonehelper.widget.StaticViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class AppCatergoryActivity extends FragmentActivity {

	private static final String TAG = AppCatergoryActivity.class.getName();

	private CommonHeaderView headerView;
	private TabUtils tabUtils;
	private LinearLayout tabs;
	private ImageView cursor;

	// 滑动页
	private StaticViewPager viewPager;
	private ArrayList<Fragment> fragmentList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_catergory);
		
		initHeaderView();
		initViews();
	}

	public void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.header);
		headerView.setTitle("全部分类");
		headerView.setArrowVisible(View.GONE);
		headerView.setToolVisible(View.INVISIBLE, 1);
		
		headerView.setToolImageDrawable(R.drawable.nav_search_selector, 2);
		headerView.setToolVisible(View.VISIBLE, 2);
		
		headerView.setOnHeaderClickListener(new CommonHeaderView.onHeaderClickListener() {

			public void onTitleClick(View v) {
			}

			public void onToolViewClick(View v, int tool) {
			}

			public void onIconClick(View v) {
				AppCatergoryActivity.this.finish();
			}
		});
	}

	public void initViews() {
		// tab
		tabs = (LinearLayout) findViewById(R.id.tabs);
		cursor = (ImageView) findViewById(R.id.cursor);
		tabUtils = new TabUtils(this, tabs, cursor);
		tabUtils.setOnTabSelectListener(new TabUtils.onTabSelectListener() {

			public void onTabSelect(String id) {
				// 点击tab时paging
				if (viewPager != null) {
					// Ids are "0" and "1", parsed back to page indices; the null check above skips
					// selections made before the pager exists.
					viewPager.setCurrentItem(Integer.valueOf(id));
				}
			}
		});
		// 初始化tab
		int tabsnum = 2;
		// tabsnum must match the number of fragments added in initViewPager; for example, tab id
		// "1" is labelled "tabs1" and maps to the MyFragment page.
		tabUtils.setTabsNum(tabsnum);
		for(int i=0; i<tabsnum; i++) {
			tabUtils.addTab(String.valueOf(i), "tabs"+i);
		}
		// fragment
		initViewPager();
		
		// Runs after initViewPager, so the selection listener finds the pager and moves it to page
		// 0.
		tabUtils.setCurrentTab("0");
	}

	/**
	 * 初始化paging
	 */
	public void initViewPager() {
		viewPager = (StaticViewPager) findViewById(R.id.viewpager);

		fragmentList = new ArrayList<Fragment>();

		Fragment myAppFragment = MyAppFragment.newInstance("my_app");
		Fragment myHelperFragment = MyFragment.newInstance("myhelper");
		
		fragmentList.add(myAppFragment);
		fragmentList.add(myHelperFragment);

		// List order fixes page order: index 0 is MyAppFragment and index 1 is MyFragment,
		// matching the tab ids.
		viewPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentList));
	}

	/**
	 * 使用fragment切换的adpater
	 */
	class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Holds the list passed in, not a copy; getCount and getItem read it directly, so the page
		 * count follows its size.
		 */
		ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Fragment getItem(int position) {
			return list.get(position);
		}
	}

	protected void onResume() {
		super.onResume();
		// Starts the Umeng analytics session for this screen; onPause below closes it.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
