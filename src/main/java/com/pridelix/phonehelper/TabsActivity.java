/*
 * Hosts the main screen: a three-page ViewPager (apps, remote control, my helper) driven by bottom
 * image tabs, plus a header whose tool buttons change with the selected page. onCreate wires the
 * header, tabs, pager, device search, connect popup and an orientation listener. It then schedules
 * the monitor service and asks the server for new feedback replies. The `type` field records the
 * current page and is shared by page selection, header clicks and the orientation listener. When a
 * landscape reading arrives on the control page, the orientation listener opens the landscape
 * mirror screen. Replies from the server are saved to the database, and their number is added to a
 * stored unread count that drives the red dot on the third tab.
 */
package com.pridelix.phonehelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pridelix.jni.WsJni;
import com.pridelix.phonehelper.async.FastJsonResponseHandler;
import com.pridelix.phonehelper.db.DBManager;
import com.pridelix.phonehelper.model.Feedback;
import com.pridelix.phonehelper.model.Reply;
import com.pridelix.phonehelper.model.ReplyList;
import com.pridelix.phonehelper.model.UserFeedback;
import com.pridelix.phonehelper.net.ExecutorFactory;
import com.pridelix.phonehelper.service.MonitorDeviceService;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.RequestUtil;
import com.pridelix.phonehelper.utils.UpdateUtil;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;
import com.pridelix.phonehelper.widget.CommonHeaderView;
import com.pridelix.phonehelper.widget.ConnectDeviceSetting;
import com.pridelix.phonehelper.widget.RedDotImageView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class TabsActivity extends FragmentActivity {
	private static final String TAG = TabsActivity.class.getName();
	/**
	 * One static client, so every instance of this activity shares its settings and connection
	 * handling.
	 */
	private static AsyncHttpClient mHttpClient = new AsyncHttpClient();
	private Context mContext;
	
	private CommonHeaderView headerView;
	
	private ViewPager mPager;
	
	private ArrayList<Fragment> fragmentList;
	
	private ConnectDeviceSetting popupWindow;

	/** 正常的三个底部标签 */
	private int[] noraml_ids = { R.drawable.tab_app, R.drawable.tab_yaokong,   R.drawable.tab_my};
	/** 按下的三个底部标签 */
	private int[] hover_ids = { R.drawable.tab_app_hover, R.drawable.tab_yaokong_hover,   R.drawable.tab_my_hover};
	/** 点击区域id */
	private int[] imageids = new int[] { R.id.cloudgame_tv, R.id.ctrl_tv, R.id.myhelper_tv };
	/** 底部的三个标签 */
	private ImageView[] tabs = new ImageView[3];
	
	enum Type
	{
		CLOUDGAME,  //云游戏
		CONTROL,    //遥控
		MYHELPER    //小助手
	}
	
	/**
	 * Current page, kept in step with the pager by onPageSelected and read by changeTab, the
	 * header clicks and the orientation listener.
	 */
	private Type type = Type.CONTROL;
	private Type defaultType = Type.CONTROL;
	
	private boolean openMirror = true;
	private BaseSearch baseSearch = null;
	private Handler handler = new Handler();
	private DBManager dbManager = null;
	
	private OrientationEventListener mOrientationEventListener = null;
	/**
	 * Set to true while paused so readings that arrive after disable() are ignored.
	 */
	private boolean isDisable = true;
	/**
	 * Holds either a Configuration or an ActivityInfo constant; onPause sets it to -1.
	 */
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

	static {
		// Sets the client's maximum retries and its retry timeout in milliseconds for all requests
		// this class sends.
		mHttpClient.setMaxRetriesAndTimeout(1, 5000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
		mContext = this;
		headerView = (CommonHeaderView)findViewById(R.id.header);
		
		// Order matters here. initBaseSearch must run before initPopupWindow, which passes
		// baseSearch in, and initOrientationListener must run before onResume calls enable().
		initHeaderView();
		initTabsView();
		initViewPager();
		initBaseSearch();
		initPopupWindow();
		initOrientationListener();
		
		// Starts the monitor service 2000 ms after creation; onDestroy removes this callback if it
		// has not run yet.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startService(new Intent(mContext, MonitorDeviceService.class));
			}
		}, 2000);
		baseSearch.autoConnectDevice();
		
		if(null != baseSearch){
			baseSearch.initBroadcast();
		}

		// Uses `type`, still CONTROL at this point, to pick the header tools for the default page.
		changeTab(defaultType.ordinal());

		reqServerFeedbackNum();
		new UpdateUtil(this).checkDownloadStatusOrUpdate();
		MobclickAgent.openActivityDurationTrack(false);
	}

	/**
	 * Builds the listener only; onResume enables it and onPause disables it.
	 */
	private void initOrientationListener()
	{
		mOrientationEventListener = new OrientationEventListener(TabsActivity.this)
		{
			@Override
			public void onOrientationChanged(int rotation)
			{
				if (isDisable){
					return;
				}
				// Portrait bands are 0–45, 315–359 and 135–225 degrees. Landscape bands are 61–119
				// and 241–299. Readings in the gaps, such as 50, change nothing.
				if (((rotation >= 0) && (rotation <= 45)) || (rotation >= 315) || ((rotation >= 135) && (rotation <= 225)))
				{
					// Arms the landscape branch only on the control page and only when the mirror
					// preference is on, which defaults to true.
					if ((type == Type.CONTROL) && (Pref.getBoolean("landscape_mirror", mContext, true)))
					{
						Log.d(TAG, "orientation changed from Landscape to Portrait! " + mOrientation + ",rotate:" 
								+ rotation);
						mOrientation = Configuration.ORIENTATION_PORTRAIT;
					}
				}
				else if (((rotation > 60) && (rotation < 120)) || ((rotation > 240) && (rotation < 300))){
					// Relies on the control page being at position 1 (Type.CONTROL.ordinal()),
					// which is a KeyPatternFragment as built in initViewPager.
					if (null != fragmentList && fragmentList.size() > 0){
						Fragment fragment = fragmentList.get(Type.CONTROL.ordinal());
						if(null != fragment){
							KeyPatternFragment ctrlFragment = (KeyPatternFragment)fragment;
							if(ctrlFragment.isPopupWindowShow()){
								return;
							}
						}
					}
					
					Log.d(TAG, "orientation changed from Portrait to Landscape!" + mOrientation);
					// Example: a reading of 90 while mOrientation is PORTRAIT starts the mirror
					// screen. mOrientation is then set to the landscape constant, so later
					// landscape readings do nothing until a portrait reading sets it back. After
					// onPause sets -1, a portrait reading is needed first.
					if ((mOrientation == Configuration.ORIENTATION_PORTRAIT) && 
							mOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					{
						if ((type == Type.CONTROL) && (Pref.getBoolean("landscape_mirror", mContext, true)))
						{
							mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
							mContext.startActivity(new Intent(mContext, LandscapeMirrorActivity.class));
						}
					}
				}
			}
		};
	}
	
	private void uninitOrientationListener()
	{
		if (null != mOrientationEventListener){
			mOrientationEventListener.disable();
		}
	}
	
	private void updateRedDot(){
		// Third tab, the my helper page.
		View view = tabs[2];
		if(null != view && view instanceof RedDotImageView){
			RedDotImageView redView = (RedDotImageView)view;
			// A stored count above 0 shows the dot; 0 or nothing stored hides it.
			int num = Pref.getInt(Pref.FEEDBACK_NUM, mContext, 0);
			Log.d(TAG, "feedbackNum:" + num);
			if(num > 0){
				redView.showRedDot(true);
			}else{
				redView.showRedDot(false);
			}
		}
		// The my-helper page shows the same count.
		if(null != fragmentList && fragmentList.size() > 0){
			((OnFragmentRefresh)fragmentList.get(Type.MYHELPER.ordinal())).onRefresh(null);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private void initBaseSearch(){
		// The header is anchored to the search helper so the helper can update it; the two
		// callbacks are left empty.
		baseSearch = new BaseSearch(this);
		baseSearch.setOnEventChangedListener(new BaseSearch.onEventChangedListener() {
			@Override
			public void onNetWorkStatusChanged(Context context, Intent intent) {
			}

			@Override
			public void onConnectStatusChanged(Context context, Intent intent) {
			}
		});
		
		baseSearch.anchorHeaderView(headerView);
	}
	
	@Override
	protected void onResume() {
		// Refreshes the dot and the control page on every return, since the stored count and
		// preferences may have changed elsewhere.
		updateRedDot();
		refreshKeyPatternFragment();
		boolean landscape = Pref.getBoolean("landscape_mirror", mContext, true);
		WS_Log.d(TAG, "aaaa onResume openMirror:" + openMirror + ",landscape:" + 
				landscape);
		// Enables the listener before clearing isDisable, so rotation handling resumes together
		// with the activity.
		mOrientationEventListener.enable();
		isDisable = false;
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		mOrientationEventListener.disable();
		isDisable = true;
		// Makes the orientation listener wait for a portrait reading after resume before it can
		// open the mirror screen again.
		mOrientation = -1;
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void shake(){
		if(baseSearch != null){
			baseSearch.shake();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The monitor service's delayed start no longer runs.
		handler.removeCallbacksAndMessages(null);
		stopService(new Intent(mContext, MonitorDeviceService.class));
		if(null != baseSearch){
			baseSearch.uninitBroadcast();
		}
		uninitOrientationListener();
		// Posts a delete event to the native layer when the screen is torn down.
		WsJni.PostJoyStickDeleteEvent();
	}
	
	/**
	 * 初始化头部
	 */
	public void initHeaderView(){
		// 1: 左侧工具按钮, 2: 右侧工具按钮
		headerView.setToolVisible(View.INVISIBLE, 1);
		headerView.setToolVisible(View.INVISIBLE, 2);
		headerView.setBackVisible(View.GONE);
		
		// The title click needs popupWindow, which is only created later in onCreate, so it must
		// not be clicked before initPopupWindow runs.
		headerView.setOnHeaderClickListener(new CommonHeaderView.onHeaderClickListener() {
			@Override
			public void onTitleClick(View view) {
				popupWindow.showPopup(view);
			}
			
			@Override
			public void onIconClick(View view) {
			}

			@Override
			public void onToolViewClick(View view , int tool) {
				// Tool 1 opens the joystick screen. Tool 2 opens control settings only while the
				// control page is selected, so on other pages it does nothing here.
				if(tool == 1){
					mContext.startActivity(new Intent(mContext, JoyStickPatternActivity.class));
				}else if(tool == 2){
					if(type == Type.CONTROL){
						mContext.startActivity(new Intent(mContext, CtrlSettingActivity.class));
					}
				}
			}
		});
	}
	
	/**
	 * 初始化连接设备弹窗
	 */
	public void initPopupWindow(){
		popupWindow = new ConnectDeviceSetting(this, baseSearch);
	}

	/**
	 * 初始化底部标签
	 */
	public void initTabsView() {
		// Each tab gets a listener holding its own index, which equals its pager position.
		for (int i = 0; i < imageids.length; i++) {
			tabs[i] = (ImageView) findViewById(imageids[i]);
			tabs[i].setOnClickListener(new TxListener(i));
		}
		// mPager is still null here because initViewPager runs afterwards, so this call is a
		// no-op; initViewPager sets the default page itself.
		setTab(defaultType.ordinal());
	}
	
	/**
	 * 处理底部标签点击、头部更多出现图标选择
	 * @param current
	 */
	private void changeTab(int current) {
		// Highlights only the tab at `current` and resets the other two to their normal images.
		for (int i = 0; i < tabs.length; i++) {
			if (current == i) {	
				tabs[i].setImageResource(hover_ids[i]);
			} else {
				tabs[i].setImageResource(noraml_ids[i]);
			}
		}
		
		// On the control page both tools show the joystick and settings icons. Otherwise tool 1 is
		// hidden and tool 2 shows a search icon.
		if(type == Type.CONTROL){
			headerView.setToolImageDrawable(R.drawable.nav_joystick_selector, 1);
			headerView.setToolImageDrawable(R.drawable.nav_setting_selector, 2);
			headerView.setToolVisible(View.VISIBLE, 1);
			headerView.setToolVisible(View.VISIBLE, 2);
		}else{
			headerView.setToolVisible(View.INVISIBLE, 1);
			headerView.setToolImageDrawable(R.drawable.nav_search_selector, 2);
			headerView.setToolVisible(View.VISIBLE, 2);
		}
		refreshKeyPatternFragment();
	}
	
	private void refreshKeyPatternFragment(){
		if(null != fragmentList && fragmentList.size() > 0){
			// The control page gets "registerGravity" while selected and null otherwise, so it can
			// toggle its gravity handling as the user leaves and returns.
			OnFragmentRefresh fragment = (OnFragmentRefresh)fragmentList.get(Type.CONTROL.ordinal());
			if(null != fragment){
				if(type == Type.CONTROL){
					fragment.onRefresh("registerGravity");
				}else{
					fragment.onRefresh(null);
				}
			}
		}
	}
	
	private long mExitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Needs two back presses within 2000 ms to leave. Example: a press at t=10000 after none
		// shows the toast and is consumed, while a press at t=11500 (1500 ms later) goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long now = System.currentTimeMillis();
			if (now - mExitTime > 2000) {
				Toast.makeText(this, getString(R.string.press_again),
						Toast.LENGTH_SHORT).show();
				mExitTime = now;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 切换到指定的底部标签
	 * @param index
	 */
	public void setTab(int index) {
		if(null != mPager){
			mPager.setCurrentItem(index);
		}
	}

	/**
	 * 初始化ViewPager及各标签页
	 */
	public void initViewPager() {
		mPager = (ViewPager) findViewById(R.id.viewpager);
		fragmentList = new ArrayList<Fragment>();
		Fragment ctrlFragment = KeyPatternFragment.newInstance("control");
		Fragment myAppFragment = MyAppFragment.newInstance("my_app");
		Fragment myHelperFragment = MyFragment.newInstance("myhelper");
		// List order sets pager positions: apps at 0, control at 1, my helper at 2, matching the
		// Type ordinals used elsewhere.
		fragmentList.add(myAppFragment);
		fragmentList.add(ctrlFragment);
		fragmentList.add(myHelperFragment);
		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
		mPager.setCurrentItem(defaultType.ordinal());
		// The listener is set after setCurrentItem.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}
	}

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			Log.d(TAG, "onPageSelected:" + position);
			// Sets `type` before changeTab because changeTab reads it to choose the header tools.
			switch(position){
			case 0:
				type = Type.CLOUDGAME;
				break;
			case 1:
				type = Type.CONTROL;
				break;
			case 2:
				type = Type.MYHELPER;
				break;
			}
			changeTab(position);
		}
	}

	public class TxListener implements View.OnClickListener {
		private int index = 0;

		public TxListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Tapping the first tab only shows a toast, but the pager can still be swiped to page
			// 0.
			if(index == Type.CLOUDGAME.ordinal()){
				Toast.makeText(TabsActivity.this, 
						getString(R.string.function_is_developing), Toast.LENGTH_SHORT).show();
			}else{
				mPager.setCurrentItem(index);
			}
		}
	};
	
	/**
	 * 向服务器请求新的反馈回复数目
	 */
	private void reqServerFeedbackNum(){
		// Sends a feedback object with the problem, device and version fields cleared, starting at
		// retry count 0.
		UserFeedback userFeedback = new UserFeedback(this, this.getString(R.string.channelID));
		userFeedback.setProblem(null);
		userFeedback.setDeviceType(null);
		userFeedback.setSoftwareVer(null);
		userFeedback.setSysVer(null);
		reqServerFeedbacks(TabsActivity.this, userFeedback, Util.getAdjustCurrentTime(), 0);
	}
	
	/**
	 * The mContext parameter shadows the field of the same name. Any exception while building the
	 * request is printed and no request is sent.
	 */
	public void reqServerFeedbacks(final Context mContext, final UserFeedback userFeedback, 
			final long currentTime, final int retryTime){
		String getReplyUrl = this.getString(R.string.getReplyUrl);
		WS_Log.i(TAG, "response reqServerFeedbacks:" + getReplyUrl);
		
		try {
			// The feedback is sent as JSON along with the given time, which is refreshed on every
			// retry.
			RequestParams mRequestParams = RequestUtil.getRequestParam(mContext, new Gson().toJson(userFeedback), currentTime);
			mHttpClient.post(getReplyUrl, mRequestParams, new FastJsonResponseHandler<ReplyList>(ReplyList.class, mContext) {
				@Override
				public void onJsonSuccess(ReplyList response) {
					Log.d(TAG, "reqFeedback onJsonSuccess");
					List<Reply> replyList = response.getReplyList();
					if (null == replyList || replyList.size() == 0) {
						WS_Log.i(TAG, "no new reply from server.");
						return;
					}

					// The database manager is fetched on the first non-empty reply batch and then
					// reused.
					if(null == dbManager){
						dbManager = DBManager.getInstance(mContext);
					}
					
					for (int i = 0; i < replyList.size(); i++) {
						Reply reply = replyList.get(i);
						final Feedback feedback = new Feedback();
						// 1: 服务器回复
						feedback.setRole(1);
						feedback.setContent(reply.getContent());
						feedback.setTimestamp(reply.getReplyTime() / 1000);
						// Each insert runs on the executor, so the unread count below may be saved
						// before the rows are written.
						ExecutorFactory.execute(new Runnable() {
							@Override
							public void run() {
								dbManager.addFeedback(feedback);
							}
						});
					}
					
					if (replyList.size() > 0) {
						// Adds this batch to the unread count.
						Pref.saveInt(Pref.FEEDBACK_NUM, Pref.getInt(Pref.FEEDBACK_NUM, mContext, 0) + replyList.size(), mContext);
						updateRedDot();
					}
				}
				
				@Override
				public void onRetryRequest(final long time) {
					Log.d(TAG, "reqFeedback onRetryRequest");
					// Retries with the time the handler supplies, passing retry count 1.
					reqServerFeedbacks(mContext, userFeedback, time, 1);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
						Throwable e) {
					Log.d(TAG, "reqFeedback onFailure");
					
					// Only a timeout is retried. With retryTime 0, 1 and 2 retried, at most four
					// requests go out, each with a fresh time.
					if(null != e && e instanceof java.net.SocketTimeoutException){
						if(retryTime < 3){
							reqServerFeedbacks(mContext, userFeedback, Util.getAdjustCurrentTime(), retryTime + 1);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
