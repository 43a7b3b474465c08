/*
 * Shows a list screen in one of two modes chosen by the TYPE intent extra. APP_UPDATE, the
 * default, sets the update title and shows the update panel, while APP_UNINSTALL sets the
 * uninstall title and hides it. The list is a pull-to-refresh ListView backed by a LinkedList of
 * sample strings. Each pull runs GetDataTask, which waits four seconds off the UI thread, then
 * appends a line, notifies the adapter and ends the refresh indicator. Tapping the header icon
 * finishes the activity, and resume and pause are reported to analytics.
 */
package com.pridelix.phonehelper;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pridelix.phonehelper.widget.CommonHeaderView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.LinkedList;

public class MyAppManagerActivity extends ListActivity {
	private static final String TAG = MyAppManagerActivity.class.getName();
	public static final String TYPE = "my_app_manage_type";
	public static final int APP_UPDATE = 0;
	public static final int APP_UNINSTALL = 1;
	/**
	 * Stays APP_UPDATE when the intent carries no TYPE extra.
	 */
	private int type = APP_UPDATE;
	
	private Context context;
	
	private CommonHeaderView headerView;

	private RelativeLayout myUpdateRl;

    private PullToRefreshListView mPullRefreshListView;

    private LinkedList<String> mListItems;
    
    private ArrayAdapter<String> mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_app_manage);
		context= this;
		
		Intent it = getIntent();
		if(it != null){
			type = it.getIntExtra(TYPE, APP_UPDATE);
		}
		
		initHeaderView();
		initViews();
	}
	
	public void initHeaderView(){
		headerView = (CommonHeaderView) findViewById(R.id.header);
		headerView.setTitle(type==APP_UPDATE?getString(R.string.my_app_update):getString(R.string.my_app_uninstall));
		headerView.setArrowVisible(View.GONE);
		// Tool slot 1 is hidden but keeps its space, and slot 2 shows the search icon; tool clicks
		// do nothing.
		headerView.setToolVisible(View.INVISIBLE, 1);
		headerView.setToolImageDrawable(R.drawable.nav_search_selector,2);
		headerView.setToolVisible(View.VISIBLE, 2);
		headerView.setOnHeaderClickListener(new CommonHeaderView.onHeaderClickListener(){

			@Override
			public void onTitleClick(View v) {
			}

			@Override
			public void onIconClick(View v) {
				finish();
			}

			@Override
			public void onToolViewClick(View v,int tool) {
				
			}
			
		});
	}
	
	public void initViews(){
		myUpdateRl = (RelativeLayout) findViewById(R.id.app_update_rl);
		myUpdateRl.setVisibility(type==APP_UPDATE?View.VISIBLE:View.GONE);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label shows the current date and time in abbreviated form, as the list's
				// last-updated text.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});
		// Refresh is triggered by pulling up at the bottom of the list, where GetDataTask adds its
		// line.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		
		mListItems = new LinkedList<String>();
		mListItems.addAll(Arrays.asList("1","xxxx","sfasf","afdasfsaf"));
		// The adapter wraps mListItems itself, so adding to the list and calling
		// notifyDataSetChanged is enough to update the view.
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				mListItems);
		actualListView.setAdapter(mAdapter);
	}
	
	  @Override
		protected void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}

		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
	/**
	 * A non-static inner class, so it can reach the list, adapter and pull view of the activity
	 * that started it.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            // Simulates a background job.
        	try {
				// An interrupt ends the wait early and is ignored; the line is still appended.
				Thread.sleep(4 * 1000);
			} catch (InterruptedException e) {
			}
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
        	// onPostExecute runs on the UI thread, so the adapter may be touched here. Every
        	// refresh appends another identical line.
        	mListItems.addLast("Added after refresh...11");
        	mAdapter.notifyDataSetChanged();
        	
            // Call onRefreshComplete when the list has been refreshed.
        	mPullRefreshListView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }
}
