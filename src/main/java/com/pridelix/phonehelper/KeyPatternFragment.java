/*
 * Hosts a remote-control pad that turns touches on this screen into key, direction and
 * accelerometer events sent through the native bridge. Five image buttons post the press and
 * release of Home, volume up, volume down, Menu and Back. Swipes and taps on a touch area become
 * D-pad or Enter key strokes, and a button opens a keypad popup. Accelerometer readings are
 * forwarded only while the host's last refresh argument asks for them; onResume reapplies that
 * argument and onPause unregisters. The host must be a TabsActivity, since onAttach casts to it
 * and several handlers call its shake().
 */
package com.pridelix.phonehelper;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelix.jni.WsJni;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.WS_Log;
import com.pridelix.phonehelper.widget.DirectionGestureListener;
import com.pridelix.phonehelper.widget.DragRelativeLayout;
import com.pridelix.phonehelper.widget.KeypadEntryWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class KeyPatternFragment extends Fragment implements OnFragmentRefresh {
	private static final String TAG = KeyPatternFragment.class.getName();
	private View view;
	private Context mContext;
	private Handler handler = new Handler();
	/**
	 * Maps each button's view id to its position in ids, so a touch can find the matching entry in
	 * keyCodes; filled by initHashMap on each view creation.
	 */
	private HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
	private TabsActivity activity;
	/**
	 * ids and keyCodes are parallel arrays: the button at ids[i] sends keyCodes[i], so tv_menu at
	 * index 3 sends KEYCODE_MENU.
	 */
	private int[] ids = new int[] { R.id.tv_home, R.id.tv_increase,
			R.id.tv_decrease, R.id.tv_menu, R.id.tv_back };
	private int[] keyCodes = new int[] { KeyEvent.KEYCODE_HOME,
			KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
			KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK };
	private ImageView dirTipIv;
	private DragRelativeLayout touchView;
	private TextView touchTipTv;
	private SensorManager sensorManager;
	private Sensor gyroscopeSensor;
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			WsJni.PostGyroscopeEvent(event);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	};

	private Sensor gravitySensor;
	private KeypadEntryWindow popupWindow;
	/** TabsActivity最后一次onRefresh的参数, onResume时再次应用 */
	private Object refreshArg;
	private SensorEventListener gravitySensorEventListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			WsJni.PostGsensorEvent(event);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (TabsActivity) activity;
		this.mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		view = inflater.inflate(R.layout.fragment_key_pattern, container, false);
		// Obtained here rather than in onAttach, so sensorManager stays null until a view exists;
		// onRefresh relies on that to avoid registering early.
		sensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		initHashMap();
		initKeyListener(view);
		initTouch(view);
		initKeypadEntry(view);
		return view;
	}

	/**
	 * Returns the first child of the activity's content frame, which serves as the anchor when the
	 * keypad popup is shown.
	 */
	private View getRootView(Activity context) {
		return ((ViewGroup) context.findViewById(android.R.id.content))
				.getChildAt(0);
	}

	public void initKeypadEntry(View view) {
		popupWindow = new KeypadEntryWindow(getActivity());
		ImageView keyboard_btn = (ImageView) view
				.findViewById(R.id.keyboard_btn);
		keyboard_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				popupWindow.show(getRootView(getActivity()));
				if (activity != null) {
					activity.shake();
				}

			}
		});
	}

	/**
	 * Reports false while the popup has not been created, that is before onCreateView has run.
	 */
	public boolean isPopupWindowShow() {
		return popupWindow != null ? popupWindow.isShow() : false;
	}

	static KeyPatternFragment newInstance(String param1) {
		KeyPatternFragment fragment = new KeyPatternFragment();
		Bundle args = new Bundle();
		// The single argument is stored under the key "hello".
		args.putString("hello", param1);
		fragment.setArguments(args);
		return fragment;
	}

	private void initHashMap() {
		for (int i = 0; i < ids.length; i++) {
			hashMap.put(ids[i], i);
		}
	}

	/**
	 * Each recognised direction sends a full press and release of one D-pad key, so the receiver
	 * sees a complete key stroke, and shows the matching arrow; CLICK sends Enter and clears the
	 * image. Any other value sends nothing but still runs the show-and-hide step below.
	 */
	private void showDirectioTip(int direction) {
		switch (direction) {
		case DirectionGestureListener.UP:
			dirTipIv.setImageResource(R.drawable.touch_up);
			WsJni.PostSoftKeyEvent(MotionEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DPAD_UP);
			WsJni.PostSoftKeyEvent(MotionEvent.ACTION_UP,
					KeyEvent.KEYCODE_DPAD_UP);
			break;
		case DirectionGestureListener.DOWN:
			dirTipIv.setImageResource(R.drawable.touch_down);
			WsJni.PostSoftKeyEvent(MotionEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DPAD_DOWN);
			WsJni.PostSoftKeyEvent(MotionEvent.ACTION_UP,
					KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case DirectionGestureListener.LEFT:
			dirTipIv.setImageResource(R.drawable.touch_left);
			WsJni.PostSoftKeyEvent(MotionEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DPAD_LEFT);
			WsJni.PostSoftKeyEvent(MotionEvent.ACTION_UP,
					KeyEvent.KEYCODE_DPAD_LEFT);
			break;
		case DirectionGestureListener.RIGHT:
			dirTipIv.setImageResource(R.drawable.touch_right);
			WsJni.PostSoftKeyEvent(MotionEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DPAD_RIGHT);
			WsJni.PostSoftKeyEvent(MotionEvent.ACTION_UP,
					KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		case DirectionGestureListener.CLICK:
			WsJni.PostSoftKeyEvent(MotionEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_ENTER);
			WsJni.PostSoftKeyEvent(MotionEvent.ACTION_UP,
					KeyEvent.KEYCODE_ENTER);
			dirTipIv.setImageResource(0);
			break;
		}
		// Each call posts its own hide after 600 ms; earlier pending hides are not cancelled.
		dirTipIv.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {

			public void run() {
				dirTipIv.setVisibility(View.INVISIBLE);
			}
		}, 600);

	}

	private void initTouch(View view) {
		dirTipIv = (ImageView) view.findViewById(R.id.direc_tip_iv);
		touchTipTv = (TextView) view.findViewById(R.id.touchTv);
		touchView = (DragRelativeLayout) view.findViewById(R.id.touch);
		// The direction listener classifies the gesture on touchView and reports a direction code,
		// which showDirectioTip turns into key events.
		DirectionGestureListener dirListener = new DirectionGestureListener(
				touchView, new DirectionGestureListener.onGestureResult() {

					public void onDirection(int direction) {
						Log.d(TAG, "touch direction:" + direction);
						showDirectioTip(direction);
					}
				});
		final GestureDetector gestureDetector = new GestureDetector(mContext,
				dirListener);
		touchView.setClickable(true);
		touchView.setTouchTip(R.drawable.touch_screen);
		touchView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Shake feedback fires once per touch, on the first finger down; every event,
				// including moves and releases, is still passed to the gesture detector so it can
				// recognise the swipe.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& activity != null) {
					activity.shake();
				}
				return gestureDetector.onTouchEvent(event);
			}

		});

	}

	private void initKeyListener(View v) {
		for (int i = 0; i < ids.length; i++) {
			ImageView img = (ImageView) v.findViewById(ids[i]);
			img.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					// The touched view's id picks the index, and the index picks the key code.
					int keycode = keyCodes[hashMap.get(v.getId())];
					Log.d(TAG, "press keycode:" + keycode + ",action:"
							+ event.getAction());
					// Only press and release are forwarded, with the MotionEvent action value sent
					// as the key action, matching the down and up pairs posted elsewhere in this
					// class; moves and cancels are ignored.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						WsJni.PostSoftKeyEvent(event.getAction(), keycode);
						WS_Log.i(TAG,
								"KeyEvent: " + event.getAction() + "," + keycode);
						if (activity != null) {
							activity.shake();
						}
						break;
					}

					// Returning false leaves the event to the image's own touch handling.
					return false;
				}
			});
			// Setting a click listener makes the image clickable, so its own handling claims
			// ACTION_DOWN and the following ACTION_UP still reaches the touch listener above;
			// without it the release would not be posted.
			img.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
				}

			});

		}
	}

	@Override
	public void onResume() {
		// The tip text follows the landscape_mirror preference, which counts as true when unset.
		boolean landscape_mirror = Pref.getBoolean("landscape_mirror",
				mContext, true);
		if (touchTipTv != null) {
			touchTipTv
					.setText(landscape_mirror ? getString(R.string.touch_tip)
							: getString(R.string.touch_tip_widthout_mirror));
		}
		super.onResume();
		// Reapplies the last refresh argument so accelerometer forwarding resumes after onPause
		// unregistered it.
		onRefresh(refreshArg);
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterGravity();
		MobclickAgent.onPageEnd(TAG);
	}

	/**
	 * Registers the accelerometer only when the view exists, the argument equals "registerGravity"
	 * and the gravity_sense preference is on (true when unset); any other argument, including
	 * null, unregisters. The argument is kept either way so onResume can reapply it.
	 */
	public void onRefresh(Object object) {
		refreshArg = object;
		// 没有视图前sensorManager为空, 只注销
		if (sensorManager != null && "registerGravity".equals(object)
				&& Pref.getBoolean("gravity_sense", mContext, true)) {
			registerGravity();
		} else {
			unregisterGravity();
		}
	}

	private void registerGyrocope() {
		gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		boolean register = sensorManager.registerListener(sensorEventListener,
				gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
		WS_Log.i(TAG, "register gyroscope:" + register);
	}

	private void unregisterGyroscope() {
		WS_Log.i(TAG, "unregister gyroscope:");
		if (sensorManager != null && gyroscopeSensor != null) {
			sensorManager.unregisterListener(sensorEventListener,
					gyroscopeSensor);
		}
		gyroscopeSensor = null;
	}

	/**
	 * Uses the default accelerometer and forwards each reading through gravitySensorEventListener
	 * at the game delivery rate.
	 */
	private void registerGravity() {
		gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		boolean register = sensorManager.registerListener(
				gravitySensorEventListener, gravitySensor,
				SensorManager.SENSOR_DELAY_GAME);
		WS_Log.i(TAG, "register gravity:" + register);
	}

	/**
	 * Leaves the manager untouched when no sensor is held, so it can run on every pause and every
	 * non-matching refresh; clearing the field records that nothing is registered.
	 */
	private void unregisterGravity() {
		WS_Log.i(TAG, "unregister gravity:");
		if (sensorManager != null && gravitySensor != null) {
			sensorManager.unregisterListener(gravitySensorEventListener,
					gravitySensor);
		}
		gravitySensor = null;
	}

}
