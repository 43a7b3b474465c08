/*
 * Mirrors the connected device's screen in landscape by requesting captures through the native
 * bridge and drawing each frame as the background of a touch surface. A request is posted on
 * create; each received frame goes to the main-thread handler, is drawn, and is followed by the
 * next request one second later, so frames are pulled one at a time. Touches on the surface are
 * forwarded with its size, and a floating menu sends Home, Back and Menu keys.
 * showLoadingOrContent switches between loading, failure, no-device, no-network and mirror views,
 * and turning the phone toward portrait closes the screen.
 */
package com.pridelix.phonehelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelix.draggablecirclemenu.FloatingActionButton;
import com.pridelix.draggablecirclemenu.FloatingActionMenu;
import com.pridelix.draggablecirclemenu.SubActionButton;
import com.pridelix.draggablecirclemenu.animation.DefaultAnimationHandler;
import com.pridelix.jni.IScreenCapCallBack;
import com.pridelix.jni.WsJni;
import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;
import com.pridelix.phonehelper.widget.DragRelativeLayout;
import com.pridelix.phonehelper.widget.LoadingView;

public class LandscapeMirrorActivity extends BaseActivity implements
		IScreenCapCallBack {
	private final String TAG = LandscapeMirrorActivity.class.getName();
	private DragRelativeLayout mirror;
	private Context mContext;
	TextView titleTv;
	FloatingActionMenu centerBottomMenu = null;
	private OrientationEventListener mOrientationEventListener = null;
	private Handler loadingHandler = new Handler();
	private Drawable screen = null;
	private LoadingView loadingView;
	private BaseSearch baseSearch;
	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WS_Log.d(TAG, "onCreat");
		mContext = this;
		setContentView(R.layout.activity_landscape_mirror);
		// Registered before the first capture request below so the first frame already has a
		// receiver.
		WsJni.setScreenCapListen(this);
		loadingView = (LoadingView) findViewById(R.id.loading);
		loadingView.setOnRetryListener(new LoadingView.onRetryListener() {

			public void onRetry() {
				// Retry repeats the start-up sequence: show loading with its timeout, then ask for
				// a frame.
				showLoadingOrContent(0);
				WsJni.PostScreenCapEvent();
			}
		});
		initDraggableMenu();
		initTouch();
		baseSearch = new BaseSearch(this);
		// Stage 0 starts the 10-second timeout before the first frame is requested.
		showLoadingOrContent(0);
		WsJni.PostScreenCapEvent();
		wakeLock = MobileOS.getWakeLock(this);
		initOrientationListener();
	}

	private void initTouch() {
		mirror = (DragRelativeLayout) findViewById(R.id.mirror);
		mirror.setClickable(true);
		mirror.setTouchTip(R.drawable.touch_screen);
		mirror.setMultiTouch(true);
		mirror.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Every event is forwarded together with the surface's width and height, the frame
				// its positions are relative to; the shake and connection check run only on the
				// first finger down.
				WsJni.PostTouchEvent(event, v.getWidth(), v.getHeight());
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					baseSearch.shake();
					if (!Util.idDeviceConnected(mContext)) {
						return false;
					}

				}
				return false;
			}

		});

	}

	/**
	 * The device connection is checked first, then Wi-Fi, and only when both hold does the stage
	 * apply: -1 and 1 show the mirror, 0 shows loading and schedules stage 2 after 10 s, any other
	 * value shows failure. Each call first cancels a pending timeout, so a frame arriving at 3 s
	 * (stage 1) stops the switch to failure, while with no frame stage 2 runs at 10 s.
	 */
	private void showLoadingOrContent(int stage) {
		loadingHandler.removeCallbacksAndMessages(null);
		if (WsJni.GetConnectDevice() == null) {
			mirror.setVisibility(View.GONE);
			loadingView.setLoadingMode(LoadingView.LoadingMode.NO_DEVICE);
		} else if (!MobileOS.isWifiConnected(this)) {
			mirror.setVisibility(View.GONE);
			loadingView.setLoadingMode(LoadingView.LoadingMode.NO_NETWORK);
		} else {
			if (stage == -1) {
				mirror.setVisibility(View.VISIBLE);
				loadingView.setLoadingMode(LoadingView.LoadingMode.LOADING_SUCC);
			} else if (stage == 0) {
				mirror.setVisibility(View.GONE);
				loadingView.setLoadingMode(LoadingView.LoadingMode.LOADING);
				loadingHandler.postDelayed(new Runnable() {

					public void run() {
						showLoadingOrContent(2);

					}
				}, 10000);
			} else if (stage == 1) {
				mirror.setVisibility(View.VISIBLE);
				loadingView.setLoadingMode(LoadingView.LoadingMode.LOADING_SUCC);
			} else {
				mirror.setVisibility(View.GONE);
				loadingView.setLoadingMode(LoadingView.LoadingMode.LOAD_FAIL);
			}
			if (stage == 1) {
				centerBottomMenu.setVisibility(View.VISIBLE);
				return;
			}
		}
		// Reached in every case except stage 1 with a device and Wi-Fi, so the floating menu is
		// hidden even for stage -1.
		centerBottomMenu.setVisibility(View.INVISIBLE);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the mirror is shown, every touch in the window is first offered to the menu's
		// closeMenuIfNeeded and then dispatched normally.
		if (mirror != null && mirror.getVisibility() == View.VISIBLE
				&& centerBottomMenu != null) {
			centerBottomMenu.closeMenuIfNeeded(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void initHeader() {
		ImageView backIv = (ImageView) findViewById(R.id.back_iv);
		titleTv = (TextView) findViewById(R.id.title_tv);
		backIv.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		titleTv.setText("\u7535\u5f71");
	}

	private void initDraggableMenu() {
		ImageView fabContent = new ImageView(this);
		fabContent.setImageDrawable(getResources().getDrawable(
				R.drawable.mirror_setting_selector));
		// A button at the left centre opens a menu of three sub-buttons; each posts the press and
		// release of one key, but only when a device is connected.
		FloatingActionButton leftCenterButton = new FloatingActionButton.Builder(
				this).setContentView(fabContent)
				.setPosition(FloatingActionButton.POSITION_LEFT_CENTER).build();
		SubActionButton.Builder rLSubBuilder = new SubActionButton.Builder(this);
		ImageView rlIcon1 = new ImageView(this);
		ImageView rlIcon2 = new ImageView(this);
		ImageView rlIcon3 = new ImageView(this);
		rlIcon1.setImageResource(R.drawable.mirror_home_selector);
		rlIcon2.setImageResource(R.drawable.mirror_back_selector);
		rlIcon3.setImageResource(R.drawable.mirror_menu_selector);
		rlIcon1.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				Log.d(TAG, "menu: home");
				if (!Util.idDeviceConnected(mContext)) {
					return;
				}
				baseSearch.shake();
				WsJni.PostSoftKeyEvent(MotionEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_HOME);
				WsJni.PostSoftKeyEvent(MotionEvent.ACTION_UP,
						KeyEvent.KEYCODE_HOME);

			}
		});
		rlIcon2.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				Log.d(TAG, "menu: back");
				if (!Util.idDeviceConnected(mContext)) {
					return;
				}
				baseSearch.shake();
				WsJni.PostSoftKeyEvent(MotionEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				WsJni.PostSoftKeyEvent(MotionEvent.ACTION_UP,
						KeyEvent.KEYCODE_BACK);
			}
		});
		rlIcon3.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				Log.d(TAG, "menu: menu");
				if (!Util.idDeviceConnected(mContext)) {
					return;
				}
				baseSearch.shake();
				WsJni.PostSoftKeyEvent(MotionEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_MENU);
				WsJni.PostSoftKeyEvent(MotionEvent.ACTION_UP,
						KeyEvent.KEYCODE_MENU);
			}
		});
		centerBottomMenu = new FloatingActionMenu.Builder(this)
				.setAnimationHandler(new DefaultAnimationHandler())
				.addSubActionView(rLSubBuilder.setContentView(rlIcon1).build())
				.addSubActionView(rLSubBuilder.setContentView(rlIcon2).build())
				.addSubActionView(rLSubBuilder.setContentView(rlIcon3).build())
				.attachTo(leftCenterButton).build();
	}

	@Override
	protected void onResume() {
		// The wake lock is held only between onResume and onPause, each acquire here matched by
		// the release in onPause.
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes pending frame messages and delayed capture requests so no new capture is asked
		// for after the screen goes away.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		uninitOrientationListener();
		// Frames that arrive later no longer reach this screen.
		WsJni.setScreenCapListen(null);
		super.onDestroy();
	}

	/**
	 * Stores the frame and hands off to the handler, which draws it on the thread that created the
	 * handler; if several frames arrive before it runs, the latest one overwrites the field.
	 */
	public void onReceive(Drawable screen) {
		Log.d(TAG, "WS_JNI onReceive screen:" + screen);
		this.screen = screen;
		handler.sendEmptyMessage(1);
	}

	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (mirror != null && screen != null) {
					showLoadingOrContent(1);
					// setBackground is used above API 16 and the older setBackgroundDrawable
					// otherwise.
					if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN) {

						mirror.setBackground(screen);
					}else {
						mirror.setBackgroundDrawable(screen);
					}

					// Only a drawn frame schedules the next request, one second later; if no frame
					// arrives, requests stop until Retry posts a new one.
					postDelayed(new Runnable() {

						public void run() {
							WsJni.PostScreenCapEvent();

						}
					}, 1000);
				}
				super.handleMessage(msg);
			}
		};
	};

	private void initOrientationListener() {
		mOrientationEventListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int orientation) {
				// Angles near 0 or 180 degrees mean the phone is held upright or upside down, so
				// the activity closes: 30 or 200 finishes it, 90 or 270 (landscape) does not. The
				// unknown value reported when the phone lies flat is negative and is ignored.
				if (orientation >= 0 && orientation <= 45 || orientation >= 315
						|| orientation >= 135 && orientation <= 225) {// 屏幕方向改变为竖屏
					finish();
				}
			}
		};

		mOrientationEventListener.enable();
	}

	private void uninitOrientationListener() {
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
	}
}
